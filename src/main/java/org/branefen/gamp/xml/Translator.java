package org.branefen.gamp.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Abstract class for all Object Translators
 * This class is responsible for configuring the XML parser 
 * which will consume the documents/messages passed to it.
 * These parsers run in validation mode and make use of XML
 * schemas to validate against.
 * The abstract method translate() is defined by derived classes wishing
 * to extend the functionality of the translator, i.e. XPathTranslator.
 * 
 */

public abstract class Translator {

    /**
     * Each translator owns one parser and one handler. The constructors configure both before the
     * input is stored.
     */
    protected DOMParser parser = new DOMParser();
    protected ParserErrorHandler parserErrorHandler = new ParserErrorHandler();

    /**
     * Each constructor sets exactly one of these; the other stays null.
     */
    private InputStream inStream = null;
    private Reader inReader = null;

    // Xerces features that must be enabled in the XML parser
    private static final String	XML_FEATURE_VALIDATION = 						"http://xml.org/sax/features/validation";
    private static final String	XML_FEATURE_VALIDATION_DYNAMIC = 					"http://apache.org/xml/features/validation/dynamic";
    private static final String	XML_FEATURE_VALIDATION_SCHEMA = 					"http://apache.org/xml/features/validation/schema";
    private static final String	XML_FEATURE_VALIDATION_SCHEMA_ED =				"http://apache.org/xml/features/validation/schema/element-default";
    private static final String	XML_FEATURE_VALIDATION_SCHEMA_PSVI = 				"http://apache.org/xml/features/validation/schema/augment-psvi";

    // Xerces features that must be disabled so that external entities are not resolved
    private static final String	XML_FEATURE_EXTERNAL_GENERAL_ENTITIES = 			"http://xml.org/sax/features/external-general-entities";
    private static final String	XML_FEATURE_EXTERNAL_PARAMETER_ENTITIES = 			"http://xml.org/sax/features/external-parameter-entities";
    // Xerces feature that must be enabled so that no document type declaration is read
    private static final String	XML_FEATURE_DISALLOW_DOCTYPE = 					"http://apache.org/xml/features/disallow-doctype-decl";

    // Xerces properties that must be set to enable the XML parser to validate sub-documents using the given XML schema
    private static final String	XML_PROPERTY_SCHEMA_LOCATION = 					"http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation";
    /**
     * In configureParser, null and this empty string both mean that no schema was given.
     */
    private static final String EMPTY = "";
	
    /**
     * 
     * @param in
     */
    public Translator(InputStream in) {
	// A null schema location selects dynamic validation in configureParser.
	this(in, null);
    }
	
    /**
     * 
     * @param in
     */
    public Translator(Reader in) {
	this(in, null);
    }	
	
    /**
     * 
     * @param in
     * @param schemaLocation
     */
    public Translator(InputStream in, String schemaLocation) {
	configureParser(schemaLocation);
	inStream = in;
    }

    /**
     * 
     * @param in
     * @param schemaLocation
     */
    public Translator(Reader in, String schemaLocation) {
	configureParser(schemaLocation);
	inReader = in;
    }
	
