package sins.richnews.elan;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 *
 * This class converts srt files into Elan files
 * and provides the main layout for Elan files. Essentially, it does the following:
 * - Convert the given Srt String to XML and load it into an Srt JDOM document object
 * - Builds an Elan JDOM document object in a series of steps
 * --- Create the Elan document and its root element (@see createDocumentAndRootElement())
 * --- Add the Elan document's Header (@see addHeader())
 * --- Add the Elan document's Time Order section, which contains the Time Slots
 *        (@see addTimeOrder())
 * --- Add the Elan document's Content. This involves creating the Tiers, as well
 *        as populating them with Alignable Annotations which point to the Time
 *        Slots. (@see addTiers(), makeTimeSlotsAndPopulateWordAndWordProbabilityTiers(),
 *        addMetaDataContent())
 * --- Add the Elan document's Linguistic type (@see addLinguisticType())
 * --- Add the Elan document's Locale (@see addLocale())
 * --- Add the Elan document's Constraints (@see addConstraints())
 *
 * Assumptions made:
 * --- The srt document is passed as a String; in the main method args[0] specifies
 *        the name of the srt file (@see main method).
 *
 * --- The root element of the srt document carries the file's meta data as
 *        attributes, and the words are nested inside its <Section> element.
 *        Each word element has the attributes S_time, E_time and Prob.
 */
public class Srt2Elan {

  //JDOM representation of the srt document to convert to Elan
  private Document srtDocument;

  //JDOM representation of the resulting Elan document
  private Document elanDocument;

  //A pointer to the root node (i.e., TIER) encoding the words
  private Element wordsTier;
  
  //A pointer to the root node (i.e., TIER) encoding the confidence scores
  //on the words
  private Element wordProbabilitiesTier;

  //A pointer to the root node (i.e., TIER) encoding the srt file's meta data
  private Element metadataTier;

  //A pointer to the element (i.e, parent) of the TIME_SLOT tags
  private Element timeOrderElement;

  //Next Annotation ID to assign to an Annotation
  private int nextAnnotationIDNumber;

  //----------------------------------------------------------------------------
  //---------- Main -----------
  //----------------------------------------------------------------------------

  /**
   * This method converts the files pointed to by args[0] to an Elan srt file
   * encoded in args[1].
   *
   * @param args defined as follows:
   * --- args[0] is the name of the Srt file to convert
   * --- args[1] is the name of the Elan file to output
   * --- args[2] is the url of the media file
   */
  public static void main (String[] args) throws IOException, JDOMException {
    //Load the Epi file as a String
    String epiFileString = loadAndConvert2String(args[0]);
    // Creating the writer creates or truncates args[1] before conversion starts, so a conversion
    // that throws leaves an empty output file behind. The file is written in UTF-8, the encoding
    // its declaration names.
    Writer elanFile = new OutputStreamWriter(new FileOutputStream(args[1]), "UTF-8");

    //Create an Srt2Elan object and convert the Epi file into an Elan file.
    try {
      elanFile.write(new Srt2Elan().convert2Elan(epiFileString, args[2]));
    } finally {
      elanFile.close();
    }
  }

  public static org.jdom.Document convertXML2JDOM(String XMLString)
    throws IOException, JDOMException {

      SAXBuilder builder = new SAXBuilder();
      //Do not resolve external entities or external DTDs from the input
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // The string must be well-formed XML, or build throws JDOMException.
      return builder.build(new StringReader(XMLString));
    }

  /**
   * Reads the whole file into a String.
   */
  public static String loadAndConvert2String(String filename)
      throws IOException {

    // FileReader decodes with the platform default charset, and the file is read one char at a
    // time.
    StringBuffer fileStringBuffer = new StringBuffer();
    FileReader file = new FileReader(filename);

    while (file.ready())
      fileStringBuffer.append((char) file.read());
    file.close();

    // Appending to "" turns the buffer into a String.
    return fileStringBuffer + "";
  }


  //----------------------------------------------------------------------------
  //---------- Constructor-related methods -----------
  //----------------------------------------------------------------------------


