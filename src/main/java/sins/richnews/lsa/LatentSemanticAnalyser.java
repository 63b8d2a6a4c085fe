/*
 * A GATE processing resource that learns latent semantic vectors for words and then attaches them
 * to word annotations. `execute` picks one of three stages from `trainingMode` and
 * `determineMostFrequentWords`: counting word frequencies over the corpus, turning each document
 * or segment into a word-count column over a chosen vocabulary, or annotating words. The state
 * passes down a chain: `wordFrequencyMap` gives `wordToIndexValueMap`, which indexes the
 * `documentVectors`, from which `lsaVectors` are built. Any stage that replaces an earlier link
 * sets the later ones to null, so runs must go frequencies, then vectors, then annotation, unless
 * a saved stage is loaded instead. Building the model writes a compressed-column matrix and a
 * parameter line to the temporary directory, runs the external `las2` and `lav2text` commands, and
 * reads the word rows back. GUI actions save and load each stage as XStream XML on background
 * threads.
 */
package sins.richnews.lsa;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Factory;
import gate.Gate;
import gate.Resource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.gui.ActionsPublisher;
import gate.gui.MainFrame;
import gate.util.Err;
import gate.util.GateException;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * A GATE PR that collects lists of words and vectors which show the relationship between those words and latent concepts in
 * the documents it is used to process.
 */
public class LatentSemanticAnalyser extends AbstractLanguageAnalyser implements ActionsPublisher {

    /**
     * When true, the output of the external commands, the SVD details and the loaded model are
     * echoed to standard output.
     */
    private static final boolean DEBUG = true;

    /**
     * Menu actions returned by getActions, in the order the constructor adds them.
     */
    protected List actionsList = new ArrayList();

    /**
     * wordFrequencyMap maps each word feature value to an Integer count over all documents seen in
     * frequency mode. wordToIndexValueMap maps each chosen vocabulary word to an Integer row
     * index, from 0 to size-1.
     */
    private Map wordFrequencyMap, wordToIndexValueMap;
    /**
     * One SparseVector per document or segment, each unpacking to an int array of counts with one
     * slot per entry of wordToIndexValueMap; these are the matrix columns.
     */
    private List documentVectors;
    /**
     * Indexed as [wordIndex][factor]. It stays null until a model is built or loaded, and setters
     * that change SVD parameters set it back to null.
     */
    private double[][] lsaVectors;

    /**
     * All of these live in tempDirectory, under the fixed names that init assigns.
     */
    private File matrixFile, resultsFile, parametersFile, intermediateResultsFile, textResultsFile, tempDirectory;

    private URL urlOfModel;
    /**
     * A numberOfWordsToUseToBuildMatrix of -1 means use every counted word after the stop words.
     * numberOfStopWords is how many of the most frequent words are skipped.
     */
    private int numberOfWordsToUseToBuildMatrix, numberOfStopWords, numberOfFactors, maximumNumberOfIterations;
    /**
     * Passed unchanged into the las2 parameter line by makeParameterFile.
     */
    private double residualTolerance, endl, endr;
    private boolean trainingMode, determineMostFrequentWords;
    /**
     * An empty annotationSet or inputSegmentAnnotation is stored as null by its setter. A null
     * inputSegmentAnnotation makes each whole document one column.
     */
    private String annotationSet, wordAnnotationName, wordFeatureName, lsaVectorFeatureName, inputSegmentAnnotation;

    /**
     * The actions exist from construction, so the GUI can offer them before init runs.
     */
    public LatentSemanticAnalyser() {
        actionsList.add(new LoadModelAction());
        actionsList.add(new SaveModelAction());
        actionsList.add(new LoadTrainingDataAction());
        actionsList.add(new SaveTrainingDataAction());
        actionsList.add(new LoadWordFrequencyDataAction());
        actionsList.add(new SaveWordFrequencyDataAction());
        actionsList.add(null);
    }

    /**
     * Clears any collected data, loads the model if a URL for one is given and sets up the temporary files used by
     * SVDPack.
     */
    public Resource init() throws ResourceInstantiationException {
        // Discard every stage, so a re-initialised resource never mixes old data with a newly
        // loaded model.
        wordFrequencyMap = null;
        wordToIndexValueMap = null;
        documentVectors = null;
        lsaVectors = null;
        // When a model URL is set, the vocabulary and vectors are ready at once and annotation
        // mode needs no training. An IOException makes initialisation fail.
        if (urlOfModel != null) {
            try (InputStreamReader modelReader = new InputStreamReader(urlOfModel.openStream())) {
                loadModel(modelReader);
            } catch (IOException ex) {
                throw new ResourceInstantiationException(ex);
            }
        }
        // The file names are fixed, and `las2` runs with this directory as its working directory,
        // so it finds the matrix and parameter files here and writes its results here.
        tempDirectory = new File(System.getProperty("java.io.tmpdir"));
        matrixFile = new File(tempDirectory, "matrix");
        resultsFile = new File(tempDirectory, "lav2");
        parametersFile = new File(tempDirectory, "lap2");
        intermediateResultsFile = new File(tempDirectory, "lao2");
        textResultsFile = new File(tempDirectory, "lav2.txt");
        // Marked for deletion when the JVM exits, not after each build, so the last run's files
        // stay available for inspection until then.
        matrixFile.deleteOnExit();
        resultsFile.deleteOnExit();
        parametersFile.deleteOnExit();
        intermediateResultsFile.deleteOnExit();
        textResultsFile.deleteOnExit();
        return this;
    }

    /** Executes this PR. */
    public void execute() throws ExecutionException {
        // determineMostFrequentWords matters only in training mode. With trainingMode false, every
        // call annotates.
        if (trainingMode && determineMostFrequentWords)
            addNewWordFrequencyData();
        else if (trainingMode && !determineMostFrequentWords)
            addNewDocumentVectors();
        else addLSAVectors();
    }

    /**
     * Calculates the similarity of two vectors as the sum of the products of their elements. For normalised vectors this
     * is the cosine of the angle between them.
     *
     * @param vector1 One vector, represented as an array.
     * @param vector2 The other, which should be of the same length.
     * @return The dot product of the two vectors.
     */
    public static double cosineSimilarity(double[] vector1, double[] vector2) throws ExecutionException {
        // Both arrays must be non-empty and of equal length, otherwise an ExecutionException is
        // thrown. For example, {1,2} and {3,4} give 1*3 + 2*4 = 11.
        if (!(vector1.length != 0 && vector2.length != 0 && vector1.length == vector2.length))
            throw new ExecutionException("To calculate vector similarity the two vectors must be of the same length" +
                    ", and not be empty.");
        // Summed plainly, with no division by the lengths, so the result is a cosine only if the
        // caller passes unit vectors.
        double cosine = 0;
        for (int index = 0; index < vector1.length; index++) cosine += vector1[index] * vector2[index];
        return cosine;
    }

