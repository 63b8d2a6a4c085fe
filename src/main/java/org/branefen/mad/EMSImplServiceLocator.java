/*
 * Axis client service that builds EMSSoapBindingStub proxies for EMSImpl. Every lookup, whether by
 * getEMS, by interface type or by port name, creates a new stub for EMS_address or a supplied URL.
 * It sets the stub's port name from EMSWSDDServiceName, which the setter can change for later
 * lookups. One port, EMS, is advertised.
 */
package org.branefen.mad;

public class EMSImplServiceLocator extends org.apache.axis.client.Service implements org.branefen.mad.EMSImplService {

    private final java.lang.String EMS_address = "http://services.example:7000/branefen/services/EMS";

   
    public java.lang.String getEMSAddress() {
        return EMS_address;
    }

  
    private java.lang.String EMSWSDDServiceName = "EMS";

    public java.lang.String getEMSWSDDServiceName() {
        return EMSWSDDServiceName;
    }

    public void setEMSWSDDServiceName(java.lang.String name) {
        EMSWSDDServiceName = name;
    }

    public org.branefen.mad.EMSImpl getEMS() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(EMS_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getEMS(endpoint);
    }


public org.branefen.mad.EMSImpl getEMS(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
try {

org.branefen.mad.EMSSoapBindingStub _stub = new org.branefen.mad.EMSSoapBindingStub(portAddress, this);

_stub.setPortName(getEMSWSDDServiceName());
return _stub;
}
catch (org.apache.axis.AxisFault e) {
// If the stub cannot be built, this returns null rather than throwing, so callers of either getEMS
// must check the result.
return null;
}
}


    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // Any failure while building the stub, including a null interface class or a malformed
        // address, is wrapped in ServiceException.
        try {
            if (org.branefen.mad.EMSImpl.class.isAssignableFrom(serviceEndpointInterface)) {
                org.branefen.mad.EMSSoapBindingStub _stub = new org.branefen.mad.EMSSoapBindingStub(new java.net.URL(EMS_address), this);
                _stub.setPortName(getEMSWSDDServiceName());
return _stub;

            }
        }
        catch (java.lang.Throwable t) {
            throw new javax.xml.rpc.ServiceException(t);
        }
        // Reached when the requested interface is not EMSImpl or a subtype of it.
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

 
    
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // The EMS port ignores the interface argument and goes through getEMS(), so it can return
        // null. Any other name builds a stub by interface and relabels it with the full QName.
        if ("EMS".equals(inputPortName)) {
            return getEMS();
        }
        else  {
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("wsdl:mad:branefen:org", "EMSImplService");
    }

    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        // The port set is built on the first call and reused afterwards.
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("EMS"));
        }
        return ports.iterator();
    }

}