  /**
   * This method takes
   * @pararm srtString - a String holding the whole input srt document. Note
   * that the srt format is not necessarily well-formed XML
   * @pararm mediaFileURL - A URL to the media (i.e., wav) file
   * an srtString, converts it to an Elan document, and returns an Elan document String.
   */
  public String convert2Elan(String srtString,
                             String mediaFileURL)
                             throws IOException, JDOMException {

    //Convert the srt file in the String srtString into well-formed XML,
    //represented by a String
    String XMLSrtString = new Srt2XML().convert2XML(srtString);

    //Store the srt document as a JDOM document
    Document localSrtDocument = convertXML2JDOM(XMLSrtString);

    //Build an Elan document from the srt document
    convertJdomSrt2ElanSrt(localSrtDocument, mediaFileURL);

    //Represent Elan document as a String
    return new XMLOutputter().outputString(elanDocument);
  }

  /**
   *
   * @pararm localSrtDocument - a JDOM representation of the whole input srt document,
   * which is assumed to be a well-formed XML document.
   * @pararm mediaFileURL - A URL to the media (i.e., wav) file
   */
  public Document convertJdomSrt2ElanSrt(Document localSrtDocument, String mediaFileURL) {

    // The children of ANNOTATION_DOCUMENT are written in the order of the calls below: HEADER,
    // TIME_ORDER, the three TIERs, LINGUISTIC_TYPE, LOCALE, then the CONSTRAINTs. Each call
    // rebuilds elanDocument and resets the ID counter to 2, because a1 is kept for the metadata
    // annotation.
    srtDocument = localSrtDocument;

    //Initialise counter to keep track of the next ID number to assign to an
    //Annotation
    nextAnnotationIDNumber = 2;

    //Create the document and its root element. Note that this must be done
    //before the other steps...In this sense, the methods below are not order
    //independent
    createDocumentAndRootElement();

    //Build the document's Header
    addHeader(mediaFileURL);

    //Build the TIME_ORDER part of document
    //Note that timeOrder must be loaded before a Content method, since the method
    //Content somehow relies on time order information
    addTimeOrder();

    //Create the document's Tiers
    addTiers();

    //This method does two things:
    //(i) Elan timestamps need to be identified and properly inserted into the Elan
    // Files. The method addNewTimeSlot is used for this.
    //(ii) A corresponding Alignable Annotation values is inserted into the respective
    // Tier
    makeTimeSlotsAndPopulateWordAndWordProbabilityTiers();

    //Build the document's Content
    addMetaDataContent();

    //Build the document's Linguistic Type
    addLinguisticType();

    //Build the document's Locale
    addLocale();

    //Build the document's Constraints
    addConstraints();

    // The same document is also kept in elanDocument, which convert2Elan serializes.
    return elanDocument;
  }

  //----------------------------------------------------------------------------
  //---------- Constructor-related interface methods -----------
  //----------------------------------------------------------------------------

  //method TIME_ORDER
  private void addTimeOrder() {

    // A new element on each run. addNewTimeSlot appends to it, and addMetaDataContent counts its
    // children, so this must run before both.
    timeOrderElement = new Element("TIME_ORDER");

    //Add child to node ANNOTATION_DOCUMENT
    elanDocument.getRootElement().addContent(timeOrderElement);

  }

