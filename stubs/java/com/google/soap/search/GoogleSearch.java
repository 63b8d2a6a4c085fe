/*
 * Stand-in for the Google SOAP Search API client (com.google.soap.search), a web service that
 * cannot be had. It searches the pages (files) in the folder named by the system property
 * google.search.folder: a page matches when it contains every quoted phrase of the query, or,
 * for phrases joined by OR, one of them (other terms are ignored; case is ignored). Matches come
 * best first, by how often the phrases occur, and at most maxResults of them. A search without a
 * key fails.
 */
package com.google.soap.search;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleSearch {

  private String key;
  private String query = "";
  private int maxResults = 10;

  public void setKey(String key) {
    this.key = key;
  }

  public void setQueryString(String query) {
    this.query = query;
  }

  public void setMaxResults(int maxResults) {
    this.maxResults = maxResults;
  }

  public GoogleSearchResult doSearch() throws GoogleSearchFault {
    if (key == null || key.isEmpty()) throw new GoogleSearchFault("No key: a search needs a licence key");
    String folder = System.getProperty("google.search.folder");
    if (folder == null) throw new GoogleSearchFault("The system property google.search.folder names no folder of pages");
    List<List<String>> groups = phraseGroups(query.toLowerCase());
    List<Object[]> hits = new ArrayList<Object[]>();
    File[] pages = new File(folder).listFiles(File::isFile);
    if (pages == null) throw new GoogleSearchFault("No such folder of pages: " + folder);
    java.util.Arrays.sort(pages);
    for (File page : pages) {
      String text;
      try {
        text = new String(Files.readAllBytes(page.toPath()), "UTF-8").replaceAll("<[^>]*>", " ")
            .replaceAll("\\s+", " ").toLowerCase();
      } catch (Exception e) {
        throw new GoogleSearchFault(e.toString());
      }
      int score = 0;
      boolean matches = !groups.isEmpty();
      for (List<String> group : groups) {
        int found = 0;
        for (String phrase : group) found += occurrences(text, phrase);
        matches &= found > 0;
        score += found;
      }
      if (matches) hits.add(new Object[] {score, page.toURI().toString()});
    }
    hits.sort((a, b) -> (Integer) b[0] - (Integer) a[0]);
    List<GoogleSearchResultElement> elements = new ArrayList<GoogleSearchResultElement>();
    for (int i = 0; i < hits.size() && i < maxResults; i++)
      elements.add(new GoogleSearchResultElement((String) hits.get(i)[1]));
    return new GoogleSearchResult(elements.toArray(new GoogleSearchResultElement[0]));
  }

  /** The quoted phrases of the query, those joined by OR in one group. */
  static List<List<String>> phraseGroups(String query) {
    List<List<String>> groups = new ArrayList<List<String>>();
    Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(query);
    boolean or = false;
    while (m.find()) {
      if (m.group(1) != null) {
        String phrase = m.group(1).trim().replaceAll("\\s+", " ");
        if (!phrase.isEmpty()) {
          if (or && !groups.isEmpty()) groups.get(groups.size() - 1).add(phrase);
          else groups.add(new ArrayList<String>(List.of(phrase)));
        }
        or = false;
      } else {
        or = m.group(2).equals("or");
      }
    }
    return groups;
  }

  static int occurrences(String text, String phrase) {
    int count = 0;
    for (int i = text.indexOf(phrase); i >= 0; i = text.indexOf(phrase, i + 1)) count++;
    return count;
  }
}