    /** Adds LSA vectors to all words in the document. */
    private void addLSAVectors() throws ExecutionException {
        // The model is built lazily, on the first annotation call after vectors are collected or
        // loaded. Later calls reuse it until a stage change or an SVD setter clears it.
        if (lsaVectors == null) {
            if (documentVectors == null)
                throw new ExecutionException("No data has been collected yet. First train the PR or load a model or" +
                        " data set");
            // buildModel needs wordToIndexValueMap, which is always set whenever documentVectors
            // is non-null, because addNewDocumentVectors and loadTrainingData set both.
            buildModel();
        }
        addLSAVectorsWithExistingModel();
    }

    private void addLSAVectorsWithExistingModel() {
        // The word annotations come from the same set and type as in training, so feature values
        // match the vocabulary keys.
        AnnotationSet wordAnnotations = getWordAnnotations();
        if (wordAnnotations == null) {
            System.out.println("There are no word annotations for this document: " + document.getName());
            return;
        }
        for (Iterator wordAnnotationIterator = wordAnnotations.iterator(); wordAnnotationIterator.hasNext();) {
            Annotation currentAnnotation = (Annotation) wordAnnotationIterator.next();
            String currentWord = (String) currentAnnotation.getFeatures().get(wordFeatureName);
            // Words outside the vocabulary, such as the skipped stop words or rare words, get no
            // index and so no feature.
            Integer indexOfCurrentWord = (Integer) wordToIndexValueMap.get(currentWord);
            // The stored value is the word's row, one double per factor produced by SVD.
            if (indexOfCurrentWord != null)
                currentAnnotation.getFeatures().put(lsaVectorFeatureName, lsaVectors[indexOfCurrentWord.intValue()]);
        }

    }

    private void buildModel() throws ExecutionException {
        // The factor count cannot exceed the smaller matrix dimension. For example, 40 documents
        // and 500 words allow at most 40 factors.
        if (!(numberOfFactors <= documentVectors.size() && numberOfFactors <= wordToIndexValueMap.size()))
            throw new ExecutionException("The number of factors must not be more than the number of documents" +
                    " or the number of input words. Reduce the number of factors and try again.");
        fireStatusChanged("Building LSA model... (This may take a while)");
        try {
            System.out.println("Building LSA model...");
            // The steps must run in this order. The noises weight the matrix values, las2 reads
            // both the matrix and parameter files, and the results can be read only after las2
            // exits.
            double[] wordNoises = getNoises();
            makeMatrixFile(wordNoises);
            makeParameterFile();
            // If las2 or lav2text fails, an ExecutionException leaves lsaVectors null, so the next
            // annotation call tries to build again.
            executeSVDPack();
            readResultsIntoLSAVectors();
        } catch (IOException ex) {
            throw new ExecutionException(ex);
        }
        fireStatusChanged("LSA model built...");
        System.out.println("LSA model built...");
    }

    private void executeSVDPack() throws ExecutionException {
        Process SVDPackProcess;
        try {
            // An old results file is deleted first, so a failed run cannot leave stale vectors to
            // be read.
            resultsFile.delete();
            // With the single-string form of exec, `las2` is looked up on the system path. It
            // takes no arguments and works from the files in tempDirectory.
            SVDPackProcess = Runtime.getRuntime().exec("las2", null, tempDirectory);
            BufferedReader stdOutput = new BufferedReader(new InputStreamReader(SVDPackProcess.getInputStream()));
            BufferedReader stdError = new BufferedReader(new InputStreamReader(SVDPackProcess.getErrorStream()));
            String line;
            // Standard output is read to the end before standard error is read. Draining the pipes
            // also keeps the child process from blocking on a full buffer.
            while ((line = stdOutput.readLine()) != null) {
                if (DEBUG)
                    System.out.println(line);
            }
            while ((line = stdError.readLine()) != null) {
                if (DEBUG)
                    System.out.println(line);
            }
            // exitValue below is valid only after waitFor has returned.
            SVDPackProcess.waitFor();
        } catch (Exception ex) {
            lsaVectors = null;
            ex.printStackTrace();
            throw new ExecutionException("Exception occured when an attempt was made to run SVDPack (lav2).\n");
        }

        // A non-zero exit status counts as failure, even if some output files were written.
        if (SVDPackProcess.exitValue() != 0) {
            lsaVectors = null;
            throw new ExecutionException("SVD_Pack did not exit normally when called as an external command. " +
                    intermediateResultsFile + " may contain more details.");
        }

    }

    private void makeParameterFile() throws IOException {
        // The single line holds, in order: the matrix name, iteration limit, factor count, endl,
        // endr, a literal TRUE and the residual tolerance. For example, 100 iterations, 50
        // factors, endl -0.1, endr 0.1 and tolerance 1e-6 give 'matrixma' 100 50 -0.1 0.1 TRUE
        // 1.0E-6.
        final FileWriter parameterFileWriter = new FileWriter(parametersFile);
        parameterFileWriter.write("'matrixma' " + maximumNumberOfIterations + " " + numberOfFactors + " " +
                endl + " " + endr + " TRUE " + residualTolerance + "\n");
        parameterFileWriter.close();
    }

    private void readResultsIntoLSAVectors() throws IOException,
            ExecutionException {
        // las2 may return fewer factors than requested, and the vector width follows what it
        // actually produced.
        final int actualNumberOfFactorsProduced = readNumberOfFactorsProduced();
        if (actualNumberOfFactorsProduced != numberOfFactors)
            System.out.println(numberOfFactors + " factors were requested, but SVDPack decided to make " +
                    actualNumberOfFactorsProduced + " instead.");
        // The binary results are first turned into text by lav2text, one number per line.
        copyVectorsToTextFile();
        BufferedReader resultFileReader = new BufferedReader(new FileReader(textResultsFile));
        try {
            // The text holds documents × factors values ahead of the word values, and these are
            // skipped. With 3 documents and 2 factors, the first 6 lines are discarded.
            throwAwayLines(resultFileReader, documentVectors.size() * actualNumberOfFactorsProduced);
            // Each row has the actual factor count as its length, which may differ from
            // numberOfFactors.
            lsaVectors = new double[wordToIndexValueMap.size()][actualNumberOfFactorsProduced];
            // Values run factor by factor, each giving every word in index order. With 4 words and
            // 2 factors, the next lines fill [0][0]..[3][0] and then [0][1]..[3][1].
            for (int factorIndex = 0; factorIndex < actualNumberOfFactorsProduced; factorIndex++)
                for (int wordIndex = 0; wordIndex < wordToIndexValueMap.size(); wordIndex++)
                    lsaVectors[wordIndex][factorIndex] =
                            Double.parseDouble(resultFileReader.readLine());
        } finally {
            resultFileReader.close();
        }
    }

