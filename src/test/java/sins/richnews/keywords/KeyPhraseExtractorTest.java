/*
 * Tests the GATE key-phrase extractor in two modes. In training mode it gathers phrase counts over
 * documents or sections and saves them as an XML model. In extraction mode it loads that model and
 * writes ranked key phrases onto the document or its section annotations. extractor() builds the
 * resource with the word feature and an empty section type, then appends the caller's name-value
 * pairs. The last test runs DataCollector in a child JVM over SRT files laid out under the
 * temporary root and checks the model it writes.
 */
package sins.richnews.keywords;

import static org.junit.Assert.*;
import static sins.richnews.GateTestSupport.annotated;
import static sins.richnews.GateTestSupport.create;

import gate.Annotation;
import gate.Document;
import gate.Factory;
import gate.Utils;
import gate.creole.ExecutionException;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sins.richnews.GateTestSupport;

public class KeyPhraseExtractorTest {

  /**
   * Three unrelated stories serve as the collection. "rain" occurs only in the first.
   */
  static final String[] COLLECTION = {
      "Heavy rain fell on London. The weather office said rain will fall again.",
      "The football club won the cup. The club manager praised the team.",
      "The bank raised interest rates. Markets fell after the bank decision."};
  /**
   * "prime minister" and "farmers" each occur three times here, while "rain" occurs once.
   */
  static final String STORY = "The prime minister met farmers. The prime minister said the farmers need help. "
      + "Rain hit the farmers. The prime minister will visit again.";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  KeyPhraseExtractor extractor(Object... parameters) throws Exception {
    // List.of returns an immutable list, so it is copied before the caller's parameters are
    // appended after the defaults.
    List<Object> all = new ArrayList<Object>(List.of("inputWordFeature", "string", "inputSectionAnnotation", ""));
    all.addAll(List.of(parameters));
    return create("sins.richnews.keywords.KeyPhraseExtractor", all.toArray());
  }

  /**
   * The document must be set before execute, and each call processes one document.
   */
  static void run(KeyPhraseExtractor pr, Document doc) throws Exception {
    pr.setDocument(doc);
    pr.execute();
  }

  @Test public void trainsSavesLoadsAndExtracts() throws Exception {
    KeyPhraseExtractor trainer = extractor("maximumLengthOfKeyPhrase", 2);
    for (String text : COLLECTION) run(trainer, annotated(text));
    // Two Section annotations over characters 0 to 10 and 11 to 20. With the three plain
    // documents, that makes the five units that the saved header below counts.
    Document sectioned = annotated(COLLECTION[0] + " " + COLLECTION[1]);
    sectioned.getAnnotations().add(0L, 10L, "Section", Factory.newFeatureMap());
    sectioned.getAnnotations().add(11L, 20L, "Section", Factory.newFeatureMap());
    // Switching to sections here makes the next run collect from each Section rather than the
    // whole document.
    trainer.setInputSectionAnnotation("Section");
    run(trainer, sectioned);
    File model = tmp.newFile("model.xml");
    trainer.save(new FileWriter(model));
    String saved = Files.readString(model.toPath());
    // Whitespace is stripped so the XML layout of the saved file does not affect the match.
    assertTrue(saved, saved.replaceAll("\\s", "").startsWith("<list><int>1</int><int>2</int><int>5</int>"));
    // Stored phrases keep a trailing space, and either capitalisation of the first word is
    // accepted.
    assertTrue(saved.contains("<string>heavy rain </string>") || saved.contains("<string>Heavy rain </string>"));

    // Loads the saved model instead of training, and puts KeyPhrase annotations in the "out" set.
    KeyPhraseExtractor extractor = extractor("urlOfModel", model.toURI().toURL(), "trainingMode", false,
        "maximumLengthOfKeyPhrase", 2, "outputASName", "out");
    Document story = annotated(STORY + " " + COLLECTION[0]);
    run(extractor, story);
    List<Object> marked = new ArrayList<Object>();
    // Reads KeyPhrase1, KeyPhrase2 and so on until the first missing number, which gives the
    // phrases in rank order.
    for (int i = 1; story.getFeatures().containsKey("KeyPhrase" + i); i++) marked.add(story.getFeatures().get("KeyPhrase" + i));
    assertEquals("prime minister ", marked.get(0));
    // "rain" also appears in a training story, so it must rank below "farmers". indexOf returns -1
    // for a missing phrase, so both phrases must be present.
    assertTrue(marked.toString(), marked.indexOf("rain ") > marked.indexOf("farmers "));
    assertTrue(marked.indexOf("farmers ") > 0);
    Annotation first = null;
    for (Annotation a : story.getAnnotations("out").get("KeyPhrase"))
      if (Utils.stringFor(story, a).equals("prime minister")) first = a;
    // Feature values are strings, and "3" matches the three occurrences of "prime minister" in
    // STORY.
    assertEquals("3", first.getFeatures().get("NumberOfOccurences"));
    assertTrue(Double.parseDouble((String) first.getFeatures().get("TFIDFScore")) > 0);

    Document sections = annotated(STORY);
    // One Topic annotation covers all of STORY, so the results go on its features and not on the
    // document's.
    Annotation section = sections.getAnnotations().get(sections.getAnnotations().add(0L, (long) STORY.length(), "Topic", Factory.newFeatureMap()));
    extractor.setInputSectionAnnotation("Topic");
    run(extractor, sections);
    assertEquals("prime minister ", section.getFeatures().get("KeyPhrase1"));
    assertNull(sections.getFeatures().get("KeyPhrase1"));
  }

