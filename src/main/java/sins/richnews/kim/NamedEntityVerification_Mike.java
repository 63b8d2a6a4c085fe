/*
 * Checks named entities found in a speech transcript against web pages attached to its topical
 * segments, and writes a confidence value onto each entity as a decimal string. init creates four
 * hidden GATE resources: tokeniser, sentence splitter, POS tagger and morphological analyser. For
 * each segment, stem runs them over the attached page into webPageAnnotationSetName. execute then
 * compares the "root" of the page's tokens with the roots inside each transcript entity, copies
 * inst, class, text and type from a matching web entity, and scores the rest by the size of their
 * "matches" list. init must run before execute, and cleanUp deletes the helper resources.
 */
package sins.richnews.kim;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.Gate;
import gate.Resource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.AbstractProcessingResource;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.util.Err;
import gate.util.InvalidOffsetException;
import gate.util.Out;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sins.richnews.util.AnnotationHelper;

/**
 * Configured through the bean setters below; asrEntitiyTypes and webEntityTypes hold annotation
 * type names, each cast to String when read.
 */
public class NamedEntityVerification_Mike extends AbstractLanguageAnalyser {
  
 private final static boolean DEBUG = true;
  
 /**
  * Stored as the confidence value of a web entity already paired with a transcript entity;
  * addConfidenceScoresForEntitiesInWebPage skips any entity whose confidence feature is non-null,
  * so the flag keeps that web entity from being scored again.
  */
 public static final String IGNORE_ENTITY_FLAG = "IGNORE_THIS_ENTITY";
  
 //processing resources needed for stemming the web page
 private AbstractProcessingResource tokeniser;

 /**
  * The four pipeline resources are created once in init and reused for every web page; stem points
  * each of them at the current page before running it.
  */
 private AbstractProcessingResource sentenceSplitter;

 private AbstractProcessingResource posTagger;

 private AbstractProcessingResource morphologicalAnalyzer;

 //configurable parameters
 private List asrEntitiyTypes;

 private List webEntityTypes;

 /**
  * Names the transcript's annotation set, where null selects the default set; the setter turns an
  * empty string into null.
  */
 private String annotationSetName;

 /**
  * stem writes tokens, sentences, POS tags and roots of each web page into this set, and every web
  * lookup reads from it.
  */
 private String webPageAnnotationSetName;

 /**
  * Type of the segment annotations; each one may carry its web Document under
  * associatedDocumentFeature.
  */
 private String segmentAnnotation;

 private String associatedDocumentFeature;

 /**
  * Feature key for the score, which is always stored as a String such as "0.75".
  */
 private String confidenceFeatureName;

 /**
  * One score per case: transcript entity paired with a web entity, transcript entity whose roots
  * occur among web tokens without such a pair, web entity whose roots occur among transcript
  * tokens, and 1, 2 or more "matches" for entities found in only one source.
  */
 private double confidenceForEntityToEntityMatches, confidenceForDualSourceASREntities,
    confidenceForDualSourceWebEntities, confidenceForSingleOccurenceWebEntities,
    confidenceForTwoOccurenceWebEntities,
    confidenceForThreePlusOccurenceWebEntities, confidenceForSingleOccurenceASREntities,
    confidenceForTwoOccurenceASREntities,confidenceForThreePlusOccurenceASREntities;

 /**
  * The hidden attribute keeps the helper resources out of GATE's visible resource lists; a failure
  * to create any of them propagates as ResourceInstantiationException.
  */
 public Resource init() throws ResourceInstantiationException {

  FeatureMap hiddenAttributeFeature = Factory.newFeatureMap();
  Gate.setHiddenAttribute(hiddenAttributeFeature, true);

  tokeniser = (AbstractProcessingResource) Factory.createResource(
    "gate.creole.tokeniser.DefaultTokeniser", Factory.newFeatureMap(),
    hiddenAttributeFeature);
  sentenceSplitter = (AbstractProcessingResource)
    Factory.createResource("gate.creole.splitter.SentenceSplitter",
    Factory.newFeatureMap(), hiddenAttributeFeature);
  posTagger = (AbstractProcessingResource)
    Factory.createResource("gate.creole.POSTagger", Factory.newFeatureMap(),
    hiddenAttributeFeature);
  morphologicalAnalyzer = (AbstractProcessingResource)
    Factory.createResource("gate.creole.morph.Morph",
    Factory.newFeatureMap(), hiddenAttributeFeature);

  return this;
 }