  /**
   * This inserts timestams into the document. Once this has been done, it also
   * addes corresponding Alignable Annotation elements into the Words Tier.
   * Recall that the timestamps correspond to start and end time of words.
   */
  private void makeTimeSlotsAndPopulateWordAndWordProbabilityTiers() {

    //The words are the children of the Section element
    List listOfWords =
        srtDocument.getRootElement().getChild("Section").getChildren();

      //Begin time of first time slot
      addNewTimeSlot(1, seconds2Milliseconds(
        ((Element)listOfWords.get(0)).getAttributeValue("S_time")));

    //Used to label timeslot
    int numberOfNextTimeSlot = 2;

    // Slot ts1 already holds the first word's S_time, so each iteration adds only the word's end
    // slot. Word k spans ts k to ts k+1, and S_time of every later word is ignored, which makes
    // words contiguous. With 3 words the slots are ts1..ts4. An empty Section makes get(0) above
    // throw before the loop is reached.
    Iterator wordsIterator = listOfWords.iterator();

    while(wordsIterator.hasNext()) {

      // A word without E_time makes seconds2Milliseconds throw, which aborts the whole conversion.
      Element currentWordElement = (Element)wordsIterator.next();

      //The srt data's timestamps are in seconds, and need to be converted
      //to milliseconds
      String endTime = seconds2Milliseconds(currentWordElement.getAttributeValue("E_time"));

      //Need to add a TIME_SLOT_REF to Annotation logging next TIME_SLOT. Note that
      //this follows from the timeslot to be added
      addNewWord("ts" + (numberOfNextTimeSlot - 1),
                 "ts" + numberOfNextTimeSlot,
                 currentWordElement.getText());

      //Need to add a TIME_SLOT_REF to Annotation logging next TIME_SLOT. Note that
      //this follows from the timeslot to be added
      addNewWordProbability("ts" + (numberOfNextTimeSlot - 1),
                 "ts" + numberOfNextTimeSlot,
                 currentWordElement.getAttributeValue("Prob"));

      //Add next TIME_SLOT_REF
      addNewTimeSlot(numberOfNextTimeSlot, endTime);

      // Stays one ahead of the last slot added, so the next word starts on the slot where this one
      // ended.
      numberOfNextTimeSlot++;
    }
  }


  /**
   * This inserts a copy of word as an alignable annotation value. The alignable
   * Annotation value is inserted into the Word Tier and has time slots lookupTimeSlotStart and lookupTimeSlotEnd.
   *
   *
   * @param lookupTimeSlotStart - the first time slot id to link the Annotation to (e.g., "ts1")
   * @param lookupTimeSlotEnd - the second time slot id to link the Annotation to (e.g., "ts2")
   * @param word
   */
  private void addNewWord(String lookupTimeSlotStart,
                          String lookupTimeSlotEnd,
                          String word) {

    //  <ANNOTATION_VALUE>utterance</ANNOTATION_VALUE>
    Element annotationValueElement = new Element("ANNOTATION_VALUE");
    // Stored as text, so characters such as & and < are escaped by XMLOutputter on output.
    annotationValueElement.setText(word);

    //  <ALIGNABLE_ANNOTATION ANNOTATION_ID="a2" TIME_SLOT_REF2="ts2"
    //      TIME_SLOT_REF1="ts1">
    Element alignableAnnotationElement = new Element("ALIGNABLE_ANNOTATION");
    // The counter is shared with addNewWordProbability, so a word and its probability get
    // consecutive IDs: the first word a2, its probability a3, the next word a4.
    alignableAnnotationElement.setAttribute("ANNOTATION_ID", "a" + nextAnnotationIDNumber);
    nextAnnotationIDNumber++;

    // REF1 is the start slot and REF2 the end slot. Both must name TIME_SLOT_IDs that exist in
    // TIME_ORDER.
    alignableAnnotationElement.setAttribute("TIME_SLOT_REF1", lookupTimeSlotStart);
    alignableAnnotationElement.setAttribute("TIME_SLOT_REF2", lookupTimeSlotEnd);
    alignableAnnotationElement.addContent(annotationValueElement);

    Element annotationElement = new Element("ANNOTATION");
    annotationElement.addContent(alignableAnnotationElement);
    //prints <ANNOTATION><ALIGNABLE_ANNOTATION annotation id="a2" time slot ts2
    //          time slot ts1>
    //Add child to node TIER
    wordsTier.addContent(annotationElement);
  }

