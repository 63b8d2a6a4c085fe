package org.branefen.mad.protocol.material;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The file element represent the 
 * logical representation of the 
 * content of the object. 
 * Each file element represent a 
 * content stored in different systems 
 * 
 *
 */
public class File {
	
private Accesses accesses;
//The name of the file as 
//represented for processing by the MAD application
private String name;

//The information of the format 
//of the content not the file
private String format;

public Element serialize(Document doc)
{
	Element file = doc.createElement("File");
	file.setAttribute("name", name);
	file.setAttribute("format", format);
	
	
	file.setAttribute("md5_checksum", md5_cheksum);
	
	
	file.setAttribute("num_bytes_qty", String.valueOf(num_bytes_qty));
	
	if (accesses != null) file.appendChild(accesses.serialize(doc));
	return file;
}

public void deserializeNew(Element file) {
    setName(file.getAttribute("name"));
    setFormat(file.getAttribute("format"));
    
    setMd5_cheksum(file.getAttribute("md5_checksum"));
    
    setNum_bytes_qty(Long.parseLong(file.getAttribute("num_bytes_qty").trim()));
    
	NodeList acc = file.getElementsByTagName("Accesses");
	int size = acc.getLength();
	if (size > 0) {
	    accesses = new Accesses();
		accesses.deserialize((Element) acc.item(0));
	}
}
public String getName() {
	return name;
}
public void setName(String name) {
	this.name = name;
}
public String getFormat() {
	return format;
}
public void setFormat(String format) {
	this.format = format;
}

 public void setAccesses(Accesses accesses) {
 this.accesses = accesses;
 }
 public Accesses getAccesses() {
 return accesses;
 }


    private String md5_cheksum;


    private long num_bytes_qty;


public String getMd5_cheksum() {
    return md5_cheksum;
}


public void setMd5_cheksum(String md5_cheksum) {
    this.md5_cheksum = md5_cheksum;
}


public long getNum_bytes_qty() {
    return num_bytes_qty;
}


public void setNum_bytes_qty(long num_bytes_qty) {
    this.num_bytes_qty = num_bytes_qty;
}
}