 /**
  * After this call stem cannot run until init creates the helpers again.
  */
 public void cleanUp() {
  Factory.deleteResource(tokeniser);
  Factory.deleteResource(sentenceSplitter);
  Factory.deleteResource(posTagger);
  Factory.deleteResource(morphologicalAnalyzer);
 }

 /**
  * Transcript entities of segments without a web page, or whose roots match no web token, are
  * gathered across all segments and scored by count only after the loop.
  */
 public void execute() throws ExecutionException {
  List entitiesNotFoundInWebPage = new ArrayList();

  AnnotationSet asrAnnotationSet = document.getAnnotations(annotationSetName);
  AnnotationSet topicalSegments = asrAnnotationSet.get(segmentAnnotation);
  // Returns before any scoring, so no entity in the document gets a confidence feature.
  if(topicalSegments == null)  {
   System.out.println("Warning: no segments found in: " + document.getName());
   return;
  }

  Iterator topicalSegmentAnnotationIterator = topicalSegments.iterator();
  while(topicalSegmentAnnotationIterator.hasNext()) {
   Annotation currentSegment = (Annotation) topicalSegmentAnnotationIterator.next();
   List entitiesInSegment = getAllEntities(currentSegment);
   // Returns null when the segment has no attached page; otherwise the page has just been run
   // through the stemming pipeline.
   Document webDocument = getStemmedWebDocument(currentSegment);

   if(webDocument == null) {
    entitiesNotFoundInWebPage.addAll(entitiesInSegment);
    continue;
   }

   Iterator entityIterator = entitiesInSegment.iterator();
   while(entityIterator.hasNext()) {
    Annotation currentEntity = (Annotation) entityIterator.next();
    // Both this test and getWebAnnotation scan the web tokens with the same matches check;
    // getWebAnnotation then looks for a web entity overlapping the first matching token.
    if(occursInDocument(currentEntity, asrAnnotationSet, webDocument)) {
     System.out.println("Found " + currentEntity + " in WEB page." );
     Annotation correspondingWebAnnotation = getWebAnnotation(currentEntity, asrAnnotationSet, webDocument);
     if(correspondingWebAnnotation == null) {
      System.out.println("No corresponding web entity found for " + currentEntity);
      // String concatenation stores the double as text, e.g. 0.6 becomes "0.6".
      currentEntity.getFeatures().put(confidenceFeatureName, "" + confidenceForDualSourceASREntities);
     }
     else {
      System.out.println("Corresponding web entity found");
      copyKIMFeatures(correspondingWebAnnotation, currentEntity, webDocument);
      currentEntity.getFeatures().put(confidenceFeatureName, "" + confidenceForEntityToEntityMatches);
      // Marking the web entity here, before the web pass below, is what makes that pass skip it.
      correspondingWebAnnotation.getFeatures().put(confidenceFeatureName, IGNORE_ENTITY_FLAG);
     }
    }
    else {
     entitiesNotFoundInWebPage.add(currentEntity);
    }
   }
   //web entities with no entity to entity match
   addConfidenceScoresForEntitiesInWebPage(webDocument);
  }
  
  
  addConfidenceBasedOnSRTOnly(entitiesNotFoundInWebPage);
 }

