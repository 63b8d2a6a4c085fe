/*
 * End-to-end tests of the MAD command-line client, ScratchGAMP and AbstractGAMP against a
 * MadServer started once per class. Before each test the server is cleared and seeded with one
 * EDOB and one job on queue SA_generic. clGamp writes a GAMP_REQUEST file naming the server's WF
 * and EMS URLs and points the config property at it. It then runs ClGamp.main with the reply path
 * and returns the reply text, or null when none was written. Tests check that reply and the files
 * written into the temporary folder.
 */
package org.branefen.usfd;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.branefen.gamp.commandline.ClGamp;
import org.branefen.usfd.mad.AbstractGAMP;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import sins.richnews.GateTestSupport;
import stubs.mad.MadServer;

/** The MAD client programs against the stand-in EMS/WF server on a free port. */
public class MadClientTest {

  public static final String EDOB_UUID = "f2140491-fc12-4ec8-bc4c-c8f16bffc40c";
  public static final String EDOB = "<EditorialObject xmlns=\"http://www.branefen.org/MADPlatform\" uuid=\"" + EDOB_UUID
      + "\"><Title>News</Title><Material UMID=\"m1\" duration=\"5\"/></EditorialObject>";
  public static final String JOB = "<job id=\"job-1\" edob=\"" + EDOB_UUID + "\"><jobaplist>"
      + "<jobap id=\"ap-1\" queue=\"SA_generic\" activity=\"sa\" status=\"activate\"/></jobaplist></job>";

  static MadServer server;

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass public static void start() throws Exception {
    // Port 0 asks for a free port; getUrl later supplies the address the requests use.
    server = new MadServer(0, null);
  }

  @AfterClass public static void stop() {
    server.stop();
  }

  /** Empties the stand-in and seeds it with the EDOB and the job. */
  @Before public void seed() throws Exception {
    // Clearing first keeps state changed by one test, such as a checked-in EDOB or a job already
    // taken, from leaking into the next.
    MadServer.clear();
    File seed = tmp.newFolder("seed");
    Files.writeString(new File(seed, "edob.xml").toPath(), EDOB);
    Files.writeString(new File(seed, "job.xml").toPath(), JOB);
    MadServer.seed(seed);
  }

  /** Runs ClGamp on a request with that operation and parameters; returns the reply file's text. */
  String clGamp(String operation, String params) throws Exception {
    File reply = new File(tmp.getRoot(), "reply.xml");
    request(operation, params);
    // The old reply is deleted so that a run that writes none returns null rather than the
    // previous run's text.
    reply.delete();
    ClGamp.main(new String[] {reply.getPath()});
    return reply.exists() ? Files.readString(reply.toPath()) : null;
  }

  /** Writes a request with that operation and parameters and names it in the config property. */
  void request(String operation, String params) throws Exception {
    File request = new File(tmp.getRoot(), "request.xml");
    Files.writeString(request.toPath(), "<GAMP_REQUEST><WFURL name=\"" + server.getUrl() + "/WF\"/><EMSURL name=\""
        + server.getUrl() + "/EMS\"/><USERNAME name=\"user\"/><PASSWORD name=\"secret\"/><OPERATION name=\""
        + operation + "\">" + params + "</OPERATION></GAMP_REQUEST>");
    // ClGamp reads the request from the file named by this property, and the property stays set
    // for later tests in the same JVM.
    System.setProperty("config", request.getPath());
  }

  String dir() {
    return "<PARAM name=\"DIRECTORY\" value=\"" + tmp.getRoot() + "\"/>";
  }

  String checkout(String uuid) throws Exception {
    return clGamp("CHECKOUT_EDOB", "<PARAM name=\"EDOBUUID\" value=\"" + uuid + "\"/>" + dir());
  }

  @Test public void checkoutEdobWritesEdobFile() throws Exception {
    String reply = checkout(EDOB_UUID);
    File edob = new File(tmp.getRoot(), EDOB_UUID + ".xml");
    // Whitespace is stripped before matching so the reply's layout does not matter; the operation
    // echoed back is CHECK_OUT_EDOB, not the CHECKOUT_EDOB that was requested.
    assertTrue(reply, reply.replaceAll("\\s", "").contains("<OPERATIONname=\"CHECK_OUT_EDOB\"><RESULTstatus=\"Success\"><FILENAME>" + edob.getPath()));
    assertTrue(Files.readString(edob.toPath()).contains("<Title>News</Title>"));
    // An unknown UUID yields FILENAME EMPTY in the reply.
    assertTrue(checkout("unknown").contains("<FILENAME>EMPTY</FILENAME>"));
    // A directory that does not exist makes the operation report status Error.
    String missing = clGamp("CHECKOUT_EDOB", "<PARAM name=\"EDOBUUID\" value=\"" + EDOB_UUID
        + "\"/><PARAM name=\"DIRECTORY\" value=\"" + new File(tmp.getRoot(), "missing") + "\"/>");
    assertTrue(missing, missing.contains("<RESULT status=\"Error\">"));
  }

  @Test public void checkinEdobStoresEditedEdob() throws Exception {
    checkout(EDOB_UUID);
    File edob = new File(tmp.getRoot(), EDOB_UUID + ".xml");
    Files.writeString(edob.toPath(), Files.readString(edob.toPath()).replace("News", "Edited"));
    String reply = clGamp("CHECKIN_EDOB", "<PARAM name=\"EDOBFILE\" value=\"" + edob + "\"/>");
    assertTrue(reply, reply.contains("checked_in=\"true\""));
    assertTrue(reply.contains("CHECK_IN_EDOB"));
    // Deleting the local copy before the second checkout proves the edited title came back from
    // the server.
    edob.delete();
    checkout(EDOB_UUID);
    assertTrue(Files.readString(edob.toPath()).contains("<Title>Edited</Title>"));
  }

