package sins.richnews.elan;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/** This class is responsible for converting GATE XML to ELAN's .eaf
  * format. 
  */
public class Gate2Elan {

  /** Debugging or not? */
  static final boolean DEBUG = false;
  
  /** The Gate document that this converter is currently working with. */
  private Document gateDocument;

  /** The ELAN document that this converter is currently generating, */
  private Document elanDocument;
  
  /** The ELAN TIME_ORDER element. */
  private Element timeOrderElement;
  
  /** The ELAN tier for words, where each phrase is lumped as a single word. */
  private Element wordsTier;
  
  /** The name of the Gate annotation set from which ELAN TIME_SLOTs will be made.*/
  private String timeAnnotationSet = "ELAN";

  /** The annotation type for annotations which represent a time slot point. */
  private String timeAnnotationType = "TimeSlot";
  
  /** The feature name of time slot points that is exported as the TIME_VALUE in 
    * ELAN TIME_SLOTs. */
  private String timeAnnotationFeature = "time";
  
  /** This is the feature name of annotations which represent the start of a phrase.
   * The text following this node, up to the next node which represents the end
   * of a phrase, is lumped together as one annotation in the words tier. */
  private String textStartAnnotationFeature = "textStart";
  
  /** This is the feature name of annotations which represent the end of a phrase. */
  private String textEndAnnotationFeature = "textEnd";
  
  
  /** The name of the Gate annotation set from which annotations will be exported. 
    * If this is null, then annotations in the default annotation set are used. */
  private String inputAnnotationSet;

  /** The names of all annotation types to convert. If this is null or empty, all 
    * annotations are converted. */
  private List annotationsToConvert;

  /** The highest available ID number for an ELAN annotation. */
  private int nextAnnotationID;
  
  /** The map which maps Gate nodes to TimeSlots in the TIME ORDER tag of 
    * the Elan document. */
  private Map node2TimeSlotMap;

  /** A Set of all the nodes which are marked as being the start 
    * point for a textual tier annotations. 
    */
  private Set textStartTimeSlots;
  
  /** A Set of all the nodes which are marked as being the end 
    * point for a textual tier annotations. 
    */
  private Set textEndTimeSlots;

  /** The highest node number to appear in the Gate document being processed. */
  private int highestNode = -1;

  /** The number of the last TIME_SLOT created. */
  int highestTimeSlotNumber = -1;
  
  /**
   * StartNode is compared as a number, so node "10" sorts after "9" rather than before it. Equal
   * start nodes compare as 0, and Collections.sort is stable, so those keep their document order.
   */
  private static final Comparator ANNOTATION_COMPARATOR = new Comparator() {
    public int compare(Object o1, Object o2) {
      Element timeSlot1 = (Element)o1;
      Element timeSlot2 = (Element)o2;
      int startNode1 = Integer.parseInt(timeSlot1.getAttributeValue("StartNode"));
      int startNode2 = Integer.parseInt(timeSlot2.getAttributeValue("StartNode"));
      if (startNode1 == startNode2) {
        return 0;
      } else {
        return (startNode1 > startNode2) ? 1 : -1;
      }
    }//compare
  };  
  
  /** Constructor that uses default values for timeAnnotationSet 
    * and timeAnnotationFeature.
    */
  public Gate2Elan() {
  }//constructor

  /** Constructor that specifies the timeAnnotationSet and 
    * timeAnnotationFeature.
    */
  public Gate2Elan(String inputASName,
                       List annotationsToExport,
                       String timeFeatureAnnotationSetName,
                       String timeFeatureAnnotationName,
                       String timeFeatureName,
                       String textStartFeatureName,
                       String textEndFeatureName) {
    this.inputAnnotationSet = inputASName;
    this.annotationsToConvert = annotationsToExport;
    this.timeAnnotationSet = timeFeatureAnnotationSetName;
    this.timeAnnotationType = timeFeatureAnnotationName;
    this.timeAnnotationFeature = timeFeatureName;
    this.textStartAnnotationFeature = textStartFeatureName;
    this.textEndAnnotationFeature = textEndFeatureName;
  }//constructor
  
  /** Main-method for running as a stand-alone application. */
  public static void main(String args[]) 
  throws JDOMException, java.io.IOException, ElanConverterException {
    // args[0] is the GATE XML file to read and args[1] the .eaf file to write.
    new Gate2Elan().convertFile(args[0], args[1]);
  }//main(String[])