 /**
  * inst and class are copied only when present, so an existing value on the destination survives a
  * missing source value; text and type are always overwritten, and type becomes the web
  * annotation's type.
  */
 private void copyKIMFeatures(Annotation source, Annotation destination, Document sourceDocument) throws ExecutionException {
  String inst =  (String) source.getFeatures().get("inst");
  if(inst != null) {
   destination.getFeatures().put("inst", inst);
  }
  String classFeature  = (String) source.getFeatures().get("class");
  if(classFeature != null) {
   destination.getFeatures().put("class", classFeature);
  }

  String webText = getSpannedText(source, sourceDocument);
  destination.getFeatures().put("text", webText);
  destination.getFeatures().put("type", source.getType());
  
  System.out.println("Web features succesfully copied to MUSE entity from '" + webText + "'");
 }

 /**
  * Reads the page text between the annotation's start and end offsets; an offset outside the
  * content is rethrown as ExecutionException.
  */
 private String getSpannedText(Annotation annotation, Document annotationDocument) throws ExecutionException {
  try {
   return annotationDocument.getContent().getContent(annotation.getStartNode().getOffset(),
     annotation.getEndNode().getOffset()).toString();
  } catch (InvalidOffsetException ex) {
   ex.printStackTrace();
   throw new ExecutionException("Unexpected problem with offsets in namedentityverification.");
  }
 }

 /**
  * Chooses a score from the "matches" list: null or size 1 gives the single score, size 2 the two
  * score, and any other size the three-plus score, e.g. size 4 gives
  * confidenceForThreePlusOccurenceASREntities.
  */
 private void addConfidenceBasedOnSRTOnly(List entitiesNotFoundInWebPage) {
  Iterator entitiesNotFoundInWebPageIterator = entitiesNotFoundInWebPage.iterator();
  while(entitiesNotFoundInWebPageIterator.hasNext()) {
   Annotation currentEntity = (Annotation) entitiesNotFoundInWebPageIterator.next();
   List matchesList = (List) currentEntity.getFeatures().get("matches");

   if(matchesList == null || matchesList.size() == 1){
    currentEntity.getFeatures().put(confidenceFeatureName, "" + confidenceForSingleOccurenceASREntities);
   }
   else if (matchesList.size() == 2) {
    currentEntity.getFeatures().put(confidenceFeatureName, "" + confidenceForTwoOccurenceASREntities);
   }
   else {
    currentEntity.getFeatures().put(confidenceFeatureName, "" + confidenceForThreePlusOccurenceASREntities);
   }
  }
 }

 /**
  * Checks each web entity of webEntityTypes against the transcript's token roots; entities not
  * found there are scored by count in addConfidenceScores.
  */
 private void addConfidenceScoresForEntitiesInWebPage(Document webPage) throws ExecutionException {
  List entities = getWebPageEntities(webPage);
  List entitiesNotInASR = new ArrayList();
  AnnotationSet asrTokens = document.getAnnotations(annotationSetName).get("Token");
  // Throws and stops execute for the whole document when the transcript has no tokens.
  if(asrTokens == null) {
   throw new ExecutionException("The SRT transcript contains no tokens.");
  }

  Iterator entityIterator = entities.iterator();
  while(entityIterator.hasNext()) {
   Annotation currentEntity = (Annotation) entityIterator.next();
   if(currentEntity.getFeatures().get(confidenceFeatureName) != null) {
    continue;
   }
   else if(!matchesAToken(currentEntity, webPage.getAnnotations(webPageAnnotationSetName), asrTokens)) {
    entitiesNotInASR.add(currentEntity);
   }
   else {
    currentEntity.getFeatures().put(confidenceFeatureName, "" + confidenceForDualSourceWebEntities);
   }
  }

  addConfidenceScores(entitiesNotInASR);
 }