    private void throwAwayLines(BufferedReader fileReader,
            int numberOfLinesToDiscard) throws IOException {
        // Lines are counted from 1 so that exactly numberOfLinesToDiscard lines are read; a count
        // of 0 reads nothing.
        for (int i = 1; i <= numberOfLinesToDiscard; i++) fileReader.readLine();
    }

    private void copyVectorsToTextFile() throws ExecutionException {
        Process lav2TextProcess;
        try {
            // The array form of exec passes each path as a single argument, so a directory name
            // containing spaces stays intact.
            lav2TextProcess =
                    Runtime.getRuntime().exec(
                            new String[] {"lav2text", resultsFile.getPath(), textResultsFile.getPath()}, null,
                            tempDirectory);
            BufferedReader stdOutput =
                    new BufferedReader(new InputStreamReader(lav2TextProcess.getInputStream()));
            BufferedReader stdError =
                    new BufferedReader(new InputStreamReader(lav2TextProcess.getErrorStream()));
            String line;
            while ((line = stdOutput.readLine()) != null) {
                if (DEBUG)
                    System.out.println(line);
            }
            while ((line = stdError.readLine()) != null) {
                if (DEBUG)
                    System.out.println(line);
            }
            lav2TextProcess.waitFor();
        } catch (Exception ex) {
            lsaVectors = null;
            ex.printStackTrace();
            throw new ExecutionException("Exception occured when an attempt was made to convert the results of" +
                    " SVDPack (lav2) to text format.\n");
        }
        // As with las2, any non-zero exit makes this an ExecutionException, and lsaVectors is set
        // to null.
        if (lav2TextProcess.exitValue() != 0) {
            lsaVectors = null;
            throw new ExecutionException("lav2text did not exit normally when called as an external command.");
        }
    }

    private int readNumberOfFactorsProduced() throws IOException, ExecutionException {
        FileReader intermediateResultsFileReader;
        StringBuffer fileContents;
        {
            // The whole las2 report is read one character at a time into memory, while the reader
            // says more is ready.
            intermediateResultsFileReader = new FileReader(intermediateResultsFile);
            fileContents = new StringBuffer();
            // Bytes are cast to char one by one, so only the plain ASCII text of the report is
            // kept exactly.
            while (intermediateResultsFileReader.ready())
                fileContents.append((char) intermediateResultsFileReader.read());
            intermediateResultsFileReader.close();
            if (DEBUG)
                System.out.print("Details of SVD process are:-\n" + fileContents);
        }
        int indexOfStartOfNumber;
        {
            // The 6 skips the "NSIG =" label itself, and the loop then steps over the spaces that
            // pad the number. For example, "NSIG =    48\n" leaves the index on the '4'.
            indexOfStartOfNumber = fileContents.indexOf("NSIG =") + 6;
            while (fileContents.charAt(indexOfStartOfNumber) == ' ')
                indexOfStartOfNumber++;
        }
        int indexOfEndOfLine;
        {
            // The number runs up to the next newline after its first digit.
            indexOfEndOfLine = fileContents.indexOf("\n", indexOfStartOfNumber);
            // With no "NSIG =" line, las2 reported no count of singular vectors and nothing can be
            // read.
            if (fileContents.indexOf("NSIG =") == -1)
                throw new ExecutionException("Singular vectors were not created. SVD has failed for some reason." +
                        " Details are in: " + intermediateResultsFile);
        }
        int numberOfSingularVectorsCreated;
        {
            // Here that substring is "48", which gives 48 factors.
            numberOfSingularVectorsCreated =
                    Integer.parseInt(fileContents.substring(indexOfStartOfNumber, indexOfEndOfLine));
        }
        return numberOfSingularVectorsCreated;
    }

    /** Works out an entropy value for each word. */
    private double[] getNoises() {
        fireStatusChanged("Calculating word noises...");
        // One value per vocabulary row, found with an entropy-style sum over all document columns.
        final double[] noises = new double[wordToIndexValueMap.size()];
        for (int wordIndex = 0; wordIndex < wordToIndexValueMap.size(); wordIndex++) {
            // Every count is raised by 1 before summing, so a word missing from a column still
            // adds to the total and no ratio below is ever zero.
            int totalFrequency = 0;
            for (int documentIndex = 0; documentIndex < documentVectors.size(); documentIndex++)
                totalFrequency += ((SparseVector) documentVectors.get(documentIndex)).unpack()[wordIndex] +
                        1;
            // The sum of p·ln(1/p), where p is the smoothed count over the total. For example,
            // smoothed counts 1 and 3 give total 4, so 0.25·ln4 + 0.75·ln(4/3) ≈ 0.562.
            double noise = 0;
            for (int documentIndex = 0; documentIndex < documentVectors.size(); documentIndex++) {
                final double currentWordFrequency =
                        ((SparseVector) documentVectors.get(documentIndex)).unpack()[wordIndex] + 1d;
                // totalFrequency is an int but currentWordFrequency is a double, so the division
                // is floating point and never truncated.
                noise += (currentWordFrequency / totalFrequency) * Math.log(totalFrequency / currentWordFrequency);
            }
            noises[wordIndex] = noise;
        }
        fireStatusChanged("Word noises calculated...");
        return noises;
    }

