/*
 * Runs the broadcast-news MAD steps end to end against a MadServer that is started once for the
 * class and stopped after it. Before each test, the speech-recognition main regenerates the
 * recognised EDOB file and the server's static store is cleared. seed() then loads that EDOB and
 * some job files into the server. application() builds the GATE pipeline that the
 * semantic-analysis tests plug into their GAMPs. Results are checked through job files on disk,
 * the server's job status and the checked-in EDOB.
 */
package sins.richnews.mad;

import static org.junit.Assert.*;
import static sins.richnews.GateTestSupport.create;

import gate.Factory;
import gate.Gate;
import gate.creole.ConditionalSerialAnalyserController;
import gate.creole.ExecutionException;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.branefen.usfd.MadClientTest;
import org.branefen.usfd.sa.SemanticAnalysisGAMP;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import sins.richnews.GateTestSupport;
import sins.richnews.creole.InfiniteLoopController;
import stubs.mad.MadServer;

/** The speech-recognition and semantic-analysis GAMPs, the latter against the stand-in server. */
public class MadPipelineTest {

  /**
   * The recognise step deletes this file and expects the speech-recognition main to write it
   * again. seed() and the transcript test then read it.
   */
  static final File RECOGNISED = new File("resources/mad/exampleEDOBFollowingSpeechRecognition.xml");
  /**
   * Shared by all tests, because start() creates it only once.
   */
  static MadServer server;

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * GATE must be initialised before create() or the GAMPs can build any resource.
   */
  @BeforeClass public static void start() throws Exception {
    GateTestSupport.initWithAnnie();
    server = new MadServer(0, null);
  }

  @AfterClass public static void stop() {
    server.stop();
  }

  /** Runs the speech-recognition GAMP, which writes the EDOB with its transcript. */
  @Before public void recognise() throws Exception {
    // Deleting the file first means a file left by an earlier run cannot satisfy the reads that
    // follow.
    RECOGNISED.delete();
    AutomaticSpeechRecognitionGAMP.main(new String[0]);
    // Clearing the store stops jobs and EDOBs seeded by one test from leaking into the next.
    MadServer.clear();
  }

  /** Seeds the stand-in with the recognised EDOB and these jobs on that queue. */
  void seed(String queue, String... jobIds) throws Exception {
    // Each call gets a fresh folder from the TemporaryFolder rule, so seeded files vanish after
    // the test.
    File seed = tmp.newFolder();
    Files.copy(RECOGNISED.toPath(), new File(seed, "edob.xml").toPath());
    // Each id becomes a file named id.xml with one job step on the given queue, with activity sa
    // and status activate, tied to EDOB_UUID. For example, seed("SA_generic", "job-1") writes
    // job-1.xml holding step ap-job-1.
    for (String id : jobIds)
      Files.writeString(new File(seed, id + ".xml").toPath(), "<job id=\"" + id + "\" edob=\"" + MadClientTest.EDOB_UUID
          + "\"><jobaplist><jobap id=\"ap-" + id + "\" queue=\"" + queue + "\" activity=\"sa\" status=\"activate\"/></jobaplist></job>");
    MadServer.seed(seed);
  }

  /** Tokeniser, splitter and C99 writing two TopicalSegments into KeyPhrases. */
  static ConditionalSerialAnalyserController application() throws Exception {
    ConditionalSerialAnalyserController app = create("gate.creole.ConditionalSerialAnalyserController");
    app.add(create("gate.creole.tokeniser.DefaultTokeniser"));
    app.add(create("gate.creole.splitter.SentenceSplitter"));
    // C99 reads Token annotations and always writes exactly two segments into the KeyPhrases set.
    // The later tests rely on this count of two Story and SEGMENT elements.
    app.add(create("sins.richnews.segmentation.C99Segmenter", "inputSegmentAnnotation", "Token",
        "numberOfSegmentsToCreate", 2, "outputASName", "KeyPhrases"));
    return app;
  }

  /**
   * Matches by local name in any namespace, so element prefixes in the EDOB do not affect the
   * count.
   */
  static int count(org.w3c.dom.Document doc, String name) {
    return doc.getElementsByTagNameNS("*", name).getLength();
  }

  @Test public void speechRecognitionAddsTranscriptToEdob() throws Exception {
    String edob = Files.readString(RECOGNISED.toPath());
    assertTrue(edob.contains("uuid=\"" + MadClientTest.EDOB_UUID + "\""));
    assertTrue(edob.contains("<SpeechTranscript type=\"ElanFormatSpeech\"><ANNOTATION_DOCUMENT"));
    assertTrue(edob.contains("<ANNOTATION_VALUE>farmers</ANNOTATION_VALUE>"));
  }

