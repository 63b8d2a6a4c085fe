/*
 * Scores named-entity annotations in a speech transcript against web pages attached to its topical
 * segments, as a GATE language analyser. For each segment, execute collects the transcript
 * entities inside it and runs a private tokeniser, sentence splitter, POS tagger and morphological
 * analyser over the web document that segment carries. It then stores that page's set of token
 * roots as a document feature. A transcript entity counts as found when at least half its tokens'
 * roots are in that set; it then takes features from the web entity sharing the most roots, and
 * that web entity is flagged so the later web-page scoring skips it. Remaining web entities and
 * all unfound transcript entities get confidence strings chosen by whether the other source holds
 * their roots, or by the size of their "matches" list.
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
import gate.util.InvalidOffsetException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import sins.richnews.util.AnnotationHelper;
import sins.richnews.util.Logging;

/**
 * Works on the transcript held in the inherited document field; init must run before execute so
 * the four sub-resources exist.
 */
public class NamedEntityVerification extends AbstractLanguageAnalyser {

    private static final Logger logger = Logging.getLogger(NamedEntityVerification.class.getName(), Level.FINE);

    /**
     * A compile-time constant, so the guarded info and fine tracing in the matching methods always
     * runs.
     */
    private static final boolean DEBUG = true;
    /**
     * Written as the confidence value of a web entity once a transcript entity has been paired
     * with it; the web scoring pass skips any entity whose confidence feature is already set, so
     * flagged ones keep this string instead of a number.
     */
    public static final String IGNORE_ENTITY_FLAG = "IGNORE_THIS_ENTITY";

    /**
     * Four pipeline stages owned by this analyser: created in init, deleted in cleanUp, and
     * re-pointed at each web document by stem before they run.
     */
    private AbstractProcessingResource tokeniser;
    private AbstractProcessingResource sentenceSplitter;
    private AbstractProcessingResource posTagger;
    private AbstractProcessingResource morphologicalAnalyzer;

    /**
     * Annotation types read as entities from the transcript set inside each segment;
     * webEntityTypes lists the types read from the web page set.
     */
    private List asrEntitiyTypes;
    private List webEntityTypes;
    /**
     * Transcript set holding the segments, the entities and the Token annotations whose "root"
     * feature drives all matching; an empty name is stored as null.
     */
    private String annotationSetName;
    /**
     * Set in each web document that the pipeline stages write into and from which web tokens and
     * entities are read.
     */
    private String webPageAnnotationSetName;
    private String segmentAnnotation;
    
    /**
     * Name of the segment feature whose value must be a gate Document, the web page for that
     * segment.
     */
    private String associatedDocumentFeature;
    /**
     * Feature written on transcript and web entities alike; every value is a string, either a
     * number made with "" + double or IGNORE_ENTITY_FLAG.
     */
    private String confidenceFeatureName;

    /**
     * Given to a transcript entity that occurs in the page and is paired with a web entity by
     * getWebAnnotation.
     */
    private double confidenceForEntityToEntityMatches;

    /**
     * Given to a transcript entity that occurs in the page when no web entity shares any of its
     * roots.
     */
    private double confidenceForDualSourceASREntities;
   
    /**
     * Given to an unflagged web entity whose token roots are at least half present in the
     * transcript.
     */
    private double confidenceForDualSourceWebEntities;
 
    /**
     * These three grade web entities not found in the transcript: no "matches" list or one entry,
     * two entries, or anything else.
     */
    private double confidenceForSingleOccurenceWebEntities;

    private double confidenceForTwoOccurenceWebEntities;
 
    private double confidenceForThreePlusOccurenceWebEntities;

    /**
     * These three grade transcript entities not found in their page, or whose segment has no page,
     * using the same "matches" list sizes.
     */
    private double confidenceForSingleOccurenceASREntities;

    private double confidenceForTwoOccurenceASREntities;

    private double confidenceForThreePlusOccurenceASREntities;