 /**
  * Same count rule as addConfidenceBasedOnSRTOnly, using the web scores: null or 1 match gives
  * single, 2 gives two, any other size gives three-plus.
  */
 private void addConfidenceScores(List entities) {
  Iterator entitiyIterator = entities.iterator();
  while(entitiyIterator.hasNext()) {
   Annotation currentEntity = (Annotation) entitiyIterator.next();
   List matchesList = (List) currentEntity.getFeatures().get("matches");

   if(matchesList == null || matchesList.size() == 1){
    currentEntity.getFeatures().put(confidenceFeatureName, "" + confidenceForSingleOccurenceWebEntities);
   }
   else if (matchesList.size() == 2) {
    currentEntity.getFeatures().put(confidenceFeatureName, "" + confidenceForTwoOccurenceWebEntities);
   }
   else {
    currentEntity.getFeatures().put(confidenceFeatureName, "" + confidenceForThreePlusOccurenceWebEntities);
   }
  }
 }

 /**
  * Linear scan that stops at the first transcript token whose root satisfies matches; the cost
  * grows with the number of transcript tokens times the tokens in the entity.
  */
 private boolean matchesAToken(Annotation entity, AnnotationSet entityAnnotationSet,
     AnnotationSet tokens) throws ExecutionException {
  Iterator tokenIterator = tokens.iterator();
  while(tokenIterator.hasNext()) {
   String currentTokenRoot = (String) ((Annotation)tokenIterator.next()).getFeatures().get("root");
   if(matches(entity, entityAnnotationSet, currentTokenRoot)) {
    return true;
   }
  }
  return false;
 }

 /**
  * Gathers the annotations in the order of webEntityTypes; types with no annotations in the page
  * are skipped.
  */
 private List getWebPageEntities(Document webPage) {
  List entities = new ArrayList();
  Iterator entityIterator = webEntityTypes.iterator();
  while(entityIterator.hasNext()) {
   String currentEntityType = (String) entityIterator.next();
   AnnotationSet currentEntities = webPage.getAnnotations(webPageAnnotationSetName).get(currentEntityType);
   if(currentEntities != null) {
    Iterator currentEntitiesIterator = currentEntities.iterator();
    while(currentEntitiesIterator.hasNext()) {
     entities.add(currentEntitiesIterator.next());
    }
   }
  }
  return entities;
 }

 /**
  * Returns false when the page has no tokens, which also happens when stem found none and returned
  * early.
  */
 private boolean occursInDocument(Annotation currentEntity, AnnotationSet currentEntityAnnotationSet,
     Document webDocument) throws ExecutionException {
  AnnotationSet tokens = webDocument.getAnnotations(webPageAnnotationSetName).get("Token");
  if (tokens == null) {
   //this document has no tokens
   Err.prln("Web document has no tokens");
   return false;
  }

  Iterator tokenIterator = tokens.iterator();
  while (tokenIterator.hasNext()) {
   Annotation tokenAnn = (Annotation) tokenIterator.next();
   String stemmedToken = (String) tokenAnn.getFeatures().get("root");
   if (matches(currentEntity, currentEntityAnnotationSet, stemmedToken)) {
    Out.prln(stemmedToken + " from WEB document occurs in the ASR document (true)");
    return true;
   }
  }
  Out.prln(currentEntity + " from WEB document DOESN't occur in the ASR document (false)");
  return false;
 }

 /**
  * Finds the web entity annotation that overlaps the first web token
  * matching the ASR entity.
  * @param asrAnnotationSet the annotation set containing the entity
  * @return the matching web entity, or null if there is none
  */
 Annotation getWebAnnotation(Annotation asrEntity, AnnotationSet asrAnnotationSet,
     Document webDocument) throws ExecutionException {

  AnnotationSet tokens = webDocument.getAnnotations(webPageAnnotationSetName).get("Token");
  if(tokens == null) {
   return null;
  }
  Iterator tokenIterator = tokens.iterator();
  while(tokenIterator.hasNext()) {
   Annotation currentToken = (Annotation) tokenIterator.next();
   // Only the first token whose root matches is tried; if no entity of webEntityTypes overlaps it,
   // the result is null without checking later tokens.
   if((matches(asrEntity, asrAnnotationSet, (String) currentToken.getFeatures().get("root")))) {
    Annotation matchingAnnotation = findMatchingAnnotation(currentToken, webDocument);
    return matchingAnnotation;
   }
  }
  return null;
 }
 
