package sins.richnews.elan;

import gate.Document;
import gate.Resource;
import gate.corpora.DocumentContentImpl;
import gate.corpora.MimeType;
import gate.corpora.RepositioningInfo;
import gate.corpora.TextualDocumentFormat;
import gate.creole.ResourceInstantiationException;
import gate.event.StatusListener;
import gate.util.DocumentFormatException;
import gate.util.Out;
import gate.xml.GateFormatXmlDocumentHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads ELAN .eaf documents by converting them to GATE XML with Elan2Gate, then parsing that back
 * into the same GATE document.
 */
public class ElanDocumentFormat extends TextualDocumentFormat {

  /** Debug flag */
  private static final boolean DEBUG = false;

  /** ELAN documents do not support repositioning information. */
  public Boolean supportsRepositioning() {
    return new Boolean(false);
  }


  /** Unpacks the markup in the document. Removes the markup tags and updates
    * annotations accordingly.
    */
  public void unpackMarkup(Document doc)
    throws DocumentFormatException {

    // Passes nulls, so the repositioning check in the overload below is never triggered from here.
    unpackMarkup(doc, (RepositioningInfo)null, (RepositioningInfo)null);
  }

  /** Unpacks the markup in the document. Removes the markup tags and updates
    * annotations accordingly. Converts the ELAN document to GATE XML and
    * parses that with SAX, using the GateFormatXmlDocumentHandler to produce
    * the annotations.
    */
  public void unpackMarkup(Document doc,
                           RepositioningInfo repInfo,
                           RepositioningInfo ampCodingInfo)
    throws DocumentFormatException {

    //Repositioning information and & encoding are not supported.
    if(repInfo != null || ampCodingInfo != null){
        // Consistent with supportsRepositioning returning false.
        throw new DocumentFormatException("Elan documents do not support " +
                "repositiong information, but an attempt was made to call " +
                "ElanDocumentFormat with repositioning information.");
    }
    if (doc == null || (doc.getSourceUrl() == null && doc.getContent() == null)){
        throw new DocumentFormatException(
                "ELAN document is null or no content found. Nothing to parse!");
    }
    //connect
    URLConnection conn = null;
    boolean docHasContentButNoValidURL = false;
    try {
      // The URL is used whenever it is present and opens. Stored content is used only when there
      // is no URL or opening it fails.
      if(doc.getSourceUrl() == null && doc.getContent() != null)
          docHasContentButNoValidURL = true;
      else
          conn = doc.getSourceUrl().openConnection();
    } catch(IOException ex1) {
        //First check whether the document has a content, since if yes we
        //do not need to throw an exception here
        if(doc.getContent() == null)
            throw new DocumentFormatException("The document doesn't have a valid URL and also no content");
        else
            docHasContentButNoValidURL = true;
    }

    try {
        /*
         * Here we convert the Elan document to a GATE XML document.
         * 
         * The Elan2Gate class is passed a String that is the Elan XML file, 
         * and returns a GATE XML file. That String is then parsed to create 
         * the annotations.
         */
        
        /*
         * Get the Elan XML document content. If the document has a content, use
         * that. Or otherwise download the Elan XML document from the source URL.
         */
        String elanContentToBeParsed;
        
        if(docHasContentButNoValidURL){
            // Requires the content to be a DocumentContentImpl. The original text is what gets
            // converted.
            elanContentToBeParsed = 
                ((DocumentContentImpl) doc.getContent()).getOriginalContent();
        }
        else{
            elanContentToBeParsed = getDocumentPointedToByURLConnection(conn);
        }

        String gateXMLDocumentString =
            new Elan2Gate().convertString(elanContentToBeParsed);

        final StatusListener statusListener = new StatusListener() {
            public void statusChanged(String text) {
              fireStatusChanged(text);
            }
        };
        
        
        GateFormatXmlDocumentHandler gateXmlHandler = null;

        //Create and fulfill an instance of SAXParserFactory
        try {
            SAXParserFactory theParserFactory = SAXParserFactory.newInstance();

            theParserFactory.setValidating(false);
            //We don't want to validate - we can't because the XML file doesn't come
            //with a schema
            theParserFactory.setNamespaceAware(true);
            
            //Create a SAX parser
            SAXParser theSAXParser = theParserFactory.newSAXParser();
            
            //Create a GateFormatXmlDocumentHandler over the original GATE document
            gateXmlHandler = new GateFormatXmlDocumentHandler(doc);
            gateXmlHandler.addStatusListener(statusListener);

            //Create an InputSource and load it with a Reader
            StringReader gateXmlDocumentStream =
                new StringReader(gateXMLDocumentString);

            InputSource inputSource = new InputSource(gateXmlDocumentStream);
            
            //Parse the input, using the SAX parser and GateFormatXmlDocumentHandler
            theSAXParser.parse(inputSource, gateXmlHandler);
            gateXmlHandler.removeStatusListener(statusListener);

        } catch (ParserConfigurationException e) {
          throw new DocumentFormatException(
                  "XML parser configuration exception ", e);
        } catch (SAXException e) {
          // A SAX failure marks the document with parsingError. It throws only when
          // throwExceptionOnFormatError is true; otherwise a warning is printed and the method
          // returns normally.
          doc.getFeatures().put("parsingError", new Boolean(true));
          Boolean bThrow = (Boolean)
                           doc.getFeatures().get("throwExceptionOnFormatError");
          if(bThrow != null && bThrow.booleanValue())
            throw new DocumentFormatException(e);
          else
            Out.println("Warning: Document remains unparsed. \n\n  Stack Dump: ");
          e.printStackTrace(Out.getPrintWriter());
          return;
        } catch (IOException e) {
          throw new DocumentFormatException("I/O exception for " +
                                            doc.getSourceUrl().toString());
        } finally {
          // Runs on every path, so the listener is detached even when parsing fails.
          if(gateXmlHandler != null) gateXmlHandler.removeStatusListener(statusListener);
        }
    } catch(Exception ex){
        // Catches everything above, including DocumentFormatException, so callers see this message
        // with the original exception as cause.
        throw new DocumentFormatException("Exception when loading an Elan document.", ex);
    }
  }