  /** Takes a string and outputs a string. */
  public String convertString2Elan(String gateDocumentAsString) 
  throws JDOMException, java.io.IOException, ElanConverterException {
    StringReader stringReader = new StringReader(gateDocumentAsString);
    SAXBuilder builder = new SAXBuilder();
    //do not resolve external entities
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    gateDocument = builder.build(stringReader);
    
    convert2Elan();
    
    // This path pretty-prints, while convertFile writes the same tree without indentation.
    return new XMLOutputter(Format.getPrettyFormat()).outputString(elanDocument);
  }//convertString2Elan()
  
  /** Takes an input file name (Gate file) and an output file name 
    * (ELAN eaf file).
    */
  public void convertFile(String inputGateFile, String outputElanFile) 
  throws java.io.IOException, JDOMException, ElanConverterException {
    gateDocument = Elan2Gate.loadXMLFile(inputGateFile);  
    
    // Written in UTF-8, the encoding the file's declaration names.
    Writer outputFile = new OutputStreamWriter(new FileOutputStream(outputElanFile), "UTF-8");

    try {
      convert2Elan();
    
      // Unlike convertString2Elan, the output here is not pretty-printed.
      outputFile.write((new XMLOutputter()).outputString(elanDocument)); 
    } finally {
      outputFile.close();
    }
  }//convertFile
  
  /** The method that does the actual conversion from Gate XML to ELAN
    * .eaf. The Gate document should be set before this method is called.
    */
  private void convert2Elan() throws ElanConverterException {
    // Each add step appends to the root, so this call order is the element order in the .eaf:
    // HEADER, TIME_ORDER, the Words tier, the annotation tiers, LINGUISTIC_TYPE, LOCALE, then the
    // CONSTRAINTs.
    createDocumentAndRootElement();
    addHeader();
    addTimeOrder();
    addWordsTier();
    // Time slots must exist before either tier is filled: both look nodes up in node2TimeSlotMap,
    // and the words tier needs the textStart and textEnd sets.
    makeTimeSlots();
    // One counter serves every tier, so IDs a1, a2, ... are unique in the whole document. The
    // words tier takes the lowest numbers.
    nextAnnotationID = 1;
    // This must run before the GATE tiers, because it sets highestNode, the search limit in
    // findEndOfAnnotationTimeSlot.
    populateWordTier();
    addGateAnnotationsAsTiers();
    addLinguisticType();
    addLocale();
    addConstraints();
  }//convert2Elan()

  /** Convert all the GATE annotations into eaf tiers. */
  private void addGateAnnotationsAsTiers() throws ElanConverterException {
    Element annotationSetToConvert = getAnnotationSetToConvert();
    List annotationTypesToConvert = getAnnotationsToConvert(annotationSetToConvert); 
    
    Iterator annotationTypeIterator = annotationTypesToConvert.iterator();
    while(annotationTypeIterator.hasNext()) {
      String currentAnnotationType = (String)annotationTypeIterator.next();
      
      // A tier is added for every requested type, even if no annotation of that type exists, in
      // which case the tier stays empty.
      Element currentTier = addTier(currentAnnotationType);
      addAnnotations(currentTier, currentAnnotationType, annotationSetToConvert);
    }
  }//addGateAnnotationsAsTiers()

  /** Adds all GATE annotations of a given type to an ELAN tier. */
  private void addAnnotations(Element currentTier,
                              String currentAnnotationType,
                              Element annotationSetToConvert) 
  throws ElanConverterException {
    // The whole set is scanned once per type.
    List annotations = annotationSetToConvert.getChildren("Annotation");
    
    Iterator annotationIterator = annotations.iterator();
    while(annotationIterator.hasNext()) {
      Element currentAnnotation = (Element)annotationIterator.next();
      
      if (currentAnnotation.getAttributeValue("Type").equals(currentAnnotationType)) {
        addThisAnnotation(currentAnnotation, currentTier);
        
      }
    }
  }////addAnnotations()
  
