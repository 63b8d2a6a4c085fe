package sins.richnews.elan;

import java.io.FileReader;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.io.IOException;

/**
 * This class converts a srt document to an XML document by quoting attribute
 * values and escaping special characters in element values.
 */
public class Srt2XML {

  //A pointer to a StringBuffer holding the xml string as we build it
  private StringBuffer xml;

  //A pointer to the input srt document as a string
  private String srtString;
  
  //Pointer to where we are in the input srt document
  private int indexInSrtString;


  /**
   * Given a String
   * @param newSrtString - a String holding the whole input srt document. Note
   * that the srt format is not necessarily well-formed XML
   * an srtString, converts it to an XML document, and returns an XML document String.
   * Note that nothing is parsed in the process.
   */
  public String convert2XML(String newSrtString) {

    srtString = newSrtString;
    //Initialize result (StringBuffer) where we'll be building up the XML representation
    xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    //Pointer to where we are in the input srt document
    indexInSrtString = 0;

    //Loop through the whole srt string, modifying as necessary
    while( indexInSrtString < srtString.length() ) {
      // Every '=' seen here starts an attribute value and every '>' starts element text. An '=' or
      // '>' inside a quoted value or element text is consumed by the helpers and never reaches
      // this test.
      if (srtString.charAt(indexInSrtString) == '=')
        convertAttributeValue();
      else
        if (srtString.charAt(indexInSrtString) == '>')
          convertElementValue();
        else
          //Simply copy the characters
          copyCharacterAndAdvanceToNext();
    }

    //Return a String representation of the created xml doc
    return xml + "";
  }

  private void copyCharacterAndAdvanceToNext() {
    //Copy the character
    xml.append(srtString.charAt(indexInSrtString));

    //Next position to read in input srt document
    indexInSrtString++;
  }

  
  /**
   * Hack to allow element values to have special characters and still parse
   * them as xml.
   */
  private void convertElementValue() {
    //Copy the whole element value, handling spacial characters, to the xml
    //StringBuffer
    //Copy \>
    copyCharacterAndAdvanceToNext();
    
    //Need to treat this as a special case, since the value itself looks like a tag
    if (((indexInSrtString + 5) < srtString.length()) &&
         (srtString.substring(indexInSrtString, indexInSrtString + 6).equals("<SIL><"))) {
      // Element text that itself looks like a tag is escaped when the next tag follows at once:
      // "<SIL><" becomes "&lt;SIL&gt;<". The bound check makes sure six characters remain for
      // substring.
      xml.append("&lt;SIL&gt;<");     
      indexInSrtString = indexInSrtString + 6;
      return;    
    }     
       
    // Same case for "<s><", which becomes "&lt;s&gt;<". Four characters must remain.
    if (((indexInSrtString + 3) < srtString.length()) &&
         (srtString.substring(indexInSrtString, indexInSrtString + 4).equals("<s><"))) {
      xml.append("&lt;s&gt;<");     
      indexInSrtString = indexInSrtString + 4;
      return;    
    }     
    
    while (indexInSrtString < srtString.length()) {
      // The first '<' ends the value. It is copied, and the tag after it returns to the main loop
      // unchanged.
      if (srtString.charAt(indexInSrtString) == '<') {
        copyCharacterAndAdvanceToNext();
        return;
      }
      
      // Apostrophes, ampersands and double quotes are escaped. Every '>' of any tag leads here, so
      // text and whitespace between any two tags pass through this escaping.
      if (srtString.charAt(indexInSrtString) == '\'') {
        xml.append("&apos;");
        indexInSrtString++;
        continue;
      } 
      
      if (srtString.charAt(indexInSrtString) == '&') {
        xml.append("&amp;");
        indexInSrtString++;
        continue;
      }
      
      //Treat quote as special case
      if (srtString.charAt(indexInSrtString) == '"') {
        xml.append("&quot;");
        indexInSrtString++;
        continue;
      }
     
      copyCharacterAndAdvanceToNext();
    }
  }
  
  /**
   * This simply copies the attribute value to the string buffer.
   */
   private void convertAttributeValue() {
    //Copy the whole attribute value, enclosing it in double quotation marks
     
    //Copy "\=" to the xml
    copyCharacterAndAdvanceToNext();
    // An '=' at the very end of input is copied with no value after it.
    if ( indexInSrtString < srtString.length()) {
      //The basic case...
      if (srtString.charAt(indexInSrtString) == '"') {
        convertQuotedString();
      } else
        convertUnquotedString2QuotedString();
    }
  }

  /**
   * This converts an unquoted string to a quoted string.
   * This method stops at the space or '>' ending the value without
   * consuming it.
   */
  private void convertUnquotedString2QuotedString() {
    //Copy \" to the xml
    xml.append('"');

    //case where there's no enclosing quotation mark
    while ( indexInSrtString < srtString.length() ){
      // The space or '>' is left unread, so the main loop can treat a '>' as the start of element
      // text. For example, Prob=0.9> becomes Prob="0.9">.
      if ((srtString.charAt(indexInSrtString) == ' ') ||
          (srtString.charAt(indexInSrtString) == '>')) {
        //Copy \" to the xml
        xml.append('"');
        return;
      }
      copyCharacterAndAdvanceToNext();
    }
  }

  /**
   * Precondition: The next character to be read is a quotation mark (")
   *
   * This copies the quote string until arriving at the next quotation
   * pointed mark.
   * This method advances to the next position in the input String representing
   * an srt document to read.
   */
  private void convertQuotedString() {
    //Copy the opening quotation mark to xml StringBuffer
    copyCharacterAndAdvanceToNext();

    // Quoted values are copied unchanged, including any '>' or '=', so they never trigger the main
    // loop's handlers.
    while( indexInSrtString < srtString.length() ){
      //The end of the quoted string
      if(srtString.charAt(indexInSrtString) == '"') {
        //Copy the closing quotation mark to xml StringBuffer
        copyCharacterAndAdvanceToNext();
        break;
      } else {
        //Copy the character to xml StringBuffer
        copyCharacterAndAdvanceToNext();
      }
    }
  }
  
  //----------------------------------------------------------------------------
  //---------- Main -----------
  //----------------------------------------------------------------------------

  /**
   * This method converts the file pointed to by args[0] to an xml file
   * encoded in args[1].
   *
   * @param args defined as follows:
   * --- args[0] is the name of the Epi file to convert
   * --- args[1] is the name of the XML file to output
   */
  public static void main (String[] args) throws IOException {

    //Load the Epi file as a String
    String epiFileString = loadAndConvert2String(args[0]);

    // Creating the writer truncates args[1] before the conversion runs. The file is written in
    // UTF-8, the encoding its declaration names.
    Writer xmlFile = new OutputStreamWriter(new FileOutputStream(args[1]), "UTF-8");

    xmlFile.write(new Srt2XML().convert2XML(epiFileString));
    xmlFile.close();
  }


  /**
   * Decodes with the platform default charset, one char at a time.
   */
  private static String loadAndConvert2String(String filename) throws java.io.IOException {
    StringBuffer fileStringBuffer = new StringBuffer();
    FileReader file = new FileReader (filename);

    while(file.ready())
      fileStringBuffer.append((char)file.read());
    file.close();

    return fileStringBuffer + "";
  }
}