  @Test public void semanticAnalysisGampRunsOneCycle() throws Exception {
    // Only the folder's direct files and then the folder itself are removed, so the reads below
    // see only files this run wrote.
    File dir = new File("tmp/GGAMP/test");
    for (File f : dir.exists() ? dir.listFiles() : new File[0]) f.delete();
    dir.delete();
    seed("SA_generic", "job-1");
    // The property is set after seeding so that main() finds job-1 on SA_generic when it contacts
    // the server.
    System.setProperty("mad.url", server.getUrl());
    SemanticAnalysisGAMP.main(new String[0]);
    assertTrue(Files.readString(new File(dir, "job.xml").toPath()).contains("status=\"activate\""));
    assertTrue(Files.readString(new File(dir, "edob.xml").toPath()).contains("SpeechTranscript"));
    assertTrue(Files.readString(new File(dir, "job_complete.xml").toPath()).contains("status=\"complete\""));
    assertEquals("complete", MadServer.jobStatus("job-1"));
  }

  @Test public void semanticAnalysisGampAsProcessingResourceAddsStories() throws Exception {
    // Run as a processing resource without a job. The results are read back from the resources
    // file that execute() writes, and its two Story elements match C99's two segments.
    SemanticAnalysisGAMP gamp = create("org.branefen.usfd.sa.SemanticAnalysisGAMP");
    gamp.setGateApplication(application());
    gamp.execute();
    org.jdom.Element root = new org.jdom.input.SAXBuilder()
        .build(new File("resources/mad/exampleIEODWithRichNewsResults.xml")).getRootElement();
    org.jdom.Element segmentation = root.getChild("SemanticAnalysisSegmentation", root.getNamespace());
    assertEquals(2, segmentation.getChildren("Story").size());
    org.jdom.Element first = (org.jdom.Element) segmentation.getChildren("Story").get(0);
    assertNotNull(first.getAttributeValue("Start"));
    assertNotNull(first.getChild("NamedEntities"));
  }

  @Test public void gateApplicationGampProcessesJobsInALoop() throws Exception {
    // Two jobs are queued, but the first plain execute() is only checked for job-1. job-2 is left
    // for the loop below.
    seed("SA_generic", "job-1", "job-2");
    GateApplicationGamp gamp = create("sins.richnews.mad.GateApplicationGamp",
        "emsServiceURL", new URL(server.getUrl() + "/EMS"), "wfServiceURL", new URL(server.getUrl() + "/WF"),
        "madUsername", "user", "madPassword", "secret", "activityQueueName", "SA_generic", "pollIntervalMillis", 20);
    gamp.setGateApplication(application());
    // Comparing the language-resource count before and after checks that execute() deletes every
    // document it creates.
    int resources = Gate.getCreoleRegister().getAllInstances("gate.LanguageResource").size();
    gamp.execute();
    assertEquals(resources, Gate.getCreoleRegister().getAllInstances("gate.LanguageResource").size());
    assertEquals("complete", MadServer.jobStatus("job-1"));
    org.w3c.dom.Document edob = MadServer.edob(MadClientTest.EDOB_UUID);
    assertEquals(1, count(edob, "SEMANTIC_ANALYSIS_DATA"));
    NodeList segments = edob.getElementsByTagNameNS("*", "SEGMENT");
    assertEquals(2, segments.getLength());
    assertEquals("0", ((Element) segments.item(0)).getAttribute("startTime"));

    // The same GAMP is wrapped in an InfiniteLoopController on its own thread. The test polls up
    // to 1200 × 50 ms, which is 60 s, for job-2 to complete. It then calls interrupt() every 100
    // ms until the thread ends. The loop's ExecutionException is kept in a one-element array,
    // because a lambda can only capture effectively final locals.
    InfiniteLoopController loop = create("sins.richnews.creole.InfiniteLoopController");
    loop.add(gamp);
    ExecutionException[] ended = new ExecutionException[1];
    Thread thread = new Thread(() -> {
      try {
        loop.execute();
      } catch (ExecutionException ex) {
        ended[0] = ex;
      }
    });
    thread.start();
    for (int i = 0; i < 1200 && !"complete".equals(MadServer.jobStatus("job-2")); i++) Thread.sleep(50);
    while (thread.isAlive()) {
      gamp.interrupt();
      thread.join(100);
    }
    assertEquals("complete", MadServer.jobStatus("job-2"));
    // Two SEMANTIC_ANALYSIS_DATA elements now, one for each job processed against the same EDOB.
    assertEquals(2, count(MadServer.edob(MadClientTest.EDOB_UUID), "SEMANTIC_ANALYSIS_DATA"));
    assertEquals("Execution interrupted!", ended[0].getMessage());
    Factory.deleteResource(loop);
  }
}
