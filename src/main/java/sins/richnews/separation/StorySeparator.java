/*
 * For each input annotation in the current document, builds a new GATE document from the main text
 * of a loaded web page whose name is held in one of the annotation's features. execute first
 * derives an optional media path from the document's source URL, then calls createNewDocument once
 * per annotation. That method finds the page among public language resources and extracts its
 * text. It then fills the new document's features from copied annotation features, surrounding
 * time slots, the media path and shared meta-data. Finally it adds the document to an optional
 * corpus and deletes the page resource. The configuration fields are set through the bean setters
 * and read on every execute call.
 */
package sins.richnews.separation;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Corpus;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.Gate;
import gate.Resource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.util.InvalidOffsetException;

import java.net.URL;
import java.util.Iterator;
import java.util.List;

import sins.richnews.websearch.DocumentMatcher;

public class StorySeparator extends AbstractLanguageAnalyser {

  private static final boolean DEBUG = true;

  private String inputAnnotationName;
  private String inputAnnotationSetName;
  private String matchedDocumentNameFeature;
  private boolean addSeparatedStoryDocumentsAsFeatures;
  private String separatedStoryDocumentFeatureName;
  /**
   * Names of annotation features to copy, each cast to String; copyFeatures iterates it without a
   * null check, so it must be set before any annotation carrying the matched feature is processed.
   */
  private List featuresToCopyToNewDocument;
  /**
   * Optional; when null, created documents are reachable only through the annotation feature, if
   * that is enabled.
   */
  private Corpus corpusToHoldCreatedDocuments;
  /**
   * When null, no media path is computed and no MEDIA_URL feature is written anywhere.
   */
  private URL urlOfMediaFileDirectory;

  // For obtaining the text annotated as being the main body of a given
  // web page
  private String tagOnWebPageDefiningText;
  private String featureOnWebPageDefiningText;
  private String valueOfFeatureOnWebPageDefiningText;

  // For obtaining timing information and meta-data
  private String timeSlotAnnotationSetName;
  /**
   * This set is also where addFeaturesFromMetaDataAnnotation looks for the meta-data annotation.
   */
  private String timeSlotAnnotationName;
  private String timeFeatureName;
  private String metaDataAnnotationName;
  private String metaDataFeatureName;

  /**
   * The source document gets MEDIA_URL before any story is separated, so it and every new document
   * carry the same path.
   */
  public void execute() throws ExecutionException {
    String mediaFileURL = getMediaFileURL();

    if(mediaFileURL != null)
      document.getFeatures().put("MEDIA_URL", mediaFileURL);

    // The setter turns an empty set name into null, so an empty string and null select the same
    // set here.
    AnnotationSet inputAnnotations =
      document.getAnnotations(inputAnnotationSetName).get(inputAnnotationName);

    Iterator inputAnnotationIterator = inputAnnotations.iterator();
    while(inputAnnotationIterator.hasNext()) {
      Annotation currentAnnotation = (Annotation)inputAnnotationIterator.next();
      // Each annotation yields at most one document; annotations lacking the matched-document
      // feature produce nothing.
      createNewDocument(currentAnnotation, mediaFileURL);
    } //while more input annotations
  } //execute()


  // Builds the path of the ".ra" media file whose name root matches that
  // of the ".srt" source file of the current document
  private String getMediaFileURL() throws ExecutionException {
    if(urlOfMediaFileDirectory == null)
      return null;
    String sourceFilePath;
    try {
      // The document must have been created from a URL, since the sourceUrl parameter is cast to
      // URL; a lookup failure is rethrown as ExecutionException.
      sourceFilePath = ((URL)document.getParameterValue("sourceUrl")).getFile();
    }
    catch(ResourceInstantiationException ex) {
      throw new ExecutionException(ex);
    }

    // Example: a file path of "/data/news/bulletin1.srt" gives a root from index 11 up to ".srt"
    // at 20, i.e. "bulletin1", and with a directory path of "/media" the result is
    // "/media/bulletin1.ra".
    int indexOfEndOfFileNameRootPlusOne = sourceFilePath.lastIndexOf(".srt");
    int indexOfStartOfFileNameRoot = sourceFilePath.lastIndexOf("/") + 1;

    // A path with no ".srt", or with ".srt" only before the last slash as in "/a.srt/x", yields
    // null rather than an error.
    if((indexOfStartOfFileNameRoot == -1) ||
       (indexOfEndOfFileNameRootPlusOne == -1) ||
       (indexOfEndOfFileNameRootPlusOne <= indexOfStartOfFileNameRoot)) {
      return null;
    } //if problem with format of file name

    // Only the path part of the directory URL is used, so the result is a plain path without
    // protocol or host.
    return urlOfMediaFileDirectory.getPath() + "/" +
      sourceFilePath.substring(indexOfStartOfFileNameRoot,
                               indexOfEndOfFileNameRootPlusOne) + ".ra";
  } //getMediaFileURL()



