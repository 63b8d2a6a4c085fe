package org.branefen.mad.protocol.material;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *The material is conceptually the 
 *container of the actual content in the MAD 
 *environment. One material represent the whole 
 *set of techcnical parts of an object and can 
 *be used or processed all at once or at least 
 *following some levels of group (e.g. 
 *preservation of all the masters, or publication of 
 *reformatted copies but not of the masters).
 * 
 *
 */
public class Material {
	//A material is logically 
	//more than one mpeg7 trac, as it could represent
	//the whole content of the object, and not all the
	//tracks are modeled on mpeg.
	
	
private Tracks tracks;
//The duration of the material. 
//This information is though relative to the 
//physical duration of the material itself 
//(i.e. it is not relative to the recording duration)
private long duration;
private Source source;

//The UMID of this material
private String matUUID;
	public long getDuration() {
	return duration;
}
public void setDuration(long duration) {
	this.duration = duration;
}
public String getMatUUID() {
	return matUUID;
}
public void setMatUUID(String matUUID) {
	this.matUUID = matUUID;
}
public Source getSource() {
		return source;
	}
	public void setSource(Source source) {
		this.source = source;
	}
	public Tracks getTracks() {
		return tracks;
	}
	public void setTracks(Tracks tracks) {
		this.tracks = tracks;
	}
	public void deserialize(Element mat) {
		matUUID = mat.getAttribute("UMID");
		if (mat.hasAttribute("duration")) duration = Long.parseLong(mat.getAttribute("duration"));
		NodeList trs = mat.getElementsByTagName("Tracks");
		int size = trs.getLength();
		if (size == 1) { 
			tracks = new Tracks();
			tracks.deserialize((Element) trs.item(0));
		}	
		NodeList src = mat.getElementsByTagName("Source");
		size = src.getLength();
		if (size == 1) {
			source = new Source();
			source.deserialize((Element) src.item(0));
		}
	}
	
	public Element serialize(Document doc)
	{
		Element root = doc.createElement("Material");
		root.setAttribute("UMID", matUUID);
		root.setAttribute("duration", String.valueOf(duration));
		if (tracks != null) root.appendChild(tracks.serialize(doc));
		if (source != null) root.appendChild(source.serialize(doc));
		return root;
	}
}
