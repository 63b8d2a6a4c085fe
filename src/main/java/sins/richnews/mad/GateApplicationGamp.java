/*
 * Runs a GATE processing pipeline as one step of a job queue. Each execute call polls the queue
 * until a job arrives, loads the job's EDOB as a JDOM tree, and writes its ELAN transcript into a
 * temporary GATE document. It then runs the configured controller over a one-document corpus. The
 * topical segments the run leaves behind are written back into the EDOB as a
 * SEMANTIC_ANALYSIS_DATA element, with their timing, category, headline features, named entities
 * and related links, and the EDOB is then checked in and the job marked complete. Connection
 * settings are copied once, in init, into the GampImpl helper, so they must be set before init;
 * the controller must be set before execute.
 */
package sins.richnews.mad;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Corpus;
import gate.Factory;
import gate.Resource;
import gate.creole.AbstractProcessingResource;
import gate.creole.ConditionalSerialAnalyserController;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.util.InvalidOffsetException;
import gate.util.Out;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.ServiceException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.xpath.XPathAPI;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.DOMBuilder;
import org.jdom.output.DOMOutputter;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.branefen.usfd.mad.AbstractGAMP;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import sins.richnews.separation.AnnotationPair;
import sins.richnews.separation.StorySeparator;

/**
 * @todo One should find a way to label annotations in order to be able to
 * use custom annotators, such as custom NER modules.
 *
 */
public class GateApplicationGamp extends AbstractProcessingResource {

    final static boolean DEBUG = true;

    /**
     * Namespace for every element this class creates and for the SpeechTranscript child it looks
     * up under the EDOB root; ANNOTATION_DOCUMENT is looked up with no namespace, so it must be in
     * none.
     */
    public static final Namespace MAD_NAMESPACE = Namespace.getNamespace("http://www.branefen.org/MADPlatform");
    /**
     * Names used in the output XML: SEGMENT elements nest under SEMANTIC_ANALYSIS_DATA, and
     * CATEGORY_LIST, FEATURE, ENTITY_LIST and RELATED_LINK_LIST elements nest under each SEGMENT.
     */
    public static final String SEMANTIC_ANALYSIS_DATA_ELEMENT = "SEMANTIC_ANALYSIS_DATA";
    public static final String SEGMENT_ELEMENT = "SEGMENT";
    public static final String CATEGORY_ELEMENT = "CATEGORY";
    public static final String CATEGORY_LIST_ELEMENT = "CATEGORY_LIST";
    public static final String ENTITY_ELEMENT = "ENTITY";
    public static final String ENTITY_TEXT_ATTRIBUTE = "text";
    public static final String ENTITY_LIST_ELEMENT = "ENTITY_LIST";
    public static final String FEATURE_ELEMENT = "FEATURE";
    public static final String FEATURE_NAME = "name";
    public static final String FEATURE_VALUE = "value";
    public static final String RELATED_LINK_ELEMENT = "RELATED_LINK";
    public static final String RELATED_LINK_LIST_ELEMENT = "RELATED_LINK_LIST";
    public static final String RELATED_TEXT_FEATURE_NAME = "relatedText";
    /**
     * Despite the FEATURE suffix, these two are written as attributes on SEGMENT and ENTITY
     * elements, holding the "time" feature values of the bounding ELAN time slots.
     */
    public static final String START_TIME_FEATURE = "startTime";
    public static final String END_TIME_FEATURE = "endTime";

    /**
     * Pipeline run once per job; execute hands it a fresh corpus each time, and it must be set
     * before the first execute.
     */
    private ConditionalSerialAnalyserController gateApplication;

    /**
     * These settings are copied into gampImpl by init; changing them afterwards does not reach
     * gampImpl unless init runs again.
     */
    protected URL emsServiceURL;
    protected URL wfServiceURL;
    protected String madUsername;
    protected String madPassword;
    /**
     * Sleep between empty polls in loadDocumentFromEMS, in milliseconds.
     */
    protected Integer pollIntervalMillis;
    protected String activityQueueName;
    /**
     * Queue client created and connected in init; it holds the current job and its EDOB between
     * the calls that execute makes on it.
     */
    protected GampImpl gampImpl;


    // Mustn't have a constructor with parmaeters!
    public GateApplicationGamp() {
    }

