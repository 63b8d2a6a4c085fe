/*
 * Turns key phrases, stored as numbered features on annotations, into web search queries and
 * writes the returned URLs back onto the same annotations as numbered features. init reads the
 * search key once from an XML file. execute optionally derives a date from the document's ELAN
 * meta-data, builds one quoted date clause from it, and starts one SingleSearchObject thread per
 * key-phrase annotation. Each thread builds its query in searchForURLs and stores the results
 * through addURLsToAnnotation, optionally rewriting each URL first. The threads only read the
 * configuration fields, and execute joins them in start order before returning.
 */
package sins.richnews.websearch;

import com.google.soap.search.GoogleSearch;
import com.google.soap.search.GoogleSearchFault;
import com.google.soap.search.GoogleSearchResult;
import com.google.soap.search.GoogleSearchResultElement;
import com.thoughtworks.xstream.XStream;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.Resource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.util.InvalidOffsetException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * Boolean and Integer parameters are kept as primitives and are boxed or unboxed only in their
 * getters and setters.
 */
public class GoogleSearcher extends AbstractLanguageAnalyser {
    
	private static final boolean DEBUG=true;
    /**
     * Month names indexed like Calendar.MONTH, so 0 is January and 11 is December; number2Month
     * reads this array directly.
     */
    private static final String[] months={
        "January",
        "February",
        "March",
        "April",
        "May",
        "June",
        "July",
        "August",
        "September",
        "October",
        "November",
        "December"
    };
    /**
     * Set on each execute call, or null when no date format is selected or no usable date is
     * found; a null value leaves the date out of every query.
     */
    private Calendar dateOfDocument;
    
    /**
     * Filled by init from the key file and sent with every search; it stays null until init has
     * run.
     */
    private String googleWebAPIKey;
    

    /**
     * How many numbered key-phrase features are appended to each query, counting from
     * numberOfFirstKeyPhrase; with the defaults 1 and 2 the query uses KeyPhrase1 and KeyPhrase2.
     */
    private int maximumNumberOfKeyPhrasesToSearchWith=2;
    /**
     * Passed to the search as its maximum result count, so it bounds how many numbered URL
     * features one annotation receives.
     */
    private int maximumNumberOfURLsToReturn=1;
    /**
     * Placed at the very start of every query, followed by a space.
     */
    private String firstPartOfSearchTerm;
    //Where to look for the key phrases to search with
    private String annotationContainingKeyPhrases;

    /**
     * Prefix of the numbered features that are read as key phrases.
     */
    private String rootOfKeyPhraseFeature="KeyPhrase";
    /**
     * Prefix of the numbered features written with the results; these are numbered from 1 whatever
     * numberOfFirstKeyPhrase is.
     */
    private String rootOfURLFeature="AssociatedURL";

	/**
	 * At most one of these three date flags may be true when a date is found, because
	 * getDateForThisManyDaysBefore throws if more than one is set; they differ only in how day,
	 * month and year are ordered and written.
	 */
	private boolean addBBCDateToSearchFromELANFormat=true;
	private boolean addTimesDateToSearchFromELANFormat=false;
	private boolean addTelegraphDateToSearchFromELANFormat=false;
	
	/**
	 * Only consulted when swapLowToHi is false, since addURLsToAnnotation checks the low-to-hi
	 * swap first.
	 */
	private boolean swapToGuardianPrintablePages=false;
	
	/**
	 * 0 searches only the document's own date; n adds the n preceding days as alternatives joined
	 * with OR.
	 */
	private int includeThisManyPreviousDays=0;
	
	/**
	 * Name of the set holding the key-phrase annotations; the setter stores an empty name as null.
	 */
	private String annotationSetName;
	private int numberOfFirstKeyPhrase=1;
	private boolean swapLowToHi=true;
	
	/**
	 * Must be set before init, which opens it to read the key.
	 */
	private URL urlOfXMLFileContainingGoogleWebAPIKey;

	/**
	 * GoogleSearcher requires a file containing a valid Google Web Api key. This
	 * method returns the URL of that file.
	 */
	public URL getUrlOfXMLFileContainingGoogleWebAPIKey() {
		return urlOfXMLFileContainingGoogleWebAPIKey;
	}

	/**
	 * GoogleSearcher requires a file containing a valid Google Web Api key. Here
	 * you can set the URL of that file.
	 */
	public void setUrlOfXMLFileContainingGoogleWebAPIKey(
			URL urlOfXMLFileContainingGoogleWebAPIKey) {
		this.urlOfXMLFileContainingGoogleWebAPIKey = urlOfXMLFileContainingGoogleWebAPIKey;
	}