  /** Adds the annotation to the specified tier in the ELAN document. It assumes 
    * that time slots have already been made.
    */
  private void addThisAnnotation(Element annotation, Element tier) 
  throws ElanConverterException {
    //build the <ALIGNABLE_ANNOTATION>
    Element newAlignableAnnotation = new Element("ALIGNABLE_ANNOTATION");
    newAlignableAnnotation.setAttribute("ANNOTATION_ID", 
        "a" + nextAnnotationID);
    nextAnnotationID++;

    // The start snaps back to the nearest earlier time slot and the end snaps forward, so the ELAN
    // span always covers the GATE span. With slots at nodes 0, 5 and 12, an annotation from node 7
    // to node 9 gets the slots of nodes 5 and 12.
    newAlignableAnnotation.setAttribute("TIME_SLOT_REF1",
        findStartOfAnnotationTimeSlot(annotation.getAttributeValue("StartNode")));
    newAlignableAnnotation.setAttribute("TIME_SLOT_REF2",
        findEndOfAnnotationTimeSlot(annotation.getAttributeValue("EndNode")));

    Element annotationValue = new Element("ANNOTATION_VALUE");
    String annotationContent = getAnnotationContent(annotation);
    annotationValue.addContent(annotationContent);
    
    newAlignableAnnotation.setContent(annotationValue);
    
    //build the <ANNOTATION>    
    Element newElanAnnotation = new Element("ANNOTATION");
    newElanAnnotation.setContent(newAlignableAnnotation);
    
    tier.addContent(newElanAnnotation);
  }//addThisAnnotation
  
  /** Finds the id of the node at or before the start node given, depending on which 
    * a TIME SLOT exists for. i.e. if there is no time slot for the node number
    * given, then the next one previous to that is returned, if there is 
    * one (if not an exception is thrown).
    */
  private String findStartOfAnnotationTimeSlot(String node) 
  throws ElanConverterException {

    int nodeNumber = Integer.parseInt(node);

    // Map keys are StartNode strings, so a node only matches when it is written as a plain decimal
    // number.
    for (int i = nodeNumber; i >= 0; i--) {
      if (node2TimeSlotMap.containsKey("" + i)) {
        return (String)node2TimeSlotMap.get("" + i);
      }
    }
    
    // This is reached when the first time slot lies after the annotation's start, e.g. first slot
    // at node 3 and annotation starting at node 1.
    throw new ElanConverterException(
        "There is no time slot at or before the start of an annotation " +
        "beginning at node " + node);
  }//findStartOfAnnotationTimeSlot()

  /** Finds the TIME SLOT for the node at or after the end node given. If there 
    * is none up to the highest node, the last TIME SLOT is returned.
    */
  private String findEndOfAnnotationTimeSlot(String node) 
  throws ElanConverterException {
    int nodeNumber = Integer.parseInt(node);

    for (int i = nodeNumber; i <= highestNode; i++) {
      if (node2TimeSlotMap.containsKey("" + i)) {
        return (String)node2TimeSlotMap.get("" + i);
      }
    }
    
    // With no slot at or after the end node, the last slot is used, e.g. "ts4" when four slots
    // were made.
    return "ts" + highestTimeSlotNumber;
  }//findEndOfAnnotationTimeSlot()

  /** Extract the annotation content from feature elements. */
  private String getAnnotationContent(Element annotation)  {
    StringBuffer annotationContent = new StringBuffer();
    List features = annotation.getChildren("Feature");
        
    Iterator featuresIterator = features.iterator();
    while(featuresIterator.hasNext()) {
      Element currentFeature = (Element)featuresIterator.next();
      // Each feature becomes "name=value " with a trailing space, e.g. "kind=word string=Hello ".
      // Text is not trimmed, and a missing Name or Value child appends "null".
      annotationContent.append(currentFeature.getChildText("Name") + "="
                               + currentFeature.getChildText("Value") + " ");
    }
    return "" + annotationContent;
  }//getAnnotationContent
  