    public void execute() throws ExecutionException {
        // Clears an earlier interrupt so a new run can start; interrupts raised during this run
        // are checked inside the polling loop and between the stages below.
        interrupted = false;

        // First we load the document from the EMS into a JDOM document
        Corpus corpus;
        try {
            // A new corpus is built on every run, so the pipeline only ever sees the document for
            // the current job. It and the document are deleted when the run ends.
            corpus = Factory.newCorpus("GAMP Corpus");
        } catch (ResourceInstantiationException ex) {
            throw new ExecutionException(ex);
        }
        gate.Document document = null;
        try {
            org.jdom.Document EDOB = loadDocumentFromEMS();
            // An interrupt between stages aborts the run before the job is processed further; the
            // finally block still deletes the corpus.
            if (isInterrupted()) throw new ExecutionException("Execution interrupted!");

            // Extract the Gate document from the JDOM document
            document = extractAndLoadSpeechRecognitionDocument(EDOB);
            if (isInterrupted()) throw new ExecutionException("Execution interrupted!");

            // The corpus holds only this document, so the controller processes exactly one
            // document per execute.
            corpus.add(document);
            gateApplication.setCorpus(corpus);
            // addNewInformationToEDOB reads what this run leaves in the document: TopicalSegment
            // annotations in the "KeyPhrases" set, TimeSlot annotations in the "ELAN" set and
            // entity annotations in the default set.
            gateApplication.execute();

            // Add semantic analysis stuff to the EDOB
            addNewInformationToEDOB(EDOB, document);

            // Reached only when every earlier stage succeeded, so the job is checked in and marked
            // complete only after a full run.
            saveEDOBDocumentToEMS(EDOB);
        } finally {
            // document stays null when loading failed, so only a document that was actually
            // created is deleted; the corpus is deleted in every case.
            if (document != null) Factory.deleteResource(document);
            Factory.deleteResource(corpus);
        }
    }

    /**
     * Converts the JDOM tree to a W3C DOM, checks it in, and only then sends JOB_COMPLETE, so
     * completion is reported after the updated EDOB has been handed over. Remote and conversion
     * failures surface as ExecutionException.
     */
    private void saveEDOBDocumentToEMS(org.jdom.Document EDOB) throws ExecutionException {
        DOMOutputter domOutputter = new DOMOutputter();
        try {
            org.w3c.dom.Document domEDOB = domOutputter.output(EDOB);
            gampImpl.checkinEdob(domEDOB);
            gampImpl.notify(AbstractGAMP.JOB_COMPLETE);
        } catch (RemoteException re) { throw new ExecutionException(re); }
        catch (JDOMException jde) { throw new ExecutionException(jde); }
    }

    private void convertSpeechData(org.w3c.dom.Document document)
    throws  ParserConfigurationException,
            IOException,
            SAXException,
            TransformerConfigurationException,
            TransformerException
    {
        DocumentBuilderFactory.newInstance().newDocumentBuilder();

        // Select nodes
        Node speechTranscriptNode = XPathAPI.selectSingleNode(document, "/EditorialObject/SpeechTranscript");
        Node edobNode = XPathAPI.selectSingleNode(document, "/EditorialObject");

        // Detach speech transcript from document
        edobNode.removeChild(speechTranscriptNode);

        // Transform speech transcript
        Transformer transformer =
                TransformerFactory.newInstance().newTransformer(
                    new StreamSource(GateApplicationGamp.class
                        .getResourceAsStream("/sins/richnews/resources/stylesheet/elan2edob.xsl")));
        Source source = new DOMSource(speechTranscriptNode);
        DOMResult result = new DOMResult(edobNode);

        // Transform and write back into document
        transformer.transform(source, result);
    }

