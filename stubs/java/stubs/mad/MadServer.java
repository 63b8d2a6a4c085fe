/*
 * Stand-in for the MAD platform's EMS and WF SOAP web services, which cannot be had: an Axis
 * server on 127.0.0.1 serving /branefen/services/EMS and /branefen/services/WF over an in-memory
 * store of EDOBs, materials and jobs, seeded from a folder of XML files (a root element "job" is
 * a job as Job.serialize writes it; any other root is an EDOB keyed by its "uuid" attribute).
 * Sign-in is not rebuilt: any non-empty username and password are accepted.
 *
 * java -cp "target/classes:target/lib/*" stubs.mad.MadServer [port] [seed folder]
 */
package stubs.mad;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MadServer {

  /** EDOBs by uuid, materials by UMID, jobs by id in arrival order. */
  static final Map<String, Document> edobs = new LinkedHashMap<String, Document>();
  static final Map<String, Document> materials = new LinkedHashMap<String, Document>();
  static final Map<String, Document> jobs = new LinkedHashMap<String, Document>();
  /** Ids of the jobs already handed out by getJob. */
  static final Set<String> handedOut = new HashSet<String>();

  private static final String WSDD =
      "<deployment xmlns='http://xml.apache.org/axis/wsdd/' xmlns:java='http://xml.apache.org/axis/wsdd/providers/java'"
      + " xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:apachesoap='http://xml.apache.org/xml-soap'>"
      + "<transport name='SimpleHTTP'><requestFlow><handler type='java:stubs.mad.MadServer$ServiceByPath'/></requestFlow></transport>"
      + "<service name='EMS' provider='java:RPC' style='rpc' use='encoded'>"
      + "<parameter name='className' value='stubs.mad.EMS'/><parameter name='allowedMethods' value='*'/>"
      + "<operation name='getMaterial' returnType='apachesoap:Document'><parameter name='uri' type='xsd:string'/><parameter name='type' type='xsd:string'/></operation>"
      + "<operation name='insertMaterial' returnType='xsd:string'><parameter name='material' type='apachesoap:Document'/></operation>"
      + "<operation name='checkInEDOB' returnType='xsd:int'><parameter name='mpr' type='apachesoap:Document'/></operation>"
      + "<operation name='checkoutEDOB' returnType='apachesoap:Document'><parameter name='objectURI' type='xsd:string'/>"
      + "<parameter name='actionId' type='xsd:int'/><parameter name='editedBy' type='xsd:string'/></operation>"
      + "</service>"
      + "<service name='WF' provider='java:RPC' style='rpc' use='encoded'>"
      + "<parameter name='className' value='stubs.mad.WF'/><parameter name='allowedMethods' value='*'/>"
      + "<operation name='notify' returnType='xsd:int'><parameter name='n' type='apachesoap:Document'/></operation>"
      + "<operation name='getJob' returnType='apachesoap:Document'><parameter name='user' type='xsd:string'/></operation>"
      + "</service></deployment>";

  private final SimpleAxisServer server = new SimpleAxisServer();

  /** Starts serving on 127.0.0.1 at that port (0: a free one), seeded from the folder (may be null). */
  public MadServer(int port, File seedFolder) throws Exception {
    if (seedFolder != null) seed(seedFolder);
    server.setMyConfig(new FileProvider(new ByteArrayInputStream(WSDD.getBytes("UTF-8"))));
    server.setServerSocket(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
    server.start(true);
  }

  public int getPort() {
    return server.getServerSocket().getLocalPort();
  }

  /** The base URL of both services, e.g. http://127.0.0.1:7000/branefen/services. */
  public String getUrl() {
    return "http://127.0.0.1:" + getPort() + "/branefen/services";
  }

  public void stop() {
    server.stop();
  }

  public static synchronized void clear() {
    edobs.clear();
    materials.clear();
    jobs.clear();
    handedOut.clear();
  }

  public static synchronized void seed(File folder) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    DocumentBuilder builder = factory.newDocumentBuilder();
    File[] files = folder.listFiles((dir, name) -> name.endsWith(".xml"));
    java.util.Arrays.sort(files);
    for (File f : files) {
      Document doc = builder.parse(f);
      if ("job".equals(doc.getDocumentElement().getLocalName())) putJob(doc);
      else putEdob(doc);
    }
  }

  static void putJob(Document job) {
    jobs.put(job.getDocumentElement().getAttribute("id"), job);
  }

  static void putEdob(Document edob) {
    edobs.put(edob.getDocumentElement().getAttribute("uuid"), edob);
  }

  /** The status of the stored job's first jobap. */
  public static synchronized String jobStatus(String jobId) {
    return jobaps(jobs.get(jobId)).get(0).getAttribute("status");
  }

  public static synchronized Document edob(String uuid) {
    return edobs.get(uuid);
  }

  /** The jobaps of a job. */
  static List<Element> jobaps(Document job) {
    List<Element> list = new ArrayList<Element>();
    NodeList nodes = job.getElementsByTagName("jobap");
    for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
    return list;
  }

  /** Refuses a call without a username and password. */
  static void signIn() throws AxisFault {
    MessageContext mc = MessageContext.getCurrentContext();
    if (mc.getUsername() == null || mc.getUsername().isEmpty() || mc.getPassword() == null || mc.getPassword().isEmpty())
      throw new AxisFault("Not signed in: a username and password are needed");
  }

  /** Sends /branefen/services/X to the service X. */
  public static class ServiceByPath extends BasicHandler {
    public void invoke(MessageContext mc) throws AxisFault {
      String path = (String) mc.getProperty(Constants.MC_RELATIVE_PATH);
      if (path != null) mc.setTargetService(path.substring(path.lastIndexOf('/') + 1));
    }
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 7000;
    MadServer server = new MadServer(port, args.length > 1 ? new File(args[1]) : null);
    System.out.println("MAD stand-in: " + edobs.size() + " EDOBs, " + jobs.size() + " jobs; serving "
        + server.getUrl() + "/EMS and " + server.getUrl() + "/WF");
    Thread.currentThread().join();
  }
}
