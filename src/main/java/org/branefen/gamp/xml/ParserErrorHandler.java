package org.branefen.gamp.xml;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/* A SAX2 ErrorHandler for the Xerces parser which catches errors and stores them for later inspection */

public class ParserErrorHandler implements ErrorHandler {
    
    /**
     * Each buffer keeps growing for the life of the handler and nothing here clears it. A handler
     * reused over several parses reports the messages of all of them.
     */
    StringBuffer errorMessage = new StringBuffer("");
    StringBuffer fatalErrorMessage = new StringBuffer("");
    StringBuffer warningMessage = new StringBuffer("");
    
    /**
        * Called when a warning occurs. Just log the warning messages
     */ 
    public void warning (SAXParseException ex) {
        warningMessage.append("Line ").append(ex.getLineNumber()).append(" ").append(ex).append("\r\n");
        
    }

    /**
     * Called when an error occurs. we analyse and format a nice user message
     * from the exception message that is quite complex
     */ 
    public void error(SAXParseException ex) {
        String msg = ex.toString();
        // Everything up to and including the first colon of the exception text is dropped, and the
        // trimmed rest follows the line number. Without a colon the whole text is kept, with no
        // line number.
        int index = msg.indexOf(":");
        if (index != -1) {
            msg = msg.substring(index+1).trim();
            errorMessage.append("Line ").append(ex.getLineNumber()).append(" ").append(msg).append("\r\n");
        } else {
            errorMessage.append(ex).append("\r\n");
        }
    }

    /**
     * This called internally by the derived classes when errors are found.
     * 
     * @param ex
     */
    public void error(TranslatorException ex) {
        // This shares the parse-error buffer, so Translator.isValidDocument() also turns false
        // after one of these.
        errorMessage.append(ex.getMessage()).append("\r\n");
    }


    /**
        * Called when a fatal error occurs. Store the error
      */
    public void fatalError (SAXParseException ex) 
    {
        fatalErrorMessage.append("Line ").append(ex.getLineNumber()).append(" ").append(ex).append("\r\n");
    }

    /**
     * @return String
     */
    public String getErrors() {
        // Empty when nothing was recorded.
        return errorMessage.toString();
    }

    /**
     * @return String
     */
    public String getWarnings() {
        return warningMessage.toString();
    }

    /**
     * @return String
     */
    public String getFatalErrors() {
        return fatalErrorMessage.toString();
    }
}