    /**
     * Makes the file which will be used to build the SVD model in the format that SVDPack requires.
     */
    private void makeMatrixFile(final double[] noises) throws IOException {
        // The matrix has words as rows and document columns as columns. It is written in
        // compressed-column form: a title line, a key line, a size line, a format line, then the
        // column pointers, the row indices and the values.
        final FileWriter matrixFileWriter = new FileWriter(matrixFile);
        matrixFileWriter.write
                ("                                                                        matrix  \n");
        matrixFileWriter.write("#\n");
        // The type code is followed by the row, column and non-zero counts and a trailing 0, each
        // left-aligned in 14 characters.
        matrixFileWriter.write("rra           ");
        // numberOfNonZeros must count exactly the entries written below, or the sizes would not
        // match the data.
        matrixFileWriter.write(padTo14Characters(wordToIndexValueMap.size()) +
                padTo14Characters(documentVectors.size()) + padTo14Characters(numberOfNonZeros()) +
                padTo14Characters(0) + "\n");
        matrixFileWriter.write
                ("          (10i8)          (10i8)            (8f10.3)            (8f10.3)\n");
        // Pointers are 1-based positions of each column's first non-zero entry. Columns [2,0,1]
        // and [0,3,0] give pointers 1, 3, and then the closing 4.
        int numberOfNextNonZero = 1;
        for (int column = 1; column <= documentVectors.size(); column++) {
            matrixFileWriter.write(numberOfNextNonZero + "\n");
            final int[] currentColumn = ((SparseVector) documentVectors.get(column - 1)).unpack();
            for (int row = 1; row <= currentColumn.length; row++)
                if (currentColumn[row - 1] != 0) numberOfNextNonZero++;
        }
        // This closing pointer is one past the last entry, which is non-zeros + 1.
        matrixFileWriter.write(numberOfNextNonZero + "\n");
        // 1-based row numbers of the non-zero entries, column by column. The example above gives
        // 1, 3, 2.
        for (int column = 1; column <= documentVectors.size(); column++) {
            final int[] currentColumn = ((SparseVector) documentVectors.get(column - 1)).unpack();
            for (int row = 1; row <= currentColumn.length; row++)
                if (currentColumn[row - 1] != 0) matrixFileWriter.write(row + "\n");
        }
        // The values come in the same order as the row indices. Each is ln(count / noise of that
        // word), so in the example the first column's first value is ln(2 / noises[0]).
        for (int column = 1; column <= documentVectors.size(); column++) {
            final int[] currentColumn = ((SparseVector) documentVectors.get(column - 1)).unpack();
            for (int row = 1; row <= currentColumn.length; row++)
                if (currentColumn[row - 1] != 0)
                    matrixFileWriter.write(Math.log(currentColumn[row - 1] / noises[row - 1]) + "\n");
        }

        matrixFileWriter.close();
    }

    /** Pads a number to fourteen characters. */
    private String padTo14Characters(final int number) {
        // Negative numbers are padded too. No int has more than 11 characters, so the length check
        // never fires for these arguments.
        final String numberString = number + "";
        if (numberString.length() > 14)
            throw new AssertionError("Number is over 14 digits!");
        final String fourteenSpaces = "              ";
        // Left-aligned, with trailing spaces. For example, 1234 becomes "1234" followed by 10
        // spaces.
        return numberString + fourteenSpaces.substring(0, 14 - numberString.length());
    }

    /** Calculates the number of non-zero elements in the whole word-document matrix. */
    private int numberOfNonZeros() {
        // Found from the same unpacked columns as the file body, so the header count and the data
        // agree.
        int numberOfNonZeros = 0;
        for (final Iterator documentVectorIterator = documentVectors.iterator();
                documentVectorIterator.hasNext();) {
            final int[] currentArray = ((SparseVector) documentVectorIterator.next()).unpack();
            for (int index = 0; index < currentArray.length; index++)
                if (currentArray[index] != 0) numberOfNonZeros++;
        }
        return numberOfNonZeros;
    }

    /**
     * Adds a sparse vector to the set of vectors in this PR. Each index in the vector corresponds to a word from the list of
     * words found in training.
     */
    private void addNewDocumentVectors() throws ExecutionException {
        // The vocabulary is chosen on the first vector-mode call after the frequencies change.
        // determineWordsToUse also clears any old vectors, so the list is created fresh right
        // after.
        if (wordToIndexValueMap == null) determineWordsToUse();
        if (documentVectors == null) documentVectors = new ArrayList();
        AnnotationSet wordAnnotations = getWordAnnotations();
        if (wordAnnotations == null) {
            System.out.println("This document contains no word annotations: " + document.getName());
            return;
        }
        // With no segment type, the whole document becomes one column. Otherwise each segment
        // annotation becomes its own column.
        if (inputSegmentAnnotation == null)
            addNewDocumentVector(wordAnnotations);
        else {
            // Segments are read from the same annotation set as the words.
            AnnotationSet inputAnnotationSet = document.getAnnotations(annotationSet);
            AnnotationSet inputSegments = inputAnnotationSet.get(inputSegmentAnnotation);
            if (inputSegments == null) {
                System.out.println("This document contains no input segments: " + document.getName());
                return;
            }
            for (final Iterator inputSegmentAnnotationsIterator = inputSegments.iterator();
                    inputSegmentAnnotationsIterator.hasNext();) {
                final Annotation currentSegment = (Annotation) inputSegmentAnnotationsIterator.next();
                // The document's words are narrowed to the segment's start and end offsets, and
                // that subset is counted as one column.
                final AnnotationSet wordAnnotationsForCurrentSegment =
                        wordAnnotations.get(currentSegment.getStartNode().getOffset(),
                                currentSegment.getEndNode().getOffset());
                if (wordAnnotationsForCurrentSegment == null) {
                    System.out.println("The current segment contains no word annotations: " + document.getName());
                    continue;
                }
                addNewDocumentVector(wordAnnotationsForCurrentSegment);
            }
        }
    }

    private void addNewDocumentVector(final AnnotationSet wordAnnotations) {
        // One slot per vocabulary word, in wordToIndexValueMap index order, so every column has
        // the same length.
        final int[] newWordFrequencyVector = new int[wordToIndexValueMap.size()];
        boolean atLeastOneWordAdded = false;
        for (final Iterator wordAnnotationIterator = wordAnnotations.iterator();
                wordAnnotationIterator.hasNext();) {
            final String currentWord =
                    (String) ((Annotation) wordAnnotationIterator.next()).getFeatures().get(wordFeatureName);
            final Integer wordIndexInteger = (Integer) wordToIndexValueMap.get(currentWord);
            // Unknown words are ignored. For example, with vocabulary {a:0, b:1}, the words a b a
            // c give [2,1].
            if (wordIndexInteger != null) {
                atLeastOneWordAdded = true;
                newWordFrequencyVector[wordIndexInteger.intValue()]++;
            }
        }
        // A column is only stored if it has at least one vocabulary word, so empty documents or
        // segments add no all-zero columns.
        if (atLeastOneWordAdded)
            documentVectors.add(new SparseVector(newWordFrequencyVector));
    }