    private void saveGateDocumentAndAddItToEDOB(org.jdom.Document EDOB, final gate.Document document) throws ExecutionException {
        File gateDocumentFile;
        try {
            gateDocumentFile = File.createTempFile(document.getName(), ".xml");
            FileWriter fileWriter = new FileWriter(gateDocumentFile);
            fileWriter.write(document.toXml());
            fileWriter.close();
        } catch (IOException ex) {
            throw new ExecutionException(ex);
        }
        org.jdom.Element descriptions = EDOB.getRootElement().getChild("Descriptions", MAD_NAMESPACE);
        Element newDescriptor = new Element("Descriptor", MAD_NAMESPACE);
        Element newSource = new Element("Source", MAD_NAMESPACE);
        Element newFile = new Element("File", MAD_NAMESPACE);
        newFile.setAttribute("format", "gate_document");
        newFile.setAttribute("name", gateDocumentFile.getAbsolutePath());
        newSource.setContent(newFile);
        newDescriptor.setContent(newSource);
        descriptions.addContent(newDescriptor);
    }

    /**
     * Blocks until the queue yields a job, then fetches its EDOB. Each pass checks for an
     * interrupt, polls once and, with no current job, sleeps pollIntervalMillis before polling
     * again; the loop ends as soon as getCurrentJob is non-null. With pollIntervalMillis of 5000
     * and two empty polls, a job found on the third poll is picked up after about ten seconds of
     * sleep.
     */
    private org.jdom.Document loadDocumentFromEMS() throws ExecutionException {
        do {
            if (isInterrupted()) throw new ExecutionException("Execution interrupted!");
            try {
                Out.prln("Polling queue: " + activityQueueName + "...");
                gampImpl.pollQueue();
            } catch (RemoteException re) {
                throw new ExecutionException(re);
            }
            if (gampImpl.getCurrentJob() == null) {
                Out.prln("No job, waiting " + pollIntervalMillis + " milliseconds...");
                // An InterruptedException only cuts the sleep short; the loop carries on and stops
                // only through the isInterrupted check at its top.
                try { Thread.sleep(pollIntervalMillis.intValue()); } catch (InterruptedException ie) { }
            } else {
                Out.prln("Executing job...");
            }
        } while (gampImpl.getCurrentJob() == null);
        // Got a job, now get the EDOB
        try {
            // loadEDOB is called only once a current job exists; the W3C DOM that getCurrentEdob
            // then returns is rebuilt as a JDOM tree for the rest of the run.
            gampImpl.loadEDOB();
            DOMBuilder domBuilder = new DOMBuilder();
            return domBuilder.build(gampImpl.getCurrentEdob());
        } catch (RemoteException re) {
            throw new ExecutionException(re);
        }
    }

    /**
     * Extract an ELAN document
     * @param EDOB <code>JDOM</code> representation of the EDOB
     * @return The <code>gate.Document</code> object loaded
     * @throws gate.creole.ExecutionException
     */
    private gate.Document extractAndLoadSpeechRecognitionDocument(Document EDOB) throws ExecutionException {
        try {
            // The path is root, then SpeechTranscript in MAD_NAMESPACE, then ANNOTATION_DOCUMENT
            // in no namespace; if either child is missing, getChild returns null and the next call
            // throws NullPointerException, which the catch below reports as an ExecutionException.
            Element editorialObject = EDOB.getRootElement();
            System.out.println(editorialObject);
            Element speechTranscript = editorialObject.getChild("SpeechTranscript", MAD_NAMESPACE);
            System.out.println(speechTranscript);
            Element elanDocumentElement = speechTranscript.getChild("ANNOTATION_DOCUMENT");
            System.out.println(elanDocumentElement);
            // The ELAN subtree is written to a temporary .eaf file so GATE can load it from a URL;
            // deleteOnExit removes the file only when the JVM exits, not after this run.
            File elanDocumentFile = File.createTempFile("ElanDocument", ".eaf");
            elanDocumentFile.deleteOnExit();
            // The encoding is set to UTF-8 explicitly rather than left to the platform default.
            Writer elanDocumentFileWriter = new OutputStreamWriter(new FileOutputStream(elanDocumentFile), "UTF-8");
            XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
            String elanDocumentAsString = xmlOutputter.outputString(elanDocumentElement);
            elanDocumentFileWriter.write(elanDocumentAsString);
            elanDocumentFileWriter.close();
            // The document returned here is deleted by the finally block in execute.
            return Factory.newDocument(elanDocumentFile.toURL());
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ExecutionException(
                    "Unable to find ELAN document in EDOB, or an error occured when loading "
                    + "the document into GATE. " + ex);
        }
    }

