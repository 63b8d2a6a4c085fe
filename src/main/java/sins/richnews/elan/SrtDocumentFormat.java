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
 * GATE document format for srt input. The text is converted by Srt2Elan and then Elan2Gate, and
 * the resulting GATE XML is parsed into the document's annotations.
 */
public class SrtDocumentFormat extends TextualDocumentFormat {
  
  /**
   *  Whether to output debug information or not
   */
  private static final boolean DEBUG = false;
  
  /**
   * Repositioning is not offered, and unpackMarkup rejects any repositioning info it is given.
   */
  public Boolean supportsRepositioning() {
    return new Boolean(false);
  }
  
  /**
   * Parses the Srt file to add annotations. This implementation converts 
   * the Srt file using the Srt2Elan and Elan2Gate classes and adds the 
   * corresponding annotations.
   */
  public void unpackMarkup(Document doc) throws DocumentFormatException {
    // Passing null for both lets the repositioning check pass.
    unpackMarkup(doc, (RepositioningInfo)null, (RepositioningInfo)null);
  }
  
  public void unpackMarkup(Document doc,RepositioningInfo repInfo,
    RepositioningInfo ampCodingInfo) throws DocumentFormatException{

    //Check if GATE document has repositioning information         
    if((repInfo != null) || (ampCodingInfo != null)) 
      throw new DocumentFormatException(
      "SRT documents do not support repositiong information, "+
      "but an attempt was made to call SrtDocumentFormat " +
      "with repositioning information.");

    //Check that GATE document exists and is not null
    if (doc == null || (doc.getSourceUrl() == null && doc.getContent() == null))
      throw new DocumentFormatException(
      "SRT document is null or no content found. " +
        "Nothing to parse!"
      );      
    
    /** Read the document connection */
    URLConnection conn = null;
    // When true, the document's original content is converted instead of reading from the URL.
    boolean docHasContentButNoValidURL = false;
    try {
      
        // Content without a source URL is used directly. Otherwise the URL is opened, and if
        // opening throws, the content is used when present.
        if(doc.getSourceUrl() == null && doc.getContent() != null)
            docHasContentButNoValidURL = true;
        else
            conn = doc.getSourceUrl().openConnection();
    } catch (IOException ex1) {
        // Check if gate doc has content defined. This is usefull when
        // executing in a crossReferenced scenario
        if (doc.getContent() != null) {
           docHasContentButNoValidURL = true;
        }
        else {
          throw new DocumentFormatException(
              "The document doesn't have a valid URL and also no content");
        }
    }
    
    // Everything in this block runs inside the outer catch. The media URL passed below is a fixed
    // placeholder.
    try {
      
        //Read SRT document as a String
        String srtContentToBeParsed =  (docHasContentButNoValidURL) ?
                        ((DocumentContentImpl)doc.getContent()).getOriginalContent() :
                    getDocumentPointedToByURLConnection(conn);

        //Step A: Convert the srt content to a Gate XML file
        //Build an Elan file
        //Note that building an Elan file requires a media file. Since we don't
        //have one here we simply put a placeholder there
        String elanString = new Srt2Elan().convert2Elan(srtContentToBeParsed,
            "Enter the URL of the Media File here");
        
        //call Elan2Gate
        String gateXMLDocumentString= new Elan2Gate().convertString(elanString);
        
        // Step B: parse the XML to annotations
        StatusListener statusListener = new StatusListener() {
          // Forwards the handler's status messages to this format's own listeners.
          public void statusChanged(String text){
            fireStatusChanged(text);
          }
        };

        SAXParserFactory saxParserFactory;
        SAXParser xmlParser;
        GateFormatXmlDocumentHandler gateXmlHandler = null;
        try {
          saxParserFactory = SAXParserFactory.newInstance();
          // Non-validating and namespace aware, matching the GATE XML produced by Elan2Gate.
          saxParserFactory.setValidating(false);
          // GATE XML documents are namespace aware
          saxParserFactory.setNamespaceAware(true); 
          xmlParser = saxParserFactory.newSAXParser();
 
          //create the handler object
          gateXmlHandler = new GateFormatXmlDocumentHandler(doc);
         
         // status listener to listen to status of doc. unpacking
          gateXmlHandler.addStatusListener(statusListener);
          
          StringReader gateXmlDocumentStream = new StringReader(gateXMLDocumentString);
          InputSource inputSource = new InputSource(gateXmlDocumentStream);
          //parse the document
          xmlParser.parse(inputSource, gateXmlHandler);
          //Remove status Listener
          gateXmlHandler.removeStatusListener(statusListener);
        } catch (ParserConfigurationException e) {
          throw new DocumentFormatException(
            "XML parser configuration exception ", e);
        } catch (SAXException e) {
          //set the 'parsingError' document feature so client apps can tell
          // that something's wrong
          doc.getFeatures().put("parsingError", new Boolean(true));
          //if the client app didn't ask to be notified about such errors,
          //just print a message in the log file
          Boolean bThrow =
            (Boolean)doc.getFeatures().get("throwExceptionOnFormatError");
          // Only a Boolean true in throwExceptionOnFormatError turns a parse error into an
          // exception. Otherwise the error is logged, parsingError stays set, and the method
          // returns normally.
          if (bThrow != null && bThrow.booleanValue()) {
            throw new DocumentFormatException(e);
          } else {
            Out.println("Warning: Document remains unparsed. \n" +
              "\n" + "  Stack Dump: ");
            e.printStackTrace(Out.getPrintWriter());
          }
        } catch (IOException e) {
          throw new DocumentFormatException("I/O exception for " +
            doc.getSourceUrl().toString());
        } finally {
          // Detaches the listener even when parsing throws. On success it was already removed
          // above.
          if (gateXmlHandler != null) {
            gateXmlHandler.removeStatusListener(statusListener);
          }
        }          
        
      } // try main
      
      catch (Exception ex) {
          // Every exception from the block above is wrapped once more with this message, including
          // the DocumentFormatExceptions it throws itself.
          throw new DocumentFormatException(
            "Exception when loading an Srt document.", ex);   
      }          
  }
  
