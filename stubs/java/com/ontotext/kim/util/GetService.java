/*
 * Stand-in for the KIM semantic annotation platform's client (com.ontotext.kim...), whose server
 * cannot be had. GetService gives a KIMService for any address (null included); its entity
 * recognition hands on to GATE's ANNIE named-entity pipeline (see NercAPI).
 */
package com.ontotext.kim.util;

import com.ontotext.kim.KIMService;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

public class GetService {

  public static KIMService from(String address, String name) throws RemoteException, NotBoundException {
    return new KIMService(address);
  }
}