    /**
     * Builds the four stages with empty parameter maps and the hidden flag set in their features;
     * their document and annotation set parameters are set later, per web page, in stem.
     */
    public Resource init() throws ResourceInstantiationException {
        FeatureMap hiddenAttributeFeature = Factory.newFeatureMap();
        Gate.setHiddenAttribute(hiddenAttributeFeature, true);
        tokeniser = (AbstractProcessingResource) Factory.createResource("gate.creole.tokeniser.DefaultTokeniser",
                Factory.newFeatureMap(), hiddenAttributeFeature);
        sentenceSplitter = (AbstractProcessingResource) Factory.createResource("gate.creole.splitter.SentenceSplitter",
                Factory.newFeatureMap(), hiddenAttributeFeature);
        posTagger = (AbstractProcessingResource) Factory.createResource("gate.creole.POSTagger",
                Factory.newFeatureMap(), hiddenAttributeFeature);
        morphologicalAnalyzer = (AbstractProcessingResource) Factory.createResource("gate.creole.morph.Morph",
                Factory.newFeatureMap(), hiddenAttributeFeature);
        return this;
    }

    /**
     * Releases the stages made in init.
     */
    public void cleanUp() {
        Factory.deleteResource(tokeniser);
        Factory.deleteResource(sentenceSplitter);
        Factory.deleteResource(posTagger);
        Factory.deleteResource(morphologicalAnalyzer);
    }

    public void execute() throws ExecutionException {
        // Collects unfound transcript entities across all segments; they are scored once, after
        // every segment has been handled.
        List entitiesNotFoundInWebPage = new ArrayList();

        AnnotationSet asrAnnotationSet = document.getAnnotations(annotationSetName);

        AnnotationSet topicalSegments = asrAnnotationSet.get(segmentAnnotation);
        // With no segment annotations nothing is scored at all, not even the transcript-only
        // fallback.
        if (topicalSegments == null) {
            logger.warning("No topical segments found in: " + document.getName());
            return;
        }
        //loop through each topical segment
        for (Iterator topicalSegmentAnnotationIterator = topicalSegments.iterator(); topicalSegmentAnnotationIterator.hasNext();) {
            Annotation currentSegment = (Annotation) topicalSegmentAnnotationIterator.next();
            List entitiesInSegment = getAllEntities(currentSegment);

            // Runs the full pipeline on the attached page and adds its tokenRootSet feature, so
            // the page is changed in place.
            Document webDocument = getStemmedWebDocument(currentSegment);

           // A segment without a page sends all its entities to the transcript-only scoring and
           // skips web scoring for that segment.
           if(webDocument==null){
               entitiesNotFoundInWebPage.addAll(entitiesInSegment);
               continue;
           }

            //look in the segment, are there any entities that occur in this page?
            for (Iterator entityIterator = entitiesInSegment.iterator(); entityIterator.hasNext();) {
                Annotation currentEntity = (Annotation) entityIterator.next();

                // True when at least half of this entity's token roots appear anywhere in the
                // page.
                if (occursInDocument(currentEntity, asrAnnotationSet, webDocument)) {
                    logger.info("[" + getSpannedText(currentEntity,document) + "] OCCURS in WEB page " + webDocument.getName());

                    // before we add 1 to the confidence score we must check if KIM also annotated the entity
                    Annotation correspondingWebAnnotation = getWebAnnotation(currentEntity,asrAnnotationSet,webDocument);                    
                    // Null means no web entity of the configured types shares even one root with
                    // this entity, so only the dual-source score applies.
                    if(correspondingWebAnnotation == null){
                        logger.info("No KIM annotation found for " + getSpannedText(currentEntity,document)+". Adding confidence "+confidenceForDualSourceASREntities);
                        currentEntity.getFeatures().put(confidenceFeatureName, "" + confidenceForDualSourceASREntities);
                    }else{
                        logger.info("For the ASR entity [" + getSpannedText(currentEntity,document) + "]" + " FOUND Web entity [" + getSpannedText(correspondingWebAnnotation,webDocument) + "].");
                        // Copies inst, class, the web text and the web annotation type onto the
                        // transcript entity before its confidence is set.
                        copyKIMFeatures(correspondingWebAnnotation,currentEntity,webDocument);
                        currentEntity.getFeatures().put(confidenceFeatureName, "" + confidenceForEntityToEntityMatches);
                        // Flagging the web side here is what lets the page scoring below leave
                        // this entity out.
                        correspondingWebAnnotation.getFeatures().put(confidenceFeatureName, IGNORE_ENTITY_FLAG);
                    }
                } else {
                    logger.info("[" + getSpannedText(currentEntity,document) + "] DOESN'T APPEAR in WEB page " + webDocument.getName());

                    entitiesNotFoundInWebPage.add(currentEntity);
                }

            }
            // Must follow the entity loop: only then are paired web entities flagged, so they are
            // not scored twice.
            addConfidenceScoresForEntitiesInWebPage(webDocument);

        }

        addConfidenceBasedOnSRTOnly(entitiesNotFoundInWebPage);

    }

