/*
 * Describes one place a resource can be fetched from, reads and writes it as a Service XML
 * element, and copies the resource into a local file. Each download method builds a URL from the
 * fields, opens a connection and streams the bytes to pathToSave in chunks of up to 100000 bytes,
 * so the fields must be filled by deserialize or the setters first. The static date formatter is
 * shared by deserialize, serialize and main.
 */
package org.branefen.mad.protocol.material;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.Base64;

/**
 * The Service element represent information
 * of validation and coordinate needed to access a 
 * resource. If the URL is for HTTP or FTP, 
 * it MUST publicly accessible, otherwise
 * no restriction on the publication policy exists 
 * 
 *
 */
public class Service {
//The service issue date
private Calendar issue;
//The service validity end date
private Calendar validity;
//The service Protocol 
private String protocol;
//The service listening port (-1 if it is not specified)
private int port = -1;
//The service host
private String host;
//The service context
private String context;
//The service name
private String name;

/**
 * The pattern has no zone or milliseconds, so times are written and parsed in the JVM default time
 * zone and sub-second parts are dropped on output.
 */
private static SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 


/**
 * Both calendars start at the current time, so deserialize can call setTime on them and serialize
 * works even if no dates were ever read.
 */
public Service()
{
	issue = Calendar.getInstance();
	validity = Calendar.getInstance();
}

