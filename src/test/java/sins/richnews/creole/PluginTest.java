/*
 * Tests the project's GATE plug-in, with GATE started once per class. It covers SRT and EAF
 * transcripts opening as documents, the ELAN exporter, the controller refusing resources with
 * unset required parameters, ReorganiseFeatures, LonclassCodeAssigner and InfiniteLoopController.
 * Resources are created by class name through GateTestSupport.create with name/value parameter
 * pairs, and file writes small inputs into the temporary folder. assertTranscript holds the checks
 * shared by every way a transcript is opened.
 */
package sins.richnews.creole;

import static org.junit.Assert.*;
import static sins.richnews.GateTestSupport.create;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Document;
import gate.Factory;
import gate.ProcessingResource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.creole.SerialAnalyserController;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sins.richnews.GateTestSupport;
import sins.richnews.elan.ConvertersTest;
import sins.richnews.elan.Srt2Elan;

public class PluginTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass public static void gate() throws Exception {
    GateTestSupport.init();
  }

  File file(String name, String content) throws Exception {
    File f = new File(tmp.getRoot(), name);
    Files.writeString(f.toPath(), content);
    return f;
  }

  static void assertTranscript(Document doc) {
    // The <SIL> marker stays in the text content between the two words.
    assertEquals("Tony's <SIL> Blair", doc.getContent().toString().trim());
    AnnotationSet elan = doc.getAnnotations("ELAN");
    // There are four TimeSlot annotations; in document order the first has time 0 and is marked as
    // the start of the text.
    assertEquals(4, elan.get("TimeSlot").size());
    Annotation first = gate.Utils.inDocumentOrder(elan.get("TimeSlot")).get(0);
    assertEquals("0", first.getFeatures().get("time"));
    assertEquals("true", first.getFeatures().get("textStart"));
    // The third Word probabilities annotation spans Blair, tying each word to its own annotation.
    assertEquals("Blair", gate.Utils.stringFor(doc, gate.Utils.inDocumentOrder(elan.get("Word probabilities")).get(2)));
    // The File meta-data annotation keeps the date from the SRT source in its value feature.
    assertTrue(((String) elan.get("File meta-data").iterator().next().getFeatures().get("value")).contains("15-Nov-2007"));
  }

  @Test public void srtAndEafFilesOpenAsAnnotatedDocuments() throws Exception {
    File srt = file("n1.srt", ConvertersTest.SRT);
    assertTranscript(Factory.newDocument(srt.toURI().toURL()));

    // Served over HTTP in two parts with a pause between them.
    com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(
        new java.net.InetSocketAddress("127.0.0.1", 0), 0);
    // A response length of 0 makes the server send chunked data, so the loader cannot know the
    // size ahead and must read until the stream ends.
    http.createContext("/n1.srt", exchange -> {
      exchange.sendResponseHeaders(200, 0);
      byte[] body = ConvertersTest.SRT.getBytes("UTF-8");
      // The first 100 bytes are flushed before the pause so they reach the client ahead of the
      // rest.
      exchange.getResponseBody().write(body, 0, 100);
      exchange.getResponseBody().flush();
      try {
        // An interrupt only cuts the pause short; the rest of the body is still written.
        Thread.sleep(300);
      } catch (InterruptedException ex) {
      }
      exchange.getResponseBody().write(body, 100, body.length - 100);
      exchange.close();
    });
    http.start();
    try {
      assertTranscript(Factory.newDocument(new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/n1.srt")));
    } finally {
      http.stop(0);
    }

    File eaf = file("n1.eaf", new Srt2Elan().convert2Elan(ConvertersTest.SRT, "file:/n1.wav"));
    // The EAF document is created with an explicit mimeType of text/eaf.
    Document byMime = create("gate.corpora.DocumentImpl", "sourceUrl", eaf.toURI().toURL(), "mimeType", "text/eaf");
    assertTranscript(byMime);
    // The media URL given to convert2Elan comes back as the MEDIA_URL document feature.
    assertEquals("file:/n1.wav", byMime.getFeatures().get("MEDIA_URL"));
  }

  @Test public void elanExporterWritesNamedEafIntoFolder() throws Exception {
    Document doc = Factory.newDocument(file("n2.srt", ConvertersTest.SRT).toURI().toURL());
    // The output file takes the document's name, so story.eaf is expected.
    doc.setName("story");
    // A folder name with a space means its URL holds an encoded character that the exporter must
    // resolve to reach the folder.
    File folder = tmp.newFolder("eaf files");
    ProcessingResource exporter = create("sins.richnews.elan.ElanExporter", "directoryURL", folder.toURI().toURL());
    ((AbstractLanguageAnalyser) exporter).setDocument(doc);
    exporter.execute();
    String eaf = Files.readString(new File(folder, "story.eaf").toPath());
    assertTrue(eaf.contains("TIME_VALUE=\"1250\""));
    assertTrue(eaf.contains("<ANNOTATION_VALUE>Blair</ANNOTATION_VALUE>"));
    assertTrue(eaf.contains("TIER_ID=\"Word probabilities\""));
    // Word probabilities are written in their tier as value=... strings.
    assertTrue(eaf.contains("<ANNOTATION_VALUE>value=0.8</ANNOTATION_VALUE>"));

    // An http directory URL is refused at execute time with that message.
    exporter.setParameterValue("directoryURL", new URL("http://127.0.0.1/out/"));
    try {
      exporter.execute();
      fail();
    } catch (ExecutionException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().startsWith("The URL specified for the directory"));
    }
  }

  @Test public void controllerRefusesPrsWithBlankRequiredParameters() throws Exception {
    File mapping = file("map.xml", "<section2lonclass/>");
    // No runtime parameters are set on any of these resources; the mapping URL is only there
    // because LonclassCodeAssigner cannot be created without one.
    ProcessingResource[] prs = {create("sins.richnews.elan.ElanExporter"), create("sins.richnews.kim.ReorganiseFeatures"),
        create("sins.richnews.categorization.LonclassCodeAssigner", "section2LonclassMappings", mapping.toURI().toURL())};
    for (ProcessingResource pr : prs) {
      // A fresh controller for each resource, so each failure names just that resource.
      SerialAnalyserController pipeline = create("gate.creole.SerialAnalyserController");
      pipeline.add(pr);
      pipeline.setCorpus(Factory.newCorpus("c"));
      pipeline.getCorpus().add(Factory.newDocument("text"));
      try {
        pipeline.execute();
        fail(pr.getName());
      } catch (ExecutionException ex) {
        // The controller checks parameters before running, and its message must name the offending
        // resource.
        assertTrue(ex.getMessage(), ex.getMessage().contains("unset runtime parameters") && ex.getMessage().contains(pr.getName()));
      }
    }
  }

  @Test public void reorganiseFeaturesCopiesAndConvertsDate() throws Exception {
    Document doc = Factory.newDocument("text");
    doc.getFeatures().put("Version_Date", "15-Nov-2007");
    doc.getFeatures().put("Program", "News");
    // The two lists pair up by position; Missing is absent from the document, so its new name
    // never must not appear.
    ProcessingResource pr = create("sins.richnews.kim.ReorganiseFeatures",
        "featuresToCopy", Arrays.asList("Program", "Missing", "Version_Date"),
        "newNamesForFeatures", Arrays.asList("programme", "never", "date"),
        "sourceDateFeatureName", "Version_Date", "newDateFeatureName", "dateMillis");
    ((AbstractLanguageAnalyser) pr).setDocument(doc);
    pr.execute();
    assertEquals("News", doc.getFeatures().get("programme"));
    assertEquals("15-Nov-2007", doc.getFeatures().get("date"));
    assertFalse(doc.getFeatures().containsKey("never"));
    // 15-Nov-2007 should parse to midnight in the default time zone, compared as epoch
    // milliseconds.
    assertEquals(new java.util.GregorianCalendar(2007, java.util.Calendar.NOVEMBER, 15).getTimeInMillis(),
        doc.getFeatures().get("dateMillis"));

    Document fullMonth = Factory.newDocument("text");
    fullMonth.getFeatures().put("Version_Date", "15-November-2007");
    ((AbstractLanguageAnalyser) pr).setDocument(fullMonth);
    pr.execute();
    // A full month name is not parsed, so no dateMillis is added and execute still succeeds.
    assertFalse(fullMonth.getFeatures().containsKey("dateMillis"));
    ((AbstractLanguageAnalyser) pr).setDocument(doc);

    // Lists of different lengths, three names against one, make execute fail with a not the same
    // message.
    pr.setParameterValue("newNamesForFeatures", Arrays.asList("programme"));
    try {
      pr.execute();
      fail();
    } catch (ExecutionException ex) {
      assertTrue(ex.getMessage().contains("not the same"));
    }
  }

  @Test public void lonclassCodeAssignerMapsSections() throws Exception {
    File mapping = file("map.xml", "<section2lonclass><Section name=\"sport\" lonclass=\"796\"/>"
        + "<Section name=\"weather\" lonclass=\"551.5\"/></section2lonclass>");
    ProcessingResource pr = create("sins.richnews.categorization.LonclassCodeAssigner",
        "section2LonclassMappings", mapping.toURI().toURL(), "annotationSetName", "out",
        "nameOfAnnotationsContainingSections", "Section", "sectionFeature", "section", "lonclassFeature", "Lonclass");
    Document doc = Factory.newDocument("football then rain");
    AnnotationSet out = doc.getAnnotations("out");
    // This Section covers football and maps sport to 796; the second one has no section feature
    // and gets no code.
    Integer sport = out.add(0L, 8L, "Section", gate.Utils.featureMap("section", "sport"));
    Integer none = out.add(14L, 18L, "Section", Factory.newFeatureMap());
    ((AbstractLanguageAnalyser) pr).setDocument(doc);
    pr.execute();
    assertEquals("796", out.get(sport).getFeatures().get("Lonclass"));
    assertFalse(out.get(none).getFeatures().containsKey("Lonclass"));

    // A null mapping URL and a file whose root is not section2lonclass both fail at creation, each
    // with its own message.
    for (URL bad : new URL[] {null, file("bad.xml", "<mapping/>").toURI().toURL()}) {
      try {
        create("sins.richnews.categorization.LonclassCodeAssigner", "section2LonclassMappings", bad);
        fail();
      } catch (ResourceInstantiationException ex) {
        assertTrue(ex.getMessage(), ex.getMessage().contains(bad == null ? "No section" : "\"mapping\""));
      }
    }
  }

  /** Counts its runs and throws on the third. */
  public static class Counter extends AbstractLanguageAnalyser {
    /**
     * A plain field, read by the test after the loop ends.
     */
    int runs;

    public void execute() throws ExecutionException {
      // Pre-increment means the third call sees 3 and throws, which ends the loop.
      if (++runs == 3) throw new ExecutionException("stop");
    }
  }

  @Test public void infiniteLoopControllerRunsUntilAPrThrows() throws Exception {
    // A creole.xml in the temporary folder registers Counter so that GATE can create it by class
    // name.
    file("creole.xml", "<CREOLE-DIRECTORY NAME=\"counter\" VERSION=\"1\"><CREOLE><RESOURCE><NAME>Counter</NAME>"
        + "<CLASS>" + Counter.class.getName() + "</CLASS></RESOURCE></CREOLE></CREOLE-DIRECTORY>");
    gate.Gate.getCreoleRegister().registerPlugin(new gate.creole.Plugin.Directory(tmp.getRoot().toURI().toURL()));
    InfiniteLoopController loop = create("sins.richnews.creole.InfiniteLoopController");
    Counter counter = create(Counter.class.getName());
    loop.add(counter);
    try {
      loop.execute();
      fail();
    } catch (ExecutionException ex) {
      assertEquals("stop", ex.getMessage());
    }
    // Exactly three runs show that the loop repeats the resource and stops at its first exception,
    // which reaches the caller with its message.
    assertEquals(3, counter.runs);
  }
}