 /**
  * AnnotationSet.get with two offsets returns the annotations overlapping the token's span, and
  * the first one whose type is in webEntityTypes is returned, in the set's iteration order.
  */
 private Annotation findMatchingAnnotation(Annotation token, Document webDocument) {
  AnnotationSet overlappingAnnotations = webDocument.getAnnotations(webPageAnnotationSetName).get
    (token.getStartNode().getOffset(), token.getEndNode().getOffset());
  if(overlappingAnnotations == null){
   System.out.println("A token does not overlap itself or anything else. This might be a bug.");
   return null;
  }
  Iterator overlappingAnnotationIterator = overlappingAnnotations.iterator();
  while(overlappingAnnotationIterator.hasNext()) {
   Annotation currentAnnotation = (Annotation) overlappingAnnotationIterator.next();
   if(isOneOfTheseTypes(currentAnnotation, this.webEntityTypes)){
    return currentAnnotation;
   }
  }
  return null;
 }

 /**
  * Compares type names by exact, case-sensitive string equality.
  */
 private boolean isOneOfTheseTypes(Annotation annotation, List annotationTypes) {
  Iterator annotationTypesIterator = annotationTypes.iterator();
  while(annotationTypesIterator.hasNext()) {
   if(((String) annotationTypesIterator.next()).equals(annotation.getType())) {
    return true;
   }
  }

  return false;
 }

 /**
  * All parameters are set before any run, and the order of runs matters: the splitter needs
  * tokens, the tagger needs sentences and tokens, and the analyser needs POS tags to add the
  * "root" feature that matches compares.
  */
 private void stem(Document documentToStem) throws ExecutionException {
  System.out.println("About to stem: " + documentToStem.getName());
  try {
   tokeniser.setParameterValue("document", documentToStem);
   sentenceSplitter.setParameterValue("document", documentToStem);
   posTagger.setParameterValue("document", documentToStem);
   morphologicalAnalyzer.setParameterValue("document", documentToStem);

   tokeniser.setParameterValue("annotationSetName", webPageAnnotationSetName);
   sentenceSplitter.setParameterValue("inputASName", webPageAnnotationSetName);
   sentenceSplitter.setParameterValue("outputASName", webPageAnnotationSetName);
   posTagger.setParameterValue("inputASName", webPageAnnotationSetName);
   posTagger.setParameterValue("outputASName", webPageAnnotationSetName);
   morphologicalAnalyzer.setParameterValue("annotationSetName", webPageAnnotationSetName);
  }
  catch (ResourceInstantiationException ex) {
   throw new ExecutionException(ex);
  }

  tokeniser.execute();
  // With no tokens the later stages have nothing to work on, so the page is left without roots and
  // the token lookups in execute find no match.
  if(documentToStem.getAnnotations(webPageAnnotationSetName).get("Token") == null) {
   System.out.println("Warning: This web document contains no tokens: " + documentToStem.getName());
   return;
  }
  sentenceSplitter.execute();
  posTagger.execute();
  morphologicalAnalyzer.execute();
  System.out.println("Stemming complete: " + documentToStem.getName());
 }

 /**
  * The feature value is cast straight to Document, so it must hold a GATE Document or be absent.
  */
 private Document getStemmedWebDocument(Annotation annotation) throws ExecutionException {
  Document webDocument = (Document) annotation.getFeatures().get(associatedDocumentFeature);
  if(webDocument == null) {
   return null;
  }
  stem(webDocument);
  return webDocument;
 }