	public void deserialize(Element service) {
		try {
			// A missing or badly formed issue or validity attribute throws here, and the catch
			// below then leaves every later field unset.
			issue.setTime(date.parse(service.getAttribute("issue")));
		    validity.setTime(date.parse(service.getAttribute("validity")));
			NodeList p = service.getElementsByTagName("Protocol");
			int size = p.getLength();
			// getElementsByTagName searches all descendants, so when several Protocol elements
			// exist the last one in document order wins; the same holds for the loops below.
			for (int i=0; i<size; i++) {
				Element e = (Element) p.item(i);
				// item(0) is the element's first child, expected to be its text; an empty element
				// gives null here and the exception ends the whole method.
				protocol = e.getChildNodes().item(0).getNodeValue();
			}
			NodeList pr = service.getElementsByTagName("Port");
			size = pr.getLength();
			for (int i=0; i<size; i++) {
				Element e = (Element) pr.item(i);
				// Port text such as 8080 becomes 8080; with no Port element the field keeps -1,
				// which the URL constructor treats as the protocol's default port.
				port = Integer.parseInt(e.getChildNodes().item(0).getNodeValue());
			}
			NodeList h = service.getElementsByTagName("Host");
			size = h.getLength();
			for (int i=0; i<size; i++) {
				Element e = (Element) h.item(i);
				host = e.getChildNodes().item(0).getNodeValue();
			}
			NodeList c = service.getElementsByTagName("Context");
			size = c.getLength();
			for (int i=0; i<size; i++) {
				Element e = (Element) c.item(i);
				context = e.getChildNodes().item(0).getNodeValue();
			}
			NodeList n = service.getElementsByTagName("Name");
			size = n.getLength();
			for (int i=0; i<size; i++) {
				Element e = (Element) n.item(i);
				name = e.getChildNodes().item(0).getNodeValue();
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}

public String getContext() {
	return context;
}
public void setContext(String context) {
	this.context = context;
}
public String getHost() {
	return host;
}
public void setHost(String host) {
	this.host = host;
}
public Calendar getIssue() {
	return issue;
}
public void setIssue(Calendar issue) {
	this.issue = issue;
}
public String getName() {
	return name;
}
public void setName(String name) {
	this.name = name;
}
public int getPort() {
	return port;
}
public void setPort(int port) {
	this.port = port;
}

public String getProtocol() {
	return protocol;
}
public void setProtocol(String protocol) {
	this.protocol = protocol;
}
public Calendar getValidity() {
	return validity;
}
public void setValidity(Calendar validity) {
	this.validity = validity;
}

public void getResource() throws Exception {

}

/**
 * Opens the connection, adds a Basic Authorization header and copies the response body to
 * pathToSave; the cast in openHTTPConnection needs a protocol such as http or https whose handler
 * returns an HttpURLConnection.
 */
public void getFromHTTP(String pathToSave) throws Exception, IOException {
    HttpURLConnection c = openHTTPConnection();
	if (c != null) {
	    String auth = Base64.getEncoder().encodeToString("USERNAME:PASSWORD".getBytes());
	    c.setRequestProperty("Authorization", "Basic "+auth);
		c.connect();
		InputStream cInput = c.getInputStream();
		BufferedInputStream input = new BufferedInputStream(cInput);
		java.io.File f = new java.io.File(pathToSave);
		FileOutputStream fout = new FileOutputStream(f);
		BufferedOutputStream out = new BufferedOutputStream(fout);
		// With a non-empty buffer, read blocks until at least one byte arrives or returns -1 at
		// end of stream, so the loop stops exactly at the end.
		int read = 0;
		try {
			do {
				byte[] buffer = new byte[100000];
				read = input.read(buffer);
				if (read != -1) {
					out.write(buffer,0,read);
				}
			}while(read > 0);
		} finally {
			if (cInput != null) {
				cInput.close();
				cInput = null;
			}
			if (input != null) {
				input.close();
				input = null;
			}
			// Closing the buffered output stream flushes its last bytes to the file before
			// disconnect releases the connection.
			if (out != null) {
				out.close();
				out = null;
			}
			if (fout != null) {
				fout.close();
				fout = null;
			}
			c.disconnect();
		}
	}
}

/**
 * Builds the path like the other open methods and first installs a default SSL socket factory for
 * every later HttpsURLConnection in the JVM; a failure there is only printed and the connection is
 * still opened.
 */
private URLConnection openConnection() throws Exception {
	URLConnection c = null;
	String path = "";
	if (context != null) { 
		// Context media and name a.wav give media/a.wav; with no context the path is the name
		// alone, with nothing put in front.
		path = path.concat(context.concat("/").concat(name));
	} else {
		path = name;
	}

	// Install an SSL context using the default trust managers
	try {  
		SSLContext sc = SSLContext.getInstance("SSL");  
		sc.init(null, null, new SecureRandom());  
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());  
	} catch (Exception e) {  
		e.printStackTrace(System.err);
	}  
		
	
	URL url = new URL(protocol,host,port,path);
	c = url.openConnection();
	return c;
}

private URLConnection openFtpConnection() throws Exception {
	URLConnection c = null;
	String path = "";
	if (context != null) { 
		path = path.concat(context.concat("/").concat(name));
	} else {
		path = name;
	}
	URL url = new URL(protocol,host,port,path);
	c = url.openConnection();
	return c;
}

/**
 * Same copy loop as getFromHTTP, but with a plain URLConnection, no header and no disconnect; the
 * scheme comes from the protocol field.
 */
public void getFromFTP(String pathToSave) throws Exception, IOException {
	
	URLConnection c = openFtpConnection();
	if (c != null) {
		BufferedInputStream input = new BufferedInputStream(c.getInputStream());
		java.io.File f = new java.io.File(pathToSave);
		FileOutputStream fout = new FileOutputStream(f);
		BufferedOutputStream out = new BufferedOutputStream(fout);
		int read = 0;
		try {
			do {
				byte[] buffer = new byte[100000];
				read = input.read(buffer);
				if (read != -1) {
					out.write(buffer,0,read);
				}
			}while(read > 0);
		} finally {
			if (input != null) {
				input.close();
				input = null;
			}
			if (out != null) {
				out.close();
				out = null;
			}
			if (fout != null) {
				fout.close();
				fout = null;
			}
		}
	}
}

private HttpURLConnection openHTTPConnection() throws Exception {
	HttpURLConnection c = null;
	String path = "";
	if (context != null) { 
		path = path.concat(context.concat("/").concat(name));
	} else {
		path = name;
	}
	URL url = new URL(protocol,host,port,path);
	c = (HttpURLConnection) url.openConnection();
	return c;
}


/**
 * Ignores protocol and port: context /data and name x.mxf give file:/data/x.mxf where the
 * separator is a slash. A host other than localhost only prints a notice.
 */
private URLConnection openFileConnection()throws IOException {
	if (host != null && !host.equalsIgnoreCase("localhost")) System.out.println("A connection to a shared partition will be opened next");
	URL url = new URL("file:"+context+System.getProperty("file.separator")+name);
	return url.openConnection();
}

public void getFromFile(String pathToSave) throws Exception, IOException {
	URLConnection conn = openFileConnection();
	if (conn != null) {
		InputStream in = conn.getInputStream();
		BufferedInputStream input = new BufferedInputStream(in);
		java.io.File f = new java.io.File(pathToSave);
		FileOutputStream fout = new FileOutputStream(f);
		BufferedOutputStream out = new BufferedOutputStream(fout);
		int read = 0;
		try {
			do {
				byte[] buffer = new byte[100000];
				read = input.read(buffer);
				if (read != -1) {
					out.write(buffer,0,read);
				}
			}while(read > 0);
		} finally {
			if (in != null) {
				in.close();
				in = null;
			}
			if (input != null){ 
				input.close();
				input = null;
			}
			if (out != null) {
				out.close();
				out = null;
			}
			if (fout != null) {
				fout.close();
				fout = null;
			}
		}
	}
}

	/**
	 * Mirrors deserialize: the two dates become attributes and each other field the text of its
	 * own child element, so a port of -1 is written and read back as -1.
	 */
	public Element serialize(Document doc) {
		Element service = doc.createElement("Service");
		service.setAttribute("issue", date.format(issue.getTime()));
		service.setAttribute("validity", date.format(validity.getTime()));
		
		Element protocol = doc.createElement("Protocol");
		protocol.appendChild(doc.createTextNode(this.protocol));
		service.appendChild(protocol);
		
		Element port = doc.createElement("Port");
		port.appendChild(doc.createTextNode(String.valueOf(this.port)));
		service.appendChild(port);
		
		Element host = doc.createElement("Host");
		host.appendChild(doc.createTextNode(this.host));
		service.appendChild(host);
		
		Element context = doc.createElement("Context");
		context.appendChild(doc.createTextNode(this.context));
		service.appendChild(context);
		
		Element name = doc.createElement("Name");
		name.appendChild(doc.createTextNode(this.name));
		service.appendChild(name);
		
		
		return service;
	}
	
	public static void main(String [] args) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		System.out.println(date.format(c.getTime()));
		
		Calendar c1 = Calendar.getInstance();
		// Calendar months are zero-based, so the second argument selects the third month;
		// milliseconds keep the value from getInstance.
		c1.set(1, 2, 6, 10, 12, 13);
		System.out.println(date.format(c1.getTime()));
	}
}