	/* If true, "/low/" in the found urls is replaced with "/hi/"*/
	public Boolean getSwapLowToHi() {
		return new Boolean(swapLowToHi);
	}
	/* If true, "/low/" in the found urls is replaced with "/hi/"*/
	public void setSwapLowToHi(Boolean swapLowToHi) {
		this.swapLowToHi = swapLowToHi.booleanValue();
	}

	
	public Boolean getAddBBCDateToSearchFromELANFormat() {
		return new Boolean(addBBCDateToSearchFromELANFormat);
	}
	public void setAddBBCDateToSearchFromELANFormat(
			Boolean addBBCDateToSearchFromELANFormat) {
		this.addBBCDateToSearchFromELANFormat = addBBCDateToSearchFromELANFormat.booleanValue();
	}

	public String getAnnotationContainingKeyPhrases() {
		return annotationContainingKeyPhrases;
	}
	public void setAnnotationContainingKeyPhrases(
			String annotationContainingKeyPhrases) {
		this.annotationContainingKeyPhrases = annotationContainingKeyPhrases;
	}
	public String getFirstPartOfSearchTerm() {
		return firstPartOfSearchTerm;
	}
	public void setFirstPartOfSearchTerm(String firstPartOfSearchTerm) {
		this.firstPartOfSearchTerm = firstPartOfSearchTerm;
	}

	public Integer getIncludeThisManyPreviousDays() {
		return new Integer(includeThisManyPreviousDays);
	}
	public void setIncludeThisManyPreviousDays(Integer includeThisManyPreviousDays) {
		this.includeThisManyPreviousDays = includeThisManyPreviousDays.intValue();
	}
	
	public Resource init() throws ResourceInstantiationException
    {
        // The key file is closed when the try ends.
        try (InputStreamReader fileReader=new InputStreamReader(urlOfXMLFileContainingGoogleWebAPIKey.openStream()))
        {
            // XStream deserializes the whole file as one object, so the file must hold an
            // XStream-encoded string; an IOException leaves the key unset and becomes a
            // ResourceInstantiationException.
            XStream xstream=new XStream();
            googleWebAPIKey=(String)xstream.fromXML(fileReader);
            return this;
        } catch (IOException ex)
        {
            throw new ResourceInstantiationException(ex);
        }
    }
    public Integer getMaximumNumberOfKeyPhrasesToSearchWith() {
		return new Integer(maximumNumberOfKeyPhrasesToSearchWith);
	}
	public void setMaximumNumberOfKeyPhrasesToSearchWith(
			Integer maximumNumberOfKeyPhrasesToSearchWith) {
		this.maximumNumberOfKeyPhrasesToSearchWith = maximumNumberOfKeyPhrasesToSearchWith.intValue();
	}
	public Integer getMaximumNumberOfURLsToReturn() {
		return new Integer(maximumNumberOfURLsToReturn);
	}
	public void setMaximumNumberOfURLsToReturn(Integer maximumNumberOfURLsToReturn) {
		this.maximumNumberOfURLsToReturn = maximumNumberOfURLsToReturn.intValue();
	}
	public String getRootOfKeyPhraseFeature() {
		return rootOfKeyPhraseFeature;
	}
	public void setRootOfKeyPhraseFeature(String rootOfKeyPhraseFeature) {
		this.rootOfKeyPhraseFeature = rootOfKeyPhraseFeature;
	}
	public String getRootOfURLFeature() {
		return rootOfURLFeature;
	}
	public void setRootOfURLFeature(String rootOfURLFeature) {
		this.rootOfURLFeature = rootOfURLFeature;
	}

