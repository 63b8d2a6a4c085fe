/*
 * Scratch experiments with a time formatter, a regex rewrite and GATE document loading, sharing no
 * state between them. main runs only convertTime, on a non-numeric string. convertTime turns a
 * millisecond string into seconds with three decimals, and patternMatching rewrites the '#' after
 * a fixed URL prefix. playWithGate starts GATE, shows its main window and repeatedly loads and
 * frees web documents.
 */
package sins.richnews.util;

import gate.Document;
import gate.Factory;
import gate.Gate;
import gate.gui.MainFrame;
import gate.util.GateException;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scratch code for trying out GATE and other utilities.
 * 
 */

public class Scratch
{

  public static void main(String[] args) 
  {

    System.out.println(convertTime("as"));
  }

  private static String convertTime(String aTime)
  {  
    long milisec;  
    try {
      milisec = Long.parseLong(aTime);
    } catch (NumberFormatException e) {
      // Non-numeric input such as "as" gives "0.0", which differs from the three-decimal shape of
      // parsed results.
      return "0.0";
    }

    Double sec = new Double(milisec / 1000.0);
    DecimalFormat dfn = (DecimalFormat) NumberFormat.getInstance();
    // With no integer digits required, "250" becomes 0.25 and prints as ".250", and "1500" prints
    // as "1.500", using the default locale's separator.
    dfn.applyPattern("####.000");
    return dfn.format(sec);
  }

  public static void patternMatching()
  {
    String input = " this is a <s> and inst=\"http://www.ontotext.com/kim/2004/12/wkb# anoter &lt;s> and another <s>";
    System.out.println(input);

    Pattern pattern = Pattern.compile("inst=\"http://www.ontotext.com/kim/2004/12/wkb#");
    Matcher matcher = pattern.matcher(input);

    // '%23' is the percent-encoded form of '#'.
    input = matcher.replaceAll("inst=\"http://www.ontotext.com/kim/2004/12/wkb%23");
    
    System.out.println(input);
  }

  public static void playWithGate()
  {
    try {
      Gate.init();
      MainFrame gf = MainFrame.getInstance();
      gf.show();
      
      // process documents one by one
      for (int i=0; i < 500; i++) {
        System.out.println("Processing doc " + i);

        // populate document
        Document doc = Factory.newDocument("http://gate.ac.uk");
        Document doc1 = Factory.newDocument("http://news.bbc.co.uk/");
        Document doc2 = Factory.newDocument("http://gate.ac.uk");
        Document doc3 = Factory.newDocument("http://gate.ac.uk");
        Document doc4 = Factory.newDocument("http://gate.ac.uk");
        Document doc5 = Factory.newDocument("http://gate.ac.uk");

        // release resources
        Factory.deleteResource(doc);
        // Each document is freed in the same round it is created, so resources do not build up
        // over the 500 rounds.
        Factory.deleteResource(doc1);
        Factory.deleteResource(doc2);
        Factory.deleteResource(doc3);
        Factory.deleteResource(doc4);
        Factory.deleteResource(doc5);
      }

    } catch (GateException e) {
      e.printStackTrace();
    }
  }
}
