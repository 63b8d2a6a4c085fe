/* Stand-in for one hit of the Google SOAP Search API (see GoogleSearch). */
package com.google.soap.search;

public class GoogleSearchResultElement {

  private final String url;

  GoogleSearchResultElement(String url) {
    this.url = url;
  }

  public String getURL() {
    return url;
  }
}
