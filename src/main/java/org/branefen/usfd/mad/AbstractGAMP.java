package org.branefen.usfd.mad;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;
import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.branefen.mad.EMSImplServiceLocator;
import org.branefen.mad.EMSSoapBindingStub;
import org.branefen.mad.WFImplServiceLocator;
import org.branefen.mad.WFSoapBindingStub;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Base class for a GAMP that polls a MAD activity queue for jobs and
 * processes the EDOBs they refer to.
 */

public abstract class AbstractGAMP {
	
	public static void main(String[] args)
	{
		// intentionally not implemented!
	}
	
	/**
	 * Override to provide logic to process an EDOB.
	 */
	protected abstract void runLogic();
	
	/**
	 * Connect to the EMS and WF webservices.  Should be called
	 * before any other method that requires access to the webservices
	 * @throws ServiceException 
	 */		
	public void connectToServices() throws ServiceException {
		// Each stub copies the URLs, credentials and timeout current at this call. Setters used
		// later do not reach stubs already built, so call this again after changing them.
		emsStub = (EMSSoapBindingStub)
			new EMSImplServiceLocator().getEMS(emsServiceUrl);
		emsStub.setUsername(username);
		emsStub.setPassword(password);
		emsStub.setTimeout(timeout);
		wfStub = (WFSoapBindingStub)
			new WFImplServiceLocator().getWF(wfServiceUrl);
		wfStub.setUsername(username);
		wfStub.setPassword(password);
		wfStub.setTimeout(timeout);				
	}
	
	/**
	 * currentJob is replaced by whatever getJob returns. A null result means no job is waiting,
	 * and runOneIteration depends on that.
	 */
	public void pollQueue() throws RemoteException {
		if (wfStub == null)
			throw new RuntimeException(
					"WF service not connected!");
		if (activityQueue == null)
			throw new RuntimeException(
					"The activity queue name not set!");
		currentJob=wfStub.getJob(activityQueue);
	}
	
	/**
	 * Load EDOB into memory (by checking out from EMS)
	 * @throws RemoteException
	 */
	public void loadEDOB() throws RemoteException {
		if (currentJob == null)
			throw new RuntimeException("No current job!");
		if (emsStub == null)
			throw new RuntimeException("EMS Service not connected!");
		String edobID = null;
		try {
			// The EDOB id is read from the edob attribute of the root job element.
			Node jobNode = XPathAPI.selectSingleNode(currentJob, "/job");
			edobID = jobNode.getAttributes().getNamedItem("edob").getNodeValue();
		} catch (TransformerException te) {
			throw new RuntimeException("Cannot locate EDOB ID value!", te);
		}
		// If the attribute value is null the checkout is skipped and currentEdob stays null.
		if (edobID != null)
			currentEdob=emsStub.checkoutEDOB(edobID, -1, null);
	}
	
	/**
	 * One poll cycle. With a job, its EDOB is loaded and runLogic runs. Without one, the thread
	 * sleeps pollInterval ms, and an interrupt just ends the sleep early. Both fields are cleared
	 * afterwards, so runLogic must check in and notify inside this call. If loadEDOB or runLogic
	 * throws, the reset is skipped and the old job stays set.
	 */
	public void runOneIteration() throws RemoteException {
		pollQueue();
		if (currentJob != null) {
			loadEDOB();
			runLogic();
		}
		else {
			/* no job waiting so sleep the thread for a little while */
			try {Thread.sleep(pollInterval);} catch (InterruptedException ie) {}
		}
		/* reset state */
		currentJob=null;
		currentEdob=null;
	}
	
	/**
	 * Sets the status of the jobap in the jobapList
	 * to the given status and then calls the notify method.
	 * @param jobStatus The value for the status attribute
	 * @throws RemoteException 
	 */
	public void notify(String jobStatus) throws RemoteException {
		// Only the first jobap under /job/jobaplist changes, and its status attribute must already
		// exist. The whole edited job document is then sent back.
		try {
			Node jobapNode = XPathAPI.selectSingleNode(currentJob, "/job/jobaplist/jobap");
			jobapNode.getAttributes().getNamedItem("status").setNodeValue(jobStatus);
			wfStub.notify(currentJob);
		} catch (TransformerException te) {
			throw new RuntimeException(
					"Cannot locate jobap node!", te);
		}	
	}
	
	/**
	 * @return Returns the pollInterval.
	 */
	public int getPollInterval() {
		return pollInterval;
	}
	/**
	 * @param pollInterval The pollInterval to set.
	 */
	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}
	
	/**
	 * @return Returns the timeout.
	 */
	public int getTimeout() {
		return timeout;
	}
	/**
	 * @param timeout The timeout to set.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	/**
	 * @return Returns the currentEdob.
	 */
	public Document getCurrentEdob() {
		return currentEdob;
	}
	/**
	 * @return Returns the currentJob.
	 */
	public Document getCurrentJob() {
		return currentJob;
	}
	
	/**
	 * Uses currentEdob, so call it from runLogic, before runOneIteration clears the field.
	 */
	public void checkinEdob()
	    throws RemoteException {
		checkinEdob(currentEdob);
	}
	
	public void checkinEdob(Document edob)
			throws RemoteException {
		if (emsStub == null)
			throw new RuntimeException(
					"The stub for the EMS service not initialised!");
		emsStub.checkInEDOB(edob);
	}
	
	/**
	 * @return Returns the emsServiceUrl.
	 */
	public URL getEmsServiceUrl() {
		return emsServiceUrl;
	}
	/**
	 * @param emsServiceUrl The emsServiceUrl to set.
	 */
	public void setEmsServiceUrl(URL emsServiceUrl) {
		this.emsServiceUrl = emsServiceUrl;
	}
	/**
	 * @return Returns the activityQueue.
	 */
	public String getActivityQueue() {
		return activityQueue;
	}
	/**
	 * @param activityQueue The activityQueue to set.
	 */
	public void setActivityQueue(String activityQueue) {
		this.activityQueue = activityQueue;
	}
	/**
	 * @return Returns the password.
	 */
	public String getPassword() {
		return password;
	}
	/**
	 * @param password The password to set.
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * @return Returns the username.
	 */
	public String getUsername() {
		return username;
	}
	/**
	 * @param username The username to set.
	 */
	public void setUsername(String username) {
		this.username = username;
	}
	/**
	 * @return Returns the wfServiceUrl.
	 */
	public URL getWfServiceUrl() {
		return wfServiceUrl;
	}
	/**
	 * @param wfServiceUrl The wfServiceUrl to set.
	 */
	public void setWfServiceUrl(URL wfServiceUrl) {
		this.wfServiceUrl = wfServiceUrl;
	}
	
	// username and password for webservices
	protected String username = "gamp_user";
	protected String password = "PASSWORD_PLACEHOLDER";
	
	// name of queue to monitor for pending jobs
	protected String activityQueue;
	
	// URLs for service wsdls
	protected URL emsServiceUrl;
	protected URL wfServiceUrl;
	
	// stubs for services
	protected EMSSoapBindingStub emsStub;
	protected WFSoapBindingStub wfStub;
	
	// current values from webservices
	protected Document currentJob;
	protected Document currentEdob;
	
	// polling and timeout intervals (ms)
	protected int pollInterval = 5000;
	protected int timeout = 30000;
	
	// job statuses sent with notify
	public static final String JOB_COMPLETE = "complete";
	public static final String JOB_FAILED   = "failed";
	
}
