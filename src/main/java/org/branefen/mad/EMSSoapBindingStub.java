/*
 * Maps each EMS operation onto the shared invoke helper. Each call passes the operation name, the
 * SOAP return type and Java class, then name, type and value triples for the arguments, and casts
 * the Object that comes back.
 */
package org.branefen.mad;

import java.net.URL;
import java.rmi.RemoteException;

import org.w3c.dom.Document;

/** Axis client stub of the MAD EMS web service. */
public class EMSSoapBindingStub extends SoapBindingStub implements EMSImpl {

    public EMSSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        super(endpointURL, service);
    }

    public Document getMaterial(String uri, String type) throws RemoteException {
        return (Document) invoke("getMaterial", DOCUMENT, Document.class,
                "uri", STRING, uri, "type", STRING, type);
    }

    public String insertMaterial(Document material) throws RemoteException {
        return (String) invoke("insertMaterial", STRING, String.class, "material", DOCUMENT, material);
    }

    public int checkInEDOB(Document mpr) throws RemoteException {
        // The reply is declared as xsd:int, so invoke yields an Integer that is unboxed here.
        return (Integer) invoke("checkInEDOB", INT, Integer.class, "mpr", DOCUMENT, mpr);
    }

    /**
     * actionId is autoboxed into the varargs array and typed as xsd:int for the call.
     */
    public Document checkoutEDOB(String objectURI, int actionId, String editedBy) throws RemoteException {
        return (Document) invoke("checkoutEDOB", DOCUMENT, Document.class,
                "objectURI", STRING, objectURI, "actionId", INT, actionId, "editedBy", STRING, editedBy);
    }
}
