/*
 * Tests the latent semantic analyser. trained() makes a word-frequency pass and then a training
 * pass over a two-topic corpus, saving and reloading each result, and returns the analyser in
 * annotating mode. Annotating runs then put vectors on Token annotations. Other tests check model
 * save and reload, the refusal cases, the ARFF written by main, and HeadlineDetector, which reads
 * those token vectors over Segment annotations.
 */
package sins.richnews.lsa;

import static org.junit.Assert.*;
import static sins.richnews.GateTestSupport.annotated;
import static sins.richnews.GateTestSupport.create;

import gate.Annotation;
import gate.Document;
import gate.Factory;
import gate.creole.ExecutionException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sins.richnews.GateTestSupport;

public class LatentSemanticAnalyserTest {

  /**
   * Three pet documents and three finance documents, so words that share a topic co-occur and
   * should get closer vectors.
   */
  static final String[] CORPUS = {"cat dog pet", "dog cat pet fur", "cat dog fur", "stock bank money",
      "bank stock market money", "market stock bank"};

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass public static void gate() throws Exception {
    GateTestSupport.initWithAnnie();
  }

  /**
   * By default there are two factors and at most 100 iterations. Caller pairs are appended after
   * the defaults.
   */
  public static LatentSemanticAnalyser analyser(Object... parameters) throws Exception {
    List<Object> all = new ArrayList<Object>(List.of("wordAnnotationName", "Token", "wordFeatureName", "string",
        "lsaVectorFeatureName", "lsa", "numberOfFactors", 2, "numberOfWordsToUseToBuildMatrix", -1,
        "numberOfStopWords", 0, "maximumNumberOfIterations", 100, "residualTolerance", 1e-6,
        "endl", -1e-30, "endr", 1e-30, "trainingMode", true, "determineMostFrequentWords", true));
    all.addAll(List.of(parameters));
    return create("sins.richnews.lsa.LatentSemanticAnalyser", all.toArray());
  }

  static void runOver(LatentSemanticAnalyser lsa, List<Document> docs) throws Exception {
    for (Document doc : docs) {
      lsa.setDocument(doc);
      lsa.execute();
    }
  }

  /** Word -> LSA vector, as put on the document's tokens. */
  static Map<String, double[]> vectors(Document doc) {
    Map<String, double[]> vectors = new HashMap<String, double[]>();
    for (Annotation token : doc.getAnnotations().get("Token"))
      if (token.getFeatures().get("lsa") != null)
        vectors.put((String) token.getFeatures().get("string"), (double[]) token.getFeatures().get("lsa"));
    return vectors;
  }

  /** Trains an analyser over the corpus and returns it in annotating mode, model not yet built. */
  public static LatentSemanticAnalyser trained(File folder) throws Exception {
    List<Document> docs = new ArrayList<Document>();
    for (String text : CORPUS) docs.add(annotated(text));
    LatentSemanticAnalyser lsa = analyser();
    runOver(lsa, docs);
    File frequencies = new File(folder, "frequencies.xml");
    lsa.saveWordFrequencyData(new FileWriter(frequencies));
    lsa.loadWordFrequencies(new FileReader(frequencies));
    lsa.setDetermineMostFrequentWords(false);
    runOver(lsa, docs);
    File training = new File(folder, "training.xml");
    // Closing the writer flushes the file before it is read back.
    try (FileWriter out = new FileWriter(training)) {
      lsa.saveTrainingData(out);
    }
    lsa.loadTrainingData(new FileReader(training));
    lsa.setTrainingMode(false);
    return lsa;
  }

  @Test public void buildsModelWhoseVectorsFollowCooccurrence() throws Exception {
    LatentSemanticAnalyser lsa = trained(tmp.getRoot());
    Document doc = annotated("cat dog stock bank");
    runOver(lsa, List.of(doc));
    Map<String, double[]> v = vectors(doc);
    assertEquals(2, v.get("cat").length);
    // Words of the same topic must be more similar, by a margin of 0.1, than words from different
    // topics.
    assertTrue(LatentSemanticAnalyser.cosineSimilarity(v.get("cat"), v.get("dog"))
        > LatentSemanticAnalyser.cosineSimilarity(v.get("cat"), v.get("stock")) + 0.1);
    assertTrue(LatentSemanticAnalyser.cosineSimilarity(v.get("stock"), v.get("bank"))
        > LatentSemanticAnalyser.cosineSimilarity(v.get("dog"), v.get("bank")) + 0.1);

    File model = tmp.newFile("model.xml");
    try (FileWriter out = new FileWriter(model)) {
      lsa.saveModel(out);
    }
    LatentSemanticAnalyser loaded = analyser("urlOfModel", model.toURI().toURL(), "trainingMode", false);
    Document again = annotated("cat dog stock bank");
    runOver(loaded, List.of(again));
    // The reloaded model must reproduce the same vector to within 1e-12.
    assertArrayEquals(v.get("bank"), vectors(again).get("bank"), 1e-12);
  }

