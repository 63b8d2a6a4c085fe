/*
 * Stand-in for a KIM annotation (see com.ontotext.kim.util.GetService): an entity with its
 * ontology class and instance, made from its type and text.
 */
package com.ontotext.kim.corpora;

import gate.Annotation;
import gate.Factory;
import gate.FeatureMap;
import gate.Node;

public class KIMAnnotation {

  private final Annotation annotation;
  private final FeatureMap features = Factory.newFeatureMap();

  KIMAnnotation(Annotation annotation, String text) {
    this.annotation = annotation;
    features.put("class", "http://proton.semanticweb.org/2005/04/protont#" + annotation.getType());
    features.put("inst", "http://www.ontotext.com/kim/2006/05/wkb#" + annotation.getType() + "_"
        + text.trim().replaceAll("\\W+", "_"));
  }

  public Node getStartNode() {
    return annotation.getStartNode();
  }

  public Node getEndNode() {
    return annotation.getEndNode();
  }

  public String getType() {
    return annotation.getType();
  }

  public FeatureMap getFeatures() {
    return features;
  }
}
