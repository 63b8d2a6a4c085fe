package sins.richnews.keywords;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import gate.Annotation;
import gate.AnnotationSet;
import gate.FeatureMap;
import gate.Resource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.gui.ActionsPublisher;
import gate.gui.MainFrame;
import gate.util.Err;
import gate.util.SimpleFeatureMapImpl;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import sins.richnews.util.AnnotationHelper;

/**
 * This class uses tf.idf with stop word lists to extract key phrases from
 * documents
 */

public class KeyPhraseExtractor extends AbstractLanguageAnalyser
        implements ActionsPublisher {
    
    private static final boolean DEBUG = false;
    
    /**
     * Constructor.
     */
    public KeyPhraseExtractor() {
        
        super();
        
        // Initialise actionsList with default actions for this PR
        actionsList = new ArrayList();
        actionsList.add(new LoadModelAction());
        actionsList.add(new SaveModelAction());
        actionsList.add(null);
    }
    
    /**
     * Get the actions list
     * @return the list of actions
     */
    public List getActions() {
        return actionsList;
    }

    protected List actionsList;
    
    protected class LoadModelAction extends AbstractAction {
        public LoadModelAction() {
            super("Load model");
            putValue(SHORT_DESCRIPTION, "Loads training data from a file");
        }

        public void actionPerformed(ActionEvent evt) {
            // File choice and file reading run on a separate low-priority thread so the event
            // thread is not blocked. The GUI lock is always released in finally, even when loading
            // fails.
            Runnable runnable = new Runnable() {
                public void run() {
                    JFileChooser fileChooser = MainFrame.getFileChooser();
                    fileChooser.setFileFilter(fileChooser.getAcceptAllFileFilter());
                    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    fileChooser.setMultiSelectionEnabled(false);
                    if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                        File file = fileChooser.getSelectedFile();
                        try {
                            MainFrame.lockGUI("Loading model...");
                            // load() closes the reader itself once it has parsed the file.
                            load(new FileReader(file));
                        } catch(IOException ioe) {
                            JOptionPane.showMessageDialog(null,
                                    "Error!\n" + ioe.toString(),
                                    "Gate", JOptionPane.ERROR_MESSAGE);
                            ioe.printStackTrace(Err.getPrintWriter());
                        } catch(NumberFormatException ex) {
                            JOptionPane.showMessageDialog(null,
                                    "Error!\n" + ex.toString(),
                                    "Gate", JOptionPane.ERROR_MESSAGE);
                            ex.printStackTrace(Err.getPrintWriter());
                        } finally {
                            MainFrame.unlockGUI();
                        } // finally ...
                    } // if user chose a file
                } // run()
            }; // Runnable

            // The thread is started and not joined, so actionPerformed returns at once.
            Thread thread = new Thread(runnable, "ModelLoader");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        } // actionPerformed()
    }
    
    protected class SaveModelAction extends AbstractAction {
        public SaveModelAction() {
            super("Save model");
            putValue(SHORT_DESCRIPTION, "Saves the training data to a file");
        }

        public void actionPerformed(ActionEvent evt) {
            Runnable runnable = new Runnable() {
                public void run() {
                    JFileChooser fileChooser = MainFrame.getFileChooser();
                    fileChooser.setFileFilter(fileChooser.getAcceptAllFileFilter());
                    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    fileChooser.setMultiSelectionEnabled(false);
                    if (fileChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                        File file = fileChooser.getSelectedFile();
                        try {
                            MainFrame.lockGUI("Saving model...");
                            FileWriter fileWriter = new FileWriter(file);
                            // save() closes the writer once the XML is written.
                            save(fileWriter);
                        } catch(IOException ioe) {
                            JOptionPane.showMessageDialog(null,
                                    "Error!\n" + ioe.toString(),
                                    "Gate", JOptionPane.ERROR_MESSAGE);
                            ioe.printStackTrace(Err.getPrintWriter());
                        } catch(Exception ex) {
                            System.out.println("Some sort of unexpected exception has been caught");
                            System.out.println(ex.getClass().getName());
                            ex.printStackTrace();
                        } catch(Throwable ex) {
                            System.out.println("Some sort of unexpected throwable that's not an exception has been caught");
                            System.out.println(ex.getClass().getName());
                            ex.printStackTrace();
                        } finally {
                            MainFrame.unlockGUI();
                        } // finally ...
                    } // if user chose a file
                } // run()
            }; // Runnable
            
            // Same threading as loading: the save runs off the event thread at the lowest
            // priority.
            Thread thread = new Thread(runnable, "ModelSaver(serialisation)");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        } // actionPerformed()
    }
    
    public void load(InputStreamReader fileReader) throws IOException {
        // Fields are reset before parsing, so if the XML cannot be read, what is left is an empty
        // model and not a mix of old and new data.
        phrase2IDFMap = new HashMap();
        dataCollectedForPhrasesOfAtLeastThisLength = 0;
        dataCollectedForPhrasesUpToThisLength = 0;
        numberOfDocumentsInCollection = 0;
        XStream xstream = new XStream();
        // Deny every type first, then allow only null, primitives and the classes the saved
        // list uses. A file naming any other class fails to deserialise.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypes(new Class[] {
            ArrayList.class, HashMap.class, Integer.class, String.class, List.class, Map.class
        });
        // Entries must be at the indices save() writes. A file with a different layout fails with
        // a cast or index exception.
        try {
            ArrayList loadedData = (ArrayList)xstream.fromXML(fileReader);
            dataCollectedForPhrasesOfAtLeastThisLength = ((Integer)loadedData.get(0)).intValue();
            dataCollectedForPhrasesUpToThisLength = ((Integer)loadedData.get(1)).intValue();
            numberOfDocumentsInCollection = ((Integer)loadedData.get(2)).intValue();
            phrase2IDFMap = (HashMap)loadedData.get(3);
        } finally {
            fileReader.close();
        }
    }
    
    public void save(FileWriter fileWriter) throws IOException {
        // Clone the counts first, because trimming is only for the saved file. The finally block
        // puts the untrimmed map back, so training can go on with every count even if writing
        // fails. The keys are Strings and the values are Integers, so a shallow copy is enough.
        Map copyOfPhrase2IDFMap = (HashMap)((HashMap)phrase2IDFMap).clone();
        try {
            // Same cap as extraction uses, so a model that is loaded back scores phrases just as
            // this instance would after trimming.
            trimMapIfGreaterThanFinalModelSize();
            XStream xstream = new XStream();
            // The layout is positional, and load() reads it back by index: 0 minimum phrase
            // length, 1 maximum phrase length, 2 document count, 3 phrase-to-count map.
            ArrayList dataToSave = new ArrayList(4);
            dataToSave.add(new Integer(dataCollectedForPhrasesOfAtLeastThisLength));
            dataToSave.add(new Integer(dataCollectedForPhrasesUpToThisLength));
            dataToSave.add(new Integer(numberOfDocumentsInCollection));
            dataToSave.add(phrase2IDFMap);
            xstream.toXML(dataToSave, fileWriter);
        } finally {
            fileWriter.close();
            phrase2IDFMap = copyOfPhrase2IDFMap;
        }
    }

    /**
     * The count and map are reset first. A model URL, if set, then replaces them and also sets the
     * trained length range.
     */
    public Resource init() throws ResourceInstantiationException {
        numberOfDocumentsInCollection = 0;
        phrase2IDFMap = new HashMap();
        
        if (null != urlOfModel) {
            try {
                load(new InputStreamReader(urlOfModel.openStream()));
            } catch (IOException ex) {
                throw new ResourceInstantiationException(ex);
            }
        }

        // Stop-word lists are read on every init. Both URLs must be set, because each one is
        // opened without a null check.
        wordsProhibitedAtStartOfPhraseSet = new HashSet();
        populateStopWordsSet(wordsProhibitedAtStartOfPhrase, wordsProhibitedAtStartOfPhraseSet);
        wordsProhibitedAtEndOfPhraseSet = new HashSet();
        populateStopWordsSet(wordsProhibitedAtEndOfPhrase, wordsProhibitedAtEndOfPhraseSet);
        
        return this;
    }
            
    public void execute() throws ExecutionException {
        if (trainingMode) {
            fireStatusChanged("Collecting training data from " +
                    document.getName() + "...");
            collectTrainingData();
        } else {
            fireStatusChanged("Extracting key phrases from " +
                    document.getName() + "...");
            extractPhrases();
        }
    }
    
    private void collectTrainingData() throws ExecutionException {
        // The first document trained on fixes the phrase-length range the counts belong to. Once
        // any count exists, the range must stay the same, because counts for other lengths were
        // never gathered.
        if (phrase2IDFMap.size() == 0) {
            dataCollectedForPhrasesOfAtLeastThisLength =
                    minimumLengthOfKeyPhrase;
            dataCollectedForPhrasesUpToThisLength =
                    maximumLengthOfKeyPhrase;
        } // if
        
        else { // check that the options haven't been changed
            if (dataCollectedForPhrasesOfAtLeastThisLength !=
                    minimumLengthOfKeyPhrase ||
                    dataCollectedForPhrasesUpToThisLength !=
                    maximumLengthOfKeyPhrase) {
                throw new ExecutionException("Data has already been collected for phrases with lengths between "
                        + dataCollectedForPhrasesOfAtLeastThisLength +
                        " and " +
                        dataCollectedForPhrasesUpToThisLength +
                        " word annotations. Training cannot continue with " +
                        "different settings for these parameters" +
                        " unless the processing resource is re-initialised, " +
                        "and training begun again, or" +
                        " a new model is loaded.");
            } // if
        } // else
        
        // These checks come after the range has been recorded on an empty map, so a bad setting
        // can still be stored as the trained range.
        if (minimumLengthOfKeyPhrase > maximumLengthOfKeyPhrase) {
            throw new ExecutionException("The minimum phrase length is set to a" +
                    " value higher than the maximum. This doesn't make sense.");
        } // check for incorrect value
        
        if (minimumLengthOfKeyPhrase < 1) {
            throw new ExecutionException("The minimum phrase length is set to a" +
                    " value less than one. This isn't allowed as it doesn't make sense.");
        } // if
        AnnotationSet inputAS = document.getAnnotations(inputASName);
        AnnotationSet inputASTokens = inputAS.get(wordAnnotation);
        AnnotationSet inputSectionAnnotations = getInputSections(inputAS);
        
        List sortedTokens = null;
        if (inputSectionAnnotation == null) {
            // Without a section type, the whole document is one "document" for document frequency.
            numberOfDocumentsInCollection++;
            if (inputASTokens != null) {
                sortedTokens = AnnotationHelper.sortAnnotationsByStartOffset(inputASTokens);
                updatePhraseCountsForAllPhraseLengths(sortedTokens);
            } // if input tokens have been found
        } // if there is no section annotation
        else { // the documents have to be dealt with section by section
            if (inputSectionAnnotations != null) {
                Iterator inputSectionIterator = inputSectionAnnotations.iterator();
                while (inputSectionIterator.hasNext()) {
                    // With a section type, every section counts as a separate document, including
                    // sections with no tokens. A document that has no sections of that type adds
                    // nothing.
                    numberOfDocumentsInCollection++;
                    Annotation currentInputSegment =
                            (Annotation)inputSectionIterator.next();
                    if (inputASTokens != null) {
                        // Tokens are taken by offset range within the section, then sorted, so
                        // phrases never cross a section boundary.
                        AnnotationSet tokensInCurrentSegment = inputASTokens.get(currentInputSegment.getStartNode().getOffset(),
                                currentInputSegment.getEndNode().getOffset());
                        sortedTokens = AnnotationHelper.sortAnnotationsByStartOffset(tokensInCurrentSegment);
                        updatePhraseCountsForAllPhraseLengths(sortedTokens);
                    } // if there is some input text within this segment
                } // while iterating through input segments
            } // if there are sections annotations in the document
        } // if each unit has to be dealt with separately in the document
    } // collectTrainingData()
    
    private void updatePhraseCountsForAllPhraseLengths(List sortedTokens) {
        // Iterate through each phrase length from the specified minimum to
        // the specified maximum.
        for (int currentPhraseLength =
                minimumLengthOfKeyPhrase;
                currentPhraseLength <= maximumLengthOfKeyPhrase &&
                currentPhraseLength <= sortedTokens.size();
                currentPhraseLength++) {
            updatePhraseCounts(currentPhraseLength, sortedTokens);
        } // iterate over all phrase lengths
    } // updatePhraseCountsForAllPhraseLengths
    
    private AnnotationSet getInputSections(AnnotationSet inputAS) {
        if (inputSectionAnnotation == null) {
            return null;
        } //
        return inputAS.get(inputSectionAnnotation);
    }
    
    private void updatePhraseCounts(int currentPhraseLength, List sortedTokens) {
        // A fresh set on each call means a phrase repeated in one document adds 1 to its document
        // frequency, not 1 per occurrence. Phrases of different lengths hold different numbers of
        // tokens, so a set per length is enough.
        Set phrasesAlreadySeenInThisDocument = new HashSet();
        // Iterate over each group of tokens in the segment of the
        // document.
        for (int phraseStartIndex = 0;
                phraseStartIndex <= sortedTokens.size() - currentPhraseLength;
                phraseStartIndex++) {
            // Only add the phrase if neither the token at the beginning
            // nor at the end of the current phrase are prohibited stop
            // words
            if (!setContainsWord(wordsProhibitedAtStartOfPhraseSet,
                    (Annotation)sortedTokens.get(phraseStartIndex)) &&
                    !setContainsWord(wordsProhibitedAtEndOfPhraseSet,
                    (Annotation)sortedTokens.get(phraseStartIndex +
                    // -1 signifies that the last token is included
                    currentPhraseLength - 1))) {
                String currentPhrase = getPhrase(phraseStartIndex,
                        phraseStartIndex +
                        currentPhraseLength -1,
                        sortedTokens);
                // add() returns false for a repeat, which is what limits each phrase to one count
                // per document.
                if (phrasesAlreadySeenInThisDocument.add(currentPhrase)) {
                    // We're only interested in the existence of this
                    // phrase in the document
                    increaseDocumentFrequencyCount(currentPhrase);
                } // if
            } // if neither boundry token is a prohibited stop word
        } // for each combination of tokens appropriate for
        // the current phrase length
    }
    
    // From the index specified of the first token to the index of the
    // last token
    private String getPhrase(int startIndex, int endIndex, List sortedTokens) {
        StringBuffer phrase = new StringBuffer();
        for (int currentTokenIndex = startIndex;
                currentTokenIndex <= endIndex;
                currentTokenIndex++) {
            // The phrase key is built from inputWordFeature, but the stop-word checks use
            // outputWordFeature. Each token is followed by a space, so "a b" is stored as "a b ".
            // Saved models keep this exact form, so changing the joining would stop loaded keys
            // from matching.
            phrase.append(((Annotation)sortedTokens.get(currentTokenIndex)).getFeatures().get(inputWordFeature));
            phrase.append(" ");
        } // for each token in the current phrase
        return "" + phrase;
    }
    
    private void increaseDocumentFrequencyCount(String phrase) {
        Integer idfInteger = (Integer)phrase2IDFMap.get(phrase);
        // A missing key starts at 1. Trimming is only checked when a new key is added, since
        // updating an existing key never grows the map.
        if (idfInteger == null) {
            phrase2IDFMap.put(phrase, new Integer(1));
            if (phrase2IDFMap.size() >
                    maximumNumberOfPhrasesToStoreWhileTraining) {
                // Crossing the training limit trims down to maximumNumberOfPhrasesInModel, not to
                // the training limit. With the defaults, the map drops from 150001 entries to at
                // most 50000.
                trimPhrase2IDFMap();
            } // if the map has become too big
        } // only want to add the key if the score would be 1 anyway
        else {
            phrase2IDFMap.put(phrase,
                    new Integer(idfInteger.intValue() + 1));
        }
    }
    
    private void trimMapIfGreaterThanFinalModelSize() {
        if (phrase2IDFMap.size() > maximumNumberOfPhrasesInModel) {
            trimPhrase2IDFMap();
        } // if the map has become too big
    } // trimMapIfGreaterThanFinalModelSize()
    
    private void trimPhrase2IDFMap() {
        System.out.println("Trimming map from size: " + phrase2IDFMap.size() +
                " (" + numberOfDocumentsInCollection + " seen so far)");
        // Whole frequency bands are removed: every phrase seen in 1 document, then 2, and so on,
        // until the size fits. Because a whole band goes at once, the map can end up well below
        // the limit.
        int trimPhrasesOfThisFrequency = 1;
        while (phrase2IDFMap.size() > maximumNumberOfPhrasesInModel) {
            System.out.println("Trimming phrases of frequency: "
                    + trimPhrasesOfThisFrequency);
            Set allPhrases = phrase2IDFMap.keySet();
            Iterator phraseIterator = allPhrases.iterator();
            while (phraseIterator.hasNext()) {
                String currentPhrase = (String)phraseIterator.next();
                if (((Integer)phrase2IDFMap.get(currentPhrase)).intValue()
                        == trimPhrasesOfThisFrequency) {
                    // Removing through the key-set iterator removes the entry from the map itself.
                    // Calling phrase2IDFMap.remove inside this loop would throw
                    // ConcurrentModificationException.
                    phraseIterator.remove();
                } // if the phrase's frequency is the frequency we are
                // trimming at the moment
            } // while going through the map
            trimPhrasesOfThisFrequency++;
        } // while the map is still too big
        System.out.println("New size of map is: "
                + phrase2IDFMap.size());
    } // trimPhrase2IDFMap()
    
    private void extractPhrases() throws ExecutionException {
        // Check that there is data stored in the processing resource for
        // phrases of the lengths sought, otherwise we won't be able to
        // accurately calculate the tf.idf values
        if (minimumLengthOfKeyPhrase <
                dataCollectedForPhrasesOfAtLeastThisLength ||
                maximumLengthOfKeyPhrase >
                dataCollectedForPhrasesUpToThisLength) {
            throw new ExecutionException("The data stored in the PR was not collected for phrases" +
                    " shorter than " + dataCollectedForPhrasesOfAtLeastThisLength +
                    " tokens, or longer than " +
                    dataCollectedForPhrasesUpToThisLength +
                    " tokens. Adjust the settings, or retrain the PR before " +
                    "trying again.");
        } // if
        
        // Unlike save(), this trim is not undone. Once extraction runs, the counts are permanently
        // capped at the model size.
        trimMapIfGreaterThanFinalModelSize();
        
        AnnotationSet inputAS = document.getAnnotations(inputASName);
        AnnotationSet inputASTokens = inputAS.get(wordAnnotation);
        AnnotationSet inputSectionAnnotations = getInputSections(inputAS);
        
        List sortedTokens = null;
        
        if (inputSectionAnnotation == null) {
            if (inputASTokens != null) {
                sortedTokens = AnnotationHelper.sortAnnotationsByStartOffset(inputASTokens);
                // A null segment tells the later steps to put KeyPhraseN features on the document
                // itself.
                extractAndAddKeyPhrases(sortedTokens, null, inputAS);
            } // if input tokens have been found
        } // if there is no section annotation
        
        else { // the documents have to be dealt with section by section
            if (inputSectionAnnotations != null) {
                Iterator inputSectionIterator = inputSectionAnnotations.iterator();
                while (inputSectionIterator.hasNext()) {
                    Annotation currentInputSegment =
                            (Annotation)inputSectionIterator.next();
                    if (inputASTokens != null) {
                        AnnotationSet tokensInCurrentSegment = inputASTokens.get(currentInputSegment.getStartNode().getOffset(),
                                currentInputSegment.getEndNode().getOffset());
                        sortedTokens = AnnotationHelper.sortAnnotationsByStartOffset(tokensInCurrentSegment);
                        extractAndAddKeyPhrases(sortedTokens, currentInputSegment, inputAS);
                    } // if there is some input text within this segment
                } // while iterating through input segments
            } // if there are sections annotations in the document
        } // if each unit has to be dealt with separately in the document
    } // extractPhrases
    
    private void extractAndAddKeyPhrases(List sortedTokens, Annotation inputSegment, AnnotationSet inputAnnotationSet) throws ExecutionException {
        List candidatePhrases = new ArrayList();
        // The total number of phrases in the document has to be
        // calculated before the tf.idf can be calculated
        int numberOfPhrasesInCurrentDocument =
                calculateNumberOfPhrasesInCurrentDocument(sortedTokens.size());
        
        // Iterate through each phrase length from the specified minimum to
        // the specified maximum.
        for (int currentPhraseLength =
                minimumLengthOfKeyPhrase;
                currentPhraseLength <= maximumLengthOfKeyPhrase &&
                currentPhraseLength <= sortedTokens.size();
                currentPhraseLength++) {
            
            addCandidatePhrases(candidatePhrases, currentPhraseLength, sortedTokens, numberOfPhrasesInCurrentDocument);
        } // iterate over all phrase lengths
        
        // Now candidatePhrases contains only candidate phrases for the
        // document (or input segment) that satisfy the minimum number
        // of occurences and minimum tf.idf requirements. But we wish
        // to sort them by their tf.idf scores so that we can output the
        // phrases with the highest scores and ignore the rest.
        Collections.sort(candidatePhrases);
        
        int numberOfPhrasesToAdd = maximumNumberOfKeyPhrasesToExtract;
        // If the parameter of the PR is set to a specific non-zero
        // number, and that number is less than the total number of
        // phrases satisfying the requirements, then only that many will
        // be added. Otherwise all of the phrases are added.
        if (numberOfPhrasesToAdd == 0 ||
                numberOfPhrasesToAdd > candidatePhrases.size()) {
            numberOfPhrasesToAdd = candidatePhrases.size();
        } // if
        addKeyPhrases(sortedTokens, candidatePhrases.subList(0, numberOfPhrasesToAdd), inputSegment, inputAnnotationSet);
    } // extractAndAddKeyPhrases
    
    private void addKeyPhrases(List sortedTokens, List phrasesToAdd, Annotation inputSegment, AnnotationSet inputAnnotationSet) throws ExecutionException {
        // Features are numbered from 1 in list order, so KeyPhrase1 belongs to the first phrase
        // kept. The number only advances when phrases are marked on segments.
        int numberOfKeyPhrase = 1;
        AnnotationSet outputAnnotationSet = document.getAnnotations(outputASName);
        // phrasesToAdd is not necessarily all of the key phrases that we
        // have found, but has been cut past those with the highest tf.idf
        // scores
        Iterator phraseIterator = phrasesToAdd.iterator();
        while (phraseIterator.hasNext()) {
            CandidatePhrase currentPhrase = (CandidatePhrase)phraseIterator.next();
            List startIndices = currentPhrase.startIndices();
            List endIndices = currentPhrase.endIndices();
            // used to find the most frequent surface form
            Map phraseSurfaceForm2FrequencyMap = new HashMap();
            for (int occurenceIndex = 0; occurenceIndex < startIndices.size(); occurenceIndex++) {
                int startIndex = ((Integer)startIndices.get(occurenceIndex)).intValue();
                int endIndex = ((Integer)endIndices.get(occurenceIndex)).intValue();
                
                // tell the user how this phrase scored, and how often it
                // occurs
                addKeyPhraseAnnotation(sortedTokens, startIndex, endIndex,
                        currentPhrase.tfidfScore(),
                        currentPhrase.numberOfOccurences(),
                        inputAnnotationSet,
                        outputAnnotationSet);
                if (markKeyPhrasesOnSegment) {
                    updateFrequencyOfSurfaceForm(phraseSurfaceForm2FrequencyMap,
                            sortedTokens,
                            ((Integer)startIndices.get(occurenceIndex)).intValue(),
                            ((Integer)endIndices.get(occurenceIndex)).intValue());
                } // if the user wishes to store key phrases with segments
            } // for each occurence of this key phrase
            if (markKeyPhrasesOnSegment) {
                // The feature records the most frequent surface form of the phrase, not the key
                // built from inputWordFeature.
                markPhraseOnAnnotation(
                        inputSegment,
                        numberOfKeyPhrase,
                        mostFrequentForm(phraseSurfaceForm2FrequencyMap));
                numberOfKeyPhrase++;
            } // if the user wishes to store key phrases with segments
        } // while there are phrases to add to the text
    } // addKeyPhrases
    
    private void markPhraseOnAnnotation(Annotation annotation, int numberOfPhrase, String phrase) {
        FeatureMap features;
        // Without a section type, there is no segment (it is null), so the features go on the
        // document. Later runs write the same KeyPhraseN names and replace earlier values.
        if (inputSectionAnnotation == null) {
            features = document.getFeatures();
        } // if
        else {
            features = annotation.getFeatures();
        } // else
        features.put("KeyPhrase" + numberOfPhrase, phrase);
        if (inputSectionAnnotation == null) {
            document.setFeatures(features);
        } // if
        else {
            annotation.setFeatures(features);
        } // else
    } // markPhraseOnAnnotation
    
    private String mostFrequentForm(Map phraseSurfaceForm2FrequencyMap)
    throws ExecutionException {
        // Starting at -1 lets any real count, even 1, win. An empty map leaves it at -1 and throws
        // below.
        int highestFrequencyFoundSoFar = -1;
        String phraseWithHighestFrequencyFoundSoFar = "";
        Iterator phraseIterator = phraseSurfaceForm2FrequencyMap.keySet().iterator();
        while (phraseIterator.hasNext()) {
            String currentPhrase = (String)phraseIterator.next();
            int currentPhraseFrequency =
                    ((Integer)phraseSurfaceForm2FrequencyMap.get(currentPhrase)).intValue();
            // Strict comparison means ties go to whichever form the HashMap iterates first, and
            // that order is not defined.
            if (currentPhraseFrequency > highestFrequencyFoundSoFar) {
                phraseWithHighestFrequencyFoundSoFar = currentPhrase;
                highestFrequencyFoundSoFar = currentPhraseFrequency;
            } // if
        } // while
        if (highestFrequencyFoundSoFar == -1) {
            throw new ExecutionException("No occurences of a phrase found. This can only occur as the result of a bug.");
        } // if
        return phraseWithHighestFrequencyFoundSoFar;
    } // mostFrequentForm
    
    // so that text in a section annotation can be annotated with the
    // most frequent surface form of each key phrase
    private void updateFrequencyOfSurfaceForm(Map phraseSurfaceForm2FrequencyMap,
            List sortedTokens, int startTokenIndex,
            int endTokenIndex) {
        String surfacePhrase = "";
        for (int indexInTokens = startTokenIndex;
                indexInTokens <= endTokenIndex;
                indexInTokens++) {
            // Surface forms use outputWordFeature. With the default features, forms that share the
            // root key "run shoe " could appear as "running shoes " or "run shoe ", and the
            // commonest one wins.
            surfacePhrase = surfacePhrase + ((Annotation)sortedTokens.get(indexInTokens)).
                    getFeatures().get(outputWordFeature) + " ";
        } // from each surface form
        
        Integer frequencySoFar = (Integer)phraseSurfaceForm2FrequencyMap.get(surfacePhrase);
        if (frequencySoFar == null) {
            phraseSurfaceForm2FrequencyMap.put(surfacePhrase, new Integer(1));
        } // if this form has not been seen before
        else {
            phraseSurfaceForm2FrequencyMap.put(surfacePhrase,
                    new Integer(frequencySoFar.intValue() + 1));
        } // this surface form HAS been seen before
    } // updateFrequencyOfSurfaceForm
    
    private void addKeyPhraseAnnotation(List sortedTokens, int startIndex, int endIndex, double tfidfScore, int numberOfOccurences, AnnotationSet inputAnnotationSet, AnnotationSet outputAnnotationSet) {
        Annotation startAnnotation =
                (Annotation)sortedTokens.get(startIndex);
        Annotation endAnnotation =
                (Annotation)sortedTokens.get(endIndex);
        FeatureMap annotationFeatures = new SimpleFeatureMapImpl();
        // Both values are stored as Strings, not numbers.
        annotationFeatures.put("TFIDFScore",
                "" + tfidfScore);
        annotationFeatures.put("NumberOfOccurences",
                "" + numberOfOccurences);
        // The span runs from the start of the first token to the end of the last. Anything between
        // them, such as spaces, is included.
        outputAnnotationSet.add(startAnnotation.getStartNode(),
                endAnnotation.getEndNode(),
                keyPhraseAnnotation,
                annotationFeatures);
    } // addKeyPhraseAnnotation
    
    private int calculateNumberOfPhrasesInCurrentDocument(int lengthOfDocument) {
        int numberOfPhrases = 0;
        // By subtracting the length of the phrase we ensure that we do
        // not count the last x tokens in the document if the minimum
        // phrase length is x.
        for (int lengthOfPhrase = minimumLengthOfKeyPhrase;
                lengthOfPhrase <= maximumLengthOfKeyPhrase;
                lengthOfPhrase++) {
            // Counts every window for every allowed length. With 10 tokens and lengths 1 to 4,
            // this is 10 + 9 + 8 + 7 = 34. A length longer than the document adds no windows.
            numberOfPhrases = numberOfPhrases + Math.max(0, lengthOfDocument - lengthOfPhrase + 1);
        } // for each acceptable phrase length
        return numberOfPhrases;
    }
    
    private void addCandidatePhrases(List candidatePhrases,
            int currentPhraseLength,
            List sortedTokens,
            int numberOfPhrasesInCurrentDocument) {
        // A mapping of Strings to CandidatePhrase objects, to work out
        // how many times the phrase occurs and at what offsets (plus
        // to calculate the tf.idf score.
        Map phrase2RecordOfPhraseOccurencesMap = new HashMap();
        // Iterate over each group of tokens in the segment of the
        // document.
        for (int phraseStartIndex = 0;
                phraseStartIndex <= sortedTokens.size() - currentPhraseLength;
                phraseStartIndex++) {
            // Only add the phrase if neither the token at the beginning
            // nor at the end of the current phrase are prohibited stop
            // words
            if (!setContainsWord(wordsProhibitedAtStartOfPhraseSet,
                    (Annotation)sortedTokens.get(phraseStartIndex)) &&
                    !setContainsWord(wordsProhibitedAtEndOfPhraseSet,
                    (Annotation)sortedTokens.get(phraseStartIndex +
                    // -1 signifies that the last token is included
                    currentPhraseLength - 1))) {
                String currentPhrase = getPhrase(phraseStartIndex,
                        phraseStartIndex +
                        currentPhraseLength -1,
                        sortedTokens);
                
                recordNewOccurence(phrase2RecordOfPhraseOccurencesMap,
                        currentPhrase,
                        phraseStartIndex,
                        phraseStartIndex + currentPhraseLength - 1,
                        numberOfPhrasesInCurrentDocument);
            } // if neither boundry token is a prohibited stop word
        } // for each combination of tokens appropriate for
        // the current phrase length
        
        // add all suitable key phrases to the list a candidate phrases to
        // be returned
        
        Iterator allPhraseIterator = phrase2RecordOfPhraseOccurencesMap.values().iterator();
        while (allPhraseIterator.hasNext()) {
            CandidatePhrase currentPhrase = (CandidatePhrase)allPhraseIterator.next();
            // Phrases which have have less than a certain number of
            // occurences in the current document (or input section)
            // are not accepted. Neither are those which do not have a
            // large enough tf.idf score.
            if (currentPhrase.numberOfOccurences() >=
                    minimumNumberOfOccurencesForEachKeyPhrase &&
                    currentPhrase.tfidfScore() >=
                    minimumTFIDFValueOfKeyPhrases) {
                candidatePhrases.add(currentPhrase);
            } // if the scores are high enough
        }
    }
    
    private boolean setContainsWord(Set prohibitedWordsSet, Annotation token) {
        return prohibitedWordsSet.contains(token.getFeatures().get(outputWordFeature));
    } // setContainsWord
    
    private void recordNewOccurence(Map phrase2RecordOfPhraseOccurencesMap,
            String currentPhrase,
            int phraseStartIndex,
            int phraseEndIndex,
            int numberOfPhrasesInCurrentDocument) {
        CandidatePhrase recordOfPhraseSoFar =
                (CandidatePhrase)phrase2RecordOfPhraseOccurencesMap.get(currentPhrase);
        // This is the first occurence of this phrase
        if (recordOfPhraseSoFar == null) {
            // The outer instance is passed in so the candidate can use tfidfScore with this
            // model's counts.
            phrase2RecordOfPhraseOccurencesMap.put(currentPhrase,
                    new CandidatePhrase(
                    this,
                    currentPhrase,
                    phraseStartIndex,
                    phraseEndIndex,
                    numberOfPhrasesInCurrentDocument));
        } // if this combination is only here as a result of a new found
        // occurence of this combination of tokens
        else {
            recordOfPhraseSoFar.addNewOccurence(phraseStartIndex, phraseEndIndex);
        } // else
    } // recordNewOccurence()
    
    // This is not in the CandidatePhrase class because it uses data from
    // the containing class.
    double tfidfScore(String phrase,
            double frequencyInCurrentDocument,
            double numberOfPhrasesInCurrentDocument) {
        Integer documentFrequencyInteger = (Integer)phrase2IDFMap.get(phrase);
        double documentFrequency;
        // A phrase never seen in training counts as document frequency 0, giving the largest idf,
        // log(N).
        if (documentFrequencyInteger == null) {
            documentFrequency = 0.0;
        } else {
            documentFrequency = documentFrequencyInteger.intValue();
        }
        
        // The 1.0 avoids division by zero and makes the division floating point. With 10
        // documents, a phrase in 4 of them, 3 occurrences and 34 windows: log(10/5) * 3/34 ≈ 0.693
        // * 0.088 ≈ 0.061. The score is negative when the document frequency reaches the number of
        // documents.
        return Math.log(numberOfDocumentsInCollection /
                (1.0 + documentFrequency) ) *
                frequencyInCurrentDocument / numberOfPhrasesInCurrentDocument;
    } // tfidfScore
    
    private void populateStopWordsSet(URL wordListURL, Set wordSet) 
        throws ResourceInstantiationException {
        try{
        // Any failure to open or read the list stops initialisation and names the URL that failed.
        URLConnection wordListConnection = wordListURL.openConnection();
        readInWords(wordListConnection, wordSet);
        } catch(IOException ex) {
            ex.printStackTrace();
            throw new ResourceInstantiationException("Unable to open the URL: " + wordListURL);
        }
    }
    
    private void readInWords(URLConnection wordListConnection, Set wordSet) throws IOException{
        BufferedReader theBufferedReader = new BufferedReader(new InputStreamReader(wordListConnection.getInputStream()));
        // Each line becomes one entry after trimming spaces at both ends, so entries must match
        // token features exactly, case included. The list is read to its end and then closed.
        String newStopWord;
        while ((newStopWord = theBufferedReader.readLine()) != null) {
            wordSet.add(newStopWord.trim());
        } // while there are more stop words to be read in 
        theBufferedReader.close();
    }
    
    
    
    public String getInputASName() {
        return inputASName;
    }

    public void setInputASName(String inputASName) {
        // An empty name becomes null, so the empty string and null select the same annotation set.
        if(inputASName != null && !inputASName.equals("")) {
            this.inputASName = inputASName;
        }
        else {
            this.inputASName = null;
        }
    }
    
    public String getInputSectionAnnotation() {
        // Reports null as "". Passing that value back to the setter gives null again, which means
        // "treat the whole document as one unit".
        if (inputSectionAnnotation == null) {
            return "";
        } //
        return inputSectionAnnotation;
    }
    
    public void setInputSectionAnnotation(String inputSectionAnnotation) {
        // An empty string disables section handling: the whole document becomes one unit for
        // training and extraction.
        if(inputSectionAnnotation != null && !inputSectionAnnotation.equals("")) {
            this.inputSectionAnnotation = inputSectionAnnotation;
        }
        else {
            this.inputSectionAnnotation = null;
        }
    }

    /**
     * Getter for parameter inputWordFeature
     *
     * @return The name of the feature to use when searching for words.
     */
    public String getInputWordFeature() {
        return inputWordFeature;
    }
    
    /**
     * Setter for parameter inputWordFeature
     *
     * @param inputWordFeature The name of the feature that specifies
     * the string representation of words.
     */
    public void setInputWordFeature(String inputWordFeature) {
        this.inputWordFeature = inputWordFeature;
    }
    
    public String getKeyPhraseAnnotation() {
        return keyPhraseAnnotation;
    } 
    
    public void setKeyPhraseAnnotation(String keyPhraseAnnotation) {
        this.keyPhraseAnnotation = keyPhraseAnnotation;
    } 
    
    public Boolean getMarkKeyPhrasesOnSegment() {
        return new Boolean(markKeyPhrasesOnSegment);
    } 
    
    public void setMarkKeyPhrasesOnSegment(Boolean markKeyPhrasesOnSegment) {
        // These Integer, Double and Boolean setters unbox their argument, so passing null throws
        // NullPointerException.
        this.markKeyPhrasesOnSegment = markKeyPhrasesOnSegment.booleanValue();
    } 
    
    public Integer getMaximumLengthOfKeyPhrase() {
        return new Integer(maximumLengthOfKeyPhrase);
    } 
    
    public void setMaximumLengthOfKeyPhrase(Integer maximumLengthOfKeyPhrase) {
        this.maximumLengthOfKeyPhrase = maximumLengthOfKeyPhrase.intValue();
    } 
    
    public Integer getMaximumNumberOfKeyPhrasesToExtract() {
        return new Integer(maximumNumberOfKeyPhrasesToExtract);
    } 
    
    public void setMaximumNumberOfKeyPhrasesToExtract(Integer maximumNumberOfKeyPhrasesToExtract) {
        this.maximumNumberOfKeyPhrasesToExtract = maximumNumberOfKeyPhrasesToExtract.intValue();
    } 
    
    public Integer getMinimumLengthOfKeyPhrase() {
        return new Integer(minimumLengthOfKeyPhrase);
    } 
    
    public void setMinimumLengthOfKeyPhrase(Integer minimumLengthOfKeyPhrase) {
        this.minimumLengthOfKeyPhrase = minimumLengthOfKeyPhrase.intValue();
    } 
    
    public Integer getMinimumNumberOfOccurencesForEachKeyPhrase() {
        return new Integer(minimumNumberOfOccurencesForEachKeyPhrase);
    } 
    
    public void setMinimumNumberOfOccurencesForEachKeyPhrase(Integer minimumNumberOfOccurencesForEachKeyPhrase) {
        this.minimumNumberOfOccurencesForEachKeyPhrase = minimumNumberOfOccurencesForEachKeyPhrase.intValue();
    } 
    
    public Double getMinimumTFIDFValueOfKeyPhrases() {
        return new Double(minimumTFIDFValueOfKeyPhrases);
    } 
    
    public void setMinimumTFIDFValueOfKeyPhrases(Double minimumTFIDFValueOfKeyPhrases) {
        this.minimumTFIDFValueOfKeyPhrases = minimumTFIDFValueOfKeyPhrases.doubleValue();
    } 
    
    public String getOutputASName() {
        return outputASName;
    } 
    
    public void setOutputASName(String outputASName) {
        this.outputASName = outputASName;
    } 
    
    public String getOutputWordFeature() {
        return outputWordFeature;
    } 
    
    public void setOutputWordFeature(String outputWordFeature) {
        this.outputWordFeature = outputWordFeature;
    } 
    
    public Boolean getTrainingMode() {
        return new Boolean(trainingMode);
    } 
    
    public void setTrainingMode(Boolean trainingMode) {
        this.trainingMode = trainingMode.booleanValue();
    } 
    
    public String getWordAnnotation() {
        return wordAnnotation;
    }
    
    public void setWordAnnotation(String wordAnnotation) {
        this.wordAnnotation = wordAnnotation;
    }
    
    public URL getWordsProhibitedAtEndOfPhrase() {
        return wordsProhibitedAtEndOfPhrase;
    } 
    
    public void setWordsProhibitedAtEndOfPhrase(URL wordsProhibitedAtEndOfPhrase) {
        this.wordsProhibitedAtEndOfPhrase = wordsProhibitedAtEndOfPhrase;
    } 
    
    public URL getWordsProhibitedAtStartOfPhrase() {
        return wordsProhibitedAtStartOfPhrase;
    } 
    
    public void setWordsProhibitedAtStartOfPhrase(URL wordsProhibitedAtStartOfPhrase) {
        this.wordsProhibitedAtStartOfPhrase = wordsProhibitedAtStartOfPhrase;
    } 
    
    public Integer getMaximumNumberOfPhrasesInModel() {
        return new Integer(maximumNumberOfPhrasesInModel);
    } 
    
    public void setMaximumNumberOfPhrasesInModel(Integer maximumNumberOfPhrasesInModel) {
        this.maximumNumberOfPhrasesInModel = maximumNumberOfPhrasesInModel.intValue();
    } 
    
    public Integer getMaximumNumberOfPhrasesToStoreWhileTraining() {
        return new Integer(maximumNumberOfPhrasesToStoreWhileTraining);
    } 
    
    public void setMaximumNumberOfPhrasesToStoreWhileTraining(Integer maximumNumberOfPhrasesToStoreWhileTraining) {
        this.maximumNumberOfPhrasesToStoreWhileTraining = maximumNumberOfPhrasesToStoreWhileTraining.intValue();
    } 
    
    public static void main(String[] args) {
    } // main()
    
    /**
     * These record the phrase-length range the stored counts were gathered for. They are set from
     * the parameters on the first training document, or read from a loaded model.
     */
    private int dataCollectedForPhrasesUpToThisLength = 0;
    private int dataCollectedForPhrasesOfAtLeastThisLength = 0;
    
    // The following Sets contain words which if present at the
    // start/end of a phrase prevent the phrase being acceptable as a key
    // phrase. This commonly includes words such as 'a' and 'the' at the
    // start of a phrase and words such as 'while' at the end of a phrase
    // being prevented.
    private Set wordsProhibitedAtStartOfPhraseSet;
    private Set wordsProhibitedAtEndOfPhraseSet;
    
    // The following are parameters of the processing resource.
    private String inputASName = "";
    private String outputASName = "";
    private String wordAnnotation = "Token";
    private String inputWordFeature = "root";
    private String outputWordFeature = "string";
    // Input section annotation type
    private String inputSectionAnnotation = "TopicalSegment";
    // Annotation to store the key phrases
    private String keyPhraseAnnotation = "KeyPhrase";
    // At the end of processing, whether to identify key phrases by telling
    // the input segment what its phrases are
    private boolean markKeyPhrasesOnSegment = true;
    // Key phrases shorter than this will be ignored. Min value is 1.
    private int minimumLengthOfKeyPhrase = 1;
    // Key phrases longer than this will be ignored
    private int maximumLengthOfKeyPhrase = 4;
    
    private URL urlOfModel;
    
    // When outputting key phrases, cut off at this number
    // (if set to 0, show all)
    private int maximumNumberOfKeyPhrasesToExtract = 0;
    // Do not accept key phrases whose tf.idf score is less than this
    private double minimumTFIDFValueOfKeyPhrases = 0;
    // Each key phrase must occur at least this many times in a document
    private int minimumNumberOfOccurencesForEachKeyPhrase = 2;
    
    // Locations of the lists of prohibited words
    private URL wordsProhibitedAtStartOfPhrase;
    private URL wordsProhibitedAtEndOfPhrase;
    
    private boolean trainingMode = true;
    
    // The size to which to trim the map of phrases to frequencies when
    // the model is saved or used for extraction
    private int maximumNumberOfPhrasesInModel = 50000;
    
    // The size above which the map of phrases to frequencies is trimmed
    // while training
    private int maximumNumberOfPhrasesToStoreWhileTraining = 150000;
    
    // Map of phrases to the number of documents they occur in
    private Map phrase2IDFMap;
    
    /**
     * Counts sections rather than whole documents when a section annotation type is set. This is N
     * in the idf.
     */
    private int numberOfDocumentsInCollection;

    public URL getUrlOfModel() {
        return urlOfModel;
    }

    public void setUrlOfModel(URL urlOfModel) {
        this.urlOfModel = urlOfModel;
    }
}
