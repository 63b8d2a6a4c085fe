package sins.richnews.segmentation;

import gate.LanguageAnalyser;

/**
 * The basic interface that all topical segmentation (especially that
 * performed by C99) GATE components are to implement.
 * 
 * @see C99Segmenter
 */
public interface TopicalSegmenter extends LanguageAnalyser {

  /**
   * Sets the name of the type of input segments, most likely Sentence.
   * @param inputSegmentAnnotation
   *                       The name of the type of input segments, most likely
   *                       Sentence.
   */
  public void setInputSegmentAnnotation(String inputSegmentAnnotation);

  /**
   * Returns the name of the type of input segments, most
   * likely Sentence.
   * @return The name of the type of input segments, most
   *         likely Sentence.
   */
  public String getInputSegmentAnnotation();

  /**
   * Sets the name of the type of the topical segments that will be created.
   * @param topicalSegmentAnnotation The name of the type of the topical
   *                                 segments.
   */
  public void setTopicalSegmentAnnotation(String topicalSegmentAnnotation);

  /**
   * Returns the name of the type of the topical segments that will be created.
   * @return The name of the type of the topical segments that will be created.
   */
  public String getTopicalSegmentAnnotation();

  /**
   * Sets the AnnotationSet name that this component will get its input
   * annotations from.
   * @param inputASNameInput The desired input AnnotationSet name,
   *                         or a null pointer indicating that the default
   *                         should be used.
   */
  public void setInputASName(String inputASNameInput);

  /**
   * Returns the AnnotationSet name that this component will get its input
   * annotations from.
   * @return The input AnnotationSet name,
   *         or a null pointer indicating that the default
   *         should be used.
   */
  public String getInputASName();

  /**
   * Sets the AnnotationSet name that this component will write its output
   * annotations (topical segmentations) to.
   * @param outputASNameInput The desired output AnnotationSet name,
   *                         or a null pointer indicating that the default
   *                         should be used.
   */
  public void setOutputASName(String outputASNameInput);

  /**
   * Returns the AnnotationSet name that this component will write its output
   * annotations (topical segmentations) to.
   * @return The output AnnotationSet name,
   *         or a null pointer indicating that the default
   *         should be used.
   */
  public String getOutputASName();

}