 /**
  * @return a list of Annotation objects
  */
 private List getAllEntities(Annotation segment) {
  // Offset lookup returns annotations overlapping the segment, so an entity that crosses a segment
  // boundary is gathered for both segments.
  AnnotationSet annotationSet = document.getAnnotations(annotationSetName).get(segment.getStartNode().getOffset(),
      segment.getEndNode().getOffset());
  List entities = new ArrayList();

  Iterator entityTypeIterator = asrEntitiyTypes.iterator();
  while(entityTypeIterator.hasNext()) {
   String currentEntityName = (String) entityTypeIterator.next();
   AnnotationSet currentEntities = annotationSet.get(currentEntityName);
   if(currentEntities != null) {
    addAllAnnotations(currentEntities, entities);
   }
  }
  return entities;
 }

 /**
  * Appends in the set's iteration order; the list may already hold entities of earlier types.
  */
 private void addAllAnnotations(AnnotationSet entitiesToAdd, List entities) {
  Iterator entitiesToAddIterator = entitiesToAdd.iterator();
  while(entitiesToAddIterator.hasNext()){
   entities.add(entitiesToAddIterator.next());
  }
 }

 /**
  * Example: an entity whose token roots are "the", "white", "house" is true for "house" but false
  * for "the", because the first token is skipped when there are two or more; a single-token entity
  * compares its only root. Throws when the set has no tokens or the entity spans none.
  */
 private boolean matches(Annotation entity, AnnotationSet entityAnnotationSet, String word)
   throws ExecutionException {
  AnnotationSet tokens = entityAnnotationSet.get("Token");
  if (tokens == null) {
   throw new ExecutionException("Document containing entity has no tokens.");
  }

  AnnotationSet tokensInEntity = tokens.get(entity.getStartNode().getOffset(), entity.getEndNode().getOffset());
  if (tokensInEntity == null) {
   throw new ExecutionException("Entity does not span any tokens.");
  }
  // Sorting by start offset makes the skipped token the leftmost one in the entity.
  List annotationsInOrder = AnnotationHelper.sortAnnotationsByStartOffset(tokensInEntity);
  if (annotationsInOrder.size() == 1) {
   return ((Annotation) annotationsInOrder.get(0)).getFeatures().get("root").equals(word);
  }
  Iterator annotationIterator = annotationsInOrder.iterator();
  /* Ignore first one */
  annotationIterator.next();

  while (annotationIterator.hasNext()) {
   if (((Annotation) annotationIterator.next()).getFeatures().get("root").
     equals(word)) {
    return true;
   }
  }
  return false;
 }

 /***** Setters and Getters below *****/

 public String getAnnotationSetName() {
  return annotationSetName;
 }

 /**
  * Empty and null both select the default annotation set when execute reads it.
  */
 public void setAnnotationSetName(String annotationSetName) {
  if (annotationSetName == null || annotationSetName.equals("")) {
   this.annotationSetName = null;
  }
  else {
   this.annotationSetName = annotationSetName;
  }
 }

 public List getAsrEntitiyTypes() {
  return asrEntitiyTypes;
 }

 public void setAsrEntitiyTypes(List asrEntitiyTypes) {
  this.asrEntitiyTypes = asrEntitiyTypes;
 }

 public String getAssociatedDocumentFeature() {
  return associatedDocumentFeature;
 }

 public void setAssociatedDocumentFeature(String associatedDocumentFeature) {
  this.associatedDocumentFeature = associatedDocumentFeature;
 }

 public String getConfidenceFeatureName() {
  return confidenceFeatureName;
 }

 public void setConfidenceFeatureName(String confidenceFeatureName) {
  this.confidenceFeatureName = confidenceFeatureName;
 }

 /**
  * Each getter boxes the stored double; each matching setter unboxes its argument, so passing a
  * null Double throws NullPointerException.
  */
 public Double getConfidenceForDualSourceASREntities() {
  return new Double(confidenceForDualSourceASREntities);
 }

 public void setConfidenceForDualSourceASREntities(Double
   confidenceForDualSourceASREntities) {
  this.confidenceForDualSourceASREntities = confidenceForDualSourceASREntities;
 }

 public Double getConfidenceForDualSourceWebEntities() {
  return new Double(confidenceForDualSourceWebEntities);
 }

