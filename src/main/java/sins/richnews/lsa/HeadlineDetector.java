package sins.richnews.lsa;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Factory;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.util.InvalidOffsetException;

import java.util.Iterator;

/**
 * Scores each input segment by the mean cosine between its word vectors and their mean vector,
 * then labels each segment as a headline or a story in the output set.
 */
public class HeadlineDetector extends AbstractLanguageAnalyser {
	
	
	private static final boolean DEBUG = true;
	
	public void execute() throws ExecutionException {
		
		// -1 marks a cutoff as unused. If both are -1, the absolute branch runs with -1 as its
		// threshold.
		if ((absoluteAverageHeadlineCutOff != -1) && (averageHeadlineCutOffRatio != -1))
			throw new ExecutionException("Only one of absoluteAverageHeadlineCutOff and averageHeadlineCutOffRatio can be used. " +
					"Decide which to use, and set the other one to -1");

		// get all the segments to work on
		AnnotationSet inputAnnotations = document.getAnnotations(inputAnnotationSetName).get(inputAnnotation);
		
		// if there are no segments in this document (e.g. if it is empty, or if something goes amiss
		// in a previous PR), stop now, since there is nothing more to do.
		if (inputAnnotations == null) {
			System.out.println ("This document has no input annotations: " + document.getName()); 
			return;
		}
		
		// this will be the sum of the incoherence scores of the segments
		double totalOfIncoherenceScores = 0;
		// count the number of non-null scores.
		int numberOfIncoherenceScores = 0;
		
		Iterator inputAnnotationIterator = inputAnnotations.iterator();

		// calculate the incoherence score for each segment (both headlines and non-headlines)
		while (inputAnnotationIterator.hasNext()) {
			// First pass: compute the scores and the overall mean. The second pass below relies on
			// the features written here.
			Annotation currentSegment = (Annotation)inputAnnotationIterator.next();
			
			// the mean of the word vectors in this segment. If there are no vectors in this
			// segment, ie the segment is empty, just continue
			double [] currentSegmentMeanVector = calculateMeanVector(currentSegment);
			// Segments without word vectors get no incoherence feature, and the second pass uses
			// that absence to spot them.
			if (currentSegmentMeanVector == null)
				continue;
			
			// calculate the similarity between the current segment's mean word vector and the vectors
			// of all the words in the current segment: 
			double currentSegmentIncoherenceScore = calculateIncoherenceScoreForCurrentSegment(currentSegment, currentSegmentMeanVector); 
			
			// add the calculated incoherence score to the running total, and increase the number of
			// incoherence scores found
			totalOfIncoherenceScores += currentSegmentIncoherenceScore;
			// Only segments that have vectors are counted, so the mean is taken over those
			// segments only.
			numberOfIncoherenceScores++;

			// Put the score into the current segment, so we don't have to re-calculate it
			// when deciding whether or not a story is a headline lower down in this PR. 
			currentSegment.getFeatures().put(incoherenceFeatureName, new Double(currentSegmentIncoherenceScore));

			// also store the mean vector on the segment.
			currentSegment.getFeatures().put(meanVectorFeatureName, currentSegmentMeanVector);
			
			System.out.println ("Current segment incoherence score = " + currentSegmentIncoherenceScore);
		}
		
		// we need the average of all those incoherence values we just found, so lets do that here. 
		double meanIncoherenceScore = -1;
		// there might not be any incoherence scores at all
		if (numberOfIncoherenceScores == 0)
			System.out.println ("No incoherence scores calculated!");
		else
			meanIncoherenceScore = totalOfIncoherenceScores / numberOfIncoherenceScores;
		
		// move over all annotations that we started with. Remember, some may not contain any words 
		// and so would have no incoherence score
		inputAnnotationIterator = inputAnnotations.iterator();
		while (inputAnnotationIterator.hasNext()) {
			Annotation currentSegment = (Annotation)inputAnnotationIterator.next();
			
			// Reads back the score written in the first pass. Any segment without a score is
			// labelled a headline.
			Double currentSegmentIncoherenceScoreDouble = 
				(Double) currentSegment.getFeatures().get(incoherenceFeatureName);
			
			// The ratio test is inclusive and the absolute test is strict. Example: ratio 1.5 and
			// mean 0.4 give a threshold of 0.6, so a score of exactly 0.6 counts as a headline.
			// With an absolute cutoff of 0.6, the same score counts as a story. If no segment had
			// a score, the -1 mean is never used, since every segment takes this branch.
			if (currentSegmentIncoherenceScoreDouble == null) {
				addNewAnnotationInSamePlace(currentSegment, headlineAnnotationName);
				continue;
			}
			
			// now we cast it to a primitive double, since we need that type to do maths with.
			double currentSegmentIncoherenceScore = currentSegmentIncoherenceScoreDouble;
			
			// add an annotation to the document, either a headline or a story annotation.
			// if this headline's incoherence score is ratio times higher than the 
			// average, consider this a headline. 
			if (averageHeadlineCutOffRatio != -1)
				if ( averageHeadlineCutOffRatio * meanIncoherenceScore <= currentSegmentIncoherenceScore)
					addNewAnnotationInSamePlace(currentSegment, headlineAnnotationName);
				else
					addNewAnnotationInSamePlace(currentSegment, storyAnnotationName);
			
			// the absolute value for what is a headline, regardless of the mean average
			else if (currentSegmentIncoherenceScore > absoluteAverageHeadlineCutOff)
					addNewAnnotationInSamePlace(currentSegment, headlineAnnotationName);
				else
					addNewAnnotationInSamePlace(currentSegment, storyAnnotationName);
		}
	}