    /**
     * This method MUST be overridden in derived classes to
     * implement specific translation classes. 
     * 
     * @throws TranslatorException
     */
    public abstract Object translate() throws TranslatorException;


	
    /**
     * Configures the XML parser to run in validation mode by setting some
     * of the properties of the Xerces DOMParser class
     */
    private void configureParser(String schemaLocation) {

	// Validation is always on, external entities are always off and a document type declaration
	// is refused; only the schema handling depends on the argument.
	setParserFeature(XML_FEATURE_VALIDATION, true);
	setParserFeature(XML_FEATURE_EXTERNAL_GENERAL_ENTITIES, false);
	setParserFeature(XML_FEATURE_EXTERNAL_PARAMETER_ENTITIES, false);
	setParserFeature(XML_FEATURE_DISALLOW_DOCTYPE, true);

	// With no schema, dynamic validation makes Xerces validate only documents that declare a
	// grammar themselves. With a schema, schema validation is forced and element defaults and PSVI
	// augmentation are off. The location is applied as the no-namespace schema, so it covers
	// elements without a namespace.
	if ( (schemaLocation == null) || (EMPTY.equals(schemaLocation)) ) {
	    setParserFeature(XML_FEATURE_VALIDATION_DYNAMIC, true);
	} else {
	    setParserFeature(XML_FEATURE_VALIDATION_DYNAMIC, false);
	    setParserFeature(XML_FEATURE_VALIDATION_SCHEMA, true);
	    setParserFeature(XML_FEATURE_VALIDATION_SCHEMA_ED, false);
	    setParserFeature(XML_FEATURE_VALIDATION_SCHEMA_PSVI, false);

	    // set the location to the schema to use. For now only use this one to validate
	    setParserProperty(XML_PROPERTY_SCHEMA_LOCATION, schemaLocation);
	}
	// override the default system handlers with our own
	parser.setErrorHandler (parserErrorHandler);
    }
	
    /**
     * Utility method to abstract the exception handling
     * 
     * @param feature
     * @param setting
     */
    private void setParserFeature(String feature, boolean setting) {
	// Failures are printed to stdout and swallowed. The parser then keeps its default for that
	// feature, and construction still succeeds.
	try {
	    parser.setFeature(feature, setting);
	}
	catch (SAXNotRecognizedException e) {
	    System.out.println(" Translator setParserFeature SAXNotRecognizedException: Unrecognized feature: " + feature);
	}
	catch (SAXNotSupportedException e) {
	    	// we switched on a DOM features which is not supported by the parser
	    System.out.println(" Translator setParserFeature SAXNotSupportedException: Not supported feature: " + feature);
	}
    }
	
    /**
     * Utility method to abstract the exception handling
     * 
     * @param property
     * @param value
     */
    private void setParserProperty(String property, String value) {
	// Same handling as setParserFeature, for properties; a failure leaves the schema location
	// unset without raising anything.
	try {
	    parser.setProperty (property, value);
	}
	catch (SAXNotRecognizedException e) {
	    System.out.println("Translator setParserProperty SAXNotRecognizedException: Unrecognized feature: " + property);
	}
	catch (SAXNotSupportedException e) {
	    System.out.println("Translator setParserProperty SAXNotSupportedException: Not supported feature: " + property);
	}
    }

	
    /**
     * This is a general method which passes the given input stream or reader
     * to a Xerces DOMParser and returns the parsed document.
     * 
     * @return
     * @throws IOException
     * @throws SAXException
     */
    public Document getDocument() throws IOException, SAXException {
		
	// The stream wins if both were somehow set. With neither, an IOException is raised before any
	// parsing. Recoverable validation errors go to the handler and do not stop the parse.
	if (inStream != null) {
            parser.parse(new InputSource(inStream)); 
	} else if (inReader != null) {
            parser.parse(new InputSource(inReader));
	} else {
            throw new IOException("No XML InputSource (Stream/Reader) available");
        }
	// This returns the document from the most recent parse of this parser.
	return parser.getDocument();
    }
    
    /**
     * @return String
     */
    public String getErrorList() {
	return parserErrorHandler.getErrors();
    }

   /**
     * @return String
     */
    public String getWarningList() {
	return parserErrorHandler.getWarnings();
    }
	
    /**
     * @return String
     */
    public String getFatalErrorList() {
	return parserErrorHandler.getFatalErrors();
    }
	
    /**
     * Tell us if no errors were reported while parsing the document
     * 
     * @return boolean
     */
    public boolean isValidDocument() {
	// Only the error buffer counts: warnings and fatal errors alone leave this true. Errors from
	// earlier parses, and those added through error(TranslatorException), also count.
	return getErrorList().equals(EMPTY);
    }
}
