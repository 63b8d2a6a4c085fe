/*
 * Maps the two WF operations onto the shared invoke helper with name, SOAP type and value triples,
 * and casts the returned Object to the declared Java type.
 */
package org.branefen.mad;

import java.net.URL;
import java.rmi.RemoteException;

import org.w3c.dom.Document;

/** Axis client stub of the MAD WF (workflow) web service. */
public class WFSoapBindingStub extends SoapBindingStub implements WFImpl {

    public WFSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        super(endpointURL, service);
    }

    public int notify(Document n) throws RemoteException {
        return (Integer) invoke("notify", INT, Integer.class, "n", DOCUMENT, n);
    }

    public Document getJob(String user) throws RemoteException {
        return (Document) invoke("getJob", DOCUMENT, Document.class, "user", STRING, user);
    }
}
