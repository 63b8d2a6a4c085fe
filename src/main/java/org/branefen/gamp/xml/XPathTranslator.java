package org.branefen.gamp.xml;

import java.io.IOException;
import java.io.Reader;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/*
 * Add support for XPath queries on an input stream/document
 * using the org.apache.xpath.XPathAPI package
 * 
 */
public class XPathTranslator extends Translator {
	
	/**
	 * Null until translate() succeeds; the query methods hand it to XPathAPI as it stands.
	 */
	private Document doc = null;
	
	/**
	 * 
	 * @param in
	 */
	public XPathTranslator(Reader in)  {
		super(in);
	}	
	
	/**
	 * 
	 * @param in
	 * @param schemaLocation
	 */
	public XPathTranslator(Reader in, String schemaLocation)  {
		super(in, schemaLocation);
	}

	/* (non-Javadoc)
	 * @see org.branefen.gamp.xml.Translator#translate()
	 * 
	 * Parse the document 
	 */
	public Object translate() throws TranslatorException {

		try {
			// Parse and I/O failures become a TranslatorException carrying only the message text.
			// Validation errors do not throw here; check isValidDocument() afterwards.
			doc = getDocument();
		} catch (SAXException saxe) {
			throw new TranslatorException(saxe.getMessage());
		} catch (IOException ioe) {
			throw new TranslatorException(ioe.getMessage());
		}

		return doc;
	}

	/**
	 * @param xql
	 * @return String
	 * @throws TranslatorException
	 */
	public String getNodeAttributeValue(String xql) throws TranslatorException {
		
		String retAttr = "";

		try {
			// Only the first match in document order is used. For attribute and text nodes the
			// node value is their text; for an element it is null, so null can be returned.
			Node n = XPathAPI.selectSingleNode(doc, xql);

			if ( n != null ) {
				retAttr = n.getNodeValue();
			} else  {
				throw new TranslatorException("Node or attribute not found " + xql);
			}
		}
		catch (TransformerException te) {
			throw new TranslatorException(te.getMessage());
		}

		return retAttr;
	}
	
	/**
	 * @param xql
	 * @return boolean
	 * @throws TranslatorException
	 */
	public boolean checkNodeExists(String xql) throws TranslatorException {
		
		boolean result = false;
		
		try {
			Node n = XPathAPI.selectSingleNode(doc, xql);
			// A query with no match gives false; only an XPath evaluation failure throws.
			result = (n != null);
		}
		catch (TransformerException te) {
			throw new TranslatorException(te.getMessage());
		}
		return result;
	}			
}