  // Creates a new document from the text of the web page named by the
  // matched document feature of currentAnnotation
  private void createNewDocument(Annotation currentAnnotation,
                                 String mediaFileURL) throws ExecutionException {
    String matchedDocumentName = (String)
      currentAnnotation.getFeatures().get(matchedDocumentNameFeature);
    // A missing feature means the annotation was not matched to a page and is skipped silently.
    if(matchedDocumentName == null)
      return;

    Document matchedDocument = findDocument(matchedDocumentName);
    // Unlike a missing feature, a name with no loaded document is an error that aborts execute.
    if(matchedDocument == null)
      throw new ExecutionException
        ("The document " + matchedDocumentName + " is not loaded " +
         " but it should be.");

    Document newDocument;
    try {
      newDocument = Factory.newDocument(getTextFromWebPage(matchedDocument));
    }
    catch(ResourceInstantiationException ex) {
      throw new ExecutionException(ex);
    }

    if(addSeparatedStoryDocumentsAsFeatures)
      currentAnnotation.getFeatures().put(separatedStoryDocumentFeatureName,
                                          newDocument);
    FeatureMap newDocumentFeatures = newDocument.getFeatures();

    // Order matters because put overwrites. StartTime and EndTime replace copied features of the
    // same name, then MEDIA_URL is set, and meta-data pairs come last and win over all earlier
    // keys.
    copyFeatures(currentAnnotation, newDocumentFeatures);
    addTimingInformation(currentAnnotation, newDocumentFeatures);
    if(mediaFileURL != null)
      newDocumentFeatures.put("MEDIA_URL", mediaFileURL);

    addFeaturesFromMetaDataAnnotation(newDocumentFeatures);

    if(corpusToHoldCreatedDocuments != null)
      corpusToHoldCreatedDocuments.add(newDocument);

    // The page is deleted after one use, so if a second annotation names the same page,
    // findDocument no longer sees it and execute throws.
    Factory.deleteResource(matchedDocument);
  } //createNewDocument(Annotation, String)



