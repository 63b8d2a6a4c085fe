package sins.richnews.segmentation;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Resource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.util.InvalidOffsetException;
import gate.util.SimpleFeatureMapImpl;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import uk.ac.man.cs.choif.extend.Debugx;
import uk.ac.man.cs.choif.extend.io.LineOutputForked;
import uk.ac.man.cs.choif.nlp.seg.linear.C99;

/**
 * A GATE component for an implementation of the C99 topical segmentation
 * algorithm.
 * 
 * @see sins.richnews.segmentation.TopicalSegmenter
 */
public class C99Segmenter extends AbstractLanguageAnalyser
  implements TopicalSegmenter {

  /**
   * Returns {@code this}.
   * 
   * @return {@code this}  
   * @see gate.creole.AbstractLanguageAnalyser#init()
   */
  @Override
  public Resource init() {
    // Nothing is prepared here; every parameter is read when execute runs.
    return this;
  }
  
  
  /**
   * Accesses this component's input document, and
   * creates a segmentation of the specified number of segments, or, in the event
   * that the specified number of segments was {@code -1}, automatically 
   * determines the number of segments to create and creates such a
   * segmentation, and then tags this object's input document's output 
   * annotation set with topical segment tags according to the segmentation
   * created by C99.
   *
   * @throws ExecutionException 
   *           If 
   *          {@code this}'s number of segments to create (see {@link 
   *           #getNumberOfSegmentsToCreate()}) is less than {@code 1} yet is 
   *           different from {@code -1},
   *           or {@code this}'s ranking mask size (see 
   *           {@link #getSizeOfRankingMask()}) is less than {@code 1}, or 
   *           {@code this}'s ranking mask size (see 
   *           {@link #getSizeOfRankingMask()}) is even, or {@code this} 
   *           doesn't have any input segment annotations to work with in 
   *           order to determine and create a topical segmentation.
   *          
    */
  @Override
  public void execute() throws ExecutionException {    
    // If the user specified an invalid size for the ranking mask, the routine 
    // must be aborted.
    if ((sizeOfRankingMask < 1) || ((sizeOfRankingMask % 2) == 0)) {
      // An odd mask has a single centre cell. For example, 11 passes, while 10, 0 and -3 are
      // rejected before any work is done.
      throw new ExecutionException("The size of the ranking mask must be " +
                                   "positive and an odd number. It is " +
                                   "recommended that it be set to 11.");
    }
    // If the number of segments to create is neither positive nor -1, then 
    // the routine must be aborted.
    if ((numberOfSegmentsToCreate < 1) && (numberOfSegmentsToCreate != -1)) {
      // Only -1 and values of 1 and above reach C99. For example, 0 and -2 are rejected here.
      throw new ExecutionException("The number of segments to create must be " +
                                   "positive, or -1 (to indicate that that " +
                                   "the number of segments to be created " +
                                   "should be determined automatically).");
    }

    // 1. Go through the document to extract sentences.
    String[][] tokenizedInputSegments = getTokenizedInputSegments();

    
    // 2. Suppress C99's debug output by sending it to a stream that discards
    // everything.

    PrintStream normalSystemOut = System.out;
    
    
		// Both write methods are overridden and do nothing. Bulk writes are therefore dropped
		// whole, instead of falling back to the per-byte write that OutputStream would otherwise
		// loop over.
		Debugx.output = new LineOutputForked(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
			}

			@Override
			public void write(byte[] b, int off, int len) {
			}
		}));
    
    // 3. Segment the sentences.
		String[][][] topicalSegments = C99.segment(tokenizedInputSegments,
				numberOfSegmentsToCreate, sizeOfRankingMask);

		// This puts back the System.out captured before segmenting. It is not reached if
		// segmentation throws.
		System.setOut(normalSystemOut);

    // 4. Loop through the segmented sentences and tag the input text into
    // segments.
    this.addTopicalSegmentsToDocument(topicalSegments);
  }

  
  /**
   * Extracts input segments. Loops through each input segment, which in
   * normal usage would be a sentence, and retrieves the words in that
   * segment, words being the basic units of information to feed into C99.
   * 
   * @return An array containing arrays containing words (in GATE's terms, a 
   *         string feature for each word within a word annotation) within a
   *         segment (which in normal usage would be a sentence), for each and
   *         every sentence in the document's input annotation set.
   * @throws ExecutionException
   *           If {@code this} doesn't have any input segments.
   */
  private String[][] getTokenizedInputSegments() throws ExecutionException {

    // The i-th entry of the result belongs to the i-th input segment in start-offset order.
    // addTopicalSegmentsToDocument depends on that same order to map C99's output back onto
    // offsets.
    AnnotationSet inputAnnotationSet = document.getAnnotations(inputASName);
    // This throws if the input set has no input segment annotations, so the array below always has
    // at least one row.
    List inputSegments = getSortedInputSegments(inputAnnotationSet);
    // Now that I know how big the array to contain all of the tokenized input
    // segments need to be, we can convert the list into an array.
    String[][] tokenizedInputSegments = new String[inputSegments.size()][]; 

    // Loop through the sentences in the document and tokenize each one into
    // words.
    int indexInTokenizedInputSegments = 0;
    Iterator tokenizedInputSegmentsIterator = inputSegments.iterator();
    Annotation inputSegment;

    while(tokenizedInputSegmentsIterator.hasNext()) {
      inputSegment = (Annotation) tokenizedInputSegmentsIterator.next();
      tokenizedInputSegments[indexInTokenizedInputSegments] =
              getWordsWithinSegment(inputAnnotationSet, inputSegment);
      indexInTokenizedInputSegments++;
    }

    return tokenizedInputSegments;
  }
  
  /**
   * Words are taken in the order the word annotation set iterates them. A word annotation without
   * the word feature leaves a null entry. A segment containing no words yields an empty array.
   */
  private String[] getWordsWithinSegment(AnnotationSet inputAnnotationSet, 
                                         Annotation inputSegment) {
    AnnotationSet wordAnnotations =
      // Only the word annotations lying within the input segment.
      inputAnnotationSet.get(wordAnnotation,
                             inputSegment.getStartNode().getOffset(),
                             inputSegment.getEndNode().getOffset());
    // The array is sized from the set, so every slot is filled by the loop below.
    String[] words = new String[wordAnnotations.size()];

    // Loop through the words within the current input annotation
    int indexInWords = 0;
    Annotation currentWord;
    Iterator wordAnnotationsIterator = wordAnnotations.iterator();
    while(wordAnnotationsIterator.hasNext()) {
      currentWord = (Annotation) wordAnnotationsIterator.next();
      words[indexInWords] =
        (String) currentWord.getFeatures().get(wordFeature);
      indexInWords++;
    }
    
    return words;
  }
  
  /**
   * Accesses this component's input document, and
   * tags text with boundaries according to
   * the provided segmentation, using the configurable annotation names that
   * were set as their type.
   *
   * @param topicalSegments A segmentation of this document's input
   *                        annotations
   *
   * @throws ExecutionException 
   *           If {@code this} doesn't have any input segments, or
   *           the specified segmentation contains a segment that contains
   *           no input segments.
   */
  private void addTopicalSegmentsToDocument(String[][][] topicalSegments)
    throws ExecutionException {

    long startOfTopicalSegment, endOfTopicalSegment;
    AnnotationSet inputAnnotationSet = document.getAnnotations(inputASName);
    AnnotationSet outputAnnotationSet = document.getAnnotations(outputASName);
    // Each topical segment covers as many consecutive sorted input segments
    // as it contains, so one iterator over the input segments is shared by
    // all topical segments.

    int indexInTopicalSegments = 0;
    // This sorts with the same comparator as getTokenizedInputSegments, so the n-th input segment
    // here is the n-th row that was passed to C99.
    List inputSegments = getSortedInputSegments(inputAnnotationSet);
    Iterator inputSegmentsIterator = inputSegments.iterator();
    // This is a second guard on an empty list. getSortedInputSegments has already thrown in that
    // case.
    if (!inputSegmentsIterator.hasNext()) {
      throw new ExecutionException("There are no input annotations. This " +
                                   "isn't allowed.");
    }
    Annotation currentInputSegment = null;
    int numberOfInputSegmentsInThisTopicalSegment;

    while (indexInTopicalSegments < topicalSegments.length) {
      // The iterator is shared across topical segments. The sum of all topical segment lengths
      // must not exceed the number of sorted input segments, or next() throws
      // NoSuchElementException.
      currentInputSegment = (Annotation) inputSegmentsIterator.next();
      numberOfInputSegmentsInThisTopicalSegment =
        topicalSegments[indexInTopicalSegments].length;
      // An empty topical segment would have no start or end offset, so it is rejected.
      if (numberOfInputSegmentsInThisTopicalSegment == 0) {
        throw new ExecutionException("A topical segment contains no " +
                                     "input segments. This shouldn't " +
                                     "happen, it doesn't make sense");
      }
      startOfTopicalSegment =
        currentInputSegment.getStartNode().getOffset();
      
      // The loop starts at 1 because the first input segment was consumed above. For example, with
      // sentences at 0-10, 11-25 and 26-40 and a topical segment of length 2, the loop advances
      // once and the annotation spans 0-25. The next topical segment then starts at 26.
      for (int i = 1;i < numberOfInputSegmentsInThisTopicalSegment; i++) {
        currentInputSegment = (Annotation) inputSegmentsIterator.next();
      }
      endOfTopicalSegment = 
        currentInputSegment.getEndNode().getOffset();
      try {
        // The topical segment annotation is added without features.
        outputAnnotationSet.add(new Long(startOfTopicalSegment),
                                new Long(endOfTopicalSegment),
                                topicalSegmentAnnotation,
                                new SimpleFeatureMapImpl());
        // The index advances only after the annotation is added. A failed add throws instead of
        // moving on.
        indexInTopicalSegments++;
      } catch (InvalidOffsetException ex) {
        // The trace is printed because the ExecutionException below does not carry the original
        // exception as its cause.
        ex.printStackTrace();
        throw new ExecutionException("An invalid offset exception occured. " +
          "This is a GATE internal error and it is not expected that it will " +
          "ever occur.");
      }
    }
  }

  /**
   * Return a list of the annotations in the document that
   * are of the type specified for input segments, sorted by their start
   * offsets.
   * 
   * @throws ExecutionException 
   *           If {@code this} doesn't have any input segments.
   * @see #addTopicalSegmentsToDocument
   */
  private List getSortedInputSegments(AnnotationSet inputAnnotationSet)
    throws ExecutionException {

    AnnotationSet inputSegmentsAnnotationSet =
      inputAnnotationSet.get(inputSegmentAnnotation);
    // Both null and an empty set end the run. C99 needs at least one input segment.
    if ((inputSegmentsAnnotationSet == null) ||
        (inputSegmentsAnnotationSet.size() == 0)) {
      throw new ExecutionException("There are no input annotations. This " +
                                   "isn't allowed.");
    }
    Iterator inputSegmentsAnnotationSetIterator =
      inputSegmentsAnnotationSet.iterator();
    List inputSegments = new ArrayList();

    // The annotations are copied into a list because the set itself is not sorted by offset.
    while(inputSegmentsAnnotationSetIterator.hasNext()) {
      inputSegments.add(inputSegmentsAnnotationSetIterator.next());
    }
    // Collections.sort is stable, so annotations with equal start offsets keep the order the set
    // iterated them in.
    Collections.sort(inputSegments, ANNOTATION_START_NODE_COMPARATOR);

    return inputSegments;
  }
  
  /**
   * Assigns to the {@link #numberOfSegmentsToCreate} attribute, a value of
   * {@code -1} indicates that the number of segments is to be automatically 
   * determined.
   * 
   * @param numberOfSegmentsToCreateInput
   *		The desired number of segments, {@code -1} indicates that the
	 * 		number of segments to be created is automatically determined.
   */
  public void setNumberOfSegmentsToCreate(Integer numberOfSegmentsToCreateInput) {
    // Unboxing a null Integer throws NullPointerException. The value is stored unchecked and only
    // validated in execute.
    numberOfSegmentsToCreate = numberOfSegmentsToCreateInput.intValue();
  }
  
  /**
   * Returns this C99 segmenter GATE component's number of segments to 
   * segment into, or {@code -1} indicating that an automatically determined 
   * number of segments is to be created.
   * @return This component's number of segments to create.
   */
  public Integer getNumberOfSegmentsToCreate() {
    return new Integer(numberOfSegmentsToCreate);
  }

  
  /**
   * Assigns to the {@link #sizeOfRankingMask} attribute.
   * 
   * @param sizeOfRankingMaskInput
   * 		The desired ranking mask size.
   */
  public void setSizeOfRankingMask(Integer sizeOfRankingMaskInput) {
    // Even or non-positive sizes are accepted here and only rejected when execute runs.
    sizeOfRankingMask = sizeOfRankingMaskInput.intValue();
  }


  /**
   * Returns this C99 segmenter GATE component's ranking mask size.
   * @return This component's ranking mask size.
   */
  public Integer getSizeOfRankingMask() {
    return new Integer(sizeOfRankingMask);
  }


  /**
   * Sets the AnnotationSet name that this component will get its input
   * annotations from.
   * @param inputASNameInput The desired input AnnotationSet name,
   *                         or a null pointer indicating that the default
   *                         should be used.
   */
  public void setInputASName(String inputASNameInput) {
    // An empty name and null are stored the same way, as null.
    if ((inputASNameInput == null) || (inputASNameInput.equals("")))
      inputASName = null;
    else
      inputASName = inputASNameInput;
  }

  /**
   * Returns the AnnotationSet name that this component will get its input
   * annotations from.
   * @return The input AnnotationSet name,
   *         or a null pointer indicating that the default
   *         should be used.
   */
  public String getInputASName() {
    return inputASName;
  }

  /**
   * Sets the AnnotationSet name that this component will write its output
   * annotations (topical segmentations) to.
   * @param outputASNameInput The desired output AnnotationSet name,
   *                         or a null pointer indicating that the default
   *                         should be used.
   */
  public void setOutputASName(String outputASNameInput) {
    // An empty name and null are stored the same way, as null.
    if ((outputASNameInput == null) || (outputASNameInput.equals("")))
      outputASName = null;
    else
      outputASName = outputASNameInput;
  }

  /**
   * Returns the AnnotationSet name that this component will write its output
   * annotations (topical segmentations) to.
   * @return The output AnnotationSet name,
   *         or a null pointer indicating that the default
   *         should be used.
   */
  public String getOutputASName() {
    return outputASName;
  }

  /**
   * Sets the type of annotation which is to represent words.
   * @param wordAnnotationInput The desired annotation type.
   */
  public void setWordAnnotation(String wordAnnotationInput) {
    wordAnnotation = wordAnnotationInput;
  }

  /**
   * Returns the type of the word annotations.
   * @return The word annotation type.
   */
  public String getWordAnnotation() {
    return wordAnnotation;
  }

  /**
   * Sets the feature in the word annotations that holds the string
   * which that word represents.
   * @param wordFeatureInput The desired word feature.
   */
  public void setWordFeature(String wordFeatureInput) {
    wordFeature = wordFeatureInput;
  }

  /**
   * Returns the feature in the word annotations that holds the string
   * which that word represents.
   * @return The desired word feature.
   */
  public String getWordFeature() {
    return wordFeature;
  }

  /**
   * Sets the name of the type of the input segment annotations.
   * @param inputSegmentAnnotationInput 
   *          The name of the type of the input segment annotations.
   */
  public void setInputSegmentAnnotation(String inputSegmentAnnotationInput) {
    inputSegmentAnnotation = inputSegmentAnnotationInput;
  }

  /**
   * Returns the name of the annotation type for input segments.
   * @return The name of the annotation type for input segments.
   */
  public String getInputSegmentAnnotation() {
    return inputSegmentAnnotation;
  }

  /**
   * Sets the name of the type of topical segment annotations that are created.
   * @param topicalSegmentAnnotationInput
   *          The name of the type of topical segment annotations that are
   *          created.
   */
  public void setTopicalSegmentAnnotation(String topicalSegmentAnnotationInput) {
    topicalSegmentAnnotation = topicalSegmentAnnotationInput;
  }

  /**
   * Returns the name of the annotation type for topical segments.
   * @return The name of the annotation type for topical segments.
   */
  public String getTopicalSegmentAnnotation() {
    return topicalSegmentAnnotation;
  }


  private static final boolean DEBUG = false;

  /**
   * The name of the AnnotationSet containing annotations required by C99.
   */
  private String inputASName = "";

  /**
   * The name of the AnnotationSet to write the output annotations to, the
   * topical segment annotations.
   */
  private String outputASName = "";

  /**
   * The annotation type that represents words.
   */
  private String wordAnnotation = "Token";
  /**
   * The feature in the word annotations that needs to be read to determine
   * the that word's text string.
   */
  private String wordFeature = "string";
  /**
   * The type of input segment that C99 is to use.
   */
  private String inputSegmentAnnotation = "Sentence";
  /**
   * The type of topical segment to be created and added to the document that
   * this object contains.
   */
  private String topicalSegmentAnnotation = "TopicalSegment";

  /**
   * The number of segments desired to be segmented into, or -1 to indicate
   * that the number of segments is to be automatically determined. This is
   * also a configuration parameter.
   * Must be a positive integer or -1.
   */
  private int numberOfSegmentsToCreate = -1;

  /**
   * An odd positive integer is legal--size of the ranking mask.
   */
  private int sizeOfRankingMask = 11;

  /**
   * Offsets are long values, so they are compared directly rather than subtracted. A difference
   * such as 3,000,000,000 would overflow when returned as an int.
   */
  private static final Comparator ANNOTATION_START_NODE_COMPARATOR =
    new Comparator() {
      public int compare(Object annotation1, Object annotation2) {
        if (((Annotation) annotation1).getStartNode().getOffset() <
            ((Annotation) annotation2).getStartNode().getOffset()) {
          return -1;
        } else if (((Annotation) annotation1).getStartNode().getOffset() >
            ((Annotation) annotation2).getStartNode().getOffset()) {
          return 1;
        } else {
          // Equal start offsets count as equal regardless of end offsets.
          return 0;
        }
      }
    };

}