  /** Extracts the <AnnotationSet> element to be converted. This is the one 
    * who's name is specified in the configuration, or in the case where no 
    * input AS name is specified, the one with no name.
    * If no AS is found, then an empty element with name "AnnotationSet" is
    * returned.
    */
  private Element getAnnotationSetToConvert() {
    // An empty name means the same as null, the unnamed set.
    if (inputAnnotationSet != null && inputAnnotationSet.equals("")) {
      inputAnnotationSet = null;
    }
    
    List annotationSets = gateDocument.getRootElement().getChildren("AnnotationSet");
    
    Iterator annotationSetIterator = annotationSets.iterator();
    while(annotationSetIterator.hasNext()) {
      Element currentAnnotationSet = (Element)annotationSetIterator.next();
      String currentAnnotationSetName = currentAnnotationSet.getAttributeValue("Name");
      
      // The unnamed set matches only when no name is configured; a named set needs an exact name
      // match.
      if (currentAnnotationSetName == null) {
        if (inputAnnotationSet == null) {
          return currentAnnotationSet;
        }
      }
      else if (inputAnnotationSet != null && 
               currentAnnotationSetName.equals(inputAnnotationSet)) {
        return currentAnnotationSet;
      }
    }
    
    //nothing found so return an empty AnnotationSet element
    return new Element("AnnotationSet");
  }//getAnnotationSetToConvert()
  
  /** Returns a list of all annotation types to be converted. */
  private List getAnnotationsToConvert(Element annotationSet) {
    // A null or empty list means every type present in the set, in order of first occurrence.
    if (annotationsToConvert == null || annotationsToConvert.size() == 0) {
      return extractAllAnnotationTypes(annotationSet);
    }
    
    return annotationsToConvert;
  }//getAnnotationsToConvert
  
  /** Returns a List containing all the annotation types in this group
    * of annotations, in order of first occurrence. 
    */
  private List extractAllAnnotationTypes(Element annotationSet) {
    Set annotationTypesSet = new HashSet();
    List annotationTypesList = new ArrayList();
    
    //fill set with annotation types
    List annotations = annotationSet.getChildren("Annotation");
    Iterator annotationsIterator = annotations.iterator();
    while(annotationsIterator.hasNext()) {
      Element currentAnnotation = (Element)annotationsIterator.next();
      String annotationType = currentAnnotation.getAttributeValue("Type");
      // Set.add returns false for a type already seen, so each type is listed once, at its first
      // position.
      if (annotationTypesSet.add(annotationType)) {
        annotationTypesList.add(annotationType);
      }
    }
    
    return annotationTypesList;
  }//extractAllAnnotationTypes()
  
  /** Populates the words tier with annotations, one for each text span 
    * between a textStart node and the following textEnd node. */
  private void populateWordTier() throws ElanConverterException {
    List textWithNodes = 
      gateDocument.getRootElement().getChild("TextWithNodes").getContent();
    
    //step through the textWithNodes, collecting the text that lies between
    //a textStart node and the next textEnd node.
    int indexInTextWithNodes = 0;
      
    while(indexInTextWithNodes < textWithNodes.size()) {
      // The index moves past this element here, so the inner loop starts with the content after
      // the start node.
      Content currentContent = (Content)textWithNodes.get(indexInTextWithNodes++);
      
      if (currentContent instanceof Element) {
        String nodeID = ((Element)currentContent).getAttributeValue("id");
      
        // Every element in TextWithNodes needs a numeric id; parseInt rejects anything else.
        updateHighestNode(nodeID);
        
        // Text up to the next textEnd node becomes one words-tier annotation. If no textEnd node
        // follows, the text is dropped.
        if (nodeID != null && textStartTimeSlots.contains(nodeID)) {
          //copy characters until a textEnd node is found
          StringBuffer textContent = new StringBuffer();
          String startNode = nodeID;
          
          while(indexInTextWithNodes < textWithNodes.size()) {
            currentContent = (Content)textWithNodes.get(indexInTextWithNodes);

            if (currentContent instanceof Element) {
              nodeID = ((Element)currentContent).getAttributeValue("id");
              
                // The end node is not consumed. The outer loop visits it next, counts it in
                // highestNode and, if it is also a textStart node, begins the next phrase from it.
                if (nodeID != null && textEndTimeSlots.contains(nodeID)) {
                  addAnnotationToWordsTier(textContent.toString().trim(), 
                                           startNode, 
                                           nodeID);
                  break;
                }
              
              // Nodes inside a phrase that are not textEnd nodes are stepped over, and the text on
              // both sides of them is joined.
              indexInTextWithNodes++;
            }

            if (currentContent instanceof Text) {
              // Text is copied unchanged, whitespace and line breaks included.
              textContent.append(((Text)currentContent).getText());    
              indexInTextWithNodes++;
            }
            
          }//while
        }
      }
    }//while
  }//populateWordTier
  
