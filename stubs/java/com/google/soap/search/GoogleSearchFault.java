/* Stand-in for the Google SOAP Search API's failure (see GoogleSearch). */
package com.google.soap.search;

public class GoogleSearchFault extends Exception {

  public GoogleSearchFault(String message) {
    super(message);
  }
}