  /**
   * This inserts a copy of the word probability as an alignable annotation
   * value. The alignable
   * Annotation value is inserted into the Word Probabilities Tier and has time slots lookupTimeSlotStart and lookupTimeSlotEnd.
   *
   *
   * @param lookupTimeSlotStart - the first time slot id to link the Annotation to (e.g., "ts1")
   * @param lookupTimeSlotEnd - the second time slot id to link the Annotation to (e.g., "ts2")
   * @param wordProbability
   */
  private void addNewWordProbability(String lookupTimeSlotStart,
                                     String lookupTimeSlotEnd,
                                     String wordProbability) {

    //  <ANNOTATION_VALUE>utterance</ANNOTATION_VALUE>
    Element annotationValueElement = new Element("ANNOTATION_VALUE");
    annotationValueElement.setText(wordProbability);

    //  <ALIGNABLE_ANNOTATION ANNOTATION_ID="a2" TIME_SLOT_REF2="ts2"
    //      TIME_SLOT_REF1="ts1">
    Element alignableAnnotationElement = new Element("ALIGNABLE_ANNOTATION");
    alignableAnnotationElement.setAttribute("ANNOTATION_ID", "a" + nextAnnotationIDNumber);
    nextAnnotationIDNumber++;

    alignableAnnotationElement.setAttribute("TIME_SLOT_REF1", lookupTimeSlotStart);
    alignableAnnotationElement.setAttribute("TIME_SLOT_REF2", lookupTimeSlotEnd);
    alignableAnnotationElement.addContent(annotationValueElement);

    Element annotationElement = new Element("ANNOTATION");
    annotationElement.addContent(alignableAnnotationElement);
    //prints <ANNOTATION><ALIGNABLE_ANNOTATION annotation id="a2" time slot ts2
    //          time slot ts1>
    //Add child to node TIER
    wordProbabilitiesTier.addContent(annotationElement);
  }

  /**
   * This creates XML representing a TIME_SLOT and CONTAINS the time of the event in MILLISECONDS.
   *
   * @param timeSlotNumber - the number of the event. e.g., 3 for TIME_SLOT id "ts3"
   * @param time - the time in milliseconds. There's no format checking here, so it should probably be an int
   */
  private void addNewTimeSlot(int timeSlotNumber, String time) {

    //<TIME_SLOT TIME_VALUE="1240" TIME_SLOT_ID="ts2" />
    Element timeSlotElement = new Element("TIME_SLOT");
    // This ID must match the "ts" + number strings the caller passes as TIME_SLOT_REFs.
    timeSlotElement.setAttribute("TIME_SLOT_ID", "ts" + timeSlotNumber);
    // Stored exactly as given. Callers pass seconds2Milliseconds output, which rounds: "2.5"
    // gives "2500", and "0.0019" gives "2".
    timeSlotElement.setAttribute("TIME_VALUE", time);

    //Add child to node TIME_ORDER
    timeOrderElement.addContent(timeSlotElement);
  }

  /**
   * Convert time in seconds to time in milliseconds.
   */
  private String seconds2Milliseconds(String seconds) {
    //Time in seconds is a double
    return "" + (int) Math.round(Double.parseDouble(seconds) * 1000);
  }

  //method Tier
  private void addTiers() {
    //The root tier encoding the words
    wordsTier = addTier("Words");

    //The root tier encoding the word probabilities/confidences
    wordProbabilitiesTier = addTier("Word probabilities");
    
    //The root tier encoding the srt file's meta data
    metadataTier = addTier("File meta-data");

  }

