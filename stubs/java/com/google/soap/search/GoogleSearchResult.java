/* Stand-in for the Google SOAP Search API's result (see GoogleSearch). */
package com.google.soap.search;

public class GoogleSearchResult {

  private final GoogleSearchResultElement[] elements;

  GoogleSearchResult(GoogleSearchResultElement[] elements) {
    this.elements = elements;
  }

  public GoogleSearchResultElement[] getResultElements() {
    return elements;
  }
}
