/*
 * Service interface yielding EMSImpl proxies bound to its own address or to a given URL.
 */
package org.branefen.mad;

public interface EMSImplService extends javax.xml.rpc.Service {
    public java.lang.String getEMSAddress();

    public org.branefen.mad.EMSImpl getEMS() throws javax.xml.rpc.ServiceException;

    public org.branefen.mad.EMSImpl getEMS(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
