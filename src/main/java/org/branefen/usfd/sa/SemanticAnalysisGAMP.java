/*
 * Runs a GATE application over a speech transcript taken from an EDOB and writes the results back
 * as story segments. There are two paths. main sets the inherited service URLs, credentials and
 * queue, connects and calls runOneIteration, and the runLogic hook here dumps the job and EDOB to
 * test files, checks the EDOB in and reports completion. execute, the processing-resource entry
 * point, loads an EDOB from a local file and turns the ELAN transcript inside it into a GATE
 * document. It then runs gateApplication on a one-document corpus, appends a
 * SemanticAnalysisSegmentation with one Story per TopicalSegment and writes the EDOB to a file.
 * setGateApplication must be called before execute.
 */
package org.branefen.usfd.sa;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Corpus;
import gate.Factory;
import gate.creole.ConditionalSerialAnalyserController;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.util.InvalidOffsetException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Iterator;

import javax.xml.rpc.ServiceException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.branefen.usfd.creole.AbstractGAMPProcessingResource;
import org.w3c.dom.Document;

import sins.richnews.separation.AnnotationPair;
import sins.richnews.separation.StorySeparator;

public class SemanticAnalysisGAMP 
	extends
		AbstractGAMPProcessingResource
{
		
	public static void main(String[] args) {
		SemanticAnalysisGAMP gamp = new SemanticAnalysisGAMP();
		try {
			gamp.setEmsServiceUrl(new URL(
					System.getProperty("mad.url", "http://mad.example:7000/branefen/services") + "/EMS"));
	    	gamp.setWfServiceUrl(new URL(
	    			System.getProperty("mad.url", "http://mad.example:7000/branefen/services") + "/WF"));
			gamp.setUsername("gamp_user");
			gamp.setPassword("PASSWORD_PLACEHOLDER");
			
			gamp.setActivityQueue("SA_generic");
			gamp.connectToServices();
			gamp.runOneIteration();
		} catch (MalformedURLException mue) {
			throw new RuntimeException("Invalid URL", mue);
	    } catch (RemoteException re) {
	    	throw new RuntimeException(re);
	    } catch (ServiceException se) {
	    	throw new RuntimeException(se);
	    }
	}
	
	/**
	 * Because this is a constant true, runLogic writes the debug files on every call.
	 */
	static final boolean DEBUG = true;
	private static final String TEST_DIRECTORY = "tmp/GGAMP/test";
	/**
	 * Stays null until setGateApplication is called; execute calls setCorpus and execute on it.
	 */
	private ConditionalSerialAnalyserController gateApplication;
	
	@Override
	public void runLogic() {
		try {
			if (DEBUG) {
				serialiseXmlDoc(currentJob, "job.xml");
				serialiseXmlDoc(currentEdob, "edob.xml");
			}
			// need to call notify and checkIn
			checkinEdob();
			notify(JOB_COMPLETE);
			if (DEBUG) {
				serialiseXmlDoc(currentJob, "job_complete.xml");
			}
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}
	
	/**
	 * Never overwrites. If job.xml exists, job.xml_1 is tried, then job.xml_2, with the suffix
	 * after the extension. TEST_DIRECTORY is created when it is missing.
	 */
	private static void serialiseXmlDoc(Document doc, String fileName) 
			throws IOException {
		// The result of mkdirs is ignored; if the directory can't be created, the FileWriter below
		// throws.
		new File(TEST_DIRECTORY).mkdirs();
		File f = new File(TEST_DIRECTORY, fileName);
		int n=1;
		while (f.exists()) {
			f = new File(TEST_DIRECTORY, fileName + "_" + n++);
		}
		FileWriter fOut = new FileWriter(f);
		OutputFormat	    fmt = new OutputFormat();
		// A fixed "\n" separator makes the output the same on every platform.
		fmt.setLineSeparator("\n");
        fmt.setLineWidth(80);
        XMLSerializer    ser = new XMLSerializer(fOut,fmt);
        ser.serialize(doc);
        fOut.close();
	}
	
	/**
	 * A new corpus is created on each call, and both the document and the corpus are deleted at
	 * the end, so repeated runs don't pile up GATE resources.
	 */
	public void execute() 
		throws ExecutionException
	{
		
		Corpus corpus;
		try {
			corpus = Factory.newCorpus("GAMP Corpus");
		} catch (ResourceInstantiationException ex) {
			// The exception is rethrown as an ExecutionException so that execute only ever
			// declares that type.
			throw new ExecutionException(ex);
		}
		
		org.jdom.Document EDOB = loadDocumentFromEMS();
		
		gate.Document document = extractAndLoadSpeechRecognitionDocument(EDOB); 
		
		corpus.add(document);
		
		gateApplication.setCorpus(corpus);
		// This annotates the document in place, and addNewInformationToEDOB reads those
		// annotations next.
		gateApplication.execute();
		
		addNewInformationToEDOB(EDOB, document);
		
		saveEDOBDocumentToEMS(EDOB);
		Factory.deleteResource(document);
		Factory.deleteResource(corpus);
	}

	/**
	 * Writes the whole EDOB as XML text to a fixed file under resources/mad, encoded as UTF-8. Any
	 * error becomes an ExecutionException.
	 */
	private void saveEDOBDocumentToEMS(org.jdom.Document EDOB) 
		throws ExecutionException 
	{
		try {
			Writer outputFile = new OutputStreamWriter(
					new FileOutputStream("resources/mad/exampleIEODWithRichNewsResults.xml"), "UTF-8");
			outputFile.write(new XMLOutputter().outputString(EDOB));
			outputFile.close();
		} catch (Exception ex) {
			throw new ExecutionException(ex);
		}
	}
	
	private void saveGateDocumentAndAddItToEDOB(org.jdom.Document EDOB, gate.Document document) 
		throws ExecutionException 
	{
		File gateDocumentFile;
		try {
			// createTempFile needs a prefix of at least three characters, so a shorter document
			// name makes it throw IllegalArgumentException.
			gateDocumentFile = File.createTempFile(document.getName(), ".xml");
			FileWriter fileWriter = new FileWriter(gateDocumentFile);
			fileWriter.write(document.toXml());
			fileWriter.close();
		} catch (IOException ex) {
			throw new ExecutionException(ex);
		}
		
		Namespace madNamespace = 
			Namespace.getNamespace("http://www.branefen.org/MADPlatform");
		
		// The EDOB root must have a Descriptions child in the MAD namespace, or addContent below
		// fails on null.
		Element descriptions = EDOB.getRootElement().getChild("Descriptions", madNamespace);
		Element newDescriptor = new Element("Descriptor", madNamespace);
		Element newSource = new Element("Source", madNamespace);
		Element newFile = new Element("File", madNamespace);
		
		newFile.setAttribute("format", "gate_document");
		newFile.setAttribute("name", gateDocumentFile.getAbsolutePath());
		
		// setContent replaces any existing content, leaving File as the only child of Source and
		// Source as the only child of Descriptor.
		newSource.setContent(newFile);
		newDescriptor.setContent(newSource);
		descriptions.addContent(newDescriptor);
	}

	/**
	 * Parses a fixed example file with SAXBuilder; any parse or I/O error becomes an
	 * ExecutionException.
	 */
	private org.jdom.Document loadDocumentFromEMS() 
		throws ExecutionException 
	{
		try {
			// we should actually load from EMS...
			org.jdom.Document document = new SAXBuilder().build(new File(
					"resources/mad/exampleEDOBFollowingSpeechRecognition.xml"));
			
			return document;
		} catch (Exception ex) {
			throw new ExecutionException(ex);
		}
	}
	
	/**
	 * Follows root, then SpeechTranscript in the MAD namespace, then ANNOTATION_DOCUMENT with no
	 * namespace. That element is written pretty-printed in UTF-8 to a temporary .eaf file that is
	 * deleted on JVM exit, and GATE loads it from there. Any failure, including a missing element,
	 * becomes an ExecutionException that carries only the message text.
	 */
	private gate.Document extractAndLoadSpeechRecognitionDocument(org.jdom.Document EDOB) 
		throws ExecutionException
	{
		Namespace madNamespace = 
    	    Namespace.getNamespace("http://www.branefen.org/MADPlatform");
		
		try {
			Element editorialObject = EDOB.getRootElement();
			System.out.println(editorialObject);

			Element speechTranscript = editorialObject.getChild("SpeechTranscript", madNamespace);
			System.out.println(speechTranscript);
			Element elanDocument = speechTranscript.getChild("ANNOTATION_DOCUMENT");
			System.out.println(elanDocument);
			
			File elanDocumentFile = File.createTempFile("ElanDocument", ".eaf");
			elanDocumentFile.deleteOnExit();
			Writer elanDocumentFileWriter = new OutputStreamWriter(new FileOutputStream(elanDocumentFile), "UTF-8");
			elanDocumentFileWriter.write(
					new XMLOutputter(Format.getPrettyFormat()).outputString(elanDocument));
			elanDocumentFileWriter.close();
			return Factory.newDocument(elanDocumentFile.toURL());
		} catch (Exception ex) {
			throw new ExecutionException(
					"Unable to find ELAN document in EDOB, or an error occured when loading the document into GATE. " + ex);
		}
	}

	private void addNewInformationToEDOB(org.jdom.Document EDOB, gate.Document gateDocument) 
			throws ExecutionException 
	{
		// parse the GATE document, extracting the stories and named entities from the document
		
		Namespace madNamespace = 
			Namespace.getNamespace("http://www.branefen.org/MADPlatform");
		
		// Only this wrapper is in the MAD namespace; the Story elements and their children have no
		// namespace.
		Element semanticAnalysisSegmentation = new Element("SemanticAnalysisSegmentation", madNamespace);
		
		AnnotationSet keyPhraseAnnotationSet   = gateDocument.getAnnotations("KeyPhrases");
		if (keyPhraseAnnotationSet == null) {
			System.out.println("Unable to find a key phrase annotation set in processed GATE document.");
		}
    	// Segments come from the TopicalSegment type in the KeyPhrases set, and stories follow
    	// that set's iteration order.
    	AnnotationSet topicalSegments = keyPhraseAnnotationSet.get("TopicalSegment");
    	if (topicalSegments == null) {
    		System.out.println("Unable to find any topical segments in processed GATE document.");
    	}
		Iterator topicalSegmentIterator = topicalSegments.iterator();
		while (topicalSegmentIterator.hasNext()) {
			Annotation currentSegment = (Annotation) topicalSegmentIterator.next();
			Element currentStory = new Element("Story");
			addTimingInformation(currentStory, currentSegment, gateDocument);
			addHeadlineDescriptionSectionLonclass(currentStory, currentSegment);
			
			addNamedEntities(currentStory, currentSegment, gateDocument);
			
			semanticAnalysisSegmentation.addContent(currentStory);
		}
		
		// The segmentation is attached only after every story has been built, so an exception part
		// way through leaves the EDOB unchanged.
		EDOB.getRootElement().addContent(semanticAnalysisSegmentation);
	}

	private void addTimingInformation(Element jdomElement, Annotation currentSegment, gate.Document gateDocument) 
		throws ExecutionException 
	{
		// TimeSlot annotations come from the ELAN set. The "time" feature of the pair's first
		// annotation becomes Start and that of the second becomes End, and each value must be a
		// String or the cast throws ClassCastException.
		AnnotationSet timeSlotAnnotationSet   = gateDocument.getAnnotations("ELAN").get("TimeSlot");
		AnnotationPair startAndEndTimeSlots = 
			StorySeparator.findTimeStartAndEndTimeSlots(currentSegment, timeSlotAnnotationSet);
		jdomElement.setAttribute("Start", (String) startAndEndTimeSlots.annotation1.getFeatures().get("time"));
		jdomElement.setAttribute("End", (String) startAndEndTimeSlots.annotation2.getFeatures().get("time"));
	}

	private void addNamedEntities(Element currentStory, Annotation currentSegment,
								  gate.Document gateDocument) 
		throws ExecutionException 
	{
		// Selects annotations from the default set, not KeyPhrases, using the segment's start and
		// end offsets.
		AnnotationSet annotationsWithinSegment = 
        		gateDocument.getAnnotations().get(
        				currentSegment.getStartNode().getOffset(), 
        				currentSegment.getEndNode().getOffset());
		// If nothing is found, no NamedEntities element is added to the story.
		if (annotationsWithinSegment == null)
		{
			System.out.println("No named entities found for this segment");
			return;
		}
		System.out.println("There are this many annotaitons in the segment:" + annotationsWithinSegment.size());
		
		// The element is added even when none of the three types is found, so an empty
		// NamedEntities is possible.
		Element entitiesElement = new Element("NamedEntities");
		
		// Entities are grouped by type within NamedEntities: all Locations first, then Persons,
		// then Organizations.
		addAnySuchAnnotations(entitiesElement, annotationsWithinSegment, "Location", gateDocument);
		addAnySuchAnnotations(entitiesElement, annotationsWithinSegment, "Person", gateDocument);
		addAnySuchAnnotations(entitiesElement, annotationsWithinSegment, "Organization", gateDocument);
		
		currentStory.addContent(entitiesElement);
	}

	private void addAnySuchAnnotations(Element elementToAddTo, 
			                           AnnotationSet annotationsWithinSegment, 
			                           String annotationType,
			                           gate.Document gateDocument) 
	    throws ExecutionException 
	{
		AnnotationSet annotationsToAdd = annotationsWithinSegment.get(annotationType);
		if (annotationsToAdd == null)
			return;
		Iterator annotationIterator = annotationsToAdd.iterator();
		while (annotationIterator.hasNext())
		{
			Annotation currentAnnotation = (Annotation) annotationIterator.next();
			// Each entity becomes an element named after its type, with its own Start and End and
			// the covered text. For example, a Person annotation spanning offsets 10 to 15 becomes
			// a Person element holding the document text from 10 to 15.
			Element currentAnnotationJdomElement = new Element(annotationType);
			addTimingInformation(currentAnnotationJdomElement, currentAnnotation, gateDocument);
			
			try {
				currentAnnotationJdomElement.setContent(new Text(gateDocument.getContent().getContent(
							currentAnnotation.getStartNode().getOffset(), 
							currentAnnotation.getEndNode().getOffset()).toString()));
			} catch (InvalidOffsetException ex) {
				// Only the message of the offset exception is kept; the original exception is not
				// attached as the cause.
				throw new ExecutionException(
						"Unexpected error with offsets (probably a bug in GateApplicationGAMP): " + ex);
			}
			
			elementToAddTo.addContent(currentAnnotationJdomElement);
		}
	}
	
	/**
	 * @param storyElement - this Element is the one that will be added to the EDOB
	 * @param topicalSegment - this Annotation is a GATE annotation contained on the TopicalSegment annotation set.
	 */
	private void addHeadlineDescriptionSectionLonclass(Element storyElement, Annotation topicalSegment) {
		// Appends children in the order Headline, Description, Section, Lonclass, and skips any
		// feature the segment lacks.
		addIfPresent(storyElement, topicalSegment, "Headline");
		addIfPresent(storyElement, topicalSegment, "Description");
		addIfPresent(storyElement, topicalSegment, "Section");
		addIfPresent(storyElement, topicalSegment, "Lonclass");
	}

	private void addIfPresent(Element jdomElement, 
							  Annotation gateAnnotation, 
							  String featureName) 
	{
		// The feature must be a String; a missing feature adds nothing.
		String featureValue = (String) gateAnnotation.getFeatures().get(featureName);
		if (featureValue == null)
			return;
		// The element takes the feature's name, so a Headline feature with the value "X" becomes a
		// Headline element containing "X".
		Element newElement = new Element(featureName); 
		newElement.setContent(new Text(featureValue));
		jdomElement.addContent(newElement);
	}
	
	public ConditionalSerialAnalyserController getGateApplication() {
		return gateApplication;
	}

	/**
	 * Must be called before execute, which uses this controller to process the corpus.
	 */
	public void setGateApplication(ConditionalSerialAnalyserController gateApplication) {
	    this.gateApplication = gateApplication;
	}
	
}
