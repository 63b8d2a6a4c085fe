/*
 * Tests three GATE processing resources on a document loaded from a small srt transcript: four
 * one-second words under an Epi header carrying the file name and version date. GoogleSearcher is
 * pointed at local HTML pages through the google.search.folder property and puts matching URLs on
 * a key-phrase annotation. StorySeparator builds a story document from a matched page, copying
 * times, media path and metadata onto it. PresentationExporter writes segments and confident
 * entities to XML. The transcript() and write() helpers put their files in each test's temporary
 * folder.
 */
package sins.richnews.websearch;

import static org.junit.Assert.*;
import static sins.richnews.GateTestSupport.create;

import gate.Annotation;
import gate.Corpus;
import gate.Document;
import gate.Factory;
import gate.LanguageAnalyser;
import gate.Utils;
import gate.creole.ExecutionException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sins.richnews.GateTestSupport;

/** GoogleSearcher, StorySeparator and PresentationExporter on a transcript loaded from an srt file. */
public class WebTest {

  /**
   * Filename n121203 and Version_Date 15-Nov-2007 from this header later appear on the story
   * document as /media/n121203.ra and 15-Nov-2007.
   */
  static final String SRT =
      "<Epi Filename=n121203 Channel=BBC1 Program=News Scribe=asr Version=1 Version_Date=15-Nov-2007>\n"
      + "<Section S_time=0.00 E_time=4.00>\n"
      + "<W S_time=0.00 E_time=1.00 Prob=0.9>prime</W>\n<W S_time=1.00 E_time=2.00 Prob=0.9>minister</W>\n"
      + "<W S_time=2.00 E_time=3.00 Prob=0.9>meets</W>\n<W S_time=3.00 E_time=4.00 Prob=0.9>farmers</W>\n"
      + "</Section>\n</Epi>\n";
  /**
   * The story text sits in a div of class story between a menu and a printable-version link to
   * /print/1. The Guardian printable-page option uses that link.
   */
  static final String PAGE = "<html><body><p>Menu</p><div class=\"story\">The prime minister met farmers on "
      + "14 November, 2007.</div><a href=\"/print/1\">Printable version</a></body></html>";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass public static void gate() throws Exception {
    GateTestSupport.init();
  }

  Document transcript() throws Exception {
    // The name n121203 matches the Filename in the header.
    File srt = new File(tmp.getRoot(), "n121203.srt");
    Files.writeString(srt.toPath(), SRT);
    return Factory.newDocument(srt.toURI().toURL());
  }

