/* Stand-in for KIM's corpora API (see com.ontotext.kim.util.GetService): documents to annotate. */
package com.ontotext.kim.corpora;

import gate.Factory;

import java.rmi.RemoteException;

public class CorporaAPI {

  /** A KIM document holding a copy of the GATE document's text. */
  public KIMDocument createDocument(gate.Document document) throws RemoteException {
    try {
      return new KIMDocument(Factory.newDocument(document.getContent().toString()));
    } catch (Exception e) {
      throw new RemoteException("Cannot create a KIM document", e);
    }
  }
}
