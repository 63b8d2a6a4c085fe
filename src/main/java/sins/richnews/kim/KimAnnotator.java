package sins.richnews.kim;

import com.ontotext.kim.KIMService;
import com.ontotext.kim.corpora.CorporaAPI;
import com.ontotext.kim.corpora.KIMAnnotation;
import com.ontotext.kim.corpora.KIMAnnotationSet;
import com.ontotext.kim.corpora.KIMDocument;
import com.ontotext.kim.gate.NercAPI;
import com.ontotext.kim.util.GetService;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.Gate;
import gate.Resource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.util.GateException;
import gate.util.InvalidOffsetException;
import gate.util.Out;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Iterator;

/**
 * GATE processing resource that runs KIM entity recognition on GATE documents attached as features
 * of segment annotations. It writes the resulting annotations into those attached documents, not
 * into the document being processed.
 */
public class KimAnnotator extends AbstractLanguageAnalyser {
	
	private static final boolean DEBUG = true;
	
	private KIMService serviceKim;
	private CorporaAPI corporaAPI;
	private NercAPI nercAPI;
	
	private Document document;
	
	/** 
	 * Name of the input annotation set on which KIM will be applied.
	 */
	private String inputAnnotationSetName;
	
	/** 
	 * Name of the input segment annotation. 
	 */
	private String inputSegmentAnnotationName;
		
	/**
	 * GATE Document feature with which (GATE) Document is attached to
	 * the input annotation. 
	 */
	private String gateDocumentFeatureName;		
	
	/**
	 * Address of the KIM server
	 */
	private String serverAddress;
	
	/**
	 * Name of the output annotation set name.
	 */
	private String outputASName;
	
	
/// TEST
	public static void main(String[] args) throws GateException {
		// GATE must be initialised before any resource is created, outside its sandbox so that it
		// reads load.plugin.path.
		Gate.runInSandbox(false);
		Gate.init();
		KimAnnotator an = (KimAnnotator) Factory.createResource("sins.richnews.kim.KimAnnotator");
		an.setGateDocumentFeatureName("hello");
		System.out.println("here");
	}
	
	/**
	 * Connects to the KIM service at serverAddress, so that parameter must be set before init.
	 * Both remote failures surface as ResourceInstantiationException.
	 */
	public Resource init() throws ResourceInstantiationException {
		try {
			serviceKim = GetService.from(serverAddress, "KIMService");
			corporaAPI = serviceKim.getCorporaAPI();
			nercAPI = serviceKim.getNercAPI();
		} catch (RemoteException e) {
			throw new ResourceInstantiationException(e);
		} catch (NotBoundException e) {
			throw new ResourceInstantiationException(e);
		}
		Out.prln("Using KIM server on [" + serverAddress 
				+ "], version = " + serviceKim.getVersion());
		return this;

	}
	
	public void execute() throws ExecutionException {
		// No annotations of this type (GATE gives an empty set) fail the run instead of doing
		// nothing.
		AnnotationSet inputAnnotations = 
			document.getAnnotations(inputAnnotationSetName).get(inputSegmentAnnotationName);
		if(inputAnnotations == null || inputAnnotations.isEmpty()) {
			throw new ExecutionException("Not found annotations of type "	+ inputSegmentAnnotationName 
							+ " on " + inputAnnotationSetName + " annotation set.");
		}
		
		 // loop over input annotations
		for(Iterator inputAnnotationIterator = inputAnnotations.iterator(); 
				inputAnnotationIterator.hasNext(); ) {
			Annotation currentAnnotation = (Annotation) inputAnnotationIterator.next();
			Document attachedDocument = 
				(Document) currentAnnotation.getFeatures().get(gateDocumentFeatureName);
			// if there is no document attached to the current annotation
			if(attachedDocument == null) {
				// Segments without an attached document are skipped silently.
				continue;
			}
			if(DEBUG) 
				Out.prln("About to annotate " + attachedDocument.getName() + " with KIM");
			annotateWithKim(attachedDocument);
		}		
	}

	private void annotateWithKim(Document aGateDoc) throws ExecutionException {
		KIMDocument kimDoc;
		try {
			//1. create KIMDocument from GATE document
			kimDoc = corporaAPI.createDocument(aGateDoc);
			// 2. do name entity extraction
			nercAPI.execute(kimDoc);
			// 3. get kim document's annotation set
			KIMAnnotationSet kimASet = kimDoc.getAnnotations();
			// KIM output goes into this named set of the attached document. Earlier runs are not
			// cleared, so repeated runs add duplicates.
			AnnotationSet gateKimAS = aGateDoc.getAnnotations(outputASName);
			//4. put kim annotation into gate document			
			for(Iterator annIterator = kimASet.iterator(); annIterator.hasNext(); ) {
				KIMAnnotation kimAnnotation = (KIMAnnotation) annIterator.next();
				Long start = kimAnnotation.getStartNode().getOffset();
				Long end = kimAnnotation.getEndNode().getOffset(); 
				String type = kimAnnotation.getType();
				// A fresh map per annotation keeps the GATE annotation separate from KIM's feature
				// map. Keys and values are shared by reference.
				FeatureMap feat = Factory.newFeatureMap();
				for(Iterator keysIt = kimAnnotation.getFeatures().keySet().iterator(); 
						keysIt.hasNext(); ) {	
					Object key = keysIt.next();
					Object value = kimAnnotation.getFeatures().get(key);
					feat.put(key, value);
				}
				// KIM offsets are used unchanged, so they only fit while both documents hold the
				// same text. A bad offset aborts the run, and annotations already added stay.
				gateKimAS.add(start, end, type, feat);
			}			
		}catch (RemoteException e) {
			throw new ExecutionException(e);
		}catch (InvalidOffsetException e) {
			throw new ExecutionException(e);
		}	
		kimDoc = null;
	}
	
	public String getOutputASName() {
		return outputASName;
	}

	public void setOutputASName(String outputASName) {
		this.outputASName = outputASName;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public String getGateDocumentFeatureName() {
		return gateDocumentFeatureName;
	}

	public void setGateDocumentFeatureName(String gateDocumentFeatureName) {
		this.gateDocumentFeatureName = gateDocumentFeatureName;
	}

	public String getInputAnnotationSetName() {
		return inputAnnotationSetName;
	}

	/**
	 * An empty name is stored as null, so empty and unset mean the same set.
	 */
	public void setInputAnnotationSetName(String inputAnnotationSetName) {
		if(inputAnnotationSetName == null || inputAnnotationSetName.equals("")) {
			this.inputAnnotationSetName = null;
		} else {
			this.inputAnnotationSetName = inputAnnotationSetName;
		}
	}

	public String getInputSegmentAnnotationName() {
		return inputSegmentAnnotationName;
	}

	public void setInputSegmentAnnotationName(String inputSegmentAnnotationName) {
		this.inputSegmentAnnotationName = inputSegmentAnnotationName;
	}
}
