/*
 * Remote material service interface: get a material document by URI and type, insert one for a
 * string result, check an object in, or check one out for an editor.
 */
package org.branefen.mad;

/**
 * Classe client remota del Insert Material Service.
 *
 */
public interface EMSImpl extends java.rmi.Remote {
	
       public org.w3c.dom.Document getMaterial(java.lang.String uri, java.lang.String type) throws java.rmi.RemoteException;
       public java.lang.String insertMaterial(org.w3c.dom.Document material) throws java.rmi.RemoteException;
       public int checkInEDOB(org.w3c.dom.Document mpr) throws java.rmi.RemoteException;
       public org.w3c.dom.Document checkoutEDOB(java.lang.String objectURI, int actionId, java.lang.String editedBy) throws java.rmi.RemoteException;
}