    /**
     * Copies inst and class only when the web entity has them, so existing values on the
     * destination survive otherwise; text and type are always overwritten, and text becomes a
     * placeholder when the web offsets are invalid.
     */
    private void copyKIMFeatures(Annotation source, Annotation destination, Document sourceDocument) throws ExecutionException{
        String inst = (String)source.getFeatures().get("inst");
        if(inst!=null)
            destination.getFeatures().put("inst",inst);
        String classFeature = (String)source.getFeatures().get("class");
        if(classFeature!=null)
            destination.getFeatures().put("class",classFeature);
        String webText = getSpannedText(source, sourceDocument);
        destination.getFeatures().put("text", webText);
        destination.getFeatures().put("type",source.getType());
        System.out.println("Web features succesfully copied to MUSE entity from '"+webText+"'");
    }

    /**
     * Picks a score from the size of the entity's "matches" list: absent or one entry gives the
     * single value, two gives the two value, and any other size, including an empty list of size
     * 0, gives the three-plus value.
     */
    private void addConfidenceBasedOnSRTOnly(List entitiesNotFoundInWebPage) {
        for (Iterator entitiesNotFoundInWebPageIterator = entitiesNotFoundInWebPage.iterator(); entitiesNotFoundInWebPageIterator.hasNext();) {
            Annotation currentEntity = (Annotation) entitiesNotFoundInWebPageIterator.next();
            List matchesList = (List) currentEntity.getFeatures().get("matches");
            if(matchesList==null ||matchesList.size()==1){
                currentEntity.getFeatures().put(confidenceFeatureName, "" + confidenceForSingleOccurenceASREntities);
            }else if(matchesList.size()==2){
                currentEntity.getFeatures().put(confidenceFeatureName, "" + confidenceForTwoOccurenceASREntities);
            }else{
                currentEntity.getFeatures().put(confidenceFeatureName, "" + confidenceForThreePlusOccurenceASREntities);
            }
        }
    }

