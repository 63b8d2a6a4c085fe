package sins.richnews.util;

import gate.Annotation;
import gate.AnnotationSet;
import gate.FeatureMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class helps to manipulate GATE annotations.
 * 
 */

public class AnnotationHelper
{

  // the logger
  private static final Logger logger = Logging.getLogger(AnnotationHelper.class.getName(), Level.FINE);

  // a comparator to sort annotations according to ascending order of start node offset
  private static final Comparator ANNOTATION_START_NODE_COMPARATOR = new Comparator()
  {
    // Equal start offsets compare as 0, and Collections.sort is stable, so such annotations keep
    // the order the set's iterator gave them.
    public int compare(Object annotation1, Object annotation2)
    {
      if (((Annotation)annotation1).getStartNode().getOffset() < ((Annotation)annotation2).getStartNode().getOffset())
        return -1;
      else if (((Annotation)annotation1).getStartNode().getOffset() > ((Annotation)annotation2).getStartNode().getOffset())
        return 1;
      return 0;
    }
  };

  /**
   * Returns a list of sorted annotations in ascending order of start node offset 
   * (ie., the starting position in the document).
   * 
   * @param annotationSet the AnnotationSet to be sorted
   * @return a List of sorted annotations
   */
  public static List sortAnnotationsByStartOffset(AnnotationSet annotationSet)
  {
    // Copies into a new list, so the caller can reorder or change the result without touching the
    // AnnotationSet.
    Iterator annotationSetIterator = annotationSet.iterator();
    List annotations = new ArrayList();
    while (annotationSetIterator.hasNext()) {
      annotations.add(annotationSetIterator.next());
    }
    Collections.sort(annotations,ANNOTATION_START_NODE_COMPARATOR);
    return annotations;
  }

  /**
   * Returns all the Tokens that are spanned by the given annotation
   * 
   * @param anAnnot an Annotation
   * @param anAnnotSet an AnnotationSet
   * @return a List of Tokens that are spanned by the given annotation 
   */
  public static List getSpannedTokens(Annotation anAnnot, AnnotationSet anAnnotSet) 
  {
    // get all Tokens from the given AnnotationSet
    AnnotationSet tokens = anAnnotSet.get("Token");

    // find Tokens that are spanned by the given Annotation
    AnnotationSet tokensInEntity = tokens.get(anAnnot.getStartNode().getOffset(),
                                              anAnnot.getEndNode().getOffset());

    // Null is treated as "no Tokens" and passed on as null rather than an empty list, so callers
    // must check for null before using the result.
    if (tokensInEntity == null) { // there should be Tokens spanned by the Annotation
      logger.severe("Annotation does NOT span any Tokens.");
      return null;
    } else
      return sortAnnotationsByStartOffset(tokensInEntity); // sort ascendingly by start offset
  }

  /**
   * Returns all values of the given feature name from the given collection of Annotation 
   * 
   * @param anAnnotCollection a Collection of Annotations
   * @param featName the feature name
   * @return a List of Feature values
   */
  public static List getFeatureValues(Collection anAnnotCollection, String featName)
  {
    // The result can be shorter than the input, because annotations with no feature map or no
    // value for featName add nothing. Duplicate values are kept, in iteration order.
    List results = new ArrayList();

    Iterator it = anAnnotCollection.iterator();
    while (it.hasNext()) {
      // Every element must be an Annotation, or this cast throws ClassCastException.
      Annotation ann = (Annotation)it.next();

      FeatureMap feat = ann.getFeatures();
      if (feat == null) // skip annotations without a feature map
        continue;

      Object value = feat.get(featName);
      if (value == null) // skip missing or null feature values
        continue;

      results.add(value);
    }

    return results;
  } 
}
