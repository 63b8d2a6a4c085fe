/*
 * Tests the transcript converters by running each one's main method on files in a temporary folder
 * and reading the output back with JDOM. srt() writes the sample transcript to a file, and out()
 * names an output path beside it. joined, tier and features flatten the matching elements into
 * '|'-joined strings, so each assertion compares one string. The round-trip test chains the
 * converters: Srt2Elan's output feeds Elan2Gate, whose output feeds Gate2Elan.
 */
package sins.richnews.elan;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertersTest {

  /**
   * One section holding three adjacent words, with unquoted attribute values and times in seconds.
   * The middle word's text is the literal "<SIL>", written inside the W element.
   */
  public static final String SRT =
      "<Epi Filename=n121203 Channel=BBC1 Program=News Scribe=asr Version=1 Version_Date=15-Nov-2007>\n"
      + "<Section S_time=0.00 E_time=2.00>\n"
      + "<W S_time=0.00 E_time=0.50 Prob=0.9>Tony's</W>\n"
      + "<W S_time=0.50 E_time=1.25 Prob=0.8><SIL></W>\n"
      + "<W S_time=1.25 E_time=2.00 Prob=0.7>Blair</W>\n"
      + "</Section>\n</Epi>\n";

  /**
   * JUnit gives each test a fresh root and deletes it afterwards, so files never carry over from
   * one test to the next.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Files.writeString writes UTF-8 and truncates an existing file, so calling this twice in one
   * test rewrites the same content.
   */
  String srt() throws Exception {
    File f = new File(tmp.getRoot(), "in.srt");
    Files.writeString(f.toPath(), SRT);
    return f.getPath();
  }

  /**
   * Only builds the path, so the file does not exist until a converter writes it.
   */
  String out(String name) {
    return new File(tmp.getRoot(), name).getPath();
  }

  static Element read(String f) throws Exception {
    return new SAXBuilder().build(new File(f)).getRootElement();
  }

  /** The text (or that attribute) of each element of that name under root, joined by '|'. */
  static String joined(Element root, String name, String attribute) {
    StringBuilder s = new StringBuilder();
    // getDescendants searches every level below root in document order, so the joined order
    // follows the file. Three matches give "a|b|c|", and no match gives "".
    for (Iterator i = root.getDescendants(new ElementFilter(name)); i.hasNext();) {
      Element e = (Element) i.next();
      s.append(attribute == null ? e.getTextTrim() : e.getAttributeValue(attribute)).append('|');
    }
    return s.toString();
  }

  /** The ELAN tier of that id. */
  static Element tier(Element eaf, String id) {
    // Returns null when no tier has that id, and joined on the result would then throw a
    // NullPointerException.
    for (Object t : eaf.getChildren("TIER"))
      if (id.equals(((Element) t).getAttributeValue("TIER_ID"))) return (Element) t;
    return null;
  }

  /** The values of feature on the GATE XML annotations of that type, joined by '|'. */
  static String features(Element gate, String type, String feature) {
    StringBuilder s = new StringBuilder();
    for (Iterator i = gate.getDescendants(new ElementFilter("Annotation")); i.hasNext();) {
      Element a = (Element) i.next();
      // Feature children are matched on their Name child's text, and the text of their Value child
      // is appended.
      if (type.equals(a.getAttributeValue("Type")))
        for (Object f : a.getChildren("Feature"))
          if (feature.equals(((Element) f).getChildText("Name")))
            s.append(((Element) f).getChildText("Value")).append('|');
    }
    return s.toString();
  }

  @Test public void srt2XmlWritesWellFormedXml() throws Exception {
    Srt2XML.main(new String[] {srt(), out("out.xml")});
    Element epi = read(out("out.xml"));
    assertEquals("15-Nov-2007", epi.getAttributeValue("Version_Date"));
    // The silence word must come back as the text "<SIL>", not as a nested element.
    assertEquals("Tony's|<SIL>|Blair|", joined(epi, "W", null));
    assertEquals("0.9|0.8|0.7|", joined(epi, "W", "Prob"));
  }

  @Test public void srt2ElanWritesSlotsTiersAndMetadata() throws Exception {
    Srt2Elan.main(new String[] {srt(), out("out.eaf"), "file:/news.wav"});
    Element eaf = read(out("out.eaf"));
    // Seconds become milliseconds (1.25 gives 1250), and adjacent words share boundary slots, so
    // three words need four slots.
    assertEquals("0|500|1250|2000|", joined(eaf, "TIME_SLOT", "TIME_VALUE"));
    assertEquals("Tony's|<SIL>|Blair|", joined(tier(eaf, "Words"), "ANNOTATION_VALUE", null));
    // Word n ends on slot ts(n+1). For example, "Tony's" spans 0 to 500, so it ends on ts2.
    assertEquals("ts2|ts3|ts4|", joined(tier(eaf, "Words"), "ALIGNABLE_ANNOTATION", "TIME_SLOT_REF2"));
    assertEquals("0.9|0.8|0.7|", joined(tier(eaf, "Word probabilities"), "ANNOTATION_VALUE", null));
    // The Epi header attributes reappear as quoted name="value" text in the meta-data tier.
    assertTrue(joined(tier(eaf, "File meta-data"), "ANNOTATION_VALUE", null).contains("Version_Date=\"15-Nov-2007\""));
    assertEquals("file:/news.wav|", joined(eaf, "MEDIA_DESCRIPTOR", "MEDIA_URL"));

    // On a host whose default charset is not UTF-8, the .eaf is still written in UTF-8.
    File latin = new File(tmp.getRoot(), "latin.srt");
    // é is stored as the single ISO-8859-1 byte, so the input matches the child JVM's default
    // charset.
    Files.writeString(latin.toPath(), SRT.replace("Blair", "Caf\u00e9"), java.nio.charset.StandardCharsets.ISO_8859_1);
    // file.encoding takes effect only at JVM start, so this converter run needs a process of its
    // own.
    Process p = sins.richnews.GateTestSupport.java(tmp.getRoot(), "-Dfile.encoding=ISO-8859-1",
        "sins.richnews.elan.Srt2Elan", latin.getPath(), out("latin.eaf"), "file:/news.wav").start();
    // Reading the child's output to the end also keeps it from blocking on a full pipe.
    p.getInputStream().transferTo(System.out);
    assertEquals(0, p.waitFor());
    assertEquals("Tony's|<SIL>|Caf\u00e9|", joined(tier(read(out("latin.eaf")), "Words"), "ANNOTATION_VALUE", null));
  }

  @Test public void elanToGateAndBack() throws Exception {
    Srt2Elan.main(new String[] {srt(), out("out.eaf"), "file:/news.wav"});
    Elan2Gate.main(new String[] {out("out.eaf"), out("gate.xml")});
    Element gate = read(out("gate.xml"));
    // The GATE document text is the words joined by single spaces.
    assertEquals("Tony's <SIL> Blair", gate.getChild("TextWithNodes").getTextTrim());
    assertEquals("0|500|1250|2000|", features(gate, "TimeSlot", "time"));
    assertEquals("0.9|0.8|0.7|", features(gate, "Word probabilities", "value"));

    Gate2Elan.main(new String[] {out("gate.xml"), out("back.eaf")});
    Element back = read(out("back.eaf"));
    assertEquals("0|500|1250|2000|", joined(back, "TIME_SLOT", "TIME_VALUE"));
    assertEquals("Tony's|<SIL>|Blair|", joined(tier(back, "Words"), "ANNOTATION_VALUE", null));
    // Gate2Elan numbers its slots from ts1 in time order, so the three words start on ts1, ts2 and
    // ts3.
    assertEquals("ts1|ts2|ts3|", joined(tier(back, "Words"), "ALIGNABLE_ANNOTATION", "TIME_SLOT_REF1"));

    // A meta-data annotation that ends on a slot after the last word.
    String late = Files.readString(new File(out("out.eaf")).toPath())
        .replace("TIME_VALUE=\"2000\" />", "TIME_VALUE=\"2000\" /><TIME_SLOT TIME_SLOT_ID=\"ts5\" TIME_VALUE=\"3000\" />")
        .replace("TIME_SLOT_REF1=\"ts1\" TIME_SLOT_REF2=\"ts4\"", "TIME_SLOT_REF1=\"ts1\" TIME_SLOT_REF2=\"ts5\"");
    // Adds slot ts5 at 3000 ms and moves the end of every annotation spanning ts1 to ts4 onto ts5.
    Files.writeString(new File(out("late.eaf")).toPath(), late);
    Elan2Gate.main(new String[] {out("late.eaf"), out("late.xml")});
    Element lateGate = read(out("late.xml"));
    // Elan2Gate must keep a slot that lies beyond the last word, giving five slots here.
    assertEquals("0|500|1250|2000|3000|", features(lateGate, "TimeSlot", "time"));
    assertTrue(features(lateGate, "File meta-data", "value").contains("15-Nov-2007"));
  }

  @Test public void srt2GateWritesGateXmlAndNamesItsArguments() throws Exception {
    Srt2Gate.main(new String[] {srt(), out("out.xml"), "file:/news.wav"});
    Element gate = read(out("out.xml"));
    assertTrue(joined(gate, "Value", null).contains("file:/news.wav|"));
    assertEquals("0|500|1250|2000|", features(gate, "TimeSlot", "time"));
    try {
      // With only one of the three arguments, main must fail with a message that describes the
      // third argument.
      Srt2Gate.main(new String[] {srt()});
      fail();
    } catch (ElanConverterException ex) {
      assertTrue(ex.getMessage().contains("(3) The url of the media file"));
    }
  }
}
