package org.branefen.gamp.xml;

public class TranslatorException extends Exception {
	
	public TranslatorException() {
		super();
	}
	
	public TranslatorException(String message) {
		super(message);
	}
	
	/**
	 * Prefixes the class name, so a null message gives
	 * "org.branefen.gamp.xml.TranslatorException: null".
	 */
	public String getLocalizedMessage() {
		return this.getClass().getName() + ": " + this.getMessage();
	}
}