    public void execute() throws ExecutionException
    {
    	fireStatusChanged("Searching for websites related to "+document.getName()+"...");
    	// The date is looked up only when some date format is wanted; otherwise it is cleared, so
    	// a date left from a previous document cannot reach this document's queries.
    	if (addBBCDateToSearchFromELANFormat || addTimesDateToSearchFromELANFormat || addTelegraphDateToSearchFromELANFormat){
    		findDateOfDocument();
    	}
    	else{
    		dateOfDocument=null;//No point looking for a date
    	}
    	String datePartOfSearch=null;

    	// The date clause is built once here and handed to every thread as a string, so the
    	// threads never touch the calendar.
    	if (dateOfDocument!=null) datePartOfSearch=createDatePartOfSearch();

    	// Every annotation of the configured type in the configured set yields its own search.
    	Iterator annotationsContainingKeyPhrasesIterator=document.getAnnotations(annotationSetName).get(annotationContainingKeyPhrases).iterator();
    	
    	//Start the searches in separate threads and wait for them to finish
    	List singleSearchObjects=new ArrayList();
    	// All threads are started before any is joined, so the searches run at the same time.
    	while (annotationsContainingKeyPhrasesIterator.hasNext()){
    		Annotation currentAnnotation=(Annotation)annotationsContainingKeyPhrasesIterator.next();
    		SingleSearchObject newSearch=new SingleSearchObject(datePartOfSearch,currentAnnotation);
    		singleSearchObjects.add(newSearch);
    		newSearch.start();
    	}
    	Iterator singleSearchObjectsIterator=singleSearchObjects.iterator();
    	while (singleSearchObjectsIterator.hasNext()){
    		SingleSearchObject currentThread=(SingleSearchObject)singleSearchObjectsIterator.next();
    		try {
				// join also makes the thread's stored exception visible here before it is checked.
				currentThread.join();
			} catch (InterruptedException ex) {
				throw new ExecutionException(ex);
			}
			// The first failing thread in start order ends the loop with its exception, and the
			// threads after it are not joined.
			if (currentThread.exception!=null) throw currentThread.exception;
    	}
    }

	/**
	 * Builds the OR-joined date clause. With includeThisManyPreviousDays 1 and a document dated
	 * the 5th, the loop runs for 0 and 1 and gives the quoted date of the 5th, then " OR ", then
	 * the quoted date of the 4th; no separator follows the last day.
	 */
	private String createDatePartOfSearch() throws ExecutionException {
		String datePartOfQuery="";
		
		for (int numberOfDaysBefore=0; numberOfDaysBefore<=includeThisManyPreviousDays; numberOfDaysBefore++){
			datePartOfQuery+=getDateForThisManyDaysBefore(numberOfDaysBefore);
			if (numberOfDaysBefore!=includeThisManyPreviousDays) datePartOfQuery+=" OR ";
		}
		return datePartOfQuery;
	}

	/** If the value of the parameter is zero it returns the date of the document. If
	 * the parameter is 1 it returns the day before, etc*/
	private String getDateForThisManyDaysBefore(int daysBefore) throws ExecutionException{
		// Cloning leaves the document date unchanged across calls. The clone is lenient like the
		// original, so a day of 0 or less rolls into the previous month; for example, day 1 minus
		// 1 becomes the last day of the month before.
		Calendar dateToReturn=(Calendar)dateOfDocument.clone();
		dateToReturn.set(Calendar.DAY_OF_MONTH, dateOfDocument.get(Calendar.DAY_OF_MONTH)-daysBefore);
		// The count is checked on every call because the flags have independent setters and
		// execute only ensures that at least one is true.
		int numberOfDateFormatsSelected=0;
		if (addBBCDateToSearchFromELANFormat) numberOfDateFormatsSelected++;
		if (addTimesDateToSearchFromELANFormat) numberOfDateFormatsSelected++;
		if (addTelegraphDateToSearchFromELANFormat) numberOfDateFormatsSelected++;
		
		if (numberOfDateFormatsSelected>1){
			throw new ExecutionException("Date cannot be set in more than one of BBC, Times and Telegraph formats. Select only one at a time.");
		}
		else if (addBBCDateToSearchFromELANFormat){
			// Day, full month name, a comma and the year, wrapped in double quotes so the search
			// treats it as a phrase.
			String bbcFormatDateString="\""+dateToReturn.get(Calendar.DAY_OF_MONTH)+" "+number2Month(dateToReturn.get(Calendar.MONTH))+", "+dateToReturn.get(Calendar.YEAR)+"\"";

			return bbcFormatDateString;
		}
		else if (addTimesDateToSearchFromELANFormat){
			// Month name, day, a comma and the year, also quoted.
			String timesFormatDateString="\""+number2Month(dateToReturn.get(Calendar.MONTH))+" "+dateToReturn.get(Calendar.DAY_OF_MONTH)+", "+dateToReturn.get(Calendar.YEAR)+"\"";
			return timesFormatDateString;
		}
		else if (addTelegraphDateToSearchFromELANFormat){
			//Calendar.MONTH is zero-based
			String telegraphFormatDateString="\""+getTwoDigitVersion(dateToReturn.get(Calendar.DAY_OF_MONTH))+"/"+getTwoDigitVersion(dateToReturn.get(Calendar.MONTH)+1)+"/"+dateToReturn.get(Calendar.YEAR)+"\"";
			// Day and month are padded to two digits and separated by slashes, with the month
			// index moved up by one; day 7 of month index 2 gives 07/03 followed by the year.
			return telegraphFormatDateString;
		}
		else{//NOT POSSIBLE
			throw new ExecutionException("Date set, but format not selected.There must be a bug in GoogleSearcher");
		}
	}