  //method Content
  private void addMetaDataContent() {

    //First build a single string to load into a meta-data tier
    String metaDataContent = "Filename=\"" +
       srtDocument.getRootElement().getAttributeValue("Filename") + "\" " +
       "Channel=\"" +
       srtDocument.getRootElement().getAttributeValue("Channel") + "\" " +
       "Program=\"" +
       srtDocument.getRootElement().getAttributeValue("Program") + "\" " +
       "Scribe=\"" +
       srtDocument.getRootElement().getAttributeValue("Scribe") + "\" " +
       "Version=\"" +
       srtDocument.getRootElement().getAttributeValue("Version") + "\" " +
       "Version_Date=\"" +
       srtDocument.getRootElement().getAttributeValue("Version_Date") + "\"";

    //<ALIGNABLE_ANNOTATION ANNOTATION_ID="a1" TIME_SLOT_REF2="ts6"
    //      TIME_SLOT_REF1="ts1">
    Element alignableAnnotationElement = new Element("ALIGNABLE_ANNOTATION");
    // a1 is kept for this single annotation, which is why the word counter starts at 2.
    alignableAnnotationElement.setAttribute("ANNOTATION_ID", "a1");
    alignableAnnotationElement.setAttribute("TIME_SLOT_REF1", "ts1");
    // The annotation spans from ts1 to the last slot, found from the number of TIME_SLOT children.
    // This holds only because slots are numbered ts1..tsN without gaps and the words were added
    // first. With 3 words this reads ts4. A root attribute that is absent shows up as the text
    // null in the value.
    alignableAnnotationElement.setAttribute("TIME_SLOT_REF2", "ts" +
                                            timeOrderElement.getChildren().size());

    //  <ANNOTATION_VALUE>utterance</ANNOTATION_VALUE>
    Element annotationValueElement = new Element("ANNOTATION_VALUE");
    annotationValueElement.addContent(new Text(metaDataContent));
    alignableAnnotationElement.addContent(annotationValueElement);
    Element annotationElement = new Element("ANNOTATION");
    annotationElement.addContent(alignableAnnotationElement);

    //Add child to node metadataTier
    metadataTier.addContent(annotationElement);
  }

  /**
   * Appends the tier to the root and returns it so later steps can add annotations. Tiers appear
   * in the order this is called.
   */
  private Element addTier(String tierID) {
    //<TIER DEFAULT_LOCALE="en" LINGUISTIC_TYPE_REF="srt_linguistic_type"
    //      PARTICIPANT="" TIER_ID="Words">
    Element tier = new Element("TIER");
    tier.setAttribute("DEFAULT_LOCALE", "en");
    // Every tier points at the single linguistic type. This ID must equal the LINGUISTIC_TYPE_ID
    // set in addLinguisticType.
    tier.setAttribute("LINGUISTIC_TYPE_REF", "srt_linguistic_type");
    tier.setAttribute("PARTICIPANT", "");
    tier.setAttribute("TIER_ID", tierID);

    //Add child to node ANNOTATION_DOCUMENT
    elanDocument.getRootElement().addContent(tier);

    return tier;
  }


  //method Linguistic Type
  private void addLinguisticType() {

    //<LINGUISTIC_TYPE GRAPHIC_REFERENCES="false"
    //    LINGUISTIC_TYPE_ID="srt_linguistic_type" TIME_ALIGNABLE="true" />
    Element linguisticType = new Element("LINGUISTIC_TYPE");
    linguisticType.setAttribute("GRAPHIC_REFERENCES", "false");
    // Must match the LINGUISTIC_TYPE_REF given to every tier in addTier.
    linguisticType.setAttribute("LINGUISTIC_TYPE_ID", "srt_linguistic_type");
    linguisticType.setAttribute("TIME_ALIGNABLE", "true");

    //Add child to node ANNOTATION_DOCUMENT, sibling of TIER nodes
    elanDocument.getRootElement().addContent(linguisticType);
  }

  //method Locale
  private void addLocale() {
    //<LOCALE COUNTRY_CODE="UK" LANGUAGE_CODE="en" />
    Element locale = new Element("LOCALE");
    locale.setAttribute("COUNTRY_CODE", "UK");
    locale.setAttribute("LANGUAGE_CODE", "en");

    elanDocument.getRootElement().addContent(locale);

  }

