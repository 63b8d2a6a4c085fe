/*
 * Thin delegate over the EMS SOAP stub. The constructor binds the stub to a URL, login stores
 * credentials that each later call sends, and the three operations pass their arguments through
 * unchanged.
 */
package org.branefen.gamp.ems;

import java.net.URL;
import java.rmi.RemoteException;

import org.branefen.mad.EMSImplServiceLocator;
import org.branefen.mad.EMSSoapBindingStub;
import org.w3c.dom.Document;

/** Client of the MAD EMS (EDOB and material) web service. */
public class EMSClient {

	private final EMSSoapBindingStub ems;

	public EMSClient(String url) throws Exception {
		ems = (EMSSoapBindingStub) new EMSImplServiceLocator().getEMS(new URL(url));
	}

	public void login(String username, String password) {
		ems.setUsername(username);
		ems.setPassword(password);
	}

	public Document checkOutEDOB(String edobUuid, int actionId, String editedBy) throws RemoteException {
		return ems.checkoutEDOB(edobUuid, actionId, editedBy);
	}

	public int checkInEDOB(Document edob) throws RemoteException {
		return ems.checkInEDOB(edob);
	}

	/**
	 * The UMID goes out as the stub's uri parameter and the EDOB UUID as its type parameter.
	 */
	public Document getMaterial(String umid, String edobUuid) throws RemoteException {
		return ems.getMaterial(umid, edobUuid);
	}
}
