package sins.richnews.separation;

import gate.Annotation;

/**
 * <p>Class to store information about a pair of annotations. Public struct
 * class.</p>
 */
public class AnnotationPair {
  public Annotation annotation1;
  public Annotation annotation2;

  /**
   * The constructor is package-private, so pairs are only built inside this package.
   */
  AnnotationPair(Annotation annotation1Input,
                 Annotation annotation2Input) {
    annotation1 = annotation1Input;
    annotation2 = annotation2Input;
  }

}
