/*
 * Tests the MAD protocol classes. It covers Job and its jobaps converting to and from DOM, JobList
 * reading a jobs document, the EDOB registration request wrapping a file, the Material tree round
 * trip, and Service fetching a file over file, HTTP and FTP and printing dates. parse and
 * newDocument supply DOM input and output, and assertMaterial holds the checks shared by both
 * directions of the Material round trip.
 */
package org.branefen.mad.protocol;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.branefen.mad.protocol.material.Material;
import org.branefen.mad.protocol.material.Service;
import org.branefen.mad.protocol.material.SourceTrack;
import org.branefen.mad.protocol.material.Track;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import sins.richnews.GateTestSupport;

public class ProtocolTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static Document parse(String xml) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  static Document newDocument() throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
  }

  @Test public void jobsSerializeAndDeserialize() throws Exception {
    Job job = new Job("edob-1", new Jobap[] {
        new Jobap("asr", Jobap.STATUS_ACTIVATE, "ASR_generic"), new Jobap("sa", "inactivate", "SA_generic")});
    Element root = job.serialize().getDocumentElement();
    assertEquals("job", root.getTagName());
    assertEquals("edob-1", root.getAttribute("edob"));
    // The cast relies on serialize putting no text node before the first jobap element.
    Element first = (Element) root.getElementsByTagName("jobaplist").item(0).getFirstChild();
    assertEquals("ASR_generic", first.getAttribute("queue"));
    assertEquals("asr", first.getAttribute("activity"));

    // Deserializing into a fresh Job checks that the ids of the job and of each jobap are read
    // back, not made anew.
    Job back = new Job();
    back.deserialize(root);
    assertEquals(job.getId(), back.getId());
    assertEquals(2, back.getJobaplist().length);
    assertEquals("SA_generic", back.getJobaplist()[1].getQueue());
    // A status other than STATUS_ACTIVATE, here inactivate, survives as its plain string.
    assertEquals("inactivate", back.getJobaplist()[1].getStatus());
    assertEquals(job.getJobaplist()[1].getId(), back.getJobaplist()[1].getId());

    // A job with an empty jobap array must be refused at serialize time with exactly that message.
    try {
      new Job("edob-2", new Jobap[0]).serialize();
      fail();
    } catch (Exception ex) {
      assertEquals("No jobap provided", ex.getMessage());
    }

    // The second job has no jobaplist at all, yet it still yields a Job whose EDOB id is read.
    JobList list = new JobList(parse("<jobs><job id=\"j1\" edob=\"e1\"><jobaplist><jobap id=\"a\" queue=\"q\" "
        + "activity=\"x\" status=\"activate\"/></jobaplist></job><job id=\"j2\" edob=\"e2\"/></jobs>"));
    assertEquals(2, list.getJobs().length);
    assertEquals("e2", list.getJobs()[1].getEDOBid());
    assertEquals("q", list.getJobs()[0].getJobaplist()[0].getQueue());
  }

  @Test public void registrationRequestWrapsEdob() throws Exception {
    File edob = tmp.newFile("edob.xml");
    Files.writeString(edob.toPath(), "<EditorialObject uuid=\"u1\"><Title>News</Title></EditorialObject>");
    Element request = EDOBRegistrationRequest.createRegistrationRequestDocument(edob.getPath(), "NEW").getDocumentElement();
    assertEquals("EDOBRegistrationRequest", request.getTagName());
    assertEquals("NEW", request.getAttribute("type"));
    // 36 characters matches the standard hyphenated text form of a UUID.
    assertEquals(36, request.getAttribute("id").length());
    // The EDOB file's root element becomes the request's first child, with its attributes and text
    // intact.
    Element wrapped = (Element) request.getFirstChild();
    assertEquals("u1", wrapped.getAttribute("uuid"));
    assertEquals("News", wrapped.getTextContent());
  }

  /**
   * Nests at each level the Material reader handles: a track whose SourceTrack holds two
   * Materials, a track with no sources, and a File with one access Service. num_bytes_qty is
   * padded with spaces, so reading it as 1024 requires trimming.
   */
  static final String MATERIAL = "<Material UMID=\"m1\" duration=\"3600\"><Tracks>"
      + "<Track type=\"video\" id=\"1\"><SourceTrack idRef=\"7\"><Material UMID=\"m2\"/><Material UMID=\"m3\"/></SourceTrack></Track>"
      + "<Track type=\"audio\" id=\"2\"/></Tracks>"
      + "<Source><File name=\"news.mpg\" format=\"mpeg2\" md5_checksum=\"abc\" num_bytes_qty=\" 1024 \"><Accesses>"
      + "<Service issue=\"2007-11-15T13:00:00\" validity=\"2008-11-15T13:00:00\"><Protocol>http</Protocol>"
      + "<Port>8080</Port><Host>127.0.0.1</Host><Context>/media</Context><Name>news.mpg</Name></Service>"
      + "</Accesses></File></Source></Material>";

  static void assertMaterial(Material m) {
    assertEquals("m1", m.getMatUUID());
    assertEquals(3600, m.getDuration());
    Track[] tracks = m.getTracks().getTracks();
    assertEquals(2, tracks.length);
    assertEquals("audio", tracks[1].getType());
    SourceTrack[] src = tracks[0].getSrc();
    assertEquals(1, src.length);
    assertEquals(7, src[0].getIdRef());
    assertEquals("m3", src[0].getMaterial()[1].getMatUUID());
    assertEquals(1024, m.getSource().getFile().getNum_bytes_qty());
    Service s = m.getSource().getFile().getAccesses().getService()[0];
    assertEquals(Arrays.asList("http", 8080, "127.0.0.1", "/media", "news.mpg"),
        Arrays.asList(s.getProtocol(), s.getPort(), s.getHost(), s.getContext(), s.getName()));
    // Only the year of validity is checked; 2008-11-15T13:00 stays in 2008 whatever time zone
    // parses it.
    assertEquals(2008, s.getValidity().get(java.util.Calendar.YEAR));
  }

  @Test public void materialTreeSurvivesRoundTrip() throws Exception {
    Material m = new Material();
    m.deserialize(parse(MATERIAL).getDocumentElement());
    assertMaterial(m);
    Document out = newDocument();
    // The element serialize returns is appended as the root so that getDocumentElement finds it.
    out.appendChild(m.serialize(out));
    Material back = new Material();
    back.deserialize(out.getDocumentElement());
    assertMaterial(back);

    Material noAccesses = new Material();
    // The regex removes the whole Accesses block, checking that a File with no access services
    // still serializes with its attributes.
    noAccesses.deserialize(parse(MATERIAL.replaceAll("<Accesses>.*</Accesses>", "")).getDocumentElement());
    Document outNoAccesses = newDocument();
    Element file = (Element) noAccesses.serialize(outNoAccesses).getElementsByTagName("File").item(0);
    assertEquals("news.mpg", file.getAttribute("name"));
  }

  Service service(String protocol, int port, String context, String name) {
    Service s = new Service();
    s.setProtocol(protocol);
    s.setHost("127.0.0.1");
    s.setPort(port);
    s.setContext(context);
    s.setName(name);
    return s;
  }

  @Test public void serviceDownloadsFromFileHttpAndFtp() throws Exception {
    File source = tmp.newFile("clip.wav");
    Files.writeString(source.toPath(), "file bytes");
    File saved = new File(tmp.getRoot(), "saved");
    // For the file protocol the port is -1, and the file is read from context joined with name,
    // here the temporary folder and clip.wav.
    service("file", -1, tmp.getRoot().getPath(), "clip.wav").getFromFile(saved.getPath());
    assertEquals("file bytes", Files.readString(saved.toPath()));

    // Port 0 lets the OS pick a free port, which is read back through getAddress to build the
    // Service.
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A one-slot array lets the handler lambda record the header, since a lambda cannot assign a
    // local variable.
    String[] authorization = new String[1];
    http.createContext("/media/clip.wav", exchange -> {
      authorization[0] = exchange.getRequestHeaders().getFirst("Authorization");
      byte[] body = "http bytes".getBytes();
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    http.start();
    try {
      service("http", http.getAddress().getPort(), "/media", "clip.wav").getFromHTTP(saved.getPath());
    } finally {
      http.stop(0);
    }
    assertEquals("http bytes", Files.readString(saved.toPath()));
    // getFromHTTP must send Basic authentication built from USERNAME:PASSWORD.
    assertEquals("Basic " + Base64.getEncoder().encodeToString("USERNAME:PASSWORD".getBytes()), authorization[0]);

    FakeFtpServer ftp = new FakeFtpServer();
    // Control port 0 picks a free port, which is read back with getServerControlPort after start.
    ftp.setServerControlPort(0);
    // The only account is anonymous with no password check, so getFromFTP must succeed with that
    // login.
    UserAccount anonymous = new UserAccount("anonymous", "", "/");
    anonymous.setPasswordCheckedDuringValidation(false);
    ftp.addUserAccount(anonymous);
    UnixFakeFileSystem fs = new UnixFakeFileSystem();
    fs.add(new FileEntry("/pub/clip.wav", "ftp bytes"));
    ftp.setFileSystem(fs);
    ftp.start();
    try {
      service("ftp", ftp.getServerControlPort(), "/pub", "clip.wav").getFromFTP(saved.getPath());
    } finally {
      ftp.stop();
    }
    assertEquals("ftp bytes", Files.readString(saved.toPath()));
  }

  @Test public void serviceMainPrintsDates() throws Throwable {
    // main should print two lines: the current time in the yyyy-MM-ddTHH:mm:ss shape, then one
    // fixed date.
    String[] lines = GateTestSupport.printed(() -> Service.main(new String[0])).trim().split("\\R");
    assertEquals(2, lines.length);
    assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
    assertEquals("0001-03-06T10:12:13", lines[1]);
  }
}