  File write(String path, String text) throws Exception {
    File f = new File(tmp.getRoot(), path);
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), text);
    return f;
  }

  @Test public void googleSearcherAddsUrlsOfMatchingPages() throws Exception {
    // Of the three pages, only a.html has both key phrases and a November 2007 date. b.html lacks
    // farmers, and c.html has no date. With the default settings the hit in news/low is reported
    // under news/hi.
    File pages = new File(tmp.getRoot(), "news/low");
    write("news/low/a.html", PAGE);
    write("news/low/b.html", "<html><body>The prime minister was away on 15 November, 2007.</body></html>");
    write("news/low/c.html", "<html><body>Prime minister and farmers, long ago.</body></html>");
    System.setProperty("google.search.folder", pages.getPath());
    // The key file is the XStream XML of the string my-key, and the searcher reads it from its
    // URL.
    File key = write("key.xml", new com.thoughtworks.xstream.XStream().toXML("my-key"));
    Document doc = transcript();
    // Results go onto this Segment's features as AssociatedURL1, AssociatedURL2 and so on, up to
    // maximumNumberOfURLsToReturn.
    Annotation segment = doc.getAnnotations("KeyPhrases").get(doc.getAnnotations("KeyPhrases").add(0L, 10L, "Segment",
        Utils.featureMap("KeyPhrase1", "prime minister", "KeyPhrase2", "farmers")));
    LanguageAnalyser searcher = create("sins.richnews.websearch.GoogleSearcher",
        "urlOfXMLFileContainingGoogleWebAPIKey", key.toURI().toURL(), "annotationSetName", "KeyPhrases",
        "annotationContainingKeyPhrases", "Segment", "firstPartOfSearchTerm", "site:news", "includeThisManyPreviousDays", 1,
        "maximumNumberOfURLsToReturn", 3);
    searcher.setDocument(doc);
    searcher.execute();
    assertEquals(new File(tmp.getRoot(), "news/hi/a.html").toURI().toString(), segment.getFeatures().get("AssociatedURL1"));
    assertNull(segment.getFeatures().get("AssociatedURL2"));

    // Rerunning with the low-to-high swap off and the printable swap on turns the hit into the
    // Guardian host plus the page's /print/1 link.
    searcher.setParameterValue("swapLowToHi", false);
    searcher.setParameterValue("swapToGuardianPrintablePages", true);
    searcher.execute();
    assertEquals("http://www.guardian.co.uk/print/1", segment.getFeatures().get("AssociatedURL1"));

    // Taking the date from the ELAN transcript as well as from the existing date setting is
    // refused.
    searcher.setParameterValue("addTimesDateToSearchFromELANFormat", true);
    try {
      searcher.execute();
      fail();
    } catch (ExecutionException ex) {
      assertTrue(ex.getMessage().startsWith("Date cannot be set in more than one"));
    }
  }

  @Test public void storySeparatorMakesStoryDocuments() throws Exception {
    Document doc = transcript();
    Document page = Factory.newDocument(write("a.html", PAGE).toURI().toURL());
    page.setName("page-a");
    // The separator looks up the matched feature, page-a, as the name of a loaded document, and it
    // reads times over offsets 2 to 15.
    Annotation story = doc.getAnnotations("KeyPhrases").get(doc.getAnnotations("KeyPhrases").add(2L, 15L, "Story",
        Utils.featureMap("matched", "page-a", "KeyPhrase1", "prime minister")));
    Corpus stories = Factory.newCorpus("stories");
    LanguageAnalyser separator = create("sins.richnews.separation.StorySeparator", "inputAnnotationSetName", "KeyPhrases",
        "inputAnnotationName", "Story", "matchedDocumentNameFeature", "matched", "addSeparatedStoryDocumentsAsFeatures", true,
        "separatedStoryDocumentFeatureName", "storyDocument", "featuresToCopyToNewDocument", List.of("KeyPhrase1"),
        "corpusToHoldCreatedDocuments", stories, "urlOfMediaFileDirectory", new java.net.URL("file:/media"),
        "tagOnWebPageDefiningText", "div", "featureOnWebPageDefiningText", "class", "valueOfFeatureOnWebPageDefiningText", "STORY",
        "timeSlotAnnotationSetName", "ELAN", "timeSlotAnnotationName", "TimeSlot", "timeFeatureName", "time",
        "metaDataAnnotationName", "File meta-data", "metaDataFeatureName", "value");
    separator.setDocument(doc);
    separator.execute();
    Document made = (Document) story.getFeatures().get("storyDocument");
    assertEquals("The prime minister met farmers on 14 November, 2007.", made.getContent().toString().trim());
    assertEquals(List.of(made), List.copyOf(stories));
    // Offsets 2 to 15 fall within the first two words, timed 0 to 1 s and 1 to 2 s, which gives 0
    // and 2000 in milliseconds.
    assertEquals("0", made.getFeatures().get("StartTime"));
    assertEquals("2000", made.getFeatures().get("EndTime"));
    // The media URL is the media directory plus the header's Filename plus .ra.
    assertEquals("/media/n121203.ra", made.getFeatures().get("MEDIA_URL"));
    assertEquals("prime minister", made.getFeatures().get("KeyPhrase1"));
    assertEquals("15-Nov-2007", made.getFeatures().get("Version_Date"));

    // A second run fails because page-a is no longer loaded, so the test then loads a new page-a
    // from PAGE.
    try {
      separator.execute();
      fail();
    } catch (ExecutionException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("page-a is not loaded"));
    }
    Factory.newDocument(PAGE).setName("page-a");
    // Meta-data that keeps only the Filename is refused as malformed. Once the annotation is
    // removed entirely, the run succeeds without Version_Date.
    doc.getAnnotations("ELAN").get("File meta-data").iterator().next().getFeatures().put("value", "Filename=n121203");
    try {
      separator.execute();
      fail();
    } catch (ExecutionException ex) {
      assertTrue(ex.getMessage().startsWith("Error in format of meta-data"));
    }
    doc.getAnnotations("ELAN").removeAll(doc.getAnnotations("ELAN").get("File meta-data"));
    separator.execute();
    made = (Document) story.getFeatures().get("storyDocument");
    assertEquals("prime minister", made.getFeatures().get("KeyPhrase1"));
    assertNull(made.getFeatures().get("Version_Date"));
  }

  @Test public void presentationExporterWritesSegmentsAndConfidentEntities() throws Exception {
    Document doc = transcript();
    // Person has confidence 0.95 and Organization 0.5. Only Person is expected in the output, so
    // the exporter's cut-off lies above 0.5 and at or below 0.95.
    doc.getAnnotations("KeyPhrases").add(1L, 15L, "TopicalSegment", Factory.newFeatureMap());
    doc.getAnnotations().add(1L, 15L, "Person", Utils.featureMap("confidence", "0.95"));
    doc.getAnnotations().add(22L, 29L, "Organization", Utils.featureMap("confidence", "0.5"));
    File out = new File(tmp.getRoot(), "out.xml");
    LanguageAnalyser exporter = create("sins.richnews.export.PresentationExporter", "outputFile", out.getPath());
    exporter.setDocument(doc);
    exporter.execute();
    String xml = Files.readString(out.toPath());
    assertTrue(xml, xml.contains("<gate:TopicalSegment") || xml.contains("TopicalSegment"));
    assertTrue(xml.contains("Person"));
    assertFalse(xml.contains("Organization"));
    // Offsets 1 to 15 span the first two words, written as seconds with three decimals and no
    // leading zero: .000 and 2.000.
    assertTrue(xml, xml.contains("startTime=\".000\"") && xml.contains("endTime=\"2.000\""));

    // A document with no transcript has no TimeSlot annotations, and the exporter names them in
    // its error.
    Document plain = Factory.newDocument("no transcript here");
    exporter.setDocument(plain);
    try {
      exporter.execute();
      fail();
    } catch (ExecutionException ex) {
      assertTrue(ex.getMessage().contains("TimeSlot"));
    }
  }
}