  // The meta-data feature of the first meta-data annotation is a
  // whitespace separated list of key/value pairs, of the following form:
  //
  //     feat1="val1" feat2="val2" ... featN="valN"
  //
  // Adds each key/value pair to newDocumentFeatures
  private void addFeaturesFromMetaDataAnnotation(FeatureMap newDocumentFeatures)
                            throws ExecutionException {
    // Reads only the first meta-data annotation, and takes it from the time slot set rather than
    // the input set. The same pairs are therefore added to every new document. A document without
    // a meta-data annotation, or one without the meta-data feature, adds none.
    AnnotationSet metaDataAnnotations =
           document.getAnnotations(timeSlotAnnotationSetName).get(metaDataAnnotationName);
    if(metaDataAnnotations.isEmpty())
      return;
    String metaDataFeatures = (String)
           ((Annotation)metaDataAnnotations.iterator().next())
           .getFeatures().get(metaDataFeatureName);
    if(metaDataFeatures == null)
      return;
    int startOfFeatureName;
    int endOfFeatureName;
    int startOfFeatureValue;
    int endOfFeatureValue;

    // Trace for a="1" b="x y": the name runs to '=' at 1, the value starts at 3 and ends at the
    // quote at 4, giving a->1 with i=5. After skipping the space, b's '=' is at 7, its value spans
    // 9 to 12 giving "x y", and i becomes 13, the end. Values may hold spaces but not quotes.
    for(int i = 0; i < metaDataFeatures.length();) {
      if(metaDataFeatures.charAt(i) == ' ' || metaDataFeatures.charAt(i) == '\t') {
        i++;
        continue;
      }
      startOfFeatureName = i;
      // The name is at least one character, so the '=' search starts one past the start; any
      // spaces before '=' become part of the name.
      endOfFeatureName = startOfFeatureName + 1;
      boolean done = false;
      while(!done && endOfFeatureName < metaDataFeatures.length()) {
        if(metaDataFeatures.charAt(endOfFeatureName) == '=')
          done = true;
        else
          endOfFeatureName++;
      }
      // When no '=' is found the scan stops at the length, so this check also rejects a name with
      // no '='.
      if((endOfFeatureName + 1 >= metaDataFeatures.length()) ||
         (metaDataFeatures.charAt(endOfFeatureName + 1) != '"'))
        throw new ExecutionException("Error in format of meta-data: " +
                                     metaDataFeatures);
      startOfFeatureValue = endOfFeatureName + 2;
      endOfFeatureValue = startOfFeatureValue;
      done = false;
      while(!done && endOfFeatureValue < metaDataFeatures.length()) {
        if(metaDataFeatures.charAt(endOfFeatureValue) == '"')
          done = true;
        else
          endOfFeatureValue++;
      }
      // A value whose closing quote is missing runs to the end of the string and is rejected here.
      if(endOfFeatureValue >= metaDataFeatures.length())
        throw new ExecutionException("Error in format of meta-data: " +
                                     metaDataFeatures);

      newDocumentFeatures.put
        (metaDataFeatures.substring(startOfFeatureName, endOfFeatureName),
         metaDataFeatures.substring(startOfFeatureValue, endOfFeatureValue));

      i = endOfFeatureValue + 1;
    } //for
  } //addFeaturesFromMetaDataAnnotation(FeatureMap)



  /**
   * StartTime comes from the slot before the annotation and EndTime from the slot at or after its
   * end; any failure to find both aborts execute.
   */
  private void addTimingInformation(Annotation annotation,
                                    FeatureMap documentFeatures)
                throws ExecutionException {
    AnnotationSet timeSlotAnnotationSet =
      document.getAnnotations(timeSlotAnnotationSetName).get(timeSlotAnnotationName);

    AnnotationPair startAndEndTimeSlot = findTimeStartAndEndTimeSlots
      (annotation, timeSlotAnnotationSet);

    documentFeatures.put
      ("StartTime", startAndEndTimeSlot.annotation1.getFeatures().get(timeFeatureName));
    documentFeatures.put
      ("EndTime", startAndEndTimeSlot.annotation2.getFeatures().get(timeFeatureName));
  } //addTimingInformation



  // Finds the last time slot starting before the annotation and the first
  // time slot starting at or after its end
  public static AnnotationPair findTimeStartAndEndTimeSlots
         (Annotation annotation, AnnotationSet timeSlotAnnotationSet)
         throws ExecutionException {
    long startOfAnnotation = annotation.getStartNode().getOffset();
    long endOfAnnotation = annotation.getEndNode().getOffset();
    // Prints the offsets to standard output on every call, whatever the DEBUG flag holds.
    System.out.println("Start: " + startOfAnnotation +
                       " End: " + endOfAnnotation);
    // Sentinels of -1 and Long.MAX_VALUE let any slot at offset zero or more qualify first.
    // Example: an annotation spanning 100 to 250 with slots starting at 0, 80, 120, 250 and 300
    // gives 80 as start and 250 as end.
    long offsetOfStartTimeSlot = -1;
    Annotation startTimeSlot = null;
    long offsetOfEndTimeSlot = Long.MAX_VALUE;
    Annotation endTimeSlot = null;

    Iterator timeSlotIterator = timeSlotAnnotationSet.iterator();
    while(timeSlotIterator.hasNext()) {
      Annotation currentTimeSlot = (Annotation)timeSlotIterator.next();
      // The comparisons are strict, so among slots sharing one start offset the first one the
      // iterator returns is kept.
      if((currentTimeSlot.getStartNode().getOffset() > offsetOfStartTimeSlot) &&
         (currentTimeSlot.getStartNode().getOffset() < startOfAnnotation)) {
        startTimeSlot = currentTimeSlot;
        offsetOfStartTimeSlot = currentTimeSlot.getStartNode().getOffset();
      }
      if((currentTimeSlot.getStartNode().getOffset() < offsetOfEndTimeSlot) &&
         (currentTimeSlot.getStartNode().getOffset() >= endOfAnnotation)) {
        endTimeSlot = currentTimeSlot;
        offsetOfEndTimeSlot = currentTimeSlot.getStartNode().getOffset();
      }
    } //for each time slot annotation

    // Thrown when no slot starts before the annotation or none starts at or after its end, for
    // example an annotation beginning at offset 0.
    if((startTimeSlot == null) || (endTimeSlot == null))
      throw new ExecutionException("Can't find a time slot for an annotation");
    // annotation1 carries the start slot and annotation2 the end slot, as addTimingInformation
    // reads them.
    return new AnnotationPair(startTimeSlot, endTimeSlot);
  } //findTimeStartAndEndTimeSlots



