package org.branefen.mad.protocol.material;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *A source track 
 *maps to a track represented 
 *in a segment of the descriptive 
 *metadata represented by a 
 *mpeg7 record. It is used for supporting 
 *annotation of the contents. 
 *A source track is composed of one or more Materials
 *They can be 
 *represented both as source tracks 
 *maps to a track contained in a specific physical file
 * 
 *
 */
public class SourceTrack {
	
//	specifies 
//	where the material is located
private int idRef;

private Material[] material;

	public Material[] getMaterial() {
	return material;
}

public void setMaterial(Material[] material) {
	this.material = material;
}

	public void deserialize(Element e) {
        setIdRef(Integer.parseInt(e.getAttribute("idRef")));
        NodeList mats = e.getElementsByTagName("Material");
        int size = mats.getLength();
        material = new Material[size];
        for (int i=0; i<size;i++) {
        	material[i] = new Material();
        	material[i].deserialize((Element) mats.item(i));
        }
	}

public int getIdRef() {
	return idRef;
}
public void setIdRef(int idRef) {
	this.idRef = idRef;
}
public Element serialize(Document doc) {
	Element e = doc.createElement("SourceTrack");
	e.setAttribute("idRef", String.valueOf(idRef));
	for (int i=0; i<material.length; i++) {
		e.appendChild(material[i].serialize(doc));
	}
	return e;
}
}
