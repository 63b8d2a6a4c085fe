package org.branefen.mad.protocol.material;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The source element refers 
 * always to one single file 
 * and represent the physical 
 * media MASTER of the content. 
 * This element doesn't refer 
 * to the media containing Preservation 
 * masters or reformatted copies 
 * 
 *
 */
public class Source {
//There is one file for the source material
private File file;
public void setFile(File file) {
	this.file = file;
}
public File getFile() {
	return file;
}


public void deserialize(Element source) {
    NodeList files =  source.getElementsByTagName("File");
    int size = files.getLength();
    if (size == 1)
    {
      file = new File();
      file.deserializeNew((Element) files.item(0));
    }
}
public Element serialize(Document doc)
{
	Element e = doc.createElement("Source");
	e.appendChild(file.serialize(doc));
	return e;
}

}