  /** Updates the highest node number it has seen so far. */
  private void updateHighestNode(String node) {
    int nodeNumber = Integer.parseInt(node);    
    if (nodeNumber > highestNode) {
      highestNode = nodeNumber;
    }
  }//updateHighestNode

  /** Add one annotation to the words tier. */
  private void addAnnotationToWordsTier(String text, String startNode, String endNode) {
    Element elanAnnotation = new Element("ANNOTATION");
    //build ALIGNABLE_ANNOTATION tags
    Element elanAlignableAnnotation = new Element("ALIGNABLE_ANNOTATION");
    elanAlignableAnnotation.setAttribute("ANNOTATION_ID","a" + nextAnnotationID);
    nextAnnotationID++;
    
    // Both lookups succeed, because makeTimeSlots adds a node to the start or end set only after
    // putting it in node2TimeSlotMap.
    elanAlignableAnnotation.setAttribute("TIME_SLOT_REF1", 
                                         (String)node2TimeSlotMap.get(startNode));
    elanAlignableAnnotation.setAttribute("TIME_SLOT_REF2", 
                                         (String)node2TimeSlotMap.get(endNode));
                                         
    Element elanAnnotationValue = new Element("ANNOTATION_VALUE");
    elanAnnotationValue.addContent(text);
    
    elanAlignableAnnotation.addContent(elanAnnotationValue);
    
    elanAnnotation.setContent(elanAlignableAnnotation);

    wordsTier.addContent(elanAnnotation);    
  }//addAnnotationToWordsTier()
  
  /** Returns the Element containing the Gate document's Annotation Set
    * with the given name (or the unnamed one for null). If 
    * there is no such Annotation Set, an exception is thrown.
    */
  private Element getAnnotationSet(String annotationSetName)
  throws ElanConverterException {
    
    List annotationSets = gateDocument.getRootElement().getChildren("AnnotationSet");
    
    Iterator annotationSetIterator = annotationSets.iterator();
    while(annotationSetIterator.hasNext()) {
      Element currentAnnotationSet = (Element)annotationSetIterator.next();

      String currentAnnotationSetName = currentAnnotationSet.getAttributeValue("Name");
      
      // A null name selects the set that has no Name attribute.
      if (annotationSetName == null)  {
        if (currentAnnotationSetName == null) {
          return currentAnnotationSet;
        }
      } else {
        if (annotationSetName.equals(currentAnnotationSetName))
        return currentAnnotationSet;
      }
    }
  
    throw new ElanConverterException(
      "The " + annotationSetName + " is missing from the Gate document.");
  }//getAnnotationSet()

  
  /** Creates a TIME_SLOT element for each time annotation, in start node 
    * order, and records which nodes map to which time slots and which 
    * are marked as text start or text end.
    */
  private void makeTimeSlots() throws ElanConverterException {
    node2TimeSlotMap = new HashMap();
    textStartTimeSlots = new HashSet();
    textEndTimeSlots = new HashSet();
    
    Element elanAnnotationSet = getAnnotationSet(timeAnnotationSet);
    
    if (elanAnnotationSet == null) {
      throw new ElanConverterException(
                  "The Gate document does not contain an ELAN annotation set. " +
                  "Only documents that were previoulsy converted from Elan " +
                  ".eaf or THISL .srt files can be converted back to .eaf files.");
    }
    
    List elanAnnotations = 
      elanAnnotationSet.getChildren("Annotation");
      
    // Slot IDs start at ts1.
    int timeSlotIndex = 1;
    
    // Sorted copies are used so ts numbers rise with node position. The GATE document's elements
    // are not reordered.
    List sortedElanAnnotations = sortByStartNode(elanAnnotations);
        
    Iterator annotationsIterator = sortedElanAnnotations.iterator();
    
    while (annotationsIterator.hasNext()) {
      Element currentAnnotation = (Element)annotationsIterator.next();
    
      // Other annotation types in the same set are skipped and use up no slot number.
      if (!currentAnnotation.getAttributeValue("Type").equals(timeAnnotationType)) {
        continue;
      }
    
      Element newTimeSlot = new Element("TIME_SLOT");
      // A time annotation without the time feature stops the whole conversion. The value is copied
      // as it stands, and the header declares it to be milliseconds.
      String time = getGateFeatureValue(currentAnnotation, timeAnnotationFeature);
          
      newTimeSlot.setAttribute("TIME_SLOT_ID", "ts" + timeSlotIndex);
      newTimeSlot.setAttribute("TIME_VALUE", time);
          
      timeOrderElement.addContent(newTimeSlot);
      
      // If two time annotations share a StartNode, the later slot replaces the earlier in the map.
      // Both TIME_SLOT elements are still written.
      node2TimeSlotMap.put(currentAnnotation.getAttributeValue("StartNode"),
                           "ts" + timeSlotIndex);
      
      try {
        // The feature is optional, and only the exact value "true" (after trimming) marks the
        // node.
        if (getGateFeatureValue(currentAnnotation, textStartAnnotationFeature).equals("true")) {
          textStartTimeSlots.add(currentAnnotation.getAttributeValue("StartNode"));
        }
      } catch(ElanConverterException ex) {
        //do nothing - it is ok not to have this feature on the annotation
      }

      try {
        if (getGateFeatureValue(currentAnnotation, textEndAnnotationFeature).equals("true")) {
          // End markers are also keyed by StartNode, like every other entry taken from a time
          // annotation.
          textEndTimeSlots.add(currentAnnotation.getAttributeValue("StartNode"));
        }
      } catch(ElanConverterException ex) {
        //do nothing - it is ok not to have this feature on the annotation
      }
        
      timeSlotIndex++;
    }
    
    // timeSlotIndex is one past the last slot made: three slots leave it at 4, giving 3; no slots
    // give 0.
    highestTimeSlotNumber = timeSlotIndex - 1;
  }//makeTimeSlots()