	/**
	 * Pads 0 to 9 with a leading zero, so 7 gives "07" and 12 stays "12".
	 */
	private String getTwoDigitVersion(int number){
		if (number>=10) return ""+number;
		else return "0"+number;
	}
	/** 0=January, 1=February, etc.*/
	private String number2Month(int numberOfMonth){
		return months[numberOfMonth];
	}

    /**
     * Writes result i, counting from 0, as feature rootOfURLFeature plus i+1; for example, the
     * first result becomes AssociatedURL1. An empty result array adds no features. At most one
     * rewrite applies to each URL, and the low-to-hi swap takes priority.
     */
    private void addURLsToAnnotation(GoogleSearchResultElement[] searchResults, Annotation currentAnnotation) throws ExecutionException {
		FeatureMap features=currentAnnotation.getFeatures();
    	for (int urlIndex=1; urlIndex<=searchResults.length; urlIndex++){//Feature numbers start from 1
    		if (swapLowToHi) features.put(rootOfURLFeature+urlIndex, swapLow2Hi(searchResults[urlIndex-1].getURL()));
    		else if  (swapToGuardianPrintablePages) features.put(rootOfURLFeature+urlIndex, tryToFindPrintableVersion(searchResults[urlIndex-1].getURL()));
    		else features.put(rootOfURLFeature+urlIndex, searchResults[urlIndex-1].getURL());
    	}
    	currentAnnotation.setFeatures(features);
	}
    
    
    /** This method loads the url into a GATE document and looks in the HTML markup for
     * the printable version. If the page cannot be loaded or has no printable version link,
     * the original url is returned
     */
	private String tryToFindPrintableVersion(String url) throws ExecutionException {
		// A null document means the page could not be loaded, and the URL is then kept as it was.
		Document regularGuardianPage=DocumentMatcher.loadDocument(url);
		
		if (regularGuardianPage!=null){
			String newURL=findPrintableVersionURL(regularGuardianPage,url);
			// The temporary document is deleted once its link has been read, so a loaded page is
			// not kept for each rewritten URL.
			Factory.deleteResource(regularGuardianPage);
			return newURL;
		}
		
		return url;
	}

	/** Looks in the HTML markup for the printable version link.
	 * If not found, returns the original url passed as parameter */
	private String findPrintableVersionURL(Document regularGuardianPage, String url) throws ExecutionException {
		if (regularGuardianPage==null) return url;
		// Hyperlinks come from the page's original HTML markup as annotations of type a, whose
		// href feature holds the link target.
		AnnotationSet hyperLinks=regularGuardianPage.getAnnotations("Original markups").get("a");
		if (hyperLinks==null) return url;
		Iterator hyperLinkIterator=hyperLinks.iterator();
		while (hyperLinkIterator.hasNext()){
			Annotation currentAnnotation=(Annotation)hyperLinkIterator.next();
			String textSpannedByAnnotation=getTextSpannedByAnnotation(regularGuardianPage,currentAnnotation);
			// Only an exact, case-sensitive match of the link text counts. The first such link in
			// iteration order wins, and its href is appended to a fixed site prefix.
			if (textSpannedByAnnotation.equals("Printable version")){
				/*There is a "printable version" hyperlink in the page */
				System.out.println("*Switching to: http://www.guardian.co.uk"+currentAnnotation.getFeatures().get("href"));
				return "http://www.guardian.co.uk"+currentAnnotation.getFeatures().get("href");
			}
		}
		return url;
	}

