/*
 * Tests the C99 topic segmenter on texts annotated by GateTestSupport. With a given number of
 * segments, or -1, it must split where the topic changes. It must also start at offset 0, end at
 * the end of the content, give at most one segment per sentence, and reject bad parameter values
 * with an ExecutionException.
 */
package sins.richnews.segmentation;

import static org.junit.Assert.*;
import static sins.richnews.GateTestSupport.create;

import gate.Annotation;
import gate.Document;
import gate.Factory;
import gate.LanguageAnalyser;
import gate.Utils;
import gate.creole.ExecutionException;

import java.util.List;

import org.junit.Test;

import sins.richnews.GateTestSupport;

public class C99SegmenterTest {

  /**
   * Two topics of four sentences each, so a two-way split must fall just before "Heavy rain".
   */
  public static final String FOOTBALL_THEN_WEATHER =
      "The football match ended with a late goal. The striker scored the football goal in the match. "
      + "Fans of the football club cheered the goal. The match was the best football of the season. "
      + "Heavy rain and wind are forecast for tomorrow. The rain will turn to snow as the wind grows cold. "
      + "Forecasters expect more rain and snow this week. Cold wind and rain will cover the north.";

  /**
   * Each call builds a new segmenter that writes Topic annotations into set out. The list is
   * sorted by document order, so index 0 is the first segment.
   */
  List<Annotation> segment(Document doc, int segments) throws Exception {
    LanguageAnalyser c99 = create("sins.richnews.segmentation.C99Segmenter",
        "numberOfSegmentsToCreate", segments, "outputASName", "out", "topicalSegmentAnnotation", "Topic");
    c99.setDocument(doc);
    c99.execute();
    return Utils.inDocumentOrder(doc.getAnnotations("out").get("Topic"));
  }

  /** Three topics of 3, 5 and 3 sentences; the second split gains more density than the first. */
  public static final String BANK_FLOODS_FOOTBALL =
      "The bank raised its interest rate to five percent. Savers welcome the higher rate at the bank. "
      + "Mortgage lenders expect the bank rate to stay high. "
      + "Heavy rain flooded homes along the river. The river burst its banks after days of rain. "
      + "Flood water covered the roads near the town. Families left their flooded homes by boat. "
      + "More rain is forecast and the river is still rising. "
      + "The football match ended with a late goal. The striker scored the winning goal in the match. "
      + "Fans of the football club cheered the striker.";

  /** Asserts that the segments cover the document and begin with those words. */
  void assertSegments(Document doc, List<Annotation> topics, String... starts) {
    // The segment count must equal the number of expected openings, and each failure message shows
    // the segment's text.
    assertEquals(starts.length, topics.size());
    for (int k = 0; k < starts.length; k++)
      assertTrue(Utils.stringFor(doc, topics.get(k)), Utils.stringFor(doc, topics.get(k)).startsWith(starts[k]));
    // Only the first start and the last end are checked, not the absence of gaps between segments.
    assertEquals(0L, (long) Utils.start(topics.get(0)));
    assertEquals(doc.getContent().size(), Utils.end(topics.get(starts.length - 1)));
  }

  @Test public void splitsAtTheTopicChanges() throws Exception {
    Document doc = GateTestSupport.annotated(BANK_FLOODS_FOOTBALL);
    // With -1 no count is given, and the expected result is the three topics of
    // BANK_FLOODS_FOOTBALL.
    assertSegments(doc, segment(doc, -1), "The bank", "Heavy rain", "The football");
    doc = GateTestSupport.annotated(FOOTBALL_THEN_WEATHER);
    assertSegments(doc, segment(doc, 2), "The football", "Heavy rain");
  }

  @Test public void moreSegmentsThanSentencesGivesOneASentence() throws Exception {
    // Ten segments are asked of three sentences, and three come back, one per sentence.
    Document doc = GateTestSupport.annotated("Rain today. Sun tomorrow. Snow later.");
    assertEquals(3, segment(doc, 10).size());
  }

  @Test public void refusesBadSettingsAndMissingSentences() throws Exception {
    Document doc = GateTestSupport.annotated(FOOTBALL_THEN_WEATHER);
    // Each row holds one parameter name and a value that must be refused: mask sizes 10 and -1,
    // segment counts 0 and -2, and an input annotation type that the annotated text does not have.
    Object[][] bad = {{"sizeOfRankingMask", 10}, {"sizeOfRankingMask", -1}, {"numberOfSegmentsToCreate", 0},
        {"numberOfSegmentsToCreate", -2}, {"inputSegmentAnnotation", "Paragraph"}};
    for (Object[] setting : bad) {
      // A fresh segmenter per row, so only that one setting differs from the defaults.
      LanguageAnalyser c99 = create("sins.richnews.segmentation.C99Segmenter", setting[0], setting[1]);
      c99.setDocument(doc);
      try {
        c99.execute();
        fail(setting[0] + "=" + setting[1]);
      } catch (ExecutionException ex) {
        // The message must name one of the three problems, but the row is not tied to a particular
        // one.
        assertTrue(ex.getMessage(), ex.getMessage().matches(".*(ranking mask|number of segments|no input annotations).*"));
      }
      Factory.deleteResource(c99);
    }
  }
}
