/*
 * Stand-in for KIM's named-entity recognition (see com.ontotext.kim.util.GetService): runs GATE's
 * ANNIE pipeline (tokeniser, gazetteer, sentence splitter, POS tagger, NE transducer) from the
 * annie plug-in over the KIM document.
 */
package com.ontotext.kim.gate;

import com.ontotext.kim.corpora.KIMDocument;

import gate.Factory;
import gate.Gate;
import gate.LanguageAnalyser;
import gate.creole.Plugin;

import java.rmi.RemoteException;

public class NercAPI {

  private static final String[] ANNIE = {"gate.creole.tokeniser.DefaultTokeniser",
      "gate.creole.gazetteer.DefaultGazetteer", "gate.creole.splitter.SentenceSplitter",
      "gate.creole.POSTagger", "gate.creole.ANNIETransducer"};
  private static LanguageAnalyser[] pipeline;

  public void execute(KIMDocument document) throws RemoteException {
    try {
      synchronized (NercAPI.class) {
        if (pipeline == null) {
          Gate.getCreoleRegister().registerPlugin(new Plugin.Maven("uk.ac.gate.plugins", "annie", "9.1"));
          pipeline = new LanguageAnalyser[ANNIE.length];
          for (int i = 0; i < ANNIE.length; i++) pipeline[i] = (LanguageAnalyser) Factory.createResource(ANNIE[i]);
        }
        for (LanguageAnalyser pr : pipeline) {
          pr.setDocument(document.getGateDocument());
          pr.execute();
        }
      }
    } catch (Exception e) {
      throw new RemoteException("Entity recognition failed", e);
    }
  }
}