	private static String getTextSpannedByAnnotation(Document document, Annotation annotation) throws ExecutionException {
		try{
			// The offsets come from the annotation's own nodes in the same document; an
			// InvalidOffsetException is reported as an ExecutionException.
			return document.getContent().getContent(annotation.getStartNode().getOffset(),annotation.getEndNode().getOffset()).toString();
		} catch (InvalidOffsetException ex){
			throw new ExecutionException("There must be a bug in GoogleSearcher. This exception should never be thrown.");
		}
	}

//Swap low2Hi
	private String swapLow2Hi(String url) {
		// Only the first occurrence is replaced, and 5 is the length of "/low/"; for example,
		// a/low/b/low/c becomes a/hi/b/low/c.
		int indexOfLow=url.indexOf("/low/");
		if (indexOfLow==-1) return url;//"low" not found in url
		else{
			return url.substring(0,indexOfLow)+"/hi/"+url.substring(indexOfLow+5);
		}
	}

	private GoogleSearchResultElement[] searchForURLs(String datePartOfSearch, 
    										          Annotation annotationContainingKeyWords) throws ExecutionException {

    	// The query is laid out as the first part, the optional date clause, then each key phrase
    	// in double quotes, with every part followed by a space.
    	String query=firstPartOfSearchTerm+" ";
    	if (datePartOfSearch!=null) query+=datePartOfSearch+" ";
    	//Adding the keyPhrases to the query
    	for (int currentKeyPhraseNumber=numberOfFirstKeyPhrase; currentKeyPhraseNumber<=maximumNumberOfKeyPhrasesToSearchWith+numberOfFirstKeyPhrase-1; currentKeyPhraseNumber++){
    		Object keyPhrase=annotationContainingKeyWords.getFeatures().get(rootOfKeyPhraseFeature+currentKeyPhraseNumber);
    		if (keyPhrase==null) break;//No more key phrases available
    		query+="\""+(String)keyPhrase+"\" ";
    	}
		//Creating the search object
    	System.out.println("Google query is:"+query);
        GoogleSearch googleSearchObject=new GoogleSearch();
        googleSearchObject.setKey(googleWebAPIKey);
        googleSearchObject.setQueryString(query);
        googleSearchObject.setMaxResults(maximumNumberOfURLsToReturn);
        GoogleSearchResult googleResultObject;
        //Finally doing the search. We try twice. If it fails we give up
        try {
			// A fault triggers exactly one retry. If the retry also fails, an empty array is
			// returned, so the annotation gets no URL features and the run goes on.
			googleResultObject = googleSearchObject.doSearch();
		} catch (GoogleSearchFault ex) {
			System.out.println("*** Google search failed - making a second attempt ***");
			try{
				googleResultObject = googleSearchObject.doSearch();			
			} catch (GoogleSearchFault exception) {
				System.out.println("Second attempt has failed as well - giving up on this search.");
				return new GoogleSearchResultElement[0];//No results
			}
		}
        return googleResultObject.getResultElements();

	}