    /**
     * The map of words to indices needs to be congruent with the vectors that have been collected. This is why
     * <code>wordToIndexValueMap</code> has to be null, and also why <code>documentVectors</code> and
     * <code>lsaVectors</code> need to be set to null.
     */
    private void determineWordsToUse() throws ExecutionException {
        if (wordFrequencyMap == null || wordFrequencyMap.size() == 0)
            throw new ExecutionException("No word frequencies have been collected. Run the PR with " +
                    "determineMostFrequentWords set to true first, or load a record of the most frequent" +
                    " words.");
        // The vocabulary size is bounded by the words left after the stop words. For example, 10
        // counted words with 2 stop words allow at most 8.
        int actualNumberOfWordsToUseToBuildMatrix = numberOfWordsToUseToBuildMatrix;
        // For -1, every remaining word is used: with 10 counted words and 2 stop words, that is 8.
        if (actualNumberOfWordsToUseToBuildMatrix == -1)
            actualNumberOfWordsToUseToBuildMatrix = wordFrequencyMap.size() - numberOfStopWords;
        else if ((wordFrequencyMap.size() - numberOfStopWords) < numberOfWordsToUseToBuildMatrix) {
            // Asking for more than remain is cut back to what remains: a request for 20 words from
            // the same 10 counted words with 2 stop words gives 8.
            System.out.println("There were only " + wordFrequencyMap.size() + " words seen in the first training" +
                    " phase, so only this many words will be used when collecting data and making an lsa model.");
            actualNumberOfWordsToUseToBuildMatrix = wordFrequencyMap.size() - numberOfStopWords;
        }
        List wordsAndFrequencies = new ArrayList();
        for (final Iterator mapIterator = wordFrequencyMap.keySet().iterator(); mapIterator.hasNext();) {
            final String currentWord = (String) mapIterator.next();
            wordsAndFrequencies.add(new WordAndFrequency(currentWord, ((Integer) wordFrequencyMap
                    .get(currentWord)).intValue()));
        }
        // The sort puts the most frequent words first. The sort is stable, but tied words start in
        // HashMap iteration order, so their relative order is not fixed.
        Collections.sort(wordsAndFrequencies);
        // The first numberOfStopWords entries are skipped, and the next words are kept. In the
        // 10-word example, sorted positions 2 to 9 survive.
        wordsAndFrequencies =
                wordsAndFrequencies.subList(numberOfStopWords,
                        actualNumberOfWordsToUseToBuildMatrix + numberOfStopWords);
        // Each word's index is its rank among the kept words, so the most frequent kept word is
        // row 0.
        wordToIndexValueMap = new HashMap();
        final Iterator wordsAndFrequenciesIterator = wordsAndFrequencies.iterator();
        for (int indexOfWord = 0; wordsAndFrequenciesIterator.hasNext(); indexOfWord++)
            wordToIndexValueMap.put(((WordAndFrequency) wordsAndFrequenciesIterator.next()).word,
                    new Integer(indexOfWord));
        // Any old vectors and model used different indices, so both are discarded to keep all
        // stages consistent.
        documentVectors = null;
        lsaVectors = null;
    }

    /** Increments the frequencies of the document's words in the map. */
    private void addNewWordFrequencyData() {
        // The counts are about to change, so the vocabulary, vectors and model built from them are
        // dropped on every frequency-mode call.
        wordToIndexValueMap = null;
        documentVectors = null;
        lsaVectors = null;
        // Counts build up over every document run in this mode, until a load or re-initialisation
        // replaces the map.
        if (wordFrequencyMap == null)
            wordFrequencyMap = new HashMap();
        AnnotationSet wordAnnotations = getWordAnnotations();
        if (wordAnnotations == null) {
            System.out.println("No annotations found for: " + document.getName());
            return;
        }
        for (final Iterator wordIterator = wordAnnotations.iterator(); wordIterator.hasNext();) {
            final String word =
                    (String) ((Annotation) wordIterator.next()).getFeatures().get(wordFeatureName);
            // The first time a word is seen it starts at 1; after that its Integer is replaced by
            // one that is one higher.
            final Integer oldFrequency = (Integer) wordFrequencyMap.get(word);
            if (oldFrequency != null)
                wordFrequencyMap.put(word, new Integer(oldFrequency.intValue() + 1));
            else wordFrequencyMap.put(word, new Integer(1));
        }
    }

    private AnnotationSet getWordAnnotations() {
        // Every stage reads words this way, so the set name and annotation type must stay the same
        // between training and annotation.
        return document.getAnnotations(annotationSet).get(wordAnnotationName);
    }

    /**
     * Used to sort a number of words in terms of their frequency, most frequent first.
     */
    private class WordAndFrequency implements Comparable {
        /**
         * word is read directly by determineWordsToUse to build the index map.
         */
        private String word;
        private int frequency;

        WordAndFrequency(final String word, final int frequency) {
            this.word = word;
            this.frequency = frequency;
        }

        /**
         * The order is reversed so that higher frequencies sort first. Comparing 5 with 3 gives
         * -1, so the 5 comes before the 3, and equal frequencies give 0.
         */
        public int compareTo(final Object otherWordAndFrequency) {
            if (frequency < ((WordAndFrequency) otherWordAndFrequency).frequency)
                return 1;
            else if (frequency > ((WordAndFrequency) otherWordAndFrequency).frequency)
                return -1;
            else return 0;
        }
    }

    /** Returns the actions this PR publishes in the GUI. */
    public List getActions() {
        return actionsList;
    }

    /** The action to load training data from a file. */
    protected class LoadTrainingDataAction extends AbstractAction {
        /**
         * The name and tooltip are shown in the resource's GUI menu.
         */
        public LoadTrainingDataAction() {
            super("Load training data");
            putValue(SHORT_DESCRIPTION, "Loads a matrix of word-document frequencies from a file");
        }

        /**
         * The work runs on a separate low-priority thread so the dialog and file reading do not
         * hold up the event thread.
         */
        public void actionPerformed(final ActionEvent evt) {
            Runnable runnable = new Runnable() {
                public void run() {
                    // The shared chooser is reset to accept any single file before it is shown.
                    JFileChooser fileChooser = MainFrame.getFileChooser();
                    fileChooser.setFileFilter(fileChooser.getAcceptAllFileFilter());
                    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    fileChooser.setMultiSelectionEnabled(false);
                    if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                        File file = fileChooser.getSelectedFile();
                        try (FileReader fileReader = new FileReader(file)) {
                            // The GUI stays locked while the file is parsed, and the finally block
                            // unlocks it even when reading fails.
                            MainFrame.lockGUI("Loading training data...");
                            loadTrainingData(fileReader);
                        } catch (final IOException ioe) {
                            JOptionPane.showMessageDialog(null, "Error!\n" + ioe.toString(), "Gate",
                                    JOptionPane.ERROR_MESSAGE);
                            ioe.printStackTrace(Err.getPrintWriter());
                            return;
                        } finally {
                            MainFrame.unlockGUI();
                        }
                    }
                }
            };

            // The thread name shows what it is doing in thread dumps.
            Thread thread = new Thread(runnable, "TrainingDataLoader");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /** Creates an XStream instance that only reads the types this PR stores in its files. */
    private static XStream createReadingXStream() {
        // The reader used by all three load methods, so files of any of the saved shapes can be
        // read back.
        final XStream xstream = new XStream();
        // Every type starts as forbidden. The lines below allow only nulls, primitives, arrays,
        // Number subclasses, the listed classes and this package's classes.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.addPermission(ArrayTypePermission.ARRAYS);
        xstream.allowTypeHierarchy(Number.class);
        // HashMap and ArrayList (under their List and Map aliases) are the containers written by the
        // save methods. SparseVector holds the document columns.
        xstream.allowTypes(new Class[] {String.class, ArrayList.class, HashMap.class, List.class, Map.class, SparseVector.class});
        // Admits every class in this package, including SparseVector and the PR's own classes.
        xstream.allowTypesByWildcard(new String[] {"sins.richnews.lsa.*"});
        return xstream;
    }

