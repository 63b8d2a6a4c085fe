/*
 * Maps a Track element to and from a DOM tree: deserialize reads the type and id attributes and
 * builds one SourceTrack per SourceTrack descendant, and serialize creates a new Track element
 * with the same attributes and appends each SourceTrack's element in array order.
 */
package org.branefen.mad.protocol.material;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Track {
	
	private int id;	
	private String type;
	private SourceTrack[] src;	
	
	@SuppressWarnings("unchecked")
	public void deserialize(Element tracks) {	
		setType(tracks.getAttribute("type"));
		// A missing or non-numeric id attribute makes parseInt throw NumberFormatException.
		setId(Integer.parseInt(tracks.getAttribute("id")));
		// getElementsByTagName matches every descendant, not only direct children.
		NodeList srcTr = tracks.getElementsByTagName("SourceTrack");
		int size = srcTr.getLength();		
		// With no matches src keeps its previous value, null on a new Track, and serialize then
		// writes the attributes only.
		if(size > 0) {
			src = new SourceTrack[size];
			for(int i=0; i<size; i++) {
				src[i] = new SourceTrack();	
				src[i].deserialize((Element)srcTr.item(i));	
			}
		}		
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}	

	public void setType(String type) {
		this.type = type;
	}	
	
	public String getType() {
		return type;
	}	
	
	public SourceTrack[] getSrc() {
		return src;
	}
	
	public void setSrc(SourceTrack[] src) {
		this.src = src;
	}
	
	public Element serialize(Document doc) {
		
		Element track = doc.createElement("Track");
		track.setAttribute("type", type);
		track.setAttribute("id", String.valueOf(id));
		
		if(src != null) {			
			for(int i=0; i<src.length; i++) {
				track.appendChild(src[i].serialize(doc));
			}
		}
		
		return track;
	}
	
}