	/**
	 * Expects the meta-data value to contain Version_Date=" then a day-month-year date and a
	 * closing quote. A missing piece leaves the date null, so the searches run without it, while
	 * more than one meta-data annotation is an error.
	 */
	private void findDateOfDocument() throws ExecutionException {
		//1. Find the "file meta-data" ELAN tag
		//2. Get its contents and look for the date in the format: Version_Date="<date goes here>"
		AnnotationSet metaDataAnnotations=document.getAnnotations("ELAN").get("File meta-data");
		if (metaDataAnnotations.size()==0){
			dateOfDocument=null;
			return;
		}
		if (metaDataAnnotations.size()!=1){
			throw new ExecutionException("Error. Exactly one meta-data annotation is expected per document, but this is not the case for document: "+document.getName());
		}
		String metaDataValue=(String)((Annotation)metaDataAnnotations.iterator().next()).getFeatures().get("value");
		if (metaDataValue==null){
			dateOfDocument=null;
			return;
		}
		int startOfDate=metaDataValue.indexOf("Version_Date=\"");
		// 14 is the length of the text Version_Date=" so startOfDate moves to the first character
		// of the date.
		if (startOfDate!=-1) startOfDate+=14;
		// The date ends at the next double quote.
		int endOfDate=metaDataValue.indexOf('"',startOfDate);
		if (startOfDate==-1 || endOfDate==-1){
			dateOfDocument=null;
			return;			
		}

		String dateString=metaDataValue.substring(startOfDate, endOfDate);
		System.out.println("Date extracted is: "+dateString);
		// Splits the date into day, three-letter month and year; for example, 7-Mar-yyyy gives day
		// 7 and month code Mar.
		String[] dayMonthYear=dateString.split("-");
		if (dayMonthYear.length!=3){
			dateOfDocument=null;
			return;						
		}
		// Starts from today and then overwrites the day, month and year; the time of day is kept,
		// but none of the date formats prints it.
		dateOfDocument=new GregorianCalendar();//Today's date
		dateOfDocument.setLenient(true);//Allows the DAY_OF_MONTH setter to decrease the month if necessary

		// A bad day, year or month code throws NumberFormatException and clears the date, so a
		// partly set calendar is never used.
		try{
			dateOfDocument.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayMonthYear[0]));
			// threeLetterCodeToMonth returns 1 to 12 while Calendar.MONTH counts from 0, hence the
			// minus 1.
			dateOfDocument.set(Calendar.MONTH, threeLetterCodeToMonth(dayMonthYear[1])-1);
			dateOfDocument.set(Calendar.YEAR, Integer.parseInt(dayMonthYear[2]));
		} catch (NumberFormatException ex){
			dateOfDocument=null;
    		return;
    	}
		System.out.println("Date set as: "+dateOfDocument.toString());
	}
	
									      
											      
	/**
	 * Worker thread for one annotation: it runs the search and writes the URLs. Because run cannot
	 * throw checked exceptions, it keeps any ExecutionException for execute to rethrow after join.
	 */
	class SingleSearchObject extends Thread{
	
    	private Annotation annotation;
		private String datePartOfSearch;
		/**
		 * Stays null on success; execute reads it only after join.
		 */
		ExecutionException exception=null;
	
		SingleSearchObject(String datePartOfSearch, Annotation annotation){
			this.annotation=annotation;
			this.datePartOfSearch=datePartOfSearch;
		}

		public void run(){
			try{
		    	GoogleSearchResultElement[] searchResults=searchForURLs(datePartOfSearch, annotation);		
		    	//Adding the URLs to the current annotation:
		    	addURLsToAnnotation(searchResults,annotation);
			} catch (ExecutionException ex){
				exception=ex;
			}
		}
	}
	
	private int threeLetterCodeToMonth(String code){
		String monthCodes="JanFebMarAprMayJunJulAugSepOctNovDec";
		// Each month takes three characters, so the index divided by 3 plus 1 gives 1 to 12, e.g.
		// "Mar" at index 6 gives 3. An unknown code throws, so the document is left undated.
		int index=monthCodes.indexOf(code);
		// The length check and the multiple-of-3 test reject partial matches: "anF" is found at
		// index 1, and "JanFeb" is found at 0 but is six characters long. A code not found gives
		// -1, which also fails the test.
		if (code.length()!=3 || index%3!=0) throw new NumberFormatException("Not a month: "+code);
		return index/3+1;
	}
	public String getAnnotationSetName() {
		return annotationSetName;
	}
	public void setAnnotationSetName(String annotationSetName) {
		// An empty name is stored as null, so an empty parameter and an unset one select the same
		// annotation set.
		if (annotationSetName!=null && annotationSetName.length()==0) this.annotationSetName=null;
		else this.annotationSetName = annotationSetName;
	}
	public Integer getNumberOfFirstKeyPhrase() {
		return new Integer(numberOfFirstKeyPhrase);
	}
	public void setNumberOfFirstKeyPhrase(Integer numberOfFirstKeyPhrase) {
		// Number of the first key-phrase feature used in queries; the result features are still
		// numbered from 1.
		this.numberOfFirstKeyPhrase = numberOfFirstKeyPhrase.intValue();
	}
	public Boolean getAddTimesDateToSearchFromELANFormat() {
		return new Boolean(addTimesDateToSearchFromELANFormat);
	}
	public void setAddTimesDateToSearchFromELANFormat(
			Boolean addTimesDateToSearchFromELANFormat) {
		this.addTimesDateToSearchFromELANFormat = addTimesDateToSearchFromELANFormat.booleanValue();
	}
	
	public Boolean getSwapToGuardianPrintablePages() {
		return new Boolean(swapToGuardianPrintablePages);
	}
	public void setSwapToGuardianPrintablePages(
			Boolean swapToGuardianPrintablePages) {
		this.swapToGuardianPrintablePages = swapToGuardianPrintablePages.booleanValue();
	}
	public Boolean getAddTelegraphDateToSearchFromELANFormat() {
		return new Boolean(addTelegraphDateToSearchFromELANFormat);
	}
	public void setAddTelegraphDateToSearchFromELANFormat(
			Boolean addTelegraphDateToSearchFromELANFormat) {
		this.addTelegraphDateToSearchFromELANFormat = addTelegraphDateToSearchFromELANFormat.booleanValue();
	}
    
}
