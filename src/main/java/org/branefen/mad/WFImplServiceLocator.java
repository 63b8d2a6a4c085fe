/*
 * Axis client service that builds WFSoapBindingStub proxies for WFImpl. Every lookup, whether by
 * getWF, by interface type or by port name, creates a new stub for WF_address or a supplied URL.
 * It sets the stub's port name from WFWSDDServiceName, which the setter can change for stubs made
 * later. One port, WF, is advertised.
 */
package org.branefen.mad;

public class WFImplServiceLocator extends org.apache.axis.client.Service implements org.branefen.mad.WFImplService {

    // Use to get a proxy class for WF
    private final java.lang.String WF_address = "http://services.example:7000/branefen/services/WF";

    public java.lang.String getWFAddress() {
        return WF_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String WFWSDDServiceName = "WF";

    public java.lang.String getWFWSDDServiceName() {
        return WFWSDDServiceName;
    }

    public void setWFWSDDServiceName(java.lang.String name) {
        WFWSDDServiceName = name;
    }

    public org.branefen.mad.WFImpl getWF() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            // A malformed WF_address surfaces as ServiceException rather than
            // MalformedURLException.
            endpoint = new java.net.URL(WF_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getWF(endpoint);
    }


public org.branefen.mad.WFImpl getWF(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
try {

org.branefen.mad.WFSoapBindingStub _stub = new org.branefen.mad.WFSoapBindingStub(portAddress, this);

_stub.setPortName(getWFWSDDServiceName());
return _stub;
}
catch (org.apache.axis.AxisFault e) {
// If the stub cannot be built, this returns null rather than throwing, so callers of either getWF
// must check the result.
return null;
}
}


    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // Any failure while building the stub, including a null interface class or a malformed
        // address, is wrapped in ServiceException.
        try {
            if (org.branefen.mad.WFImpl.class.isAssignableFrom(serviceEndpointInterface)) {
                org.branefen.mad.WFSoapBindingStub _stub = new org.branefen.mad.WFSoapBindingStub(new java.net.URL(WF_address), this);
                _stub.setPortName(getWFWSDDServiceName());
return _stub;

            }
        }
        catch (java.lang.Throwable t) {
            throw new javax.xml.rpc.ServiceException(t);
        }
        // Reached when the requested interface is not WFImpl or a subtype of it.
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

 
    
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // The WF port ignores the interface argument and goes through getWF(), so it can return
        // null. Any other name builds a stub by interface and relabels it with the full QName.
        if ("WF".equals(inputPortName)) {
            return getWF();
        }
        else  {
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("wsdl:mad:branefen:org", "WFImplService");
    }

    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        // The port set is built on the first call and reused afterwards.
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("WF"));
        }
        return ports.iterator();
    }

}