  @Test public void getJobWritesJobFileThenReportsEmptyQueue() throws Exception {
    String get = "<PARAM name=\"QUEUE\" value=\"SA_generic\"/>" + dir();
    String reply = clGamp("GET_JOB", get);
    assertTrue(reply, reply.contains("JobSent=\"true\""));
    assertTrue(Files.readString(new File(tmp.getRoot(), "job-1.xml").toPath()).contains("queue=\"SA_generic\""));
    // The seeded job was handed out by the first GET_JOB, so the queue is empty on the second.
    assertTrue(clGamp("GET_JOB", get).contains("JobSent=\"false\""));
  }

  @Test public void notifySetsJobapStatus() throws Exception {
    File job = tmp.newFile("job-1.xml");
    Files.writeString(job.toPath(), JOB);
    String reply = clGamp("NOTIFY", "<PARAM name=\"JOBFILE\" value=\"" + job + "\"/><PARAM name=\"STATUSJOB\" value=\"complete\"/>");
    assertTrue(reply, reply.replaceAll("\\s", "").contains("<OPERATIONname=\"NOTIFY\"><RESULTnotified=\"true\"status=\"Success\""));
    // jobStatus reads the server's record, showing that the STATUSJOB value reached it.
    assertEquals("complete", MadServer.jobStatus("job-1"));
  }

  @Test public void getMaterialWritesMaterialFile() throws Exception {
    String reply = clGamp("GET_MATERIAL", "<PARAM name=\"UMID\" value=\"m1\"/><PARAM name=\"EDOBUUID\" value=\"" + EDOB_UUID + "\"/>" + dir());
    assertTrue(reply, reply.contains("GET_MAT"));
    // The material file is named after the UMID and holds the seeded Material's attributes.
    assertTrue(Files.readString(new File(tmp.getRoot(), "m1.xml").toPath()).contains("duration=\"5\""));
  }

  @Test public void missingOrEmptyParameterIsReportedInResultCopy() throws Exception {
    // Without a DIRECTORY parameter no reply file appears, and the failure goes to a copy of the
    // request with .RESULT appended.
    assertNull(clGamp("CHECKOUT_EDOB", "<PARAM name=\"EDOBUUID\" value=\"" + EDOB_UUID + "\"/>"));
    File result = new File(tmp.getRoot(), "request.xml.RESULT");
    assertTrue(Files.readString(result.toPath()).contains("message=\"DIRECTORY NOT VALID\" result=\"FAILED\""));
    // An empty JOBFILE value is rejected too and reported in the same .RESULT file.
    clGamp("NOTIFY", "<PARAM name=\"JOBFILE\" value=\"\"/><PARAM name=\"STATUSJOB\" value=\"complete\"/>");
    assertTrue(Files.readString(result.toPath()).contains("JOBFILE NOT VALID"));
  }

  @Test public void helpPrintsTemplatesOnceAndEnds() throws Throwable {
    String get = "<PARAM name=\"QUEUE\" value=\"SA_generic\"/>" + dir();
    // A valid request is set up first, so the test can show that -h prints templates and returns
    // without running it.
    request("GET_JOB", get);
    String one = GateTestSupport.printed(() -> ClGamp.main(new String[] {"-h", "GET_JOB"}));
    // Splitting counts occurrences: n matches give n+1 pieces, so a single template gives a length
    // of 2.
    assertEquals(one, 1, one.split("XML TEMPLATE TO").length - 1);
    assertTrue(one.contains("XML TEMPLATE TO GET_JOB"));
    String all = GateTestSupport.printed(() -> ClGamp.main(new String[] {"-h"}));
    // With no operation named, help prints five templates.
    assertEquals(all, 5, all.split("XML TEMPLATE TO").length - 1);
    assertFalse(all.contains("FATAL") || all.contains("Exception"));
    // Running the request afterwards still sends the job, so the help calls did not take it from
    // the queue.
    assertTrue("the request was not run", clGamp("GET_JOB", get).contains("JobSent=\"true\""));
  }

  @Test public void scratchGampPrintsJob() throws Throwable {
    // ScratchGAMP takes the server address from the mad.url property.
    System.setProperty("mad.url", server.getUrl());
    String out = GateTestSupport.printed(() -> ScratchGAMP.main(new String[0]));
    assertTrue(out, out.contains("id=\"job-1\""));
    assertTrue(out.contains("Finished!"));
  }

  @Test public void abstractGampPollsChecksOutNotifiesAndChecksIn() throws Exception {
    // runLogic marks the checked-out EDOB, checks it in and reports the job complete, which are
    // the steps one iteration should drive.
    AbstractGAMP gamp = new AbstractGAMP() {
      protected void runLogic() {
        try {
          Element root = currentEdob.getDocumentElement();
          root.setAttribute("processed", "yes");
          checkinEdob();
          notify(JOB_COMPLETE);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    };
    gamp.setEmsServiceUrl(new URL(server.getUrl() + "/EMS"));
    gamp.setWfServiceUrl(new URL(server.getUrl() + "/WF"));
    gamp.setActivityQueue("SA_generic");
    gamp.setPollInterval(1);
    // The connection is made after both URL setters, so the client stubs are built with these
    // URLs.
    gamp.connectToServices();
    gamp.runOneIteration();
    assertEquals("complete", MadServer.jobStatus("job-1"));
    assertEquals("yes", MadServer.edob(EDOB_UUID).getDocumentElement().getAttribute("processed"));
    // Once the iteration ends, the current job is cleared.
    assertNull(gamp.getCurrentJob());
    // A second iteration finds the queue empty, so no EDOB is checked out.
    gamp.runOneIteration();
    assertNull(gamp.getCurrentEdob());
  }
}
