/*
 * Holds a job's id, the EDOB id it refers to and its Jobap array, and converts them to and from
 * XML. serialize builds a new document with a root job element carrying id and edob attributes and
 * one jobaplist child that holds one jobap element per entry. deserialize fills the fields back
 * from such an element.
 */
package org.branefen.mad.protocol;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import java.util.UUID;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Job {
	
	// The unique identifier of the job
	private String id;
	
	// the unique identifier of the EDOB the job refers to
	private String EDOBid;
	
	// the list of jobaps associated to the Job
	
	private Jobap[] jobaplist;
	
	
	// Job Constructors
	public Job()
	{
		
	}
	public Job(String id, String EDOBid, Jobap[] jobaplist) {
		super();
		setId(id);
		setEDOBid(EDOBid);
		setJobaplist(jobaplist);
	}
	
	/**
	 * Generates a random UUID string as the id, then delegates to the three-argument constructor.
	 */
	public Job(String EDOBid, Jobap[] jobaplist) {
		this(UUID.randomUUID().toString(), EDOBid,jobaplist);
	}
	
	// Getters and Setters
	

	public String getEDOBid() {
		return EDOBid;
	}

	public String getId() {
		return id;
	}	
	
	
	public Jobap[] getJobaplist() {
		return jobaplist;
	}
	public void setJobaplist(Jobap[] jobaplist) {
		this.jobaplist = jobaplist;
	}
	public void setEDOBid(String EDOBid) {
		this.EDOBid = EDOBid;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public Document serialize() throws Exception
	{
		Document jobDocument = null;
		try
		{
		    DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
		    DocumentBuilder docBuilder = dfactory.newDocumentBuilder();
		    jobDocument = docBuilder.newDocument();
		    Element rootJob = jobDocument.createElement("job");
		    rootJob.setAttribute("id", getId());
		    rootJob.setAttribute("edob", getEDOBid());
		    rootJob.appendChild(getJobapNode(jobDocument));
		    jobDocument.appendChild(rootJob);
		    
		    return jobDocument;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	
	private Node getJobapNode(Document jobDocument) throws Exception
	{
		
		Element jobapListElement = null;
		// An empty array throws before any element is created, so serialize never produces a job
		// with an empty jobaplist; a null array fails here with a NullPointerException.
		if (jobaplist.length == 0) throw new Exception ("No jobap provided");
			try
			{
			jobapListElement = jobDocument.createElement("jobaplist");
			Jobap jobap = null;
			for(int i = 0; i<jobaplist.length; i++)
			{
				jobap = jobaplist[i];
				// Each Jobap creates its element from jobDocument itself, so it can be appended
				// without importNode.
				Node jobapElement = jobap.serialize(jobDocument);
				jobapListElement.appendChild(jobapElement);
			}
			
			return jobapListElement;
			}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	
	

	    public void deserialize(Element job) {
	        setEDOBid(job.getAttribute("edob"));
	        setId(job.getAttribute("id"));
	        // getElementsByTagName matches jobap elements at any depth, in document order; absent
	        // id or edob attributes come back as empty strings.
	        NodeList jobaps = job.getElementsByTagName("jobap");
	        int jobapsNumber = jobaps.getLength();
	        jobaplist = new Jobap[jobapsNumber];
	        for (int i=0; i<jobapsNumber;i++) {
	            jobaplist[i] = new Jobap();     
	            Element jobap = (Element) jobaps.item(i);
	            jobaplist[i].deserialize(jobap);
	        }
	    }
}