  /** Returns the value of the feature with the given name in the given annotation. */
  private String getGateFeatureValue(Element annotation, String featureName)
  throws ElanConverterException {
    
    List features = annotation.getChildren("Feature");
    
    Iterator featuresIterator = features.iterator();
    while(featuresIterator.hasNext()) {
      Element currentFeature = (Element)featuresIterator.next();
      
      // The first feature with a matching trimmed name wins, and its value is returned trimmed.
      if (currentFeature.getChildTextTrim("Name").equals(featureName)) {
        return currentFeature.getChildTextTrim("Value");
      }
    }
    
    throw new ElanConverterException(
      "A " + annotation.getAttributeValue("Type") + " annotation is missing a feature " +
      "with name " + featureName);
  }//getGateFeatureValue()
  
  /** Adds three constraints to the elan document in the desired order. */
  private void addConstraints() {
    Element constraint1 = new Element("CONSTRAINT");
    constraint1.setAttribute("DESCRIPTION", 
    "Time subdivision of parent annotation's time interval, no time gaps allowed within this interval");
    constraint1.setAttribute("STEREOTYPE", "Time_Subdivision");
    
    Element constraint2 = new Element("CONSTRAINT");
    constraint2.setAttribute("DESCRIPTION", 
      "Symbolic subdivision of a parent annotation. Annotations refering to the same parent are ordered");
    constraint2.setAttribute("STEREOTYPE", "Symbolic_Subdivision");
    
    
    Element constraint3 = new Element("CONSTRAINT");
    constraint3.setAttribute("DESCRIPTION", "1-1 association with a parent annotation");
    constraint3.setAttribute("STEREOTYPE", "Symbolic_Association");
      
    // The three constraints are appended in a fixed order: Time_Subdivision, Symbolic_Subdivision,
    // Symbolic_Association.
    elanDocument.getRootElement().addContent(constraint1); 
    elanDocument.getRootElement().addContent(constraint2); 
    elanDocument.getRootElement().addContent(constraint3); 
  }//addConstraints()
    
  /** Adds a LOCALE tag in the format we want */
  private void addLocale() {
    Element locale = new Element("LOCALE");
    locale.setAttribute("COUNTRY_CODE", "UK");
    locale.setAttribute("LANGUAGE_CODE", "en");
    
    elanDocument.getRootElement().addContent(locale); 
  }//addLocale()
  
  /** Adds a LINGUISTIC_TYPE in the format we want. */
  private void addLinguisticType() {
    Element linguisticType = new Element("LINGUISTIC_TYPE");
    linguisticType.setAttribute("GRAPHIC_REFERENCES", "false");
    // This ID must equal the LINGUISTIC_TYPE_REF that addTier puts on every tier.
    linguisticType.setAttribute("LINGUISTIC_TYPE_ID", "srt_linguistic_type");
    linguisticType.setAttribute("TIME_ALIGNABLE", "true");
    
    elanDocument.getRootElement().addContent(linguisticType); 
  }//addLinguisticType()