 public void setConfidenceForDualSourceWebEntities(Double
   confidenceForDualSourceWebEntities) {
  this.confidenceForDualSourceWebEntities = confidenceForDualSourceWebEntities;
 }

 public Double getConfidenceForSingleOccurenceASREntities() {
  return new Double(confidenceForSingleOccurenceASREntities);
 }

 public void setConfidenceForSingleOccurenceASREntities(Double
   confidenceForSingleOccurenceASREntities) {
  this.confidenceForSingleOccurenceASREntities
    = confidenceForSingleOccurenceASREntities;
 }

 public Double getConfidenceForSingleOccurenceWebEntities() {
  return new Double(confidenceForSingleOccurenceWebEntities);
 }

 public void setConfidenceForSingleOccurenceWebEntities(Double
   confidenceForSingleOccurenceWebEntities) {
  this.confidenceForSingleOccurenceWebEntities
    = confidenceForSingleOccurenceWebEntities;
 }

 public Double getConfidenceForThreePlusOccurenceASREntities() {
  return new Double(confidenceForThreePlusOccurenceASREntities);
 }

 public void setConfidenceForThreePlusOccurenceASREntities(Double
   confidenceForThreePlusOccurenceASREntities) {
  this.confidenceForThreePlusOccurenceASREntities = confidenceForThreePlusOccurenceASREntities;
 }

 public Double getConfidenceForThreePlusOccurenceWebEntities() {
  return new Double(confidenceForThreePlusOccurenceWebEntities);
 }

 public void setConfidenceForThreePlusOccurenceWebEntities(Double
   confidenceForThreePlusOccurenceWebEntities) {
  this.confidenceForThreePlusOccurenceWebEntities = confidenceForThreePlusOccurenceWebEntities;
 }

 public Double getConfidenceForTwoOccurenceASREntities() {
  return new Double(confidenceForTwoOccurenceASREntities);
 }

 public void setConfidenceForTwoOccurenceASREntities(Double
   confidenceForTwoOccurenceASREntities) {
  this.confidenceForTwoOccurenceASREntities
    = confidenceForTwoOccurenceASREntities;
 }

 public Double getConfidenceForTwoOccurenceWebEntities() {
  return new Double(confidenceForTwoOccurenceWebEntities);
 }

 public void setConfidenceForTwoOccurenceWebEntities(Double
   confidenceForTwoOccurenceWebEntities) {
  this.confidenceForTwoOccurenceWebEntities
    = confidenceForTwoOccurenceWebEntities;
 }

 public String getSegmentAnnotation() {
  return segmentAnnotation;
 }

 public void setSegmentAnnotation(String segmentAnnotation) {
  this.segmentAnnotation = segmentAnnotation;
 }

 public List getWebEntityTypes() {
  return webEntityTypes;
 }

 public void setWebEntityTypes(List webEntityTypes) {
  this.webEntityTypes = webEntityTypes;
 }

 public String getWebPageAnnotationSetName() {
  return webPageAnnotationSetName;
 }

 /**
  * Same mapping as setAnnotationSetName: an empty name becomes null, which selects the page's
  * default set in stem and in every lookup.
  */
 public void setWebPageAnnotationSetName(String webPageAnnotationSetName) {
  if (webPageAnnotationSetName == null || webPageAnnotationSetName.equals("")) {
   this.webPageAnnotationSetName = null;
  }
  else {
   this.webPageAnnotationSetName = webPageAnnotationSetName;
  }
 }
 
 /**
  * Score given to a transcript entity that was paired with a web entity in execute.
  */
 public Double getConfidenceForEntityToEntityMatches() {
  return new Double (confidenceForEntityToEntityMatches);
 }

 public void setConfidenceForEntityToEntityMatches(Double confidenceForEntityToEntityMatches) {
  this.confidenceForEntityToEntityMatches = confidenceForEntityToEntityMatches;
 }
}
