/*
 * Thin delegate over the WF SOAP stub. The constructor binds it to a URL, login stores credentials
 * that each later call carries, and notify and getJob pass their arguments through unchanged.
 */
package org.branefen.gamp.wf;

import java.net.URL;
import java.rmi.RemoteException;

import org.branefen.mad.WFImplServiceLocator;
import org.branefen.mad.WFSoapBindingStub;
import org.w3c.dom.Document;

/** Client of the MAD WF (workflow) web service. */
public class WFClient {

	private final WFSoapBindingStub wf;

	public WFClient(String url) throws Exception {
		wf = (WFSoapBindingStub) new WFImplServiceLocator().getWF(new URL(url));
	}

	public void login(String username, String password) {
		wf.setUsername(username);
		wf.setPassword(password);
	}

	public int notify(Document job) throws RemoteException {
		return wf.notify(job);
	}

	/**
	 * The queue name is sent as the stub's user parameter.
	 */
	public Document getJob(String queue) throws RemoteException {
		return wf.getJob(queue);
	}
}
