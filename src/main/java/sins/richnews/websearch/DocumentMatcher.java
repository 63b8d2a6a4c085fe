package sins.richnews.websearch;

import gate.Annotation;
import gate.Document;
import gate.Factory;

import java.net.URL;
import java.util.Iterator;

/**
 * Loads web pages found by a search as GATE documents and finds the part of a page that holds
 * its main story.
 */
public class DocumentMatcher {

  /** The page at that URL as a GATE document, or null when it cannot be loaded. */
  public static Document loadDocument(String url) {
    try {
      return Factory.newDocument(new URL(url));
    } catch (Exception ex) {
      System.out.println("Could not load " + url + ": " + ex);
      return null;
    }
  }

  /**
   * The page's "Original markups" annotation of that tag (e.g. div) whose feature (e.g. class)
   * has that value, or null when there is none.
   */
  public static Annotation getAnnotationMarkingMainStoryText(Document page, String tag, String feature,
      String value, boolean ignoreCase) {
    for (Iterator it = page.getAnnotations("Original markups").get(tag).iterator(); it.hasNext();) {
      Annotation annotation = (Annotation) it.next();
      Object featureValue = annotation.getFeatures().get(feature);
      if (featureValue != null && (ignoreCase ? value.equalsIgnoreCase(featureValue.toString()) : value.equals(featureValue)))
        return annotation;
    }
    return null;
  }
}
