package sins.richnews.elan;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Converts an ELAN .eaf file to GATE XML. The first tier supplies the text, every time slot
 * becomes one space covered by a TimeSlot annotation, and the other tiers become annotations in
 * the "ELAN" set. For one word "hi" from ts1 to ts2, the text is " hi " with nodes 0, 1, 3 and 4.
 * Fields hold per-conversion state, so one instance must not run two conversions at once.
 */
public class Elan2Gate {

    static final boolean DEBUG = false;

    /**The Elan document that we are converting.*/
    private Document elanDocument;


    /**The Gate document that we are outputing.*/
    private Document gateDocument;

    /**
     * The <tt>Element</tt> the GATE document to which we need to save the 
     * TextWithNodes element of the GATE document.
     */
    private Element textWithNodesElement;
    
    /**The <tt>Element</tt> representing the Elan annotation set.*/
    private Element elanAnnotationSet;

    /**
     * A <tt>Map</tt> from timeslots to GATE nodes. The keys of the <tt>Map</tt>
     * shall be <tt>String</tt>s representing timeslot IDs. The values of the 
     * <tt>Map</tt> shall be integers representing the GATE nodes that start
     * or end either of the timeslots. (OK, Map's are maps from objects to objects.
     * The values of this Map shall be objects of type Integer.)
     */
    private Map timeSlot2NodeMap;

    /**
     * Int indicating the next free node. Used when adding new nodes.
     */
    private int gateNode;

    /**
     * A list of all the time slots, sorted, as a <tt>List</tt> of 
     * <tt>Element</tt>s.
     */
    private List orderedTimeSlots;

    /**
     * Index in <tt>orderedTimeSlots</tt> of the next time slot to be added.
     */
    private int timeSlotsIndex;

    /**The temporal order of the time slots in the Elan file.*/
    private static final Comparator TIME_SLOT_COMPARATOR = new Comparator(){
        // Compares without subtracting, so large time values cannot overflow. A missing or
        // non-numeric TIME_VALUE throws NumberFormatException.
        public int compare(Object o1, Object o2){
            Element timeSlot1 = (Element) o1;
            Element timeSlot2 = (Element) o2;
            int timeSlot1Time = Integer.parseInt(timeSlot1.getAttributeValue("TIME_VALUE"));
            int timeSlot2Time = Integer.parseInt(timeSlot2.getAttributeValue("TIME_VALUE"));
            if(timeSlot1Time == timeSlot2Time){
                // Equal times compare as 0. Collections.sort is stable, so such slots keep their
                // file order.
                return 0;
            }else if(timeSlot1Time > timeSlot2Time){
                return 1;
            }else{
                return -1;
            }
        }
    };

    /**
     *@param args (debugging) command line args.
     */
    public static void main(String[] args) 
                                    throws IOException, JDOMException, ElanConverterException{
        // args[0] is the .eaf path and args[1] the output path.
        new Elan2Gate().convertFile(args[0], args[1]);
    }

    /**
     * Convert from an ELAN .eaf file to a GATE XML document.
     * @param inputElanFile
     * @param outputGateFile
     */
    public void convertFile(String inputElanFile, String outputGateFile)
            throws IOException, JDOMException, ElanConverterException {
        elanDocument = loadXMLFile(inputElanFile);
        // The output file is opened before conversion, so it is created or truncated even when
        // conversion throws. It is closed either way, and written in UTF-8, the encoding its
        // declaration names.
        Writer outputFile = new OutputStreamWriter(new FileOutputStream(outputGateFile), "UTF-8");
        try {
            convert2Gate();
            outputFile.write(new XMLOutputter().outputString(gateDocument));
        } finally {
            outputFile.close();
        }
    }

    /**
     * Convert an Elan document <tt>String</tt> into a GATE XML document 
     * <tt>String</tt>.
     * @param elanXMLDocument
     * @return the input document <tt>String</tt> converted to GATE XML.
     * @throws JDOMException
     * @throws IOException
     */
    public String convertString(String elanXMLDocument) 
                        throws JDOMException, IOException, ElanConverterException{
        StringReader stringReader = new StringReader(elanXMLDocument);
        // Replaces any previously loaded document, so the result reflects only this input.
        elanDocument = createSAXBuilder().build(stringReader);
        
        convert2Gate();
        
        return new XMLOutputter().outputString(gateDocument);
    }    
    

    /**
     * Loads the XML file into JDOM.
     * @param filename the full path of the XML file to be parsed.
     * @return a JDOM document.
     */
    static Document loadXMLFile(String  filename) 
                                            throws IOException, JDOMException{
        // The parser reads the bytes, so the encoding the file declares is used.
        try (FileInputStream fileInputStream = new FileInputStream(filename)) {
            return createSAXBuilder().build(fileInputStream);
        }
    }

