/* Stand-in for a KIM document (see com.ontotext.kim.util.GetService). */
package com.ontotext.kim.corpora;

import gate.Annotation;
import gate.Utils;

import java.util.ArrayList;
import java.util.List;

public class KIMDocument {

  /** The entity types that KIM's recognition gives. */
  static final String[] TYPES = {"Person", "Location", "Organization"};

  private final gate.Document document;

  KIMDocument(gate.Document document) {
    this.document = document;
  }

  /** The GATE document that entity recognition runs over. */
  public gate.Document getGateDocument() {
    return document;
  }

  public KIMAnnotationSet getAnnotations() {
    List<KIMAnnotation> annotations = new ArrayList<KIMAnnotation>();
    for (String type : TYPES)
      for (Annotation a : Utils.inDocumentOrder(document.getAnnotations().get(type)))
        annotations.add(new KIMAnnotation(a, Utils.stringFor(document, a)));
    return new KIMAnnotationSet(annotations);
  }
}