  private void copyFeatures(Annotation sourceAnnotation,
                            FeatureMap documentFeatures) {
    Iterator featureNameIterator = featuresToCopyToNewDocument.iterator();
    while(featureNameIterator.hasNext()) {
      String nameOfCurrentFeature = (String) featureNameIterator.next();
      // A feature whose value is not a String raises ClassCastException here.
      String valueOfCurrentFeature = (String)
         sourceAnnotation.getFeatures().get(nameOfCurrentFeature);
      // Null values are skipped, so absent features never put null keys into the new document.
      if(valueOfCurrentFeature != null)
        documentFeatures.put(nameOfCurrentFeature, valueOfCurrentFeature);
    } //for each feature to copy to the new document
  } //copyFeatures(Annotation, FeatureMap)



  private String getTextFromWebPage(Document webPageDocument)
                 throws ExecutionException {
    Annotation annotationMarkingTextOnWebPage = DocumentMatcher.getAnnotationMarkingMainStoryText
      (webPageDocument, tagOnWebPageDefiningText, featureOnWebPageDefiningText,
       valueOfFeatureOnWebPageDefiningText, true);

    // When no annotation marks the main text, the page's whole content is used instead.
    if(annotationMarkingTextOnWebPage == null)
      return webPageDocument.getContent().toString();

    try {
      // The new document's text is exactly the span between the marking annotation's start and end
      // offsets.
      return webPageDocument.getContent().getContent
        (annotationMarkingTextOnWebPage.getStartNode().getOffset(),
         annotationMarkingTextOnWebPage.getEndNode().getOffset()).toString();
    }
    catch(InvalidOffsetException ex) {
      throw new ExecutionException(ex);
    }
  } //getTextFromWebPage(Document)



  /**
   * Linear search over public language resources by name; the first match wins, and a non-document
   * resource with that name raises ClassCastException.
   */
  private Document findDocument(String documentName) {
    Iterator languageResourceIterator =
      Gate.getCreoleRegister().getPublicLrInstances().iterator();

    while(languageResourceIterator.hasNext()) {
      Resource languageResource =
        (Resource) languageResourceIterator.next();
      if(languageResource.getName().equals(documentName))
        return (Document) languageResource;
    } //while more instances of LanguageResource exist

    return null;
  } //findDocument(String)



  public Corpus getCorpusToHoldCreatedDocuments() {
    return corpusToHoldCreatedDocuments;
  }
  public void setCorpusToHoldCreatedDocuments(Corpus corpusToHoldCreatedDocuments) {
    this.corpusToHoldCreatedDocuments = corpusToHoldCreatedDocuments;
  }


  public String getFeatureOnWebPageDefiningText() {
    return featureOnWebPageDefiningText;
  }
  public void setFeatureOnWebPageDefiningText(String featureOnWebPageDefiningText) {
    this.featureOnWebPageDefiningText = featureOnWebPageDefiningText;
  }



  public List getFeaturesToCopyToNewDocument() {
    return featuresToCopyToNewDocument;
  }
  /**
   * Stores the caller's list itself, so later changes to it show up in later runs.
   */
  public void setFeaturesToCopyToNewDocument(List featuresToCopyToNewDocument) {
    this.featuresToCopyToNewDocument = featuresToCopyToNewDocument;
  }


