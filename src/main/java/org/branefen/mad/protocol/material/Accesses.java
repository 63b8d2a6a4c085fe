package org.branefen.mad.protocol.material;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * As the material referenced 
 * by an EDOB is usually distributed in several 
 * locations, it is possible to spacify a list 
 * of services that provide access to the material
 * A service is not an MAD service
 * 
 *
 */
public class Accesses {
	
private Service[] service;

	public void setService(Service[] service) {
		this.service = service;
	}

	public Service[] getService() {
		return service;
	}
	
    public void deserialize(Element ac) {
        NodeList nl = ac.getElementsByTagName("Service");
        int size = nl.getLength();
        service = new Service[size];
		for (int i=0; i<size; i++) {
			service[i] = new Service();
			service[i].deserialize((Element) nl.item(i));
		}
    }
    
    public Element serialize(Document doc)
	{
		Element acc = doc.createElement("Accesses");
		for (int i=0;i<service.length;i++)
		{
			acc.appendChild(service[i].serialize(doc));
		}
		return acc;
	}
}
