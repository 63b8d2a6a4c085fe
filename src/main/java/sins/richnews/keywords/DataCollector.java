package sins.richnews.keywords;

import gate.Corpus;
import gate.Document;
import gate.Factory;
import gate.Gate;
import gate.creole.ConditionalSerialAnalyserController;
import gate.gui.MainFrame;
import gate.util.persistence.PersistenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the tf-idf training pipeline over the files named in a
 * listing file and collects the corresponding idf scores.
 * Saves the updated model to the hard drive every 50
 * parsed files. Each document is processed individually with a 
 * new document object.
 */
public class DataCollector {

    static boolean DEBUG = false;

    public static void main(String[] args) {
        try {
            // Initialize GATE.
            System.setProperty("gate.home", "gate");
            // These properties must be set before Gate.init() reads them.
            System.setProperty("gate.config", "Documents and Settings/user/gate.xml");
            System.setProperty("load.plugin.path", "[uk.ac.gate.plugins:annie:9.1];[uk.ac.gate.plugins:tools:9.0.1];file:src/resources/");

            Gate.init();
            // The window is made and shown on the event thread; from this thread it can deadlock.
            javax.swing.SwingUtilities.invokeAndWait(() -> MainFrame.getInstance().show());

            if (DEBUG)
                    System.out.println("About to load in pipeline");

            // Load in the pipeline that creates the list of TF-IDF scores for phrases
            ConditionalSerialAnalyserController corpusPipeline =
                (ConditionalSerialAnalyserController)
                    PersistenceManager.loadObjectFromFile(
                    new File("resources/tf-idf-training-pipeline/trainOnWholeGATEDocuments.gapp"));

            if (DEBUG)
                    System.out.println("Pipeline loaded");

            // Get the last PR from the pipeline, the tf-idf calculator
            KeyPhraseExtractor tfidfPR = extractKeyPhraseExtractor(corpusPipeline);


            Corpus trainingCorpus = Factory.newCorpus("trainingCorpus");
            corpusPipeline.setCorpus(trainingCorpus);

            if (DEBUG)
                    System.out.println("Corpus created and set");

            // Get the files to train on and start the loop
            List filesToTrainOn = getListOfFiles();

            if (DEBUG)
                    System.out.println("Starting training loop");

            // The counter is 1-based, so it equals the number of documents processed. The % 50
            // test fires after the 50th, 100th and later ones, and get() needs index - 1.
            for (int indexInDocuments = 1; indexInDocuments <= filesToTrainOn.size(); indexInDocuments++) {

                // Create a new document
                if (DEBUG)
                        System.out.println("About to load document: " + filesToTrainOn.get(indexInDocuments - 1));

                Document currentDocument = Factory.newDocument(
                    new URL("file:srt-data/flat/" + filesToTrainOn.get(indexInDocuments - 1)));

                if (DEBUG)
                        System.out.println("Document loaded");

                // Add the document to the corpus
                trainingCorpus.add(currentDocument);
                // Run curent pipeline on the document
                if (DEBUG)
                        System.out.println("About to run pipeline");
                // The pipeline runs over the whole corpus, so the document is removed and deleted
                // before the next one is added. Otherwise earlier files would be counted again.
                corpusPipeline.execute();
                if (DEBUG)
                        System.out.println("Pipeline run");

                // Clear the document out of the corpus as the corpus switches to the next file
                trainingCorpus.remove(0);
                Factory.deleteResource(currentDocument);

                // A periodic save, so a crash loses at most 50 documents of training.
                if (indexInDocuments % 50 == 0) {
                    saveModel(tfidfPR);
                    if (DEBUG)
                            System.out.println("Saving model");
                }
            }

            // The last save is slightly different
            FileWriter fileWriter =
                new FileWriter(
                    new File(
                   "resources/keyphraseextractorresources/modelTrainedOnAllNewsSRTFilesShortPhrases.xml"));
            tfidfPR.save(fileWriter);
            fileWriter.close();
        } catch (Throwable th) {
            // Any failure, including Errors, ends the run here. The latest A/B checkpoint is then
            // the last saved model.
            System.out.println("Some throwable caught");
            System.out.println(th.getClass().getName());
            th.printStackTrace();
            System.out.println(th.getMessage());
        }
    }
    /*
     * Alternates between two files when saving the model to the hard drive.
     * In the case that the program crashes, the previous version of the
     * model will be in the other file.
     */
    private static boolean saveANext = true;
    /*
     * Saves a model.
     */
    private static void saveModel(KeyPhraseExtractor tfidfPR) throws IOException {
        String filePath =
            "resources/keyphraseextractorresources/modelTrainedOnNewsShortPhrases";
        if (saveANext)
            filePath += "A.xml";
        else
            filePath += "B.xml";

        // The flag is flipped before writing. Saves alternate A, B, A…, so the other file still
        // holds the previous checkpoint if this write is cut short.
        saveANext = !saveANext;
        tfidfPR.save(new FileWriter(new File(filePath)));
    }

    /*
     * Returns the keyphrase extractor that does the actual work
     * on each document.
     */
    private static KeyPhraseExtractor extractKeyPhraseExtractor(ConditionalSerialAnalyserController corpusPipeline) {
        List allPRs = corpusPipeline.getPRs();
        // The tf-idf PR is expected to be the last one in the pipeline. Any other type there gives
        // a ClassCastException, caught in main.
        return (KeyPhraseExtractor) allPRs.get(allPRs.size() - 1);
    }

    /*
     * Opens the file with the listing of all of the files on the hard drive
     * and returns the list.
     */
    private static List getListOfFiles() throws IOException {
        List files = new ArrayList();
        BufferedReader theBufferedReader = new BufferedReader(new FileReader("srt-data/listOfFilesInFlat.txt"));
        // Each line is a file name relative to srt-data/flat/, where main prefixes it into a
        // URL.
        while (theBufferedReader.ready())
            files.add(theBufferedReader.readLine());
        theBufferedReader.close();
        return files;
    }
}