    /**
     * Builds one SEGMENT element for each TopicalSegment annotation in the "KeyPhrases" set and
     * appends them all under a new SEMANTIC_ANALYSIS_DATA element at the EDOB root. Inside a
     * SEGMENT the children appear in the order of the calls below: category list,
     * Headline/Description/Lonclass features, entity list, related links, related text.
     */
    private void addNewInformationToEDOB(Document EDOB, gate.Document gateDocument) throws ExecutionException {
        Element semanticAnalysisSegmentation = new Element(SEMANTIC_ANALYSIS_DATA_ELEMENT, MAD_NAMESPACE);
        AnnotationSet keyPhraseAnnotationSet = gateDocument.getAnnotations("KeyPhrases");
        if (keyPhraseAnnotationSet == null) System.out.println("Unable to find a key phrase annotation set in processed GATE document.");
        AnnotationSet topicalSegments = keyPhraseAnnotationSet.get("TopicalSegment");
        if (topicalSegments == null) System.out.println("Unable to find any topical segments in processed GATE document.");
        // Segment order in the output follows the iteration order of the annotation set.
        Iterator topicalSegmentIterator = topicalSegments.iterator();
        while (topicalSegmentIterator.hasNext()) {
            Annotation currentSegment = (Annotation)topicalSegmentIterator.next();
            Element currentStory = new Element(SEGMENT_ELEMENT, MAD_NAMESPACE);
            addTimingInformation(currentStory, currentSegment, gateDocument);
            addCategory(currentStory, currentSegment);
            addHeadlineDescriptionLonclass(currentStory, currentSegment);
            // ASR entities from the transcript and KIM entities from the separated story document
            // share one ENTITY_LIST, which is added only when it holds at least one entity.
            Element entityListElement = new Element(ENTITY_LIST_ELEMENT, MAD_NAMESPACE);
            addNamedEntities(entityListElement, currentSegment, gateDocument);
            addKIMNamedEntities(entityListElement, currentSegment);
            if (entityListElement.getContentSize() > 0)
                currentStory.addContent(entityListElement);
            addRelatedLink(currentStory, currentSegment);
            addRelatedText(currentStory, currentSegment);
            semanticAnalysisSegmentation.addContent(currentStory);
        }
        EDOB.getRootElement().addContent(semanticAnalysisSegmentation);
    }

    /**
     * Adds a FEATURE named relatedText whose value is the whole text of the separated story
     * document, with a nested FEATURE marking its source as Web; segments without that document
     * get nothing.
     */
    private void addRelatedText(Element segmentElement, Annotation segmentAnnotation) {
        gate.Document relatedDocument = (gate.Document)segmentAnnotation.getFeatures().get("separatedStoryDocument");
        if (relatedDocument == null)
            return;
        Element relatedTextElement = makeNewFeatureElement(RELATED_TEXT_FEATURE_NAME, relatedDocument.getContent().toString());
        relatedTextElement.addContent(makeNewFeatureElement("source", "Web"));
        segmentElement.addContent(relatedTextElement);
    }

    /**
     * Builds a FEATURE element without attaching it; callers decide whether to append or nest the
     * result.
     */
    private Element makeNewFeatureElement(String featureName, String featureValue) {
        Element featureElement = new Element(FEATURE_ELEMENT, MAD_NAMESPACE);
        featureElement.setAttribute(FEATURE_NAME, featureName);
        featureElement.setAttribute(FEATURE_VALUE, featureValue);
        return featureElement;
    }

    /**
     * Writes one RELATED_LINK per entry of the nBestMatchedUrlsMap feature, which maps URL strings
     * to Double confidences; link order follows the map's key iteration.
     */
    private void addRelatedLink(Element segmentElement, Annotation segmentAnnotation) {
        Map nBestMatchedUrlsMap = (Map)segmentAnnotation.getFeatures().get("nBestMatchedUrlsMap");
        if (nBestMatchedUrlsMap == null)
            return;
        Element relatedLinkListElement = new Element(RELATED_LINK_LIST_ELEMENT, MAD_NAMESPACE);
        // Confidence keeps at most two decimals and drops trailing zeros: 0.8567 becomes "0.86",
        // 0.5 becomes "0.5" and 1.0 becomes "1".
        DecimalFormat df = new DecimalFormat("0.##");
        Out.prln("Adding related links. A total of " + nBestMatchedUrlsMap.keySet().size());
        Iterator it = nBestMatchedUrlsMap.keySet().iterator();
        while (it.hasNext()) {
            String url = (String)it.next();
            Double confidence = (Double)nBestMatchedUrlsMap.get(url);
            Element relatedLinkElement = new Element(RELATED_LINK_ELEMENT, MAD_NAMESPACE);
            relatedLinkElement.setAttribute("type", "URL");
            relatedLinkElement.setAttribute("value", url);
            relatedLinkElement.setAttribute("confidence", df.format(confidence));
            relatedLinkListElement.addContent(relatedLinkElement);
        }
        // The list is added whenever the map exists, so an empty map yields an empty
        // RELATED_LINK_LIST.
        segmentElement.addContent(relatedLinkListElement);
    }

