package sins.richnews.keywords;

import java.util.ArrayList;
import java.util.List;

/**
 * An object that represents a noun phrase that is a candidate
 * to be a keyword.
 */
class CandidatePhrase implements Comparable
{

	/**
	 * When true, it prints some 
	 * debugging messages during a run.
	 */
	private final static boolean DEBUG = false;

	/**
	 * A pointer to the KeyPhraseExtractor that represents
	 * the PR relevant to this phrase, which keeps the tf-idf
	 * scores for each of the words that comprise this phrase
	 */
	private KeyPhraseExtractor theKeyPhraseExtractor;

	/**
	 * The actual text type of the phrase
	 */
	private String phrase;

	/**
	 * List of All Token Indices. Extracted from the GATE
	 * structures
	 */
	private List startTokenIndices;
	/**
	 * Parallel to startTokenIndices: entry i of both lists is one occurrence, and addNewOccurence
	 * keeps them the same length.
	 */
	private List endTokenIndices;
	
	
	/**
	 * Number of phrases in the current document (used for
	 * computing the TD score)
	 */
	private int numberOfPhrasesInCurrentDocument;

	/**
	 * The tf-idf score of the phrase itself
	 */
	private double tfidfScore;

	/**
	 * @return The number of times this phrase occurs in the
	 * verrent document
	 */
	int numberOfOccurences()
	{
		// The constructor always adds one occurrence, so this is never below 1.
		return startTokenIndices.size();
	}
	
	List startIndices()
	{
		return startTokenIndices;
	}

	List endIndices()
	{
		return endTokenIndices;
	}
	
	/**
	 * @return Number of tokens in the current phrase. 
	 * Note that the structure of the index representation
	 * requires that all startIndex / endIndex pairs
	 * in this structure represent spans of the same number of tokens
	 */
	int lengthOfPhrase()
	{
		// The end index is inclusive: start 4 and end 6 give 3 tokens. Only the first occurrence
		// is read, since all spans share one length.
		return ((Integer)endTokenIndices.get(0)).intValue()+1 -
			((Integer)startTokenIndices.get(0)).intValue();
	}
	

	/**
	 * Creates a new candidate phrase with one occurence
	 * in the current document.
	 */
	CandidatePhrase(
		KeyPhraseExtractor parent, 
		String phrase, 
		int firstStartTokenIndex,
		int firstEndTokenIndex,
		int numberOfPhrasesInCurrentDocument)
	{
		this.theKeyPhraseExtractor = parent;
		this.phrase = phrase;
		startTokenIndices = new ArrayList();
		endTokenIndices = new ArrayList();
		addNewOccurence(firstStartTokenIndex, firstEndTokenIndex);
		// Setting this after addNewOccurence does no harm, because the score is computed lazily,
		// only when first asked for.
		this.numberOfPhrasesInCurrentDocument =
			numberOfPhrasesInCurrentDocument;
	}

	/**
	 * @return the tf-idf score of this phrase,
	 * the product of the tf-score for the document in which
	 * it was found multiplied by the idf-score for the overall
	 * collection. The score is recomputed only after a new
	 * occurence has been added.
	 */
	double tfidfScore()
	{
		// -1 marks the score as out of date. addNewOccurence sets it, including the call in the
		// constructor, so the first call always computes.
		if(tfidfScore == -1)
			updateTFIDFScore();
		return tfidfScore;
	}

	/**
	 * re-compute the tfidf score when dirty
	 */
	private void updateTFIDFScore()
	{
		tfidfScore = theKeyPhraseExtractor.tfidfScore(
			phrase,
			startTokenIndices.size(),
			numberOfPhrasesInCurrentDocument);
	}

	/**
	 * Adds a new occurence of this phrase. 
	 */
	void addNewOccurence(
		int phraseStartIndex,
		int phraseEndIndex)
	{
		startTokenIndices.add(new Integer(phraseStartIndex));
		endTokenIndices.add(new Integer(phraseEndIndex));
		tfidfScore = -1;

		if(DEBUG)
			System.out.println("      Occurence number "+
			numberOfOccurences()+
			" of " +
			this.phrase+
			" found between token positions "+
			phraseStartIndex +
			" and "+
			phraseEndIndex);
	}

	/**
	 * Compares another CandidatePhrase to this
	 * one on the basis of their tf-idf scores.
	 */
	public int compareTo(Object otherPhrase)
	{
		// Sorting gives descending score, and on a tie the longer phrase comes first. Both calls
		// may trigger a score computation in the extractor.
		double otherPhrasesTFIDFScore = ((CandidatePhrase)
			otherPhrase).tfidfScore(); 

		double thisPhrasesTFIDFScore =
			tfidfScore();
		
		// Lowest scores last here
		if(thisPhrasesTFIDFScore > otherPhrasesTFIDFScore)
			return -1;

		if(thisPhrasesTFIDFScore < otherPhrasesTFIDFScore)
			return 1;
		
		//If the TFIDF Scores are equal, sort to put the
		// longest phrase first
		if (this.lengthOfPhrase() > 
			((CandidatePhrase)otherPhrase).lengthOfPhrase())
			return -1;

		if (this.lengthOfPhrase() < 
			((CandidatePhrase)otherPhrase).lengthOfPhrase())
			return 1;
					
		else // All equal, signal that explicitly
			return 0;
	}	
}