  public String getInputAnnotationName() {
    return inputAnnotationName;
  }
  public void setInputAnnotationName(String inputAnnotationName) {
    this.inputAnnotationName = inputAnnotationName;
  }


  public String getInputAnnotationSetName() {
    return inputAnnotationSetName;
  }
  /**
   * Empty names are normalised to null so both mean the same annotation set.
   */
  public void setInputAnnotationSetName(String inputAnnotationSetName) {
    if((inputAnnotationSetName != null) &&
       inputAnnotationSetName.length() == 0)
      this.inputAnnotationSetName = null;
    else
      this.inputAnnotationSetName = inputAnnotationSetName;
  }


  public String getMatchedDocumentNameFeature() {
    return matchedDocumentNameFeature;
  }
  public void setMatchedDocumentNameFeature(String matchedDocumentNameFeature) {
    this.matchedDocumentNameFeature = matchedDocumentNameFeature;
  }


  public String getTagOnWebPageDefiningText() {
    return tagOnWebPageDefiningText;
  }
  public void setTagOnWebPageDefiningText(String tagOnWebPageDefiningText) {
    this.tagOnWebPageDefiningText = tagOnWebPageDefiningText;
  }


  public String getTimeFeatureName() {
    return timeFeatureName;
  }
  public void setTimeFeatureName(String timeFeatureName) {
    this.timeFeatureName = timeFeatureName;
  }


  public String getTimeSlotAnnotationName() {
    return timeSlotAnnotationName;
  }
  public void setTimeSlotAnnotationName(String timeSlotAnnotationName) {
    this.timeSlotAnnotationName = timeSlotAnnotationName;
  }


  public String getTimeSlotAnnotationSetName() {
    return timeSlotAnnotationSetName;
  }
  public void setTimeSlotAnnotationSetName(String timeSlotAnnotationSetName) {
    this.timeSlotAnnotationSetName = timeSlotAnnotationSetName;
  }


  public URL getUrlOfMediaFileDirectory() {
    return urlOfMediaFileDirectory;
  }
  /**
   * Only this URL's path is used when building media file paths.
   */
  public void setUrlOfMediaFileDirectory(URL urlOfMediaFileDirectory) {
    this.urlOfMediaFileDirectory = urlOfMediaFileDirectory;
  }


  public String getValueOfFeatureOnWebPageDefiningText() {
    return valueOfFeatureOnWebPageDefiningText;
  }
  public void setValueOfFeatureOnWebPageDefiningText
                (String valueOfFeatureOnWebPageDefiningText) {
    this.valueOfFeatureOnWebPageDefiningText = valueOfFeatureOnWebPageDefiningText;
  }


  public String getMetaDataAnnotationName() {
    return metaDataAnnotationName;
  }
  public void setMetaDataAnnotationName(String metaDataAnnotationName) {
    this.metaDataAnnotationName = metaDataAnnotationName;
  }


  public String getMetaDataFeatureName() {
    return metaDataFeatureName;
  }
  public void setMetaDataFeatureName(String metaDataFeatureName) {
    this.metaDataFeatureName = metaDataFeatureName;
  }


  public Boolean getAddSeparatedStoryDocumentsAsFeatures() {
    // Wraps the primitive flag so the parameter is exposed as a Boolean.
    return new Boolean(addSeparatedStoryDocumentsAsFeatures);
  }
  public void setAddSeparatedStoryDocumentsAsFeatures(Boolean addSeparatedStoryDocumentsAsFeatures) {
    // Auto-unboxing means passing null throws NullPointerException.
    this.addSeparatedStoryDocumentsAsFeatures = addSeparatedStoryDocumentsAsFeatures;
  }


  public String getSeparatedStoryDocumentFeatureName() {
    return separatedStoryDocumentFeatureName;
  }
  public void setSeparatedStoryDocumentFeatureName
                (String separatedStoryDocumentFeatureName) {
    this.separatedStoryDocumentFeatureName = separatedStoryDocumentFeatureName;
  }


} //StorySeparator