    /**
     * Sets startTime and endTime from the "time" features of the two ELAN TimeSlot annotations
     * that StorySeparator.findTimeStartAndEndTimeSlots pairs with the given annotation;
     * annotation1 gives the start and annotation2 the end. It serves both whole segments and
     * single ASR entities.
     */
    private void addTimingInformation(Element jdomElement, Annotation currentSegment, gate.Document gateDocument)
        throws ExecutionException
    {
        AnnotationSet timeSlotAnnotationSet = gateDocument.getAnnotations("ELAN").get("TimeSlot");
        AnnotationPair startAndEndTimeSlots =
                StorySeparator.findTimeStartAndEndTimeSlots(currentSegment, timeSlotAnnotationSet);
        jdomElement.setAttribute(START_TIME_FEATURE, (String)startAndEndTimeSlots.annotation1.getFeatures().get("time"));
        jdomElement.setAttribute(END_TIME_FEATURE, (String)startAndEndTimeSlots.annotation2.getFeatures().get("time"));
    }

    /**
     * Takes the default-set annotations that GATE's offset query returns for the segment's start
     * and end offsets, then adds their Location, Person and Organization annotations as ENTITY
     * elements, grouped by type in that order.
     */
    private void addNamedEntities(Element currentStory, Annotation currentSegment, gate.Document gateDocument)
            throws ExecutionException
    {
        AnnotationSet annotationsWithinSegment = gateDocument.getAnnotations().get(
                currentSegment.getStartNode().getOffset(), currentSegment.getEndNode().getOffset());
        if (annotationsWithinSegment == null) {
            System.out.println("No named entities found for this segment");
            return;
        }
        System.out.println("There are this many annotaitons in the segment:" + annotationsWithinSegment.size());

        // Add location, person and organization NEs to JDOM document
        addAnySuchAnnotations(currentStory, annotationsWithinSegment, "Location", gateDocument);
        addAnySuchAnnotations(currentStory, annotationsWithinSegment, "Person", gateDocument);
        addAnySuchAnnotations(currentStory, annotationsWithinSegment, "Organization", gateDocument);
    }

    /**
     * KIM annotations are read from the separated story document rather than the transcript; only
     * Person, Location and Organization types pass the filter, and they are appended after the ASR
     * entities.
     */
    private void addKIMNamedEntities(Element segment, Annotation topicalSegment) throws ExecutionException {
        gate.Document kimmedDocument = (gate.Document)topicalSegment.getFeatures().get("separatedStoryDocument");
        if (kimmedDocument == null)
            return;
        Iterator kimAnnotationIterator = kimmedDocument.getAnnotations("KIM").iterator();
        while (kimAnnotationIterator.hasNext()) {
            Annotation currentAnnotation = (Annotation)kimAnnotationIterator.next();
            if (!currentAnnotation.getType().equals("Person") &&
                !currentAnnotation.getType().equals("Location") &&
                !currentAnnotation.getType().equals("Organization"))
                continue;
            addKimNamedEntity(currentAnnotation, kimmedDocument, segment);
        }
    }