  @Test public void refusesTooManyFactorsAndMissingData() throws Exception {
    LatentSemanticAnalyser lsa = trained(tmp.getRoot());
    // Seven factors exceeds the six training documents.
    lsa.setNumberOfFactors(CORPUS.length + 1);
    Document doc = annotated("cat dog");
    String[] expected = {"number of factors", "No data has been collected", "No word frequencies"};
    // Paired with expected: too many factors, annotating with no training data, and training with
    // no word frequencies.
    LatentSemanticAnalyser[] analysers = {lsa, analyser("trainingMode", false), analyser("determineMostFrequentWords", false)};
    for (int i = 0; i < analysers.length; i++) {
      try {
        runOver(analysers[i], List.of(doc));
        fail(expected[i]);
      } catch (ExecutionException ex) {
        assertTrue(ex.getMessage(), ex.getMessage().contains(expected[i]));
      }
    }
  }

  @Test public void mainWritesArffOfShippedModel() throws Exception {
    File arff = new File("resources/lsa-resources/model-from-small-document-word-matrix/model-from-small-document-word-matrix.arff");
    // Deleted first, so the assertion can only read a file that main has just written. It is
    // deleted again at the end.
    arff.delete();
    Process main = GateTestSupport.java(new File("."), "-Dload.plugin.path=file:" + new File("src/resources").getAbsolutePath() + "/",
        "sins.richnews.lsa.LatentSemanticAnalyser").redirectOutput(new File("target/lsa-main.log")).start();
    assertEquals(0, main.waitFor());
    String text = Files.readString(arff.toPath());
    // The ARFF header holds a string stem column followed by numeric value columns.
    assertTrue(text, text.startsWith("@relation lsa\n@ATTRIBUTE stem string\n@ATTRIBUTE value0 numeric\n"));
    assertTrue(text.contains("\n\"cat\","));
    arff.delete();
  }

  @Test public void headlineDetectorMarksIncoherentSegments() throws Exception {
    LatentSemanticAnalyser lsa = trained(tmp.getRoot());
    // Segments are 0 to 16 (pets), 17 to 35 (mixed) and 36 to the end (finance).
    String text = "cat dog pet fur. cat stock dog bank. stock bank market money.";
    Document doc = annotated(text);
    runOver(lsa, List.of(doc));
    for (long[] span : new long[][] {{0, 16}, {17, 35}, {36, text.length()}})
      doc.getAnnotations().add(span[0], span[1], "Segment", Factory.newFeatureMap());
    gate.LanguageAnalyser detector = create("sins.richnews.lsa.HeadlineDetector", "inputAnnotation", "Segment",
        "wordAnnotation", "Token", "vectorFeatureName", "lsa", "incoherenceFeatureName", "incoherence",
        "meanVectorFeatureName", "mean", "headlineAnnotationName", "Headline", "storyAnnotationName", "Story",
        "outputAnnotationSetName", "out", "averageHeadlineCutOffRatio", -1.0, "absoluteAverageHeadlineCutOff", 0.0);
    detector.setDocument(doc);
    detector.execute();
    List<Annotation> segments = gate.Utils.inDocumentOrder(doc.getAnnotations().get("Segment"));
    for (Annotation s : segments) assertNotNull(s.getFeatures().get("mean"));
    // The mixed middle segment must get the lowest incoherence of the three.
    double middle = (Double) segments.get(1).getFeatures().get("incoherence");
    assertTrue(middle < (Double) segments.get(0).getFeatures().get("incoherence"));
    assertTrue(middle < (Double) segments.get(2).getFeatures().get("incoherence"));

    detector.setParameterValue("absoluteAverageHeadlineCutOff", -1.0);
    detector.setParameterValue("averageHeadlineCutOffRatio", 0.99);
    // Removing "out" means the counts below come only from this run.
    doc.removeAnnotationSet("out");
    detector.execute();
    assertEquals(1, doc.getAnnotations("out").get("Story").size());
    // The single Story starts at 17, the middle segment, and the other two segments become
    // Headlines.
    assertEquals(17L, (long) gate.Utils.start(doc.getAnnotations("out").get("Story").iterator().next()));
    assertEquals(2, doc.getAnnotations("out").get("Headline").size());

    detector.setParameterValue("absoluteAverageHeadlineCutOff", 0.5);
    try {
      detector.execute();
      fail();
    } catch (ExecutionException ex) {
      assertTrue(ex.getMessage().startsWith("Only one of"));
    }
  }
}