    /**
     * Scores every web entity of the configured types that was not paired: first by whether its
     * roots occur in the transcript, then, for the rest, by its "matches" list.
     */
    private void addConfidenceScoresForEntitiesInWebPage(Document webPage) throws ExecutionException{
        List entities = getWebPageEntities(webPage);
        List entitiesNotInASR = new ArrayList();

        //first match those that also occur in the ASR, these will get a high confidence score
        //For each tokenRootSet in ASR:
        AnnotationSet asrTokens = document.getAnnotations(annotationSetName).get("Token");
        if(asrTokens==null){
            // Thrown out of execute, which stops scoring for the whole transcript.
            throw new ExecutionException("The SRT transcript contains no tokens.");
        }
        Set asrRootsSet = new HashSet();
        
        for (Iterator it = asrTokens.iterator(); it.hasNext();) {
            Annotation asrToken = (Annotation) it.next();
            String rootStr = (String)asrToken.getFeatures().get("root");
            if(rootStr==null)continue;
            asrRootsSet.add(rootStr);
        }

        // Web Tokens are passed so isEntityInRootsSet can find the tokens under each web entity's
        // span.
        AnnotationSet webPageAnnotationSet = webPage.getAnnotations(webPageAnnotationSetName).get("Token");

        //For each webEntity:
        for (Iterator entityIterator = entities.iterator(); entityIterator.hasNext();) {
            Annotation currentEntity = (Annotation) entityIterator.next();

                //For each entity: if(isEntityInRootsSet())
                // If yes then mark the confidence and move to the next Entity
            if(currentEntity.getFeatures().get(confidenceFeatureName)!=null){
                continue;//It's been matched with the ASR entities
            }
                // The half-of-roots rule of occursInDocument, run the other way: web entity tokens
                // checked against the transcript's root set.
                if(isEntityInRootsSet(currentEntity, webPageAnnotationSet, webPage, asrRootsSet,document)){
                    currentEntity.getFeatures().put(confidenceFeatureName, ""+confidenceForDualSourceWebEntities);
                }else{
                    entitiesNotInASR.add(currentEntity);
                    }
               }

        addConfidenceScores(entitiesNotInASR);        
    }

    /**
     * Same size-based choice as addConfidenceBasedOnSRTOnly but with the web-entity values; an
     * empty list also lands on the three-plus value.
     */
    private void addConfidenceScores(List entities) {
        for (Iterator entitiyIterator = entities.iterator(); entitiyIterator.hasNext();) {
            Annotation  currentEntity= (Annotation) entitiyIterator.next();
            List matchesList = (List)currentEntity.getFeatures().get("matches");
            if(matchesList == null || matchesList.size()==1){
                currentEntity.getFeatures().put(confidenceFeatureName, ""+confidenceForSingleOccurenceWebEntities);
            }else if(matchesList.size()==2){
                currentEntity.getFeatures().put(confidenceFeatureName, ""+confidenceForTwoOccurenceWebEntities);
            }else {
                currentEntity.getFeatures().put(confidenceFeatureName, ""+confidenceForThreePlusOccurenceWebEntities);
            }
        }
    }

    /**
     * Concatenates the annotations of each type in webEntityTypes, in list order; types with no
     * annotations are skipped.
     */
    private List getWebPageEntities(Document webPage) {
        List entities = new ArrayList();
        for (Iterator entityIterator = webEntityTypes.iterator(); entityIterator.hasNext();) {
            String currentEntityType = (String) entityIterator.next();
            AnnotationSet currentEntities = webPage.getAnnotations(webPageAnnotationSetName).get(currentEntityType);
            if(currentEntities==null)continue;
            for (Iterator currentEntitiesIterator = currentEntities.iterator(); currentEntitiesIterator.hasNext();)
                entities.add(currentEntitiesIterator.next());

        }
        return entities;
    }

    /**
     * Returns false rather than throwing when the page has no tokenRootSet feature, which happens
     * when stemming found no tokens or roots; the entity is then treated as absent from the page.
     */
    private boolean occursInDocument(Annotation currentEntity, AnnotationSet currentEntityAnnotationSet, Document webDocument) throws ExecutionException {
        if (webDocument == null) {
            logger.warning("Ran method on a NULL web document.");
            return false;
        }
        
        String currentEntityString = getSpannedText(currentEntity, document);
        if (DEBUG) {
            logger.info("Tracking entity [" + currentEntityString + "] to see if it occurs in document " + webDocument.getName());
        }

        Set tokenRootSet = (Set) webDocument.getFeatures().get("tokenRootSet");
        if(tokenRootSet==null){
            logger.severe("Web document "+webDocument.getName()+" doesn't contain feature \"tokenRootSet\". This shouldn't happen");
            return false;
        }

        //OK, this is very inefficient!!! for each entity to recalculate all the tokens for the doc. But it's easy and works fine for now.
        AnnotationSet tokens = currentEntityAnnotationSet.get("Token");
        if(tokens==null){
            throw new ExecutionException("Document containing entity has no tokens.Matching not possible.");
        }
        //check if the current entity occurs in the current page.
        return isEntityInRootsSet(currentEntity, tokens, document, tokenRootSet, webDocument);
    }

