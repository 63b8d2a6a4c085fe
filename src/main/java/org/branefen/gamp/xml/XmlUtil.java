/*
 * Static helpers that turn DOM documents into XML text and apply XSLT to them. serialize writes an
 * indented document to a named file, and generateXMLString returns the same kind of indented text
 * as a string. transform parses a stylesheet file into a DOM, runs it over a document and hands
 * back a copy of the output. The methods keep no state between calls; each builds its own
 * serializer, format or factories.
 */
package org.branefen.gamp.xml;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;

public class XmlUtil {
	/**
	 * Only generateXMLString writes this version and encoding into the declaration; serialize
	 * keeps the OutputFormat defaults.
	 */
	private static final String XML_VERSION = "1.0";
	private static final String XML_ENCODING = "UTF-8";

	/**
	 * @param file
	 * @param doc
	 */
	public static void serialize(String file, Document doc) throws IOException {   
	    // Any failure, including an unwritable path, is printed to stderr and passed on to the
	    // caller. The file is closed either way.
	    FileOutputStream stream = null;
	    try {
	    	OutputFormat of = new OutputFormat ();
	    	// Output is indented and wrapped at a line width of 30 characters.
	    	of.setLineWidth (30);
	    	of.setIndenting(true);
	    	stream = new FileOutputStream (file);
	    	XMLSerializer xs = new XMLSerializer (stream, of);
	    	xs.serialize (doc);
	    } catch (Exception ex) {
	   	ex.printStackTrace(System.err);
	   	throw ex;
	    } finally {
	    	if (stream != null) stream.close ();
	    }
	}
	
	/**
	 * @param sheetPath
	 * @param doc
	 * @return
	 * @throws Exception
	 */
	public static Document transform(String sheetPath, Document doc)
	                                  throws Exception {
	    Document nodeRes = null;
	    try {
	    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance ();
	    	dbf.setNamespaceAware(true);
	    	// Parsing the stylesheet loads no external general or parameter entities, and entity
	    	// references stay as reference nodes rather than being expanded.
	    	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	dbf.setExpandEntityReferences(false);
	    	DocumentBuilder db = dbf.newDocumentBuilder ();
	    	TransformerFactory tFactory = TransformerFactory.newInstance();
	       FileInputStream input = new FileInputStream(sheetPath);
	    	Document trax;
	    	// The stylesheet file is closed whether or not parsing succeeds.
	    	try {
	    		trax = db.parse(input);
	    	} finally {
	    		input.close();
	    	}
	    	System.out.println("stylesheet parsed");
	    	DOMSource sheet = new DOMSource(trax);
	    	// The system id lets relative references inside the stylesheet, such as includes or
	    	// imports, resolve against sheetPath.
	    	sheet.setSystemId(sheetPath);
	    	Transformer transformer = tFactory.newTransformer(sheet);
	       DOMResult result = new DOMResult();
	    	DOMSource p = new DOMSource(doc);
	    	transformer.transform(p, result);
	       // With no target node given, the transformer creates the result Document itself; a deep
	       // clone of it is returned.
	       nodeRes = (Document)(result.getNode()).cloneNode(true);
	    	} 
	    	catch (Exception ex) {
	    	ex.printStackTrace (System.err);
	    	throw ex;
	    } 
	    // Any failure above has been printed and passed on to the caller.
	    return nodeRes;
	}

	/**
	 * @param doc
	 * @return
	 * @throws IOException
	 */
	public static String generateXMLString(Document doc) throws IOException {
		StringWriter strWriter = null;
		XMLSerializer serializer = null;
		OutputFormat outFormat = null;
		String xmlStr = null;

		try{
			serializer = new XMLSerializer();
			strWriter = new StringWriter();
			
			outFormat = new OutputFormat();
			outFormat.setEncoding(XML_ENCODING);
			outFormat.setVersion(XML_VERSION);
			outFormat.setIndenting(true);
			outFormat.setIndent(4);
			
			// Output goes to an in-memory character stream, so the whole document comes back as
			// one string.
			serializer.setOutputCharStream(strWriter);
			serializer.setOutputFormat(outFormat);
			
			serializer.serialize(doc);
			xmlStr = strWriter.toString();
			strWriter.close();
		}
		catch (IOException ioEx) {
			throw ioEx;
		}
		return xmlStr;
	}
}
