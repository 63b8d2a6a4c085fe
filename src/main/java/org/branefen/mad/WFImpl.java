package org.branefen.mad;

import java.rmi.RemoteException;

import org.w3c.dom.Document;

/**
 * Classe client remota del Workflow di alto livello.
 */
public interface WFImpl extends java.rmi.Remote {
    
    /**
     * Metodo utilizzato dai diversi services per comunicazioni con Workflow
     * 
     */
    
    public int notify(Document n)throws RemoteException;

	/**
	 * Each call is remote; transport or service-side failures surface as RemoteException.
	 */
	public Document getJob(String user) throws RemoteException;
}
