/*
 * Tests entity resources under GATE, loading ANNIE once per class. KimAnnotator annotates the web
 * pages attached to transcript segments. Each of the two verification variants scores the
 * transcript and web-page entities against each other using the configured confidences. find()
 * fetches an annotation by type and covered text, and fails the test when there is none.
 */
package sins.richnews.kim;

import static org.junit.Assert.*;
import static sins.richnews.GateTestSupport.annotated;
import static sins.richnews.GateTestSupport.create;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Document;
import gate.Factory;
import gate.LanguageAnalyser;
import gate.Utils;
import gate.creole.ExecutionException;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import sins.richnews.GateTestSupport;

public class EntitiesTest {

  @BeforeClass public static void gate() throws Exception {
    GateTestSupport.initWithAnnie();
  }

  /**
   * Returns the first match in the set's iteration order. The error lists the whole set to show
   * what was there.
   */
  static Annotation find(AnnotationSet set, Document doc, String type, String text) {
    for (Annotation a : set.get(type))
      if (Utils.stringFor(doc, a).equals(text)) return a;
    throw new AssertionError("no " + type + " " + text + " in " + set);
  }

  @Test public void kimAnnotatorAnnotatesAttachedDocuments() throws Exception {
    Document transcript = Factory.newDocument("first story. second story.");
    Document page = Factory.newDocument("Tony Blair flew to Paris on Monday.");
    AnnotationSet segments = transcript.getAnnotations("KeyPhrases");
    // The first segment covers "first story." and links the page. The second segment has no page.
    segments.add(0L, 12L, "TopicalSegment", Utils.featureMap("webDocument", page));
    segments.add(13L, 26L, "TopicalSegment", Factory.newFeatureMap());
    LanguageAnalyser kim = create("sins.richnews.kim.KimAnnotator", "inputAnnotationSetName", "KeyPhrases",
        "inputSegmentAnnotationName", "TopicalSegment", "gateDocumentFeatureName", "webDocument", "outputASName", "KIM");
    kim.setDocument(transcript);
    kim.execute();
    // Entities land on the linked page's KIM set, and the transcript's KIM set stays empty.
    Annotation person = find(page.getAnnotations("KIM"), page, "Person", "Tony Blair");
    assertTrue(((String) person.getFeatures().get("inst")).endsWith("#Person_Tony_Blair"));
    assertTrue(((String) person.getFeatures().get("class")).endsWith("#Person"));
    find(page.getAnnotations("KIM"), page, "Location", "Paris");
    assertTrue(transcript.getAnnotations("KIM").isEmpty());

    // No annotation of type Story exists, so execute must fail and name that type.
    kim.setParameterValue("inputSegmentAnnotationName", "Story");
    try {
      kim.execute();
      fail();
    } catch (ExecutionException ex) {
      assertTrue(ex.getMessage().startsWith("Not found annotations of type Story"));
    }
  }

  @Test public void kimAnnotatorMainCreatesTheResource() throws Exception {
    // The child runs main with load.plugin.path set to the src/resources folder, and its output
    // goes to a log that is then searched.
    Process main = GateTestSupport.java(new File("."), "-Dload.plugin.path=file:" + new File("src/resources").getAbsolutePath() + "/",
        "sins.richnews.kim.KimAnnotator").redirectOutput(new File("target/kim-main.log")).start();
    assertEquals(0, main.waitFor());
    assertTrue(java.nio.file.Files.readString(new File("target/kim-main.log").toPath()).contains("here"));
  }

  /**
   * Offsets: "Tony Blair" spans 0 to 10, "Paris" 19 to 24, the first sentence 0 to 31, and "Gordon
   * Brown" 32 to 44.
   */
  static final String TRANSCRIPT = "Tony Blair visited Paris today. Gordon Brown stayed at home.";
  /**
   * Offsets: "Tony Blair" spans 0 to 10, "Angela Merkel" 29 to 42, and "Gordon Brown" 47 to 59.
   */
  static final String PAGE = "Tony Blair arrived in Paris. Angela Merkel and Gordon Brown met him.";

