package org.branefen.mad.protocol;

import org.apache.log4j.Category;
import java.util.UUID;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Jobap (Job activity protocol) represent 
 * the basic item of work submitted to a queue 
 * and then posteed on a worker for processing. 
 * 
 * If the processing of the jobap is succesful, 
 * the completion of a Jobap may result in other
 * jobaps submitted to the same Queue or to other
 * queues
 *
 */
public class Jobap
{
	static Category cat = Category.getInstance(Jobap.class.getName());
	public static final String STATUS_COMPLETE = "complete";
	public static final String STATUS_FAIL = "fail";
	public static final String STATUS_INACTIVATE = "inactivate";
	public static final String STATUS_ACTIVATE = "activate";
	// An unique identifier of the jobap
	private String id;
	//The options to be used by the activity performing the job. 
	//The format of the options is arbitrary. 
	//Any option can be provided 
	private String options;
	
	//The identifier of the queue where 
	//this job should be posted
	private String queue;
	//The current status of the Jobap. 
	//It is used in order to cancel or suspend 
	//a Jobap
	private String status;
	
	public Jobap()
	{
		// do nothing
	}
	
	public Jobap(String id, String options,
			String status, String queue) {
		super();
		setId(id);
		setOptions(options);
		setStatus(status);
		setQueue(queue);
	}



	public Jobap(String options,
			String status, String queue) {
		this(UUID.randomUUID().toString(), options,status, queue);
	}


	public String getOptions() {
		return options;
	}

	public String getQueue() {
		return queue;
	}

	public String getStatus() {
		return status;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	
	public Node serialize(Document jobDocument) throws Exception
	{
		Element jobapElement = null;
		try
		{
			jobapElement = jobDocument.createElement("jobap");
			jobapElement.setAttribute("id", getId());
			jobapElement.setAttribute("queue", getQueue());
			jobapElement.setAttribute("activity", getOptions());
			jobapElement.setAttribute("status", getStatus());
			return jobapElement;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}

	public void deserialize(Element jobap) {
		if (cat.isDebugEnabled()) cat.debug("id:"+jobap.getAttribute("id"));
		setId(jobap.getAttribute("id"));		
		setQueue(jobap.getAttribute("queue"));
		setStatus(jobap.getAttribute("status"));
		setOptions(jobap.getAttribute("activity"));
	}

}