    private void addKimNamedEntity(
            Annotation kimNamedEntityAnnotation,
            gate.Document kimmedDocument,
            Element segment) throws ExecutionException
    {
        // An entity whose confidence is IGNORE_THIS_ENTITY is dropped entirely. Unlike ASR
        // entities, KIM entities get no startTime or endTime, and their text is cut from the
        // separated story document using the annotation's own offsets.
        String confidence = (String)kimNamedEntityAnnotation.getFeatures().get("confidence");
        if ("IGNORE_THIS_ENTITY".equals(confidence))
            return;
        Element entityElement = new Element(ENTITY_ELEMENT, MAD_NAMESPACE);
        String kimClass = (String)kimNamedEntityAnnotation.getFeatures().get("class");
        String kimInstanceID = (String)kimNamedEntityAnnotation.getFeatures().get("inst");
        entityElement.setAttribute("type", kimNamedEntityAnnotation.getType());
        if (kimClass != null)
            entityElement.setAttribute("class", kimClass);
        if (kimInstanceID != null)
            entityElement.setAttribute("instanceID", kimInstanceID);
        if (confidence != null)
            entityElement.setAttribute("confidence", confidence);
        try {
            entityElement.setAttribute(
                ENTITY_TEXT_ATTRIBUTE,
                kimmedDocument.getContent().getContent(
                    kimNamedEntityAnnotation.getStartNode().getOffset(),
                    kimNamedEntityAnnotation.getEndNode().getOffset()).toString());
        } catch (InvalidOffsetException ex) {
            throw new ExecutionException("Unexpected error with offsets (probably a bug in GateApplicationGAMP): " + ex);
        }
        // Every KIM entity is tagged with source Web.
        entityElement.addContent(makeNewFeatureElement("source", "Web"));
        segment.addContent(entityElement);
    }

    /**
     * For each annotation of the given type, adds an ENTITY with timing attributes, a type,
     * optional class, instanceID and confidence attributes, its text and a nested source FEATURE.
     * A Location annotation with no "type" feature gets type="Location" and source ASR; one whose
     * "type" feature is "City" gets type="City" and source ASR+Web.
     */
    private void addAnySuchAnnotations(
            Element elementToAddTo,
            AnnotationSet annotationsWithinSegment,
            String annotationType,
            gate.Document gateDocument)
            throws ExecutionException
    {
        AnnotationSet annotationsToAdd = annotationsWithinSegment.get(annotationType);
        if (annotationsToAdd == null)
            return;
        Iterator annotationIterator = annotationsToAdd.iterator();
        while (annotationIterator.hasNext()) {
            Annotation currentAnnotation = (Annotation)annotationIterator.next();
            // The source starts as ASR and changes only when a "type" feature is present.
            String source = "ASR";

            // Create a jdom element for the annotation
            Element currentAnnotationJdomElement = new Element(ENTITY_ELEMENT, MAD_NAMESPACE);
            addTimingInformation(currentAnnotationJdomElement, currentAnnotation, gateDocument);
            String type = (String)currentAnnotation.getFeatures().get("type");
            if (type == null) {
                type = currentAnnotation.getType();
            } else {
                source = "ASR+Web";
            }
            currentAnnotationJdomElement.setAttribute("type", type);

            // Add any recognised features.
            String entityClass = (String)currentAnnotation.getFeatures().get("class");
            if (entityClass != null) currentAnnotationJdomElement.setAttribute("class", entityClass);
            String inst = (String)currentAnnotation.getFeatures().get("inst");
            if (inst != null) currentAnnotationJdomElement.setAttribute("instanceID", inst);
            String confidence = (String)currentAnnotation.getFeatures().get("confidence");
            if (confidence != null) currentAnnotationJdomElement.setAttribute("confidence", confidence);
            try {
                // A "text" feature takes precedence over the transcript span, so an entity can
                // carry text that differs from the words between its offsets.
                String text = (String)currentAnnotation.getFeatures().get("text");
                if (text == null)
                    text = gateDocument.getContent().getContent(
                            currentAnnotation.getStartNode().getOffset(),
                            currentAnnotation.getEndNode().getOffset()).toString();
                currentAnnotationJdomElement.setAttribute(ENTITY_TEXT_ATTRIBUTE, text);
            } catch (InvalidOffsetException ex) {
                throw new ExecutionException("Unexpected error with offsets (probably a bug in GateApplicationGAMP): " + ex);
            }

            // Adding source of the named entity
            currentAnnotationJdomElement.addContent(makeNewFeatureElement("source", source));

            // Add annotation to story element
            elementToAddTo.addContent(currentAnnotationJdomElement);
        }
    }