  /** Adds and remembers a words tier for the words in the eaf file. The tier 
    * is kept in a field so it can be populated later with text.
    */
  private void addWordsTier() {
    wordsTier = addTier("Words");
  }//addWordsTier
  
  /** Adds a tier with the given name */
  private Element addTier(String tierID) {
    Element tier = new Element("TIER");
    // The tier locale "en" matches the LANGUAGE_CODE written by addLocale.
    tier.setAttribute("DEFAULT_LOCALE", "en");
    tier.setAttribute("LINGUISTIC_TYPE_REF", "srt_linguistic_type");
    tier.setAttribute("PARTICIPANT", "");
    tier.setAttribute("TIER_ID", tierID);
    
    elanDocument.getRootElement().addContent(tier);
    
    return tier;
  }//addTier()
  
  /** Adds a TIME_ORDER tag in the format we want. */
  private void addTimeOrder() {
    timeOrderElement = new Element("TIME_ORDER");
    elanDocument.getRootElement().addContent(timeOrderElement);
  }//addTimeOrder()
  
  /** Adds a header in the format we want. */
  private void addHeader() throws ElanConverterException {
    Element header = new Element("HEADER");
    // MEDIA_FILE is left empty; the media location is written in MEDIA_DESCRIPTOR instead.
    header.setAttribute("MEDIA_FILE", "");
    header.setAttribute("TIME_UNITS", "milliseconds");
    
    // The GATE document must carry a MEDIA_URL document feature, or conversion fails with
    // ElanConverterException.
    String mediaFileURL = 
              getGateFeatureValue(
                gateDocument.getRootElement().getChild("GateDocumentFeatures"), 
                "MEDIA_URL");
    
    Element mediaDescriptor = new Element("MEDIA_DESCRIPTOR");
    mediaDescriptor.setAttribute("MEDIA_URL", mediaFileURL);
    mediaDescriptor.setAttribute("MIME_TYPE", "audio/x-wav");
    
    header.setContent(mediaDescriptor);
    
    elanDocument.getRootElement().addContent(header);
  }//addHeader()
    
  /** Adds a root element and document whose attributes are given in the format we 
    * desire. 
    */
  private void createDocumentAndRootElement() {
    Element rootElement = new Element("ANNOTATION_DOCUMENT");
    rootElement.setAttribute("AUTHOR", "");
    
    //apply ELAN date format
    String date = Timestamp.valueOf(LocalDateTime.now(ZoneOffset.UTC)).toString();
    // Timestamp.toString gives the UTC time as "yyyy-mm-dd hh:mm:ss.fffffffff". Characters 0–9 are kept as the
    // date and 11–18 as the time, joined by "T"; the fractional seconds are dropped.
    date = date.substring(0,10) + "T" + date.substring(11,19) + "+00:00";
    rootElement.setAttribute("DATE", date);
    rootElement.setAttribute("FORMAT", "2.1");
    rootElement.setAttribute("VERSION", "2.1");
    Namespace xsiNamespace = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    // The schema location attribute is put in the xsi namespace declared just above.
    rootElement.setAttribute("noNamespaceSchemaLocation", "http://www.mpi.nl/tools/elan/EAFv2.1.xsd", xsiNamespace);
    
    elanDocument = new Document(rootElement);
  }//createDocumentAndRootElement()

  /** Returns a newly created List containing clones of the elements in the 
    * given list, sorted in ascending order of their StartNode attributes.
    */
 private List sortByStartNode(List elanAnnotations) {
  List clonedAnnotations = new ArrayList();

  Iterator elanAnnotationsIterator = elanAnnotations.iterator();
  while(elanAnnotationsIterator.hasNext()) {
    // Clones are sorted, so the GATE document's own children are neither detached nor reordered.
    clonedAnnotations.add(((Element)(elanAnnotationsIterator.next())).clone());
  }
  
  Collections.sort(clonedAnnotations, ANNOTATION_COMPARATOR);
  return clonedAnnotations;
 }//sortByStartNode
  
} //Class Gate2Elan
