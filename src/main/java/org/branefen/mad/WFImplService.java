/*
 * Service interface yielding WFImpl proxies bound to its own address or to a given URL.
 */
package org.branefen.mad;

public interface WFImplService extends javax.xml.rpc.Service {
    public java.lang.String getWFAddress();
 
    public org.branefen.mad.WFImpl getWF() throws javax.xml.rpc.ServiceException;

    public org.branefen.mad.WFImpl getWF(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