    /**
     * Creates a <tt>SAXBuilder</tt> that doesn't resolve external entities.
     */
    private static SAXBuilder createSAXBuilder() {
        SAXBuilder saxBuilder = new SAXBuilder();
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return saxBuilder;
    }

    /**
     * Converts the JDOM representation of the ELAN .eaf file that's 
     * been loaded into memory to JDOM representing the Gate document that it
     * is now converted into.
     */
    private void convert2Gate() throws ElanConverterException{
        //initialise timeSlot2NodeMap
        timeSlot2NodeMap = new HashMap();
        
        //Create the GATE JDOM document, and a root element
        gateDocument = new Document(new Element("GateDocument"));

        gateDocument.getRootElement().addContent(
                new Comment("This GATE document was converted from an ELAN .eaf " +
                        "file by the Elan2Gate conversion program."));
        
        createGateDocumentFeaturesElement();

        // Must run before createAnnotations, because it fills timeSlot2NodeMap, which the other
        // tiers read for their node positions.
        createTextWithNodesAndTimeSlots();
        
        createAnnotations();
    }
    
    /**
     * Creates the annotations for each of the ELAN tiers except the first. 
     * These are added into the ELAN annotation set <tt>Element</tt>.
     * 
     * The annotations of the first tier form the text and its TimeSlot 
     * annotations instead.
     */
    private void createAnnotations() throws ElanConverterException {
        //Get all of the TIER elements
        List tiers = elanDocument.getRootElement().getChildren("TIER");

        // The first TIER has already been read by createTextWithNodesAndTimeSlots, so at least one
        // exists here.
        Iterator tiersIterator = tiers.iterator();
        
        //Skip the first TIER element, because its annotations are the words of the text
        tiersIterator.next();
        
        while(tiersIterator.hasNext()){
            Element tierElement = (Element) tiersIterator.next();

            //Create the annotations for this tier element
            createAnnotationsForTier(tierElement);
        }//while(tiersIterator.hasNext()){
    }

    /**
     * @param tierElement an element representing an ELAN tier.
     */
    private void createAnnotationsForTier(Element tierElement) throws ElanConverterException {
        // The tier ID becomes the GATE annotation type, so every annotation of a tier shares one
        // type.
        String annotationName = tierElement.getAttributeValue("TIER_ID");
        List elanAnnotations = tierElement.getChildren("ANNOTATION");
        Iterator elanAnnotationIterator = elanAnnotations.iterator();
        
        while(elanAnnotationIterator.hasNext()){
            Element elanAnnotation = (Element) elanAnnotationIterator.next();
            extractAndAddAnnotation(annotationName, elanAnnotation);
        }//while(elanAnnotationIterator.hasNext()){
    }

    /**
     * @param annotationName the name of the annotation to be extracted.
     * @param elanAnnotation the Elan annotation we're converting into a GATE annotation.
     * @throws ElanConverterException when we encounter an Elan file that this class is 
     * unable to handle.
     */
    private void extractAndAddAnnotation(String annotationName, 
            Element elanAnnotation) throws ElanConverterException {
        // Both slot references must be in timeSlot2NodeMap, which holds every slot placed while
        // laying out the first tier.
        Element alignableAnnotation = 
            elanAnnotation.getChild("ALIGNABLE_ANNOTATION");
        
        // Only time-aligned annotations can be placed, since node positions come from time slots.
        if(alignableAnnotation == null){
            throw new ElanConverterException(
                            "One of the annotations is not an " +
                            "ALIGNABLE_ANNOTATION. This is not permitted. Ensure " +
                            "that all annotations use a linguistic type " +
                            "without a stereotype and try again.");
        }
        
        //Add the annotation to the in memory structure
        addAnnotation(
                (Integer) timeSlot2NodeMap.get(
                        alignableAnnotation.getAttributeValue("TIME_SLOT_REF1")),
                (Integer) timeSlot2NodeMap.get(
                        alignableAnnotation.getAttributeValue("TIME_SLOT_REF2")),
                annotationName,
                alignableAnnotation.getChildText("ANNOTATION_VALUE"));
    }