  @Test public void bothVerificationsScoreEveryKindOfEntity() throws Exception {
    // Both classes get the same inputs and must produce identical scores.
    for (String variant : new String[] {"NamedEntityVerification", "NamedEntityVerification_Mike"}) {
      Document transcript = annotated(TRANSCRIPT);
      // The part-of-speech tagger and the morphological analyser run over the transcript before
      // verification.
      for (String pr : new String[] {"gate.creole.POSTagger", "gate.creole.morph.Morph"}) {
        LanguageAnalyser analyser = create(pr);
        analyser.setDocument(transcript);
        analyser.execute();
      }
      Document page = Factory.newDocument(PAGE);
      AnnotationSet web = page.getAnnotations("KIM");
      // Only the Tony Blair web entity carries class and inst features.
      web.add(0L, 10L, "Person", Utils.featureMap("class", "protont#Person", "inst", "wkb#Person_Tony_Blair"));
      web.add(29L, 42L, "Person", Factory.newFeatureMap());
      web.add(47L, 59L, "Person", Factory.newFeatureMap());
      AnnotationSet asr = transcript.getAnnotations();
      // Only the first segment, the first sentence, links the page.
      asr.add(0L, 31L, "TopicalSegment", Utils.featureMap("webDocument", page));
      asr.add(32L, (long) TRANSCRIPT.length(), "TopicalSegment", Factory.newFeatureMap());
      Annotation blair = asr.get(asr.add(0L, 10L, "Person", Factory.newFeatureMap()));
      Annotation paris = asr.get(asr.add(19L, 24L, "Location", Factory.newFeatureMap()));
      // Brown's matches list has two entries, and his expected score is the two-occurrence ASR
      // value of 0.2.
      Annotation brown = asr.get(asr.add(32L, 44L, "Person", Utils.featureMap("matches", List.of(1, 2))));

      LanguageAnalyser verification = create("sins.richnews.kim." + variant, "segmentAnnotation", "TopicalSegment",
          "associatedDocumentFeature", "webDocument", "webPageAnnotationSetName", "KIM", "confidenceFeatureName", "confidence",
          "asrEntitiyTypes", List.of("Person", "Location"), "webEntityTypes", List.of("Person", "Location"),
          "confidenceForEntityToEntityMatches", 0.95, "confidenceForDualSourceASREntities", 0.9,
          "confidenceForDualSourceWebEntities", 0.85, "confidenceForSingleOccurenceWebEntities", 0.3,
          "confidenceForTwoOccurenceWebEntities", 0.4, "confidenceForThreePlusOccurenceWebEntities", 0.5,
          "confidenceForSingleOccurenceASREntities", 0.1, "confidenceForTwoOccurenceASREntities", 0.2,
          "confidenceForThreePlusOccurenceASREntities", 0.25);
      verification.setDocument(transcript);
      verification.execute();

      // Blair occurs in both sources, so he gets the entity-to-entity confidence along with the
      // web entity's inst and his text. The web copy is marked IGNORE_THIS_ENTITY.
      assertEquals(variant, "0.95", blair.getFeatures().get("confidence"));
      assertEquals(variant, "wkb#Person_Tony_Blair", blair.getFeatures().get("inst"));
      assertEquals(variant, "Tony Blair", blair.getFeatures().get("text"));
      assertEquals(variant, "IGNORE_THIS_ENTITY", find(web, page, "Person", "Tony Blair").getFeatures().get("confidence"));
      // Scores come back as strings: 0.9 for the dual-source ASR entity, 0.85 for the dual-source
      // web entity, and 0.3 for the single-occurrence web entity.
      assertEquals(variant, "0.9", paris.getFeatures().get("confidence"));
      assertEquals(variant, "0.85", find(web, page, "Person", "Gordon Brown").getFeatures().get("confidence"));
      assertEquals(variant, "0.3", find(web, page, "Person", "Angela Merkel").getFeatures().get("confidence"));
      assertEquals(variant, "0.2", brown.getFeatures().get("confidence"));
      // Deleting the resource means the next variant is created fresh.
      Factory.deleteResource(verification);
    }
  }
}