  //method Constraints
  private void addConstraints() {
    //<CONSTRAINT DESCRIPTION="Time subdivision of parent
    //        annotation's time interval, no time gaps allowed
    //        within this interval" STEREOTYPE="Time_Subdivision" />
    Element constraint1 = new Element("CONSTRAINT");
    constraint1.setAttribute("DESCRIPTION",
      "Time subdivision of parent annotation's time interval, no time gaps allowed within this interval");
    constraint1.setAttribute("STEREOTYPE", "Time_Subdivision");

    //<CONSTRAINT DESCRIPTION="Symbolic subdivision of a parent
    //        annotation. Annotations refering to the same parent are
    //        ordered" STEREOTYPE="Symbolic_Subdivision" />
    Element constraint2 = new Element("CONSTRAINT");
    constraint2.setAttribute("DESCRIPTION",
      "Symbolic subdivision of a parent annotation. Annotations refering to the same parent are ordered");
    constraint2.setAttribute("STEREOTYPE", "Symbolic_Subdivision");

    //<CONSTRAINT DESCRIPTION="1-1 association with a parent
    //        annotation" STEREOTYPE="Symbolic_Association" />
    Element constraint3 = new Element("CONSTRAINT");
    constraint3.setAttribute("DESCRIPTION",
      "1-1 association with a parent annotation");
    constraint3.setAttribute("STEREOTYPE", "Symbolic_Association");

    // The constraints are appended last, in this order, after LOCALE.
    elanDocument.getRootElement().addContent(constraint1);
    elanDocument.getRootElement().addContent(constraint2);
    elanDocument.getRootElement().addContent(constraint3);
  }


  //method Header
  private void addHeader(String mediaFileURL) {

    //<HEADER MEDIA_FILE="" TIME_UNITS="milliseconds">
    Element header = new Element("HEADER");
    // MEDIA_FILE is left empty, and the media location goes only into MEDIA_DESCRIPTOR.
    header.setAttribute("MEDIA_FILE", "");
    header.setAttribute("TIME_UNITS", "milliseconds");

    //<MEDIA_DESCRIPTOR MEDIA_URL="/tmp/example.wav"
    //    MIME_TYPE="audio/x-wav" />
    Element mediaDescriptor = new Element("MEDIA_DESCRIPTOR");
    mediaDescriptor.setAttribute("MEDIA_URL", mediaFileURL);
    // The MIME type is fixed to WAV whatever mediaFileURL points to.
    mediaDescriptor.setAttribute("MIME_TYPE", "audio/x-wav");

    header.addContent(mediaDescriptor);

    //Add child to node ANNOTATION_DOCUMENT
    elanDocument.getRootElement().addContent(header);
  }


  private void createDocumentAndRootElement() {
    //<ANNOTATION_DOCUMENT AUTHOR="" DATE="2002-07-05T17:30:56+01:00" FORMAT="2.1"
    //    VERSION="2.1"
    //  xsi:noNamespaceSchemaLocation="http://www.mpi.nl/tools/elan/EAFv2.1.xsd">
    Element rootElement = new Element("ANNOTATION_DOCUMENT");
    rootElement.setAttribute("AUTHOR", "");

    //Get current date
    String date = Timestamp.valueOf(LocalDateTime.now(ZoneOffset.UTC)).toString();
    //Note that date is set to this format "2004-02-05 16:17:14.017", in UTC, which
    //is slightly different than the format of the 'default' Elan file
    //Make this look like "2002-07-05T17:30:56+00:00"
    date = date.substring(0,10) + "T" + date.substring(11,19) + "+00:00";
    // Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f…". Characters 0-9 are the date and 11-18 the
    // time, giving "yyyy-mm-ddThh:mm:ss+00:00".
    rootElement.setAttribute("DATE", date);
    rootElement.setAttribute("FORMAT", "2.1");
    rootElement.setAttribute("VERSION", "2.1");

    Namespace xsiNamespace =
      Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    // Binding the attribute to the xsi namespace makes it serialize as
    // xsi:noNamespaceSchemaLocation.
    rootElement.setAttribute(
      "noNamespaceSchemaLocation",
      "http://www.mpi.nl/tools/elan/EAFv2.1.xsd",
      xsiNamespace);

    // Replaces any earlier document. Every later step adds to this root, so this must run first.
    elanDocument = new Document(rootElement);
  }
}