    /**
     * Adds the annotation to the ELAN annotation set <tt>Element</tt>.
     * @param startTimeSlotNode
     * @param endTimeSlotNode
     * @param annotationName
     * @param annotationValue
     */
    private void addAnnotation(Integer startTimeSlotNode, Integer endTimeSlotNode,
            String annotationName, String annotationValue) {
        Element gateAnnotation = new Element("Annotation");
        
        gateAnnotation.setAttribute("Type", annotationName);
        // A slot maps to the node before its space, so adding 1 starts the annotation after that
        // space. With ts1 at node 0 and "hi" ending at node 3, StartNode is 1 and EndNode is 3,
        // covering exactly "hi".
        gateAnnotation.setAttribute("StartNode", 
                "" + (startTimeSlotNode.intValue() + 1));
        // The end slot's node is where its space begins, which is just after the last character of
        // the word.
        gateAnnotation.setAttribute("EndNode", 
                "" + endTimeSlotNode.intValue());
        addGateFeature(gateAnnotation, "value", annotationValue);
        elanAnnotationSet.addContent(gateAnnotation);

    }

    /**
     *  Creates the elanAnnotationSet <tt>Element</tt>, and adds it to the XML 
     *  document.
     */
    private void createElanAnnotationsSet() {
        // This one set holds both the TimeSlot annotations and the tier annotations.
        elanAnnotationSet = new Element("AnnotationSet");
        elanAnnotationSet.setAttribute("Name", "ELAN");
        gateDocument.getRootElement().addContent(elanAnnotationSet);
    }

    /**
     * Creates the GATE document features <tt>Element</tt> and add it to the 
     * document
     */
    private void createGateDocumentFeaturesElement() {
        
        Element gateFeatures = null;

        //So that GATE recognises this as a text document
        Element name = new Element("Name");
        name.setAttribute("className", "java.lang.String");
        name.setText("MimeType");
        Element value = new Element("Value");
        value.setAttribute("className", "java.lang.String");
        value.setText("text/sgml");
        Element feature = new Element("Feature");
        feature.addContent(name);
        feature.addContent(value);
        gateFeatures = new Element("GateDocumentFeatures");
        gateFeatures.addContent(feature);

        // HEADER and MEDIA_DESCRIPTOR must both be present. MEDIA_URL is copied as a document
        // feature.
        Element mediaDescriptorElem = 
            elanDocument.getRootElement().getChild("HEADER").getChild("MEDIA_DESCRIPTOR");
        addGateFeature(
                gateFeatures, 
                "MEDIA_URL",
                mediaDescriptorElem.getAttributeValue("MEDIA_URL"));
        
        gateDocument.getRootElement().addContent(gateFeatures);
    }
    
    /**
     * Creates the TextWithNodes part of the Gate Document and populated it with
     * words from the Elan document and time slots that mirror those in the Elan
     * document.
     */
    private void createTextWithNodesAndTimeSlots() throws ElanConverterException {
        textWithNodesElement = new Element("TextWithNodes");
        gateDocument.getRootElement().addContent(textWithNodesElement);
        
        //Create the element which will contain all the GATE annotations
        createElanAnnotationsSet();
        
        //Add the first node
        addNode(0);
        // Node 0 starts the text. From here on, gateNode is the offset of the last node added.
        gateNode = 0;

        // Fresh clones on each call, so timeSlotsIndex always starts against a complete,
        // time-sorted list.
        orderedTimeSlots = getOrderedTimeSlots();
        
        // Only the first TIER supplies text. Each of its annotations is one word, taken in file
        // order.
        List elanAnnotations = elanDocument.getRootElement().getChild("TIER")
                                                        .getChildren("ANNOTATION");
        
        // An empty first tier would yield no text at all.
        if(elanAnnotations.size() == 0){
            throw new ElanConverterException("The Elan .eaf file contains no " +
                        "annotations. There must be at least one annotation for " +
                        "a conversion to a gate document to be possible.");
        }
        Iterator elanAnnotationsIterator = elanAnnotations.iterator();
        
        timeSlotsIndex = 0;
        String startTimeSlot, endTimeSlot;

        Element currentAnnotation, startTimeSlotElement, endTimeSlotElement;
        
        while(elanAnnotationsIterator.hasNext()){
            currentAnnotation = (Element) elanAnnotationsIterator.next();
            
            //See if we have created the next time slot yet.
            startTimeSlot = getStartTimeSlot(currentAnnotation);
            
            //Add all of the time slots up to but not including this one.
            addTimeSlotsUpToButNotIncludingThisOne(startTimeSlot);
            
            // If the next unplaced slot is this word's start, it is placed now. Otherwise the
            // start slot should already be placed, typically as the previous word's end.
            if(((Element) orderedTimeSlots.get(timeSlotsIndex)).getAttributeValue(
                            "TIME_SLOT_ID")
                                .equals(getStartTimeSlot(currentAnnotation))){
                //We have not. Create the start time slot.
                startTimeSlotElement = 
                    addTimeSlot((Element) orderedTimeSlots.get(timeSlotsIndex));
                timeSlotsIndex++;
                //Note that this time slot starts text
                addGateFeature(startTimeSlotElement, "textStart", "true");
            }else{
                // A mismatch at index 0 means the start slot is neither next nor already placed.
                if(timeSlotsIndex == 0){
                    throw new ElanConverterException("Something is wrong " +
                                                "with the time slots. Can't find " +
                                                "the time slot that a word starts on.");
                }
                //We have already created the next time slot.
                
                //Note that it is the starting time slot, if we haven't before.
                startTimeSlotElement = (Element) elanAnnotationSet.getContent(
                                        timeSlotsIndex - 1);
                
                addGateFeature(startTimeSlotElement, "textStart", "true");
            }

            //Add the word
            addWord(getElanAnnotationValue(currentAnnotation));
            
            //Add all the time slots up to (but not including) the end one.
            endTimeSlot = getEndTimeSlot(currentAnnotation);
            
            // Slots lying between the word's start and end are placed after the word text, each as
            // its own space.
            addTimeSlotsUpToButNotIncludingThisOne(endTimeSlot);
            
            //Now add the end time slot.
            endTimeSlotElement = addTimeSlot((Element) orderedTimeSlots.get(timeSlotsIndex));
            // Moving past the end slot lets a following word that starts on it take the
            // already-placed branch.
            timeSlotsIndex++;
            //Note that this time slot ends text
            addGateFeature(endTimeSlotElement, "textEnd", "true");
        }//while(elanAnnotationsIterator.hasNext()){

        // Slots after the last word are placed too, so annotations of other tiers can end on them.
        while(timeSlotsIndex < orderedTimeSlots.size())
            addTimeSlot((Element) orderedTimeSlots.get(timeSlotsIndex++));
    }

