/*
 * Adds a speech transcript to an XML document and writes the result back to disk. execute calls
 * four steps in order: parse the input document from a fixed path, build an ELAN-format JDOM
 * document from a subtitle file using Srt2Elan and Srt2XML, wrap that document's root in a
 * namespaced SpeechTranscript element appended to the input's root, then write the changed
 * document as UTF-8 to a second fixed path. File errors while loading or saving are rethrown as
 * ExecutionException.
 */
package sins.richnews.mad;

import gate.creole.ExecutionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import sins.richnews.elan.Srt2Elan;
import sins.richnews.elan.Srt2XML;

public class AutomaticSpeechRecognitionGAMP {

  public static void main(String[] args) throws Exception {
    new AutomaticSpeechRecognitionGAMP().execute();
  }

  /**
   * Insertion changes EDOB in place, so saving must come after it; if an earlier step throws,
   * nothing is written.
   */
  public void execute() throws ExecutionException, IOException, JDOMException {
    Document EDOB = loadDocumentFromEMS();
    Document ElanDocument = doSpeechRecognition();
    insertSpeechRecognitionData(EDOB, ElanDocument);
    saveEDOBDocumentToEMS(EDOB);
  }

  private void saveEDOBDocumentToEMS(Document EDOB) throws ExecutionException {
    try {
      // Relative path, resolved against the working directory; an existing file is overwritten.
      Writer outputFile = new OutputStreamWriter(
          new FileOutputStream("resources/mad/exampleEDOBFollowingSpeechRecognition.xml"), "UTF-8");
      outputFile.write(new XMLOutputter().outputString(EDOB));
      outputFile.close();
    } catch (Exception ex) {
      throw new ExecutionException(ex);
    }
  }

  private void insertSpeechRecognitionData(Document EDOB, Document ElanDocument) {
    Namespace madNamespace = Namespace.getNamespace("http://www.branefen.org/MADPlatform");
    Element speechElement = new Element("SpeechTranscript", madNamespace);
    speechElement.setAttribute("type", "ElanFormatSpeech");
    // JDOM lets an element have only one parent, and the root still belongs to ElanDocument, so a
    // clone is attached instead.
    speechElement.setContent((Element)ElanDocument.getRootElement().clone());
    // The transcript becomes the last child of the EDOB root element.
    EDOB.getRootElement().addContent(speechElement);
  }

  private Document loadDocumentFromEMS() throws ExecutionException {
    try {
      SAXBuilder builder = new SAXBuilder();
      // do not resolve external entities while parsing
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      Document document = builder.build(new FileInputStream("resources/mad/exampleEDOB.xml"));
      return document;
    } catch (Exception ex) {
      throw new ExecutionException(ex);
    }
  }

  private Document doSpeechRecognition() throws IOException, JDOMException {
    // getAbsolutePath resolves this relative path against the working directory.
    File srtFile = new File("demo/one-o-clock-news/n121203.srt");
    String srtString = Srt2Elan.loadAndConvert2String(srtFile.getAbsolutePath());
    String XMLSrtString = new Srt2XML().convert2XML(srtString);
    Document srtDocument = Srt2Elan.convertXML2JDOM(XMLSrtString);
    // The literal No_Media_File_URL is passed as the media URL argument.
    return new Srt2Elan().convertJdomSrt2ElanSrt(srtDocument, "No_Media_File_URL");
  }
}