  /** Method to return String
   *  which corresponds to document content pointed to by a
   *  URL connection
   *	  @param java.net.URLConnection conn
   */
  private String getDocumentPointedToByURLConnection(URLConnection conn)
  throws DocumentFormatException {
    StringBuffer document;
    
    try (BufferedReader theInputStreamReader = new BufferedReader (
      new InputStreamReader(conn.getInputStream()))) {
      
      document =new StringBuffer();
      
      // Reads until the end of the stream, decoding with the platform default charset. The
      // reader and the connection's stream are closed afterwards.
      int currentChar;
      while ((currentChar = theInputStreamReader.read()) != -1)
        document.append((char) currentChar);
    }//try  
    
    catch (Exception ex){
      // Any failure while opening or reading is reported with the connection's URL.
      throw new DocumentFormatException("Error opening URL: "+conn.getURL(),ex);
    }//catch
    
    return document + "";
  }
  
  /**
   * Initialise this resource, and return it.
   */
  public gate.Resource init() throws ResourceInstantiationException {
    // create the MIME type
    MimeType mime = new MimeType("text", "srt");
    // set the mime type to the the mapping
    mimeString2ClassHandlerMap.put(mime.getType() + "/" + mime.getSubtype(), this);
    // put the mime type to the mapping from "no encoding" to the mime type
    mimeString2mimeTypeMap.put(mime.getType() + "/" + mime.getSubtype(), mime);    
    
    // map the srt suffix and the magic string to the mime type
    suffixes2mimeTypeMap.put("srt", mime);
    // Documents are matched to this format either by the srt suffix or by the magic string "<Epi".
    // init then registers this instance as the text/srt handler in GATE's shared maps.
    magic2mimeTypeMap.put("<Epi", mime);
    setMimeType(mime);
    return this;
  }//init
}//class SrtDocumentFormat
