/*
 * Reads an XML file and returns a new DOM document whose root, EDOBRegistrationRequest, carries a
 * random UUID id and the given type and holds a deep copy of the file's root element. The public
 * fields are not touched by the static method, which builds a fresh document on every call.
 */
package org.branefen.mad.protocol;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import java.util.UUID;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EDOBRegistrationRequest
{
public int inputFormat;
public String reference;
public Calendar dateTime;
public Document[] data;


		public static Document createRegistrationRequestDocument(String filename, String type) throws Exception {
			InputStream is = null;
			Document registrationRequestDocument = null;
			Document edobDocument = null;
		    DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
		    DocumentBuilder docBuilder = null;
			try
			{
				//open the file
				is = new FileInputStream(filename);
				
				//do not resolve external entities
				dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				
				//create a new parser
			    docBuilder = dfactory.newDocumentBuilder();
		
				dfactory.setNamespaceAware(false);
				dfactory.setValidating(false);    
			    //get a new document
				edobDocument = docBuilder.parse(is);
				Element edobRoot = edobDocument.getDocumentElement();
				
				//create a new Document to wrap the edob document
				registrationRequestDocument = docBuilder.newDocument();
				
				Element rootRequest = registrationRequestDocument.createElement("EDOBRegistrationRequest");
				rootRequest.setAttribute("id", UUID.randomUUID().toString());
				rootRequest.setAttribute("type",type);
				
				// importNode is required because a node parsed into edobDocument belongs to that
				// document and cannot be appended to another; true copies the whole subtree.
				Node edobRootToAppend = registrationRequestDocument.importNode(edobRoot,true);
				rootRequest.appendChild(edobRootToAppend);
				registrationRequestDocument.appendChild(rootRequest);
				return registrationRequestDocument;
			}
			catch(Exception ex)
			{
				throw ex;
			}
			finally
			{
				// Runs on success and on failure, so the file stream is closed before the result
				// is returned or the caught exception is rethrown.
				if (is != null) is.close();
			}
			
		}
		
		
		

}
