/*
 * Turns a document into an array of Job: each job element anywhere below the root becomes one Job,
 * in document order, filled by Job.deserialize; a document without job elements gives an empty
 * array.
 */
package org.branefen.mad.protocol;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JobList {
	
	private Job[] jobs;
	
	public JobList() {
		
	}
	
	public JobList(Document doc) {
		deserialize(doc);
	}
	
	public Job[] getJobs() {
		return jobs;
	}

	public void setJobs(Job[] jobs) {
		this.jobs = jobs;
	}

	public void deserialize(Document doc) {
		Element root = doc.getDocumentElement();
        NodeList jobElements = root.getElementsByTagName("job");
        int jobNumber = jobElements.getLength();
        jobs = new Job[jobNumber];
        for (int i=0; i<jobNumber;i++) {
            Element job = (Element) jobElements.item(i);
            jobs[i] = new Job();
            jobs[i].deserialize(job);
        }
	}
}