    public void loadTrainingData(final InputStreamReader fileReader) {
        final XStream xstream = createReadingXStream();
        // The file must hold a list whose element 0 is the word-to-index map and element 1 the
        // column list, as saveTrainingData writes it. Any other shape fails on the casts.
        final ArrayList indexValuesAndLSAVectors = (ArrayList) xstream.fromXML(fileReader);
        wordToIndexValueMap = (Map) indexValuesAndLSAVectors.get(0);
        documentVectors = (List) indexValuesAndLSAVectors.get(1);
        // The loaded columns are complete training data. Frequencies are not needed, and the model
        // is rebuilt from these columns on the next annotation run.
        wordFrequencyMap = null;
        lsaVectors = null;
    }

    /** Saves the matrix of word by document frequencies to disk. */
    protected class SaveTrainingDataAction extends AbstractAction {
        /**
         * Saving needs collected columns; nothing is written if documentVectors is null.
         */
        public SaveTrainingDataAction() {
            super("Save training data");
            putValue(SHORT_DESCRIPTION, "Saves the training data to a file");
        }

        public void actionPerformed(final java.awt.event.ActionEvent evt) {
            Runnable runnable = new Runnable() {
                public void run() {
                    // check if this PR actually have the data that is to be
                    // saved
                    if (documentVectors == null) {
                        System.out.println("The PR does not contain any training data. No file has been saved.");
                        return;
                    }
                    // Ask the user for a filename and save the training data to it
                    final JFileChooser fileChooser = MainFrame.getFileChooser();
                    fileChooser.setFileFilter(fileChooser.getAcceptAllFileFilter());
                    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    fileChooser.setMultiSelectionEnabled(false);
                    // The writer is closed here, after saveTrainingData returns, because that
                    // method does not close it.
                    if (fileChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                        File file = fileChooser.getSelectedFile();
                        try {
                            MainFrame.lockGUI("Saving training data...");
                            // FileWriter replaces any existing file with the chosen name.
                            FileWriter fileWriter = new FileWriter(file);
                            saveTrainingData(fileWriter);
                            fileWriter.close();
                        } catch (final IOException ioe) {
                            JOptionPane.showMessageDialog(null, "Error!\n" + ioe.toString(), "Gate",
                                    JOptionPane.ERROR_MESSAGE);
                            ioe.printStackTrace(Err.getPrintWriter());
                            return;
                        } finally {
                            MainFrame.unlockGUI();
                        }
                    }
                }
            };

            // Like the loaders, this runs on a low-priority background thread so the GUI stays
            // responsive.
            Thread thread = new Thread(runnable, "TrainingDataSaver(serialisation)");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * Writes a two-element list, the index map then the columns, in the order loadTrainingData
     * reads them. The caller must close the writer.
     */
    public void saveTrainingData(final FileWriter fileWriter) {
        final XStream xstream = new XStream();
        final List indexValuesAndTrainingData = new ArrayList();
        indexValuesAndTrainingData.add(wordToIndexValueMap);
        indexValuesAndTrainingData.add(documentVectors);
        xstream.toXML(indexValuesAndTrainingData, fileWriter);
    }

    /** The action to load an lsa model from a file. */
    protected class LoadModelAction extends AbstractAction {
        /**
         * This action loads a saved vocabulary together with its vectors.
         */
        public LoadModelAction() {
            super("Load model");
            putValue(SHORT_DESCRIPTION, "Loads LSA vectors that can be used to annotate words");
        }

        /**
         * As with the other loaders, this runs on a low-priority background thread with the GUI
         * locked while the file is read.
         */
        public void actionPerformed(final java.awt.event.ActionEvent evt) {
            Runnable runnable = new Runnable() {
                public void run() {
                    JFileChooser fileChooser = MainFrame.getFileChooser();
                    fileChooser.setFileFilter(fileChooser.getAcceptAllFileFilter());
                    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    fileChooser.setMultiSelectionEnabled(false);
                    if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                        File file = fileChooser.getSelectedFile();
                        try (FileReader fileReader = new FileReader(file)) {
                            MainFrame.lockGUI("Loading model...");
                            loadModel(fileReader);
                        } catch (final IOException ioe) {
                            JOptionPane.showMessageDialog(null, "Error!\n" + ioe.toString(), "Gate",
                                    JOptionPane.ERROR_MESSAGE);
                            ioe.printStackTrace(Err.getPrintWriter());
                            return;
                        } finally {
                            MainFrame.unlockGUI();
                        }
                    }
                }
            };

            Thread thread = new Thread(runnable, "ModelLoader");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * init also calls this with a reader on urlOfModel. Any InputStreamReader works, including a
     * FileReader.
     */
    public void loadModel(final InputStreamReader fileReader) {
        final XStream xstream = createReadingXStream();
        // The file must hold a list with the word-to-index map at position 0 and a double[][]
        // indexed by word at position 1, as saveModel writes.
        final List indicesAndLSAVectors = (List) xstream.fromXML(fileReader);
        wordToIndexValueMap = (Map) indicesAndLSAVectors.get(0);
        lsaVectors = (double[][]) indicesAndLSAVectors.get(1);
        if (DEBUG)
            System.out.println("Loaded indicesAndLSAVectors (" + wordToIndexValueMap.size() + "): " +
                    wordToIndexValueMap + " and lsaVectors (" + lsaVectors.length + "): " + lsaVectors);
        // Only the model stage is kept. A later vector-mode run reuses the loaded vocabulary,
        // because wordToIndexValueMap is non-null, and starts new columns.
        documentVectors = null;
        wordFrequencyMap = null;
    }

    /** Saves lsaVectors to disk */
    protected class SaveModelAction extends AbstractAction {
        /**
         * This action writes the model, building it first if only columns are present.
         */
        public SaveModelAction() {
            super("Save model");
            putValue(SHORT_DESCRIPTION, "Saves the lsa vectors and the indices to them to a file");
        }

        public void actionPerformed(final java.awt.event.ActionEvent evt) {
            Runnable runnable = new Runnable() {
                public void run() {
                    // With no model but collected columns, the model is built on this background
                    // thread before the save dialog appears. A build failure shows a dialog and
                    // nothing is saved.
                    if (lsaVectors == null) {
                        if (documentVectors == null) {
                            System.out.println("The PR does not contain a trained model or any data to train " +
                                    "one with. No model has been saved.");
                            return;
                        }
                        try {
                            MainFrame.lockGUI("Building model...");
                            // This build runs the same external las2 and lav2text steps as the
                            // annotation path.
                            buildModel();
                        } catch (final Exception ex) {
                            JOptionPane.showMessageDialog(null, "Error!\n" + ex.toString(), "Gate",
                                    JOptionPane.ERROR_MESSAGE);
                            ex.printStackTrace(Err.getPrintWriter());
                            return;
                        } finally {
                            MainFrame.unlockGUI();
                        }
                    }
                    // The dialog is reached only when lsaVectors is set, either already or by the
                    // build above.
                    final JFileChooser fileChooser = MainFrame.getFileChooser();
                    fileChooser.setFileFilter(fileChooser.getAcceptAllFileFilter());
                    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    fileChooser.setMultiSelectionEnabled(false);
                    if (fileChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                        File file = fileChooser.getSelectedFile();
                        try {
                            MainFrame.lockGUI("Saving model...");
                            FileWriter fileWriter = new FileWriter(file);
                            saveModel(fileWriter);
                            fileWriter.close();
                        } catch (final IOException ioe) {
                            JOptionPane.showMessageDialog(null, "Error!\n" + ioe.toString(), "Gate",
                                    JOptionPane.ERROR_MESSAGE);
                            ioe.printStackTrace(Err.getPrintWriter());
                            return;
                        } finally {
                            MainFrame.unlockGUI();
                        }
                    }
                }
            };

            Thread thread = new Thread(runnable, "ModelSaver(serialisation)");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * Writes the index map and the vector array in the order loadModel reads them back. The caller
     * closes the writer.
     */
    public void saveModel(final FileWriter fileWriter) {
        final XStream xstream = new XStream();
        final List indicesAndLSAVectors = new ArrayList();
        indicesAndLSAVectors.add(wordToIndexValueMap);
        indicesAndLSAVectors.add(lsaVectors);
        xstream.toXML(indicesAndLSAVectors, fileWriter);
    }

    /** The action to load word frequency data from a file. */
    protected class LoadWordFrequencyDataAction extends AbstractAction {
        /**
         * This action loads counts from an earlier frequency run, so vector mode can run without
         * counting again.
         */
        public LoadWordFrequencyDataAction() {
            super("Load word frequencies");
            putValue(SHORT_DESCRIPTION, "Loads data about the frequencies of words from a file");
        }

        /**
         * Same background-thread pattern as the other loaders; the GUI stays locked while the file
         * is parsed.
         */
        public void actionPerformed(final java.awt.event.ActionEvent evt) {
            Runnable runnable = new Runnable() {
                public void run() {
                    JFileChooser fileChooser = MainFrame.getFileChooser();
                    fileChooser.setFileFilter(fileChooser.getAcceptAllFileFilter());
                    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    fileChooser.setMultiSelectionEnabled(false);
                    if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                        File file = fileChooser.getSelectedFile();
                        try (FileReader fileReader = new FileReader(file)) {
                            MainFrame.lockGUI("Loading word frequencies...");
                            loadWordFrequencies(fileReader);
                        } catch (final IOException ioe) {
                            JOptionPane.showMessageDialog(null, "Error!\n" + ioe.toString(), "Gate",
                                    JOptionPane.ERROR_MESSAGE);
                            ioe.printStackTrace(Err.getPrintWriter());
                            return;
                        } finally {
                            MainFrame.unlockGUI();
                        }
                    }
                }
            };

            Thread thread = new Thread(runnable, "WordFrequencyLoader");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * The file must hold just the word-to-count map written by saveWordFrequencyData.
     */
    public void loadWordFrequencies(final InputStreamReader fileReader) {
        final XStream xstream = createReadingXStream();
        wordFrequencyMap = (Map) xstream.fromXML(fileReader);
        // Every later stage is discarded, so the next vector-mode run picks a new vocabulary from
        // these counts.
        wordToIndexValueMap = null;
        documentVectors = null;
        lsaVectors = null;
    }

    /** Saves the word frequency data to disk. */
    protected class SaveWordFrequencyDataAction extends AbstractAction {
        /**
         * This action writes the counts, and does nothing if none have been collected.
         */
        public SaveWordFrequencyDataAction() {
            super("Save word frequencies");
            putValue(SHORT_DESCRIPTION, "Saves the data about the frequencies of words to a file");
        }

        /**
         * Same background-thread pattern as the other savers; nothing is written if
         * wordFrequencyMap is null.
         */
        public void actionPerformed(final java.awt.event.ActionEvent evt) {
            Runnable runnable = new Runnable() {
                public void run() {
                    // check if this PR actually have the data that is to be
                    // saved
                    if (wordFrequencyMap == null) {
                        System.out.println("No word frequency data is stored in this PR. No file has been saved.");
                        return;
                    }
                    // Ask the user for a filename and save the word frequencies to it
                    JFileChooser fileChooser = MainFrame.getFileChooser();
                    fileChooser.setFileFilter(fileChooser.getAcceptAllFileFilter());
                    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    fileChooser.setMultiSelectionEnabled(false);
                    if (fileChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                        File file = fileChooser.getSelectedFile();
                        try {
                            MainFrame.lockGUI("Saving word frequencies...");
                            FileWriter fileWriter = new FileWriter(file);
                            saveWordFrequencyData(fileWriter);
                            fileWriter.close();
                        } catch (final IOException ioe) {
                            JOptionPane.showMessageDialog(null, "Error!\n" + ioe.toString(), "Gate",
                                    JOptionPane.ERROR_MESSAGE);
                            ioe.printStackTrace(Err.getPrintWriter());
                            return;
                        } finally {
                            MainFrame.unlockGUI();
                        }
                    }
                }
            };

            Thread thread = new Thread(runnable, "WordFrequencySaver(serialisation)");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * The whole map is written as one object; loadWordFrequencies expects exactly this.
     */
    public void saveWordFrequencyData(final FileWriter fileWriter) {
        final XStream xstream = new XStream();
        xstream.toXML(wordFrequencyMap, fileWriter);
    }

    /**
     * A standalone run that loads a saved model and writes it out as an ARFF table, one instance
     * per word.
     */
    public static void main(final String[] args) throws GateException, IOException {
        // GATE 9 starts sandboxed, ignoring load.plugin.path, unless told otherwise first.
        Gate.runInSandbox(false);
        Gate.init();
        // Test loading of model, followed by writing to an arff file for WEKA
        final LatentSemanticAnalyser lsaPR =
                (LatentSemanticAnalyser) Factory
                        .createResource("sins.richnews.lsa.LatentSemanticAnalyser");
        // A FileReader is an InputStreamReader, so it can be passed straight to loadModel.
        lsaPR.loadModel(new FileReader("resources/lsa-resources/model-from-small-document-word-matrix/" +
                "model-from-small-document-word-matrix.xml"));
        final FileWriter arffFileWriter =
                new FileWriter("resources/lsa-resources/model-from-small-document-word-matrix/" +
                        "model-from-small-document-word-matrix.arff");
        // The header declares one string attribute for the word, then one numeric attribute per
        // factor.
        arffFileWriter.write("@relation lsa\n");
        arffFileWriter.write("@ATTRIBUTE stem string\n");
        // The attribute count comes from row 0, so the model must have at least one word.
        for (int i = 0; i < lsaPR.lsaVectors[0].length; i++) {
            arffFileWriter.write("@ATTRIBUTE value" + i + " numeric\n");
        }
        arffFileWriter.write("@DATA\n");
        // Words are written in HashMap key order, not index order. Each row is looked up through
        // its index.
        for (final Iterator wordToIndexValueMapIterator = lsaPR.wordToIndexValueMap.keySet().iterator();
                wordToIndexValueMapIterator.hasNext();) {
            final String currentWord = (String) wordToIndexValueMapIterator.next();
            String currentInstance = "\"" + currentWord + "\",";
            final double[] currentWordVector =
                    lsaPR.lsaVectors[((Integer) lsaPR.wordToIndexValueMap.get(currentWord)).intValue()];
            for (int i = 0; i < currentWordVector.length; i++) {
                currentInstance += currentWordVector[i] + ",";
            }
            // The trailing comma is cut off. A word cat with vector [0.1, -0.2] becomes
            // "cat",0.1,-0.2.
            currentInstance = currentInstance.substring(0, currentInstance.length() - 1) + "\n";
            arffFileWriter.write(currentInstance);
        }
        arffFileWriter.close();
    }

    public String getAnnotationSet() {
        return annotationSet;
    }

    /**
     * An empty name is stored as null; a null set name is what is passed to getAnnotations.
     */
    public void setAnnotationSet(final String annotationSet) {
        if (annotationSet != null && annotationSet.length() == 0)
            this.annotationSet = null;
        else this.annotationSet = annotationSet;
    }

    public Boolean getDetermineMostFrequentWords() {
        return new Boolean(determineMostFrequentWords);
    }

    public void setDetermineMostFrequentWords(final Boolean determineMostFrequentWords) {
        this.determineMostFrequentWords = determineMostFrequentWords.booleanValue();
    }

    public String getLsaVectorFeatureName() {
        return lsaVectorFeatureName;
    }

    public void setLsaVectorFeatureName(final String lsaVectorFeatureName) {
        this.lsaVectorFeatureName = lsaVectorFeatureName;
    }

    public Integer getNumberOfFactors() {
        return new Integer(numberOfFactors);
    }

    /**
     * Only an actual change drops the model, so setting the same value again keeps the built
     * vectors.
     */
    public void setNumberOfFactors(final Integer numberOfFactors) {
        if (this.numberOfFactors != numberOfFactors.intValue()) {
            lsaVectors = null;
            this.numberOfFactors = numberOfFactors.intValue();
        }
    }

    public Integer getNumberOfWordsToUseToBuildMatrix() {
        return new Integer(numberOfWordsToUseToBuildMatrix);
    }

    /**
     * This does not clear any stage. The new size only takes effect the next time
     * determineWordsToUse runs, after the frequencies change or are reloaded.
     */
    public void setNumberOfWordsToUseToBuildMatrix(final Integer numberOfWordsToUseToBuildMatrix) {
        this.numberOfWordsToUseToBuildMatrix = numberOfWordsToUseToBuildMatrix.intValue();
    }

    public Boolean getTrainingMode() {
        return new Boolean(trainingMode);
    }

    public void setTrainingMode(final Boolean trainingMode) {
        this.trainingMode = trainingMode.booleanValue();
    }

    public URL getUrlOfModel() {
        return urlOfModel;
    }

    public void setUrlOfModel(final URL urlOfModel) {
        this.urlOfModel = urlOfModel;
    }

    public String getWordAnnotationName() {
        return wordAnnotationName;
    }

    public void setWordAnnotationName(final String wordAnnotationName) {
        this.wordAnnotationName = wordAnnotationName;
    }

    public String getWordFeatureName() {
        return wordFeatureName;
    }

    public void setWordFeatureName(final String wordFeatureName) {
        this.wordFeatureName = wordFeatureName;
    }

    public Integer getMaximumNumberOfIterations() {
        return new Integer(maximumNumberOfIterations);
    }

    /**
     * Like the factor count, this is written into the las2 parameter line, so a change forces the
     * model to be rebuilt.
     */
    public void setMaximumNumberOfIterations(final Integer maximumNumberOfIterations) {
        if (this.maximumNumberOfIterations != maximumNumberOfIterations.intValue()) {
            lsaVectors = null;
            this.maximumNumberOfIterations = maximumNumberOfIterations.intValue();
        }
    }

    public Double getResidualTolerance() {
        return new Double(residualTolerance);
    }

    /**
     * A change drops the model, so the next annotation call rebuilds it from the stored columns.
     */
    public void setResidualTolerance(final Double residualTolerance) {
        if (this.residualTolerance != residualTolerance.doubleValue()) {
            lsaVectors = null;
            this.residualTolerance = residualTolerance.doubleValue();
        }
    }

    public Double getEndl() {
        return new Double(endl);
    }

    /**
     * endl also goes into the parameter line, so a change to it drops the model as well.
     */
    public void setEndl(final Double endl) {
        if (this.endl != endl.doubleValue()) {
            lsaVectors = null;
            this.endl = endl.doubleValue();
        }
    }

    public Double getEndr() {
        return new Double(endr);
    }

    /**
     * The same applies to endr: any change means the next annotation call rebuilds the model.
     */
    public void setEndr(final Double endr) {
        if (this.endr != endr.doubleValue()) {
            lsaVectors = null;
            this.endr = endr.doubleValue();
        }
    }

    public Integer getNumberOfStopWords() {
        return new Integer(numberOfStopWords);
    }

    /**
     * Like the vocabulary size, this is only read by determineWordsToUse and does not clear the
     * current vocabulary.
     */
    public void setNumberOfStopWords(final Integer numberOfStopWords) {
        this.numberOfStopWords = numberOfStopWords.intValue();
    }

    public String getInputSegmentAnnotation() {
        return inputSegmentAnnotation;
    }

    /**
     * Null and empty both mean whole documents are the columns in vector mode.
     */
    public void setInputSegmentAnnotation(final String inputSegmentAnnotation) {
        if (inputSegmentAnnotation == null || inputSegmentAnnotation.length() == 0)
            this.inputSegmentAnnotation = null;
        else this.inputSegmentAnnotation = inputSegmentAnnotation;
    }

}