    /**
     * Counts the entity's tokens whose root is in the target set and divides by all tokens in the
     * span, so tokens lacking a root still count against a match; the document arguments only
     * supply text and names for the logs.
     */
    protected boolean isEntityInRootsSet(Annotation currentEntity, AnnotationSet tokens, Document entityDocument ,Set targetTokenRootSet, Document targetDocument) throws ExecutionException{
        String currentEntityString = getSpannedText(currentEntity, entityDocument);
        AnnotationSet tokensInEntity = tokens.get(currentEntity.getStartNode().getOffset(), currentEntity.getEndNode().getOffset());
        // Thrown out of execute, so one entity without tokens stops the whole run.
        if (tokensInEntity == null || tokensInEntity.size() == 0)
            throw new ExecutionException("Entity [" + currentEntityString + "] does not span any tokens.");

        int countMatchedTokens = 0;
        for (Iterator tokenIterator = tokensInEntity.iterator(); tokenIterator.hasNext();) {
            Annotation tokenAnn = (Annotation) tokenIterator.next();
            String tokRoot = (String) tokenAnn.getFeatures().get("root");
            if(tokRoot==null){
                logger.warning("Found token["+getSpannedText(tokenAnn,entityDocument)+"] without the root feature");
                continue;
            }
            if (targetTokenRootSet.contains(tokRoot)) {
                countMatchedTokens++;
            }
        }

        // the entity occurs if at least half of its token roots are found in the target
        if (((double) countMatchedTokens / (double) tokensInEntity.size()) >= 0.5) {
            if (DEBUG) {
                logger.info("Tracked entity [" + currentEntityString + "] OCCURS in target document " + targetDocument.getName());
            }
            return true;
        }

        if (DEBUG) {
            logger.fine("[" + currentEntityString + "] from the entityDocument("+entityDocument.getName()+")  DOESN'T occur (returns FALSE) in Target doc " + targetDocument.getName());
        }
        return false;
    }