  /**
   * @param conn a <tt>URLConnection</tt> which points to an <tt>Object</tt> 
   * which is an Elan .eaf file.
   * @return a <tt>String</tt> object containing the contents of a <tt>File</tt>
   * object containing the contents of an Elan .eaf file. 
   * @throws DocumentFormatException
   */
  private String getDocumentPointedToByURLConnection(URLConnection conn)
                                                throws DocumentFormatException {
    StringBuffer document;
    //Obtain input stream on ELAN XML document, which is UTF-8; it is closed when reading ends
    try (BufferedReader theInputStreamReader = new BufferedReader(
                                new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
      document = new StringBuffer();
      //Read until the end of the stream
      int currentChar;
      // Reads one character at a time until end of stream, holding the whole file in memory.
      while ((currentChar = theInputStreamReader.read()) != -1)
        document.append((char) currentChar);
    } //try
    catch (Exception ex) {
      // Any failure while reading is reported together with the URL.
      throw new DocumentFormatException("Error opening URL: " +
                                        conn.getURL(),ex);
    }
    return "" + document;
  }


  /** Initialise the resource.
    */
  public Resource init() throws ResourceInstantiationException {
    MimeType mime = new MimeType("text","eaf");
    // Registered as text/eaf. application/eaf and the .eaf suffix map to the same type.
    mimeString2ClassHandlerMap.put(mime.getType()
                        +  "/"  + mime.getSubtype(), this);
    mimeString2mimeTypeMap.put(mime.getType()
                        +  "/"  + mime.getSubtype(), mime);
    //map of other useful mime types
    mimeString2mimeTypeMap.put("application/eaf",mime);
    suffixes2mimeTypeMap.put("eaf", mime);
    // "<?xml" begins many XML files, so magic-number detection alone does not tell ELAN files from
    // other XML.
    magic2mimeTypeMap.put("<?xml", mime);
    setMimeType(mime);

    return this;
  }
}