	/**
	 * The mean of cosine(segment mean, word vector) over the words that carry a vector. Execute
	 * only calls this after calculateMeanVector found at least one vector, so the zero return is
	 * not reached from there.
	 */
	private double calculateIncoherenceScoreForCurrentSegment
		(Annotation currentSegment, double [] currentSegmentMeanVector) throws ExecutionException {
		
		double incoherenceScore = 0;
		
		int numberOfWordVectors = 0;
		
		// Go through all the word vectors in the current segment, adding each cosine to a total sum
		Iterator wordAnnotationIterator = getAllWords(currentSegment).iterator();
		while (wordAnnotationIterator.hasNext()) {
			Annotation currentWord = (Annotation)wordAnnotationIterator.next();
			
			double [] currentWordVector = (double [])currentWord.getFeatures().get(vectorFeatureName);
			
			if (currentWordVector != null) {
				incoherenceScore += LatentSemanticAnalyser.cosineSimilarity(currentSegmentMeanVector, currentWordVector);
				numberOfWordVectors++;
			}
		}
		
		// if there are no word vectors for the current segment, return 0
		System.out.println("Number of word vectors: " + numberOfWordVectors + " IncoherenceScore " + incoherenceScore);
		if (numberOfWordVectors == 0)
			return 0;

		//  scale everything so that it is the mean sum of the cosines, rather than just the sum of the cosines
		return incoherenceScore / numberOfWordVectors;
	}

	/**
	 * The new annotation has the same span as the old one and an empty feature map.
	 */
	private void addNewAnnotationInSamePlace(Annotation oldAnnotation, String newAnnotationName) throws ExecutionException {
		// retrieve the output Annotation set.
		AnnotationSet outputAnnotations = document.getAnnotations(outputAnnotationSetName);
		
		// add a new annotation to that set, to store the fact that this segment is either a 
		// headline or a story 
		
		try {
			outputAnnotations.add(
					oldAnnotation.getStartNode().getOffset(),
					oldAnnotation.getEndNode().getOffset(),
					newAnnotationName,
					Factory.newFeatureMap());
		}
		catch (InvalidOffsetException ex) {
			throw new ExecutionException("An offset problem occurred. This is unexpected and appears to be a bug in HeadlineDetector.");
		}

	}

	/**
	 * Returns null when no word in the segment has a vector. Otherwise the length comes from the
	 * first vector, and any vector of a different length throws. Example: [1,2] and [3,4] give
	 * [2,3].
	 */
	private double [] calculateMeanVector(Annotation currentSegment) throws ExecutionException {

		AnnotationSet wordAnnotations = getAllWords(currentSegment);

		// go through the words and add up all their vectors. Once we have the total, divide by
		// the total number of vectors, to get the mean. 
		Iterator wordAnnotationIterator = wordAnnotations.iterator();
		double [] vectorSum = null;
		int numberOfVectors = 0 ; // Divide by this number to get mean vector.
		
		while (wordAnnotationIterator.hasNext()) {
			// get the current word annotation
			Annotation currentWord = (Annotation)wordAnnotationIterator.next();
			double [] currentVector = (double [])currentWord.getFeatures().get(vectorFeatureName);
			
			if (currentVector != null) {
				
				// if the vectorSum is null, it means that vectorSum has not yet been 
				// instantiated. Do so now. Note that we cannot do this before the loop, since
				// we do not know how long to make this array yet. We know once we have
				// the first vector,though
				if (vectorSum == null) {
					vectorSum = new double[currentVector.length];
				}
				
				// Add the current vector to the total of the vectors
				sumVectors(vectorSum, currentVector);
				numberOfVectors++;
			}
		}

		// if there are no vectors to consider, just return a null vector.
		if (numberOfVectors == 0) {
			System.out.println("No vectors found for current segment");
			return null;
		}
		
		
		// Divide by the total number of word vectors to get the mean vector
		for (int i=0; i<vectorSum.length; i++) {
			vectorSum[i] /= numberOfVectors;
		}
		
		return vectorSum;
	}