    /**
     * Retrieves the time slots from the Elan document and sorts them the way 
     * they occur in time.
     * 
     * Returns a cloned <tt>List</tt> of <tt>Element</tt>s.
     */
    private List getOrderedTimeSlots(){
        //Get all of the time slots
        List timeSlots =
            elanDocument.getRootElement().getChild("TIME_ORDER").
                                                        getChildren("TIME_SLOT");

        // Cloning detaches the elements, so sorting never reorders or alters the parsed ELAN
        // document.
        List clonedTimeSlots = new ArrayList();
        
        Iterator timeSlotsIterator = timeSlots.iterator();
        
        while(timeSlotsIterator.hasNext()){
            clonedTimeSlots.add(((Element) timeSlotsIterator.next()).clone());
        }
        
        //Order them
        Collections.sort(clonedTimeSlots, TIME_SLOT_COMPARATOR);
        return clonedTimeSlots;
    }

    /**
     * @param elanAnnotationElement
     * @return the ID of the time slot that the annotation ends on.
     */
    private String getEndTimeSlot(Element elanAnnotationElement) {
        // Requires an ALIGNABLE_ANNOTATION child. First-tier annotations are not checked for one
        // beforehand.
        return elanAnnotationElement.getChild("ALIGNABLE_ANNOTATION").
                                getAttributeValue("TIME_SLOT_REF2");
    }

    /**
     * Returns the ID of the time slot the annotation starts on. Like the method above, it needs an
     * ALIGNABLE_ANNOTATION child.
     */
    private String getStartTimeSlot(Element elanAnnotationElement) {
        return elanAnnotationElement.getChild("ALIGNABLE_ANNOTATION").
                                getAttributeValue("TIME_SLOT_REF1");
    }

    /**
     * Retrieves the Elan annotation value from an Elan annotation element.
     * @param elanAnnotationElement
     * @return the text of the annotation value.
     */
    private String getElanAnnotationValue(Element elanAnnotationElement) {
        return elanAnnotationElement.getChild("ALIGNABLE_ANNOTATION").
                                getChildText("ANNOTATION_VALUE");
    }

