package org.branefen.mad;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.client.Call;
import org.apache.axis.encoding.XMLType;

/**
 * Common part of the MAD service stubs: each call carries the stub's endpoint, credentials,
 * timeout and port name, and DOM Documents travel as SOAP Documents.
 */
abstract class SoapBindingStub extends org.apache.axis.client.Stub {

    /** The SOAP type of a DOM Document argument or return value. */
    static final QName DOCUMENT = Constants.SOAP_DOCUMENT;
    static final QName STRING = XMLType.XSD_STRING;
    static final QName INT = XMLType.XSD_INT;

    SoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        super.cachedEndpoint = endpointURL;
        super.service = service == null ? new org.apache.axis.client.Service() : service;
    }

    private Call createCall() throws RemoteException {
        try {
            Call call = super._createCall();
            if (super.cachedUsername != null) call.setUsername(super.cachedUsername);
            if (super.cachedPassword != null) call.setPassword(super.cachedPassword);
            if (super.cachedEndpoint != null) call.setTargetEndpointAddress(super.cachedEndpoint);
            if (super.cachedTimeout != null) call.setTimeout(super.cachedTimeout);
            if (super.cachedPortName != null) call.setPortName(super.cachedPortName);
            return call;
        } catch (Throwable t) {
            throw new AxisFault("Failure trying to get the Call object", t);
        }
    }

    /**
     * Invokes an operation; parameters come as name, SOAP type, value triples.
     */
    Object invoke(String operation, QName returnType, Class returnClass, Object... parameters)
            throws RemoteException {
        Call call = createCall();
        call.setOperationName(new QName("", operation));
        Object[] values = new Object[parameters.length / 3];
        for (int i = 0; i < values.length; i++) {
            call.addParameter((String) parameters[3 * i], (QName) parameters[3 * i + 1], ParameterMode.IN);
            values[i] = parameters[3 * i + 2];
        }
        call.setReturnType(returnType, returnClass);
        Object result = call.invoke(values);
        if (result instanceof RemoteException) throw (RemoteException) result;
        return result;
    }
}