    /**
     * Computes which WEB annotation (entity) "best" coresponds to an ASR Annotation(entity)
     * @param asrEntity
     * @param asrAnnotationSet
     * @param webDocument
     * @throws gate.creole.ExecutionException
     * @return the web Annotation or null if none found.
     */
    Annotation getWebAnnotation(Annotation asrEntity, AnnotationSet asrAnnotationSet, Document webDocument) throws ExecutionException{
        if(asrEntity == null){
            logger.severe("Atempt to run on a NULL asrEntity.Shouldn't happen.");
            return null;
        }
        if(asrAnnotationSet==null){
           logger.severe("Atempt to run on a NULL asrAnnotationSet.Shouldn't happen.");
            return null;
        }
        if(webDocument==null){ 
            logger.severe("Atempt to run on a NULL webDocument.Shouldn't happen.");
            return null;
        }
        // Roots of the transcript entity's tokens, kept as a list so a repeated root can be
        // matched as many times as it appears.
        List asrTokens = AnnotationHelper.getSpannedTokens(asrEntity, asrAnnotationSet);
        List asrRoots = AnnotationHelper.getFeatureValues(asrTokens,"root");
        AnnotationSet webPageAnnotSet = webDocument.getAnnotations(webPageAnnotationSetName);
        if(webPageAnnotSet==null){
            logger.severe("No web annotaions found on annot set "+webPageAnnotationSetName+
                " from document " + webDocument.getName());
            return null;
        }
        // A set, so an annotation reached through more than one listed type is compared once.
        Set interestedWebAnnot = new HashSet();
        for (Iterator it = webEntityTypes.iterator(); it.hasNext();) {
            String annotType = (String)it.next();
            AnnotationSet annSet = webPageAnnotSet.get(annotType);
            if(annSet==null){
                logger.info("No annotations of type "+annotType+" found on the doc "+webDocument.getName());
                continue;
            }
            interestedWebAnnot.addAll(annSet);
        }
        int maxCount=0;
        Annotation bestEnt = null;
        for (Iterator it = interestedWebAnnot.iterator(); it.hasNext();) {
            Annotation webEnt = (Annotation) it.next();
            List webEntTokens = AnnotationHelper.getSpannedTokens(webEnt, webPageAnnotSet);
            List webEntRoots = AnnotationHelper.getFeatureValues(webEntTokens,"root");
            //For each web entity, the goal is to see how many stem matches it got
            //so let's clone this
            List cloneAsrRoots = new ArrayList();
            cloneAsrRoots.addAll(asrRoots);
            if(cloneAsrRoots.size()!=asrRoots.size())
                logger.severe("Clonning process failed!!!");
            int count=0;
            logger.info("Comparing ASR "+cloneAsrRoots+" with WEB ent "+webEntRoots);
            for (Iterator rootIterator = webEntRoots.iterator(); rootIterator.hasNext();) {
                String root = (String) rootIterator.next();
                if(cloneAsrRoots.contains(root)){
                    cloneAsrRoots.remove(root);
                    ++count;
                    logger.info("Remaining "+cloneAsrRoots);
                }
            }
            // Strictly greater, so a candidate with zero shared roots is never chosen and the
            // result is null; on ties the first candidate visited wins, and the order of a HashSet
            // is unspecified.
            if(count>maxCount){
                maxCount=count;
                bestEnt = webEnt;
            }
        }
        return bestEnt;
    }

    /**
     * Points all four stages at the given document and the web annotation set, then runs them in
     * pipeline order; the "root" feature that later matching reads is expected from this chain.
     */
    private void stem(Document documentToStem) throws ExecutionException {
        if (DEBUG) {
            logger.fine("About to stem: " + documentToStem.getName());
        }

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
        } catch (ResourceInstantiationException ex) {
            // A parameter failure is rethrown as an ExecutionException so it surfaces from
            // execute.
            throw new ExecutionException(ex);
        }

        // The tokeniser runs alone first so a page without any text tokens can stop here.
        tokeniser.execute();
        //If it doesn't have any tokens, then it certainly does not have any Stems
        if (documentToStem.getAnnotations(webPageAnnotationSetName).get("Token") == null) {
            logger.warning("This web document contains no tokens: " + documentToStem.getName());
            // Returning early leaves the page without roots, so attachTokenRootSet adds no root
            // set and every entity is treated as absent.
            return;
        }

        // Order matters: the tagger works on sentences from the splitter, and the morphological
        // analyser runs last over tagged tokens.
        sentenceSplitter.execute();
        posTagger.execute();
        morphologicalAnalyzer.execute();