    /**
     * @param gateAnnotationElement the GATE document Element that we are adding
     * the GATE feature to.
     * @param featureName the name of the feature that we are adding.
     * @param featureValue the value of the feature that we are adding.
     */
    private void addGateFeature(Element gateAnnotationElement, 
            String featureName, 
            String featureValue) {
        //Add the feature
        Element featureNameElement = new Element("Name");
        // Name and Value are both typed as java.lang.String, the form GATE XML uses for a feature.
        featureNameElement.setAttribute("className", 
                "java.lang.String");
        featureNameElement.addContent(featureName);
        Element featureValueElement = new Element("Value");
        featureValueElement.setAttribute("className", 
            "java.lang.String");
        featureValueElement.addContent(featureValue);
        Element featureElement = new Element("Feature");
        featureElement.addContent(featureNameElement);
        featureElement.addContent(featureValueElement);
        gateAnnotationElement.addContent(featureElement);    
    }

    
    /**
     * Adds a time slot annotation.
     * @param elanTimeSlot the time slot.
     * <br>Note that this adds the time slot and updates the <tt>gateNode</tt>,
     * and <tt>timeSlot2NodeMap</tt> fields.
     */
    private Element addTimeSlot(Element elanTimeSlot) {
        
        String timeSlotID = elanTimeSlot.getAttributeValue("TIME_SLOT_ID");

        String timeValue = elanTimeSlot.getAttributeValue("TIME_VALUE");

        Element gateTimeSlotAnnotation = new Element("Annotation");

        gateTimeSlotAnnotation.setAttribute("Type", "TimeSlot");
        // The slot covers one character, the space added below: StartNode n and EndNode n+1.
        // timeSlot2NodeMap records n, which addAnnotation relies on.
        gateTimeSlotAnnotation.setAttribute(
                "StartNode", "" + gateNode);
        gateTimeSlotAnnotation.setAttribute(
                "EndNode", "" + (gateNode + 1));
        
        addGateFeature(gateTimeSlotAnnotation, "time", timeValue);
        
        elanAnnotationSet.addContent(gateTimeSlotAnnotation);
        
        //Add a space to the text
        textWithNodesElement.addContent(" ");
        
        //We need to update the gateNode counter
        gateNode++;
        
        //We need to add the node
        addNode(gateNode);

        //Also add this information to our timeSlot2node link
        timeSlot2NodeMap.put(timeSlotID, new Integer(gateNode - 1));
        
        return gateTimeSlotAnnotation;
    }

    /**
     * Adds the ordered time slots, starting at <tt>timeSlotsIndex</tt>, until
     * the one with the given ID is reached.
     * @param timeSlotID the ID of the time slot to stop at.
     */
    private void addTimeSlotsUpToButNotIncludingThisOne(String timeSlotID)
                                                    throws ElanConverterException {
        //First check to see if we've only just added this time slot.
        if((timeSlotsIndex > 0) && ((Element) orderedTimeSlots.get(timeSlotsIndex - 1)).getAttributeValue(
                "TIME_SLOT_ID")
                .equals(timeSlotID)){
            //If we have, don't do anything.
            return;
        }
        
        Element currentTimeSlot;
        // Places each unplaced slot in time order until the target is next. If the target lies
        // behind timeSlotsIndex, the first-tier words are out of time order and the exception
        // below is reached.
        while(timeSlotsIndex < orderedTimeSlots.size()){
            currentTimeSlot = (Element) orderedTimeSlots.get(timeSlotsIndex);
            if(currentTimeSlot.getAttributeValue("TIME_SLOT_ID")
                                                            .equals(timeSlotID)){
                //We've found the one that we're looking for.
                return;
            }
            // Each skipped slot still gets a space and a node, so other tiers can still refer to
            // it.
            addTimeSlot(currentTimeSlot);
            timeSlotsIndex++;
        }
        //If we get here - something unexpected has gone wrong
        throw new ElanConverterException("We've got to the end of the time " +
                "slots and haven't found the one we're looking for. " +
                "(Which is time slot: " + timeSlotID + "). There must be some " +
                "problem with the time slots in the Elan .eaf file.");
    }

    /**
     * Adds the word <tt>String</tt> passed in to the Gate XML file that we are
     * creating. 
     * <br>Note that this adds the word and updates the <tt>gateNode</tt> field.
     */
    private void addWord(String wordText) {
        //If we're passed no text, don't add anything.
        if(wordText.length() == 0){
            //In particular, don't add a node. This would stop us from producing
            //zero length annotations
            return;
        }
        textWithNodesElement.addContent(wordText);
        // Node ids are character offsets. After a slot space at 0..1, the word "hello" moves
        // gateNode from 1 to 6.
        gateNode += wordText.length();
        addNode(gateNode);
    }

    /**
     * Adds the Node <tt>Element</tt> to the <tt>textWithNodesElement</tt> 
     * <tt>Element</tt>.
     * @param nodeNumber
     */
    private void addNode(int nodeNumber) {
        Element newNode = new Element("Node");
        // The id is the character offset that the node marks in the text.
        newNode.setAttribute("id", "" + nodeNumber);
        textWithNodesElement.addContent(newNode);
    }
}
