/* Stand-in for KIM's annotation set (see com.ontotext.kim.util.GetService). */
package com.ontotext.kim.corpora;

import java.util.Iterator;
import java.util.List;

public class KIMAnnotationSet {

  private final List<KIMAnnotation> annotations;

  KIMAnnotationSet(List<KIMAnnotation> annotations) {
    this.annotations = annotations;
  }

  public Iterator<KIMAnnotation> iterator() {
    return annotations.iterator();
  }
}
