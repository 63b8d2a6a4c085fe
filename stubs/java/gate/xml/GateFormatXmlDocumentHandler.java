/*
 * Stand-in for gate.xml.GateFormatXmlDocumentHandler, the SAX handler of older GATE versions that
 * read GATE XML into a document; GATE 9 no longer has it. It writes the SAX events back out as XML
 * and, at the end of the document, hands that XML to GATE 9's own reader,
 * gate.corpora.DocumentStaxUtils, which puts the text, document features and annotation sets
 * into the document.
 */
package gate.xml;

import gate.Document;
import gate.corpora.DocumentStaxUtils;
import gate.event.StatusListener;

import java.io.StringReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GateFormatXmlDocumentHandler extends DefaultHandler {

  private final Document doc;
  private final List<StatusListener> listeners = new CopyOnWriteArrayList<StatusListener>();
  private final StringBuilder xml = new StringBuilder();

  public GateFormatXmlDocumentHandler(Document doc) {
    this.doc = doc;
  }

  public void addStatusListener(StatusListener listener) {
    listeners.add(listener);
  }

  public void removeStatusListener(StatusListener listener) {
    listeners.remove(listener);
  }

  public void startElement(String uri, String localName, String qName, Attributes atts) {
    xml.append('<').append(qName);
    for (int i = 0; i < atts.getLength(); i++)
      xml.append(' ').append(atts.getQName(i)).append("=\"").append(escape(atts.getValue(i))).append('"');
    xml.append('>');
  }

  public void endElement(String uri, String localName, String qName) {
    xml.append("</").append(qName).append('>');
  }

  public void characters(char[] ch, int start, int length) {
    xml.append(escape(new String(ch, start, length)));
  }

  public void endDocument() throws SAXException {
    try {
      XMLStreamReader reader =
          XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml.toString()));
      reader.nextTag();
      DocumentStaxUtils.readGateXmlDocument(reader, doc, text -> {
        for (StatusListener l : listeners) l.statusChanged(text);
      });
      reader.close();
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