    /**
     * Each of the three names becomes a FEATURE element only when the segment has a value for it,
     * always in the order Headline, Description, Lonclass.
     */
    private void addHeadlineDescriptionLonclass(Element storyElement, Annotation topicalSegment) {
        addIfPresent(storyElement, topicalSegment, "Headline");
        addIfPresent(storyElement, topicalSegment, "Description");
        addIfPresent(storyElement, topicalSegment, "Lonclass");
    }

    /**
     * @TODO Lookup the category names in lonclass.
     * @param segment
     * @param topicalSegment
     */
    private void addCategory(Element segment, Annotation topicalSegment) {
        // The Section feature becomes the single CATEGORY inside a new CATEGORY_LIST, named with
        // the raw feature value.
        String category = (String)topicalSegment.getFeatures().get("Section");
        if (category == null)
            return;
        Element categoryElement = new Element(CATEGORY_ELEMENT, MAD_NAMESPACE);
        categoryElement.setAttribute(FEATURE_NAME, category);
        Element categoryListElement = new Element(CATEGORY_LIST_ELEMENT, MAD_NAMESPACE);
        categoryListElement.addContent(categoryElement);
        segment.addContent(categoryListElement);
    }

    /**
     * Same shape as makeNewFeatureElement, but it reads the value from the annotation, skips
     * absent values and appends the element itself; a value that is not a String fails the cast.
     */
    private void addIfPresent(Element jdomElement, Annotation gateAnnotation, String featureName)
    {
        String featureValue = (String)gateAnnotation.getFeatures().get(featureName);
        if (featureValue == null)
            return;
        Element featureElement = new Element(FEATURE_ELEMENT, MAD_NAMESPACE);
        featureElement.setAttribute(FEATURE_NAME, featureName);
        featureElement.setAttribute(FEATURE_VALUE, featureValue);
        jdomElement.addContent(featureElement);
    }

    public String getActivityQueueName() {
        return activityQueueName;
    }

    public void setActivityQueueName(String activityQueueName) {
        this.activityQueueName = activityQueueName;
    }

    public URL getEmsServiceURL() {
        return emsServiceURL;
    }

    public void setEmsServiceURL(URL emsServiceURL) {
        this.emsServiceURL = emsServiceURL;
    }

    public String getMadPassword() {
        return madPassword;
    }

    public void setMadPassword(String madPassword) {
        this.madPassword = madPassword;
    }

    public String getMadUsername() {
        return madUsername;
    }

    public void setMadUsername(String madUsername) {
        this.madUsername = madUsername;
    }

    public URL getWfServiceURL() {
        return wfServiceURL;
    }

    public void setWfServiceURL(URL wfServiceURL) {
        this.wfServiceURL = wfServiceURL;
    }

    public Integer getPollIntervalMillis() {
        return pollIntervalMillis;
    }

    public void setPollIntervalMillis(Integer pollIntervalMillis) {
        this.pollIntervalMillis = pollIntervalMillis;
    }

    /**
     * Calls the parent init first, then builds GampImpl from the current settings and connects it;
     * a ServiceException while connecting fails instantiation, so a component whose services
     * cannot be reached is never created.
     */
    public Resource init() throws ResourceInstantiationException {
        Resource res = super.init();
        gampImpl = new GampImpl();
        gampImpl.setEmsServiceUrl(emsServiceURL);
        gampImpl.setWfServiceUrl(wfServiceURL);
        gampImpl.setUsername(madUsername);
        gampImpl.setPassword(madPassword);
        gampImpl.setActivityQueue(activityQueueName);
        try {
            gampImpl.connectToServices();
        } catch (ServiceException se) {
            throw new ResourceInstantiationException(se);
        }
        return res;
    }


    public ConditionalSerialAnalyserController getGateApplication() {
        return gateApplication;
    }

    public void setGateApplication(ConditionalSerialAnalyserController gateApplication) {
        this.gateApplication = gateApplication;
    }

    /**
     * Concrete AbstractGAMP with an empty runLogic; execute drives the job cycle itself through
     * the inherited poll, load, check-in and notify calls.
     */
    protected class GampImpl extends AbstractGAMP {
        public void runLogic() { }
    }
}
