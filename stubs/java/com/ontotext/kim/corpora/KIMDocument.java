/* Stand-in for a KIM document (see com.ontotext.kim.util.GetService). */
package com.ontotext.kim.corpora;

import gate.Annotation;
import gate.Utils;

import java.util.ArrayList;
import java.util.List;

public class KIMDocument {

  /** The entity types that KIM's recognition gives. */
  static final String[] TYPES = {"Person", "Location", "Organization"};

  private final gate.Document text;

  KIMDocument(gate.Document text) {
    this.text = text;
  }

  /** The GATE document that entity recognition runs over. */
  public gate.Document getGateDocument() {
    return text;
  }

  public KIMAnnotationSet getAnnotations() {
    List<KIMAnnotation> annotations = new ArrayList<KIMAnnotation>();
    for (String type : TYPES)
      for (Annotation a : Utils.inDocumentOrder(text.getAnnotations().get(type)))
        annotations.add(new KIMAnnotation(a, Utils.stringFor(text, a)));
    return new KIMAnnotationSet(annotations);
  }
}
