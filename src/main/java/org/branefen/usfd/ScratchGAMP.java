/*
 * Runs a command-line client against the MAD web services. main calls getJob, which builds a WF
 * SOAP stub at the base URL plus "/WF", sets the fixed credentials, asks for one job from the
 * activity queue and prints it as an XML string. getEdob follows the same steps against "/EMS",
 * checks out the fixed EDOB and writes it, indented, to a file. Each method builds its own stub
 * from the shared constants.
 */
package org.branefen.usfd;

import java.io.FileWriter;
import java.io.Writer;
import java.net.URL;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.branefen.gamp.xml.XmlUtil;
import org.branefen.mad.EMSImplServiceLocator;
import org.branefen.mad.EMSSoapBindingStub;
import org.branefen.mad.WFImplServiceLocator;
import org.branefen.mad.WFSoapBindingStub;
import org.w3c.dom.Document;

public class ScratchGAMP{
	/**
	 * The base URL comes from the mad.url system property, falling back to the default shown.
	 */
	protected final static String MAD_CORE_URL = System.getProperty("mad.url", "http://mad.example:7000/branefen/services");		
	protected static final String EDOB_UUID = "f2140491-fc12-4ec8-bc4c-c8f16bffc40c";
	protected static final String activityQueue = "SA_generic";
	protected static final String user = "gamp_user";
	protected static final String password = "PASSWORD_PLACEHOLDER";
	protected static final String role = null;	
	protected static final int lockCode = -1;		
	
	public static void main(String args[]) {						
		try {
			System.out.println("WS Version: getJob\n");				
			getJob();			
			System.out.println("Finished!");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	protected static void getEdob() throws Throwable {
		EMSSoapBindingStub binding = (EMSSoapBindingStub)
        new EMSImplServiceLocator().getEMS(new URL(MAD_CORE_URL +"/EMS"));
		binding.setUsername(user);
		binding.setPassword(password);		
		Document edobDoc = binding.checkoutEDOB(EDOB_UUID, lockCode, role);	
		OutputFormat	    fmt = new OutputFormat();
		fmt.setIndent(2);
        fmt.setLineWidth(80);
        // FileWriter does not create tmp/GGAMP, so a missing directory makes this throw an
        // IOException.
        Writer writer = new FileWriter("tmp/GGAMP/" + EDOB_UUID +".WS.xml");
        XMLSerializer    ser = new XMLSerializer(writer,fmt);
        ser.serialize(edobDoc);
        writer.flush();
        writer.close();		
	}
	
	protected static void getJob() throws Throwable {
		WFSoapBindingStub binding = (WFSoapBindingStub)
        new WFImplServiceLocator().getWF(new URL(MAD_CORE_URL +"/WF"));
		binding.setUsername(user);
		binding.setPassword(password);		
		Document jobDoc = binding.getJob(activityQueue);
		// Prints "null" when the service returns no document.
		System.out.println(jobDoc == null ? null : XmlUtil.generateXMLString(jobDoc));
	}
	
}
