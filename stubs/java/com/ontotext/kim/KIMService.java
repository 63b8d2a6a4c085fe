/* Stand-in for KIM's service (see com.ontotext.kim.util.GetService). */
package com.ontotext.kim;

import com.ontotext.kim.corpora.CorporaAPI;
import com.ontotext.kim.gate.NercAPI;

import java.rmi.RemoteException;

public class KIMService {

  private final String address;

  public KIMService(String address) {
    this.address = address;
  }

  public CorporaAPI getCorporaAPI() throws RemoteException {
    return new CorporaAPI();
  }

  public NercAPI getNercAPI() throws RemoteException {
    return new NercAPI();
  }

  public String getVersion() {
    return "KIM stand-in (ANNIE named entities) for server " + address;
  }
}
