/*
 * Reads every Track descendant of a DOM element into a Track array and writes the array back as
 * children of a new Tracks element, with each entry handled by Track.
 */
package org.branefen.mad.protocol.material;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Tracks {
	
	private Track[] tracks;		
	
	@SuppressWarnings("unchecked")
	public void deserialize(Element trs)  {
		NodeList tks = trs.getElementsByTagName("Track");
		int size = tks.getLength();
		// The array is created even for zero matches, so serialize then produces an empty Tracks
		// element.
		tracks = new Track[size];
		for(int i=0; i<size; i++) {
			tracks[i] = new Track();
			tracks[i].deserialize((Element)tks.item(i));
		}
	}
	
	public void setTracks(Track[] tracks) {
		this.tracks = tracks;
	}
	
	
	public Track[] getTracks() {
		return tracks;
	}
	
	public Element serialize(Document doc) {
		
		Element tracks = doc.createElement("Tracks");
		// tracks must already be set by deserialize or setTracks, since a null array throws
		// NullPointerException here.
		for(int i=0; i<this.tracks.length; i++) {
			tracks.appendChild(this.tracks[i].serialize(doc));
		}
		
		return tracks;
	}
	
}