	private AnnotationSet getAllWords(Annotation segment) {
		// Words are taken from the same annotation set as the segments.
		AnnotationSet wordAnnotations = document.getAnnotations(inputAnnotationSetName).get(
				wordAnnotation,
				segment.getStartNode().getOffset(),
				segment.getEndNode().getOffset());
		return wordAnnotations;
	}

	/**
	 * Adds in place, so the caller's vectorOne array is changed.
	 */
	private static void sumVectors(double[] vectorOne,	double[] vectorToBeAdded) throws ExecutionException {
		// Concerns:
		//   vectorOne and vectorToBeAdded should both exist and should not be null
		//   Both vectors should have the same length
		//   vectorToBeAdded is added directly into vectorOne
		
		if (vectorOne.length != vectorToBeAdded.length)
			throw new ExecutionException("Not all vectors are the same length. This is not allowed.");
		
		for (int i=0; i<vectorOne.length; i++)
			vectorOne[i] += vectorToBeAdded[i];
	}
	
	public static void displayVector(double [] vector) {
		System.out.print("Vector is now : ");
		
		for (int i=0; i<vector.length; i++)
			System.out.print(vector[i] + ",");

		System.out.println();
	}
	
	private double absoluteAverageHeadlineCutOff;
	private double averageHeadlineCutOffRatio;
	private String incoherenceFeatureName;
	private String headlineAnnotationName;
	private String inputAnnotation;
	private String inputAnnotationSetName;
	private String outputAnnotationSetName;
	private String storyAnnotationName;
	private String vectorFeatureName;
	private String wordAnnotation;
	private String meanVectorFeatureName;
	
	/**
	 * Getters box the primitive. Setters unbox, so passing a null Double throws
	 * NullPointerException.
	 */
	public Double getAbsoluteAverageHeadlineCutOff() {
		return new Double(absoluteAverageHeadlineCutOff);
	}
	public void setAbsoluteAverageHeadlineCutOff(Double absoluteAverageHeadlineCutOff) {
		this.absoluteAverageHeadlineCutOff = absoluteAverageHeadlineCutOff;
	}
	
	public Double getAverageHeadlineCutOffRatio() {
		return new Double(averageHeadlineCutOffRatio);
	}
	public void setAverageHeadlineCutOffRatio(Double averageHeadlineCutOffRatio) {
		this.averageHeadlineCutOffRatio = averageHeadlineCutOffRatio;
	}
	
	public String getIncoherenceFeatureName() {
		return incoherenceFeatureName;
	}
	public void setIncoherenceFeatureName(String incoherenceFeatureName) {
		this.incoherenceFeatureName = incoherenceFeatureName;
	}
	
	public String getHeadlineAnnotationName() {
		return headlineAnnotationName;
	}
	public void setHeadlineAnnotationName(String headlineAnnotationName) {
		this.headlineAnnotationName = headlineAnnotationName;
	}

	public String getInputAnnotation() {
		return inputAnnotation;
	}
	public void setInputAnnotation(String inputAnnotation) {
		this.inputAnnotation = inputAnnotation;
	}
	
	public String getInputAnnotationSetName() {
		return inputAnnotationSetName;
	}
	/**
	 * An empty name is stored as null.
	 */
	public void setInputAnnotationSetName(String inputAnnotationSetName) {
		if ((inputAnnotationSetName == null) || (inputAnnotationSetName.length() == 0))
			this.inputAnnotationSetName = null;
		else
			this.inputAnnotationSetName = inputAnnotationSetName;
	}

	public String getOutputAnnotationSetName() {
		return outputAnnotationSetName;
	}
	/**
	 * An empty name is stored as null.
	 */
	public void setOutputAnnotationSetName(String outputAnnotationSetName) {
		if ((outputAnnotationSetName == null) || (outputAnnotationSetName.length() == 0))
			this.outputAnnotationSetName = null;
		else
			this.outputAnnotationSetName = outputAnnotationSetName;
	}
	
	public String getStoryAnnotationName() {
		return storyAnnotationName;
	}
	public void setStoryAnnotationName(String storyAnnotationName) {
		this.storyAnnotationName = storyAnnotationName;
	}
	
	public String getVectorFeatureName() {
		return vectorFeatureName;
	}
	public void setVectorFeatureName(String vectorFeatureName) {
		this.vectorFeatureName = vectorFeatureName;
	}
	
	public String getWordAnnotation() {
		return wordAnnotation;
	}
	public void setWordAnnotation(String wordAnnotation) {
		this.wordAnnotation = wordAnnotation;
	}
	public String getMeanVectorFeatureName() {
		return meanVectorFeatureName;
	}
	public void setMeanVectorFeatureName(String meanVectorFeatureName) {
		this.meanVectorFeatureName = meanVectorFeatureName;
	}
	
	
}