  @Test public void refusesBadOrChangedPhraseLengths() throws Exception {
    Document doc = annotated(COLLECTION[0]);
    // A minimum above the maximum, and a minimum of 0, must each fail at execute.
    Object[][] bad = {{"minimumLengthOfKeyPhrase", 3, "maximumLengthOfKeyPhrase", 2}, {"minimumLengthOfKeyPhrase", 0}};
    for (Object[] settings : bad) {
      try {
        run(extractor(settings), doc);
        fail();
      } catch (ExecutionException ex) {
        assertTrue(ex.getMessage(), ex.getMessage().contains("minimum phrase length"));
      }
    }
    KeyPhraseExtractor trained = extractor("maximumLengthOfKeyPhrase", 2);
    run(trained, doc);
    // The maximum cannot change once data has been collected under another value.
    trained.setMaximumLengthOfKeyPhrase(3);
    try {
      run(trained, doc);
      fail();
    } catch (ExecutionException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().startsWith("Data has already been collected"));
    }
    // Extraction with maximum 3 against data collected for length 2 must also fail.
    trained.setTrainingMode(false);
    try {
      run(trained, doc);
      fail();
    } catch (ExecutionException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("not collected for phrases"));
    }
  }

  @Test public void dataCollectorTrainsOnListedSrtFiles() throws Exception {
    File root = tmp.getRoot();
    File flat = new File(root, "srt-data/flat");
    flat.mkdirs();
    // Each entry becomes one file with one section, and each word becomes a W element.
    String[] words = {"heavy rain in london", "the football club won", "heavy rain hit the football club"};
    for (int i = 0; i < words.length; i++) {
      StringBuilder srt = new StringBuilder("<Epi Filename=f" + i + " Channel=BBC1 Program=News Scribe=asr Version=1 Version_Date=15-Nov-2007>\n<Section S_time=0 E_time=9>\n");
      for (String w : words[i].split(" ")) srt.append("<W S_time=0.0 E_time=1.0 Prob=0.9>").append(w).append("</W>\n");
      Files.writeString(new File(flat, "f" + i + ".srt").toPath(), srt + "</Section>\n</Epi>\n");
    }
    // The list names the files relative to the flat folder, one per line.
    Files.writeString(new File(root, "srt-data/listOfFilesInFlat.txt").toPath(), "f0.srt\nf1.srt\nf2.srt\n");
    // Copies the pipeline and plugin resources under root with the same relative paths. copy
    // expects the source folder to exist.
    copy(new File("resources/tf-idf-training-pipeline"), new File(root, "resources/tf-idf-training-pipeline"));
    copy(new File("src/resources"), new File(root, "src/resources"));
    // DataCollector saves its model into this folder, so the folder is created first.
    new File(root, "resources/keyphraseextractorresources").mkdirs();

    // DataCollector opens GATE's main window and keeps it open, so it runs in a JVM of its own.
    Process collector = GateTestSupport.java(root, "sins.richnews.keywords.DataCollector")
        .redirectOutput(new File("target/collector.log")).start();
    File model = new File(root, "resources/keyphraseextractorresources/modelTrainedOnAllNewsSRTFilesShortPhrases.xml");
    try {
      // Polls every 500 ms, up to 600 times (five minutes), until the model appears or the child
      // exits.
      for (int i = 0; i < 600 && !model.exists() && collector.isAlive(); i++) Thread.sleep(500);
      collector.waitFor(2, TimeUnit.SECONDS);
    } finally {
      // Always kills the child, because its window would otherwise keep it running.
      collector.destroyForcibly();
    }
    String saved = Files.readString(model.toPath());
    // The three at the end of the header matches the three files listed.
    assertTrue(saved, saved.replaceAll("\\s", "").startsWith("<list><int>1</int><int>4</int><int>3</int>"));
    assertTrue(saved.contains("<string>heavy rain </string>"));
    assertTrue(saved.contains("<string>football club won </string>"));
  }

  /**
   * Recursive copy. Files.copy fails on an existing target, so to must start empty.
   */
  static void copy(File from, File to) throws Exception {
    to.mkdirs();
    for (File f : from.listFiles())
      if (f.isDirectory()) copy(f, new File(to, f.getName()));
      else Files.copy(f.toPath(), new File(to, f.getName()).toPath());
  }
}