        logger.fine("Stemming complete: " + documentToStem.getName());
    }

    /**
     * Reads the page from the segment's associatedDocumentFeature; a null here lets execute fall
     * back to transcript-only scoring.
     */
    private Document getStemmedWebDocument(Annotation annotation) throws ExecutionException {
        Document webDocument = (Document) annotation.getFeatures().get(associatedDocumentFeature);
        if (webDocument == null) {
            logger.info("No WEB Document attached to a topical segment. Nothing to stemm.");
            return null;
        }

        stem(webDocument);
        // Must follow stem, since the root set is built from the tokens that stem has just
        // produced.
        attachTokenRootSet(webDocument);

        return webDocument;
    }

    /**
     * Builds the set of distinct token roots in the web annotation set and stores it as the
     * document feature "tokenRootSet", which occursInDocument reads.
     */
    private void attachTokenRootSet(Document webDocument) {
        if (webDocument == null)
            return;

        logger.fine("Entering attachTokenRootSet() for document: " + webDocument.getName());
        AnnotationSet defAnnotSet = webDocument.getAnnotations(webPageAnnotationSetName);
        if (defAnnotSet == null) {
            return;
        }

        AnnotationSet tokenAnnSet = defAnnotSet.get("Token");
        if (tokenAnnSet == null) {
            logger.warning("The WEB document " + webDocument.getName() + " didn't have any tokens!");
            return;
        }

        // Tokens without features or without a root are logged and left out of the set.
        Set rootsSet = new HashSet();
        for (Iterator it = tokenAnnSet.iterator(); it.hasNext();) {
            Annotation tokenAnn = (Annotation) it.next();
            FeatureMap feat = tokenAnn.getFeatures();
            if(feat==null){
                String tokenStr = getSpannedText(tokenAnn, webDocument);
                logger.warning("Found a token("+tokenStr +") without any features!");
                continue;
            }
            String rootStr = (String) feat.get("root");
            if(rootStr==null){
                String tokenStr = getSpannedText(tokenAnn, webDocument);
                logger.warning("Found a token("+tokenStr +") without the root feature!");
                continue;
            }
            rootsSet.add(rootStr);
        }

        // An empty set is not stored, so any earlier tokenRootSet value on the document stays in
        // place.
        if (rootsSet.isEmpty())
            logger.fine("Exiting attachTokenRootSet() for document: " +
                    webDocument.getName() + ". NOT created(rootsSet was empty) tokenRootSet feat.");
        else {
            //there may be a docFeature already, get it, add to it the token feature
            FeatureMap docFeat = webDocument.getFeatures();
            if (docFeat == null) {
                docFeat = Factory.newFeatureMap();
            }
            // Replaces any earlier root set held under this key.
            docFeat.put("tokenRootSet", rootsSet);

            logger.fine("Exiting attachTokenRootSet() for document: " + webDocument.getName() + ". tokenRootSet feat has been created.");
        }
    }

    /**
     * Returns "NULL_ANNOT" for a null annotation and "INVALID_OFFSET_EXCEPTION" when the offsets
     * do not fit the content; these strings can reach logs and the copied "text" feature.
     */
    private String getSpannedText(Annotation a, Document doc) {
        String text = "INVALID_OFFSET_EXCEPTION";

        if(a == null)
            return "NULL_ANNOT";

        try {
            text = doc.getContent().getContent(a.getStartNode().getOffset(), a.getEndNode().getOffset()).toString();

        } catch (InvalidOffsetException ioe) {}

        return text;
    }

    /**
     * Gathers the transcript annotations of each type in asrEntitiyTypes from those the set
     * returns for the segment's offset range, grouped by type in list order.
     */
    private List getAllEntities(Annotation segment) {
        //this is where the collection of entities for a segment will go
        AnnotationSet annotationSet = document.getAnnotations(annotationSetName).get(segment.getStartNode().getOffset(),segment.getEndNode().getOffset());
        List entities = new ArrayList();

        for (Iterator entityTypeIterator = asrEntitiyTypes.iterator(); entityTypeIterator.hasNext();) {
            String currentEntityName = (String) entityTypeIterator.next();
            AnnotationSet currentEntities = annotationSet.get(currentEntityName);
            if (currentEntities != null)
                addAllAnnotations(currentEntities, entities);
        }
        return entities;
    }

    private void addAllAnnotations(AnnotationSet entitiesToAdd, List entities) {
        for (Iterator entitiesToAddIterator = entitiesToAdd.iterator(); entitiesToAddIterator.hasNext();)
            entities.add(entitiesToAddIterator.next());
    }

    public String getAnnotationSetName() {
        return annotationSetName;
    }

    /**
     * An empty name is stored as null, the same as a missing one.
     */
    public void setAnnotationSetName(String annotationSetName) {
        if(annotationSetName == null || annotationSetName.equals(""))
            this.annotationSetName = null;
        else
            this.annotationSetName = annotationSetName;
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

    public Double getConfidenceForDualSourceASREntities() {
        return new Double(confidenceForDualSourceASREntities);
    }

    /**
     * The Double is unboxed into a primitive field, so passing null throws a NullPointerException;
     * the other confidence setters behave the same way.
     */
    public void setConfidenceForDualSourceASREntities(Double confidenceForDualSourceASREntities) {
        this.confidenceForDualSourceASREntities = confidenceForDualSourceASREntities;
    }

    public Double getConfidenceForDualSourceWebEntities() {
        return new Double(confidenceForDualSourceWebEntities);
    }

    public void setConfidenceForDualSourceWebEntities(Double confidenceForDualSourceWebEntities) {
        this.confidenceForDualSourceWebEntities = confidenceForDualSourceWebEntities;
    }

    public Double getConfidenceForSingleOccurenceASREntities() {
        return new Double(confidenceForSingleOccurenceASREntities);
    }

    public void setConfidenceForSingleOccurenceASREntities(Double confidenceForSingleOccurenceASREntities) {
        this.confidenceForSingleOccurenceASREntities = confidenceForSingleOccurenceASREntities;
    }

    public Double getConfidenceForSingleOccurenceWebEntities() {
        return new Double(confidenceForSingleOccurenceWebEntities);
    }

    public void setConfidenceForSingleOccurenceWebEntities(Double confidenceForSingleOccurenceWebEntities) {
        this.confidenceForSingleOccurenceWebEntities = confidenceForSingleOccurenceWebEntities;
    }

    public Double getConfidenceForThreePlusOccurenceASREntities() {
        return new Double(confidenceForThreePlusOccurenceASREntities);
    }

    public void setConfidenceForThreePlusOccurenceASREntities(Double confidenceForThreePlusOccurenceASREntities) {
        this.confidenceForThreePlusOccurenceASREntities = confidenceForThreePlusOccurenceASREntities;
    }

    public Double getConfidenceForThreePlusOccurenceWebEntities() {
        return new Double(confidenceForThreePlusOccurenceWebEntities);
    }

    public void setConfidenceForThreePlusOccurenceWebEntities(Double confidenceForThreePlusOccurenceWebEntities) {
        this.confidenceForThreePlusOccurenceWebEntities = confidenceForThreePlusOccurenceWebEntities;
    }

    public Double getConfidenceForTwoOccurenceASREntities() {
        return new Double(confidenceForTwoOccurenceASREntities);
    }

    public void setConfidenceForTwoOccurenceASREntities(Double confidenceForTwoOccurenceASREntities) {
        this.confidenceForTwoOccurenceASREntities = confidenceForTwoOccurenceASREntities;
    }

    public Double getConfidenceForTwoOccurenceWebEntities() {
        return new Double(confidenceForTwoOccurenceWebEntities);
    }

    public void setConfidenceForTwoOccurenceWebEntities(Double confidenceForTwoOccurenceWebEntities) {
        this.confidenceForTwoOccurenceWebEntities = confidenceForTwoOccurenceWebEntities;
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
     * An empty name is stored as null, like setAnnotationSetName.
     */
    public void setWebPageAnnotationSetName(String webPageAnnotationSetName) {
        if(webPageAnnotationSetName == null || webPageAnnotationSetName.equals(""))
            this.webPageAnnotationSetName =  null;
        else
            this.webPageAnnotationSetName = webPageAnnotationSetName;
    }

    public Double getConfidenceForEntityToEntityMatches() {
        return new Double(confidenceForEntityToEntityMatches);
    }

    public void setConfidenceForEntityToEntityMatches(Double confidenceForEntityToEntityMatches) {
        this.confidenceForEntityToEntityMatches = confidenceForEntityToEntityMatches;
    }


}
