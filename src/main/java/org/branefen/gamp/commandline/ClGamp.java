package org.branefen.gamp.commandline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xpath.XPathAPI;
import org.branefen.gamp.ems.EMSClient;
import org.branefen.gamp.wf.WFClient;
import org.branefen.gamp.xml.TranslatorException;
import org.branefen.gamp.xml.XPathTranslator;
import org.branefen.gamp.xml.XmlUtil;
import org.branefen.mad.protocol.Job;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Title: ClGamp class </p>
 * <p>Description: this class executes the Gamp operations:
 * <ul>
 * <li> Checkout of EDOB </li>
 * <li> Checkin of EDOB </li>
 * <li> Checkout of Material of a EDOB </li>
 * <li> Retrieval of a Job from a queue </li>
 * <li> Notification of a Job status </li>
 * </ul>
 * </p>
 * <p> The program can be called by the command line with the some parameters
 * </p>
 * @see EMSClient
 * @see WFClient
 *
 */
public class ClGamp {

	/**
	 * The default reply path is the working directory plus a fixed file name, e.g.
	 * "/home/u/gamp_client_output.xml". A first argument other than -h or -help replaces it.
	 */
	private static String outputFile=System.getProperty("user.dir")+
	System.getProperty("file.separator")+"gamp_client_output.xml";
	private static Logger logger = Logger.getLogger(ClGamp.class);
	private String cmdXml=null;
	/**
	 * This is the name of the system property that holds the request file path, e.g.
	 * -Dconfig=request.xml.
	 */
	private static String CONFIG_XML="config";
	private Hashtable cmdHash;

	private String wfurl=null;
	private String emsurl=null;
	private String username=null;
	private String password=null;
	private String operation=null;
	private String edobuuid=null;
	private String materialuid=null;
	private String dir=null;
	private String filename=null;
	private String edobfile=null;
	private String materialfile=null;
	private String jobfile=null;
	private String statusjob=null;
	private String queue=null;

	private EMSClient emsClient;
	private WFClient wfClient;

	//query param key
	private static final String WFURL_KEY="WFURL";
	private static final String EMSURL_KEY="EMSURL";
	private static final String USERNAME_KEY="USERNAME";
	private static final String PASSWORD_KEY="PASSWORD";
	private static final String OPERATION_KEY="OPERATION";
	private static final String EDOBUUID_KEY="EDOBUUID";
	private static final String DIRECTORY_KEY="DIRECTORY";
	private static final String EDOBFILE_KEY="EDOBFILE";
	private static final String MATERIALFILE_KEY="MATERIALFILE";
	private static final String JOBFILE_KEY="JOBFILE";
	private static final String QUEUE_KEY="QUEUE";
	private static final String FILENAME_KEY="EDOBUUID";
	private static final String STATUSJOB_KEY="STATUSJOB";
	private static final String UMID_KEY="UMID";

	//operationS
	private static final String CHECKOUT_EDOB_OP="CHECKOUT_EDOB";
	private static final String CHECKIN_EDOB_OP="CHECKIN_EDOB";
	private static final String NOTIFY_OP="NOTIFY";
	private static final String GET_JOB_OP="GET_JOB";
	private static final String GET_MATERIAL_OP="GET_MATERIAL";

	//Job queues
	private static final String CA_SHOTS            = "CA_shots";
	private static final String CA_SPEECH           = "CA_speech";
	private static final String CA_MEDIAANALYSE     = "CA_mediaAnalyse";
	private static final String CA_OTHER            = "CA_other";


	private static final String SA_GENERIC          = "SA_generic";
	private static final String SA_OTHER            = "SA_other";
	

	private static final String ANNOTATION_QUEUE    = "Annotation";
	private static final String WELCOMER_QUEUE      = "Welcomer";
	private static final String RESTORATION_QUEUE   = "Restoration";
	private static final String DELIVERY_QUEUE      = "Delivery";
	
	
//	XML TEMPLATES
	private static final String CHECKOUT_EDOB_XML_TEMPLATE="<GAMP_REQUEST>\n  <WFURL name=\"http://x.x.x.x:7000/branefen/services/WF\"/>\n  <EMSURL name=\"http://x.x.x.x:7000/branefen/services/EMS\"/> \n  <USERNAME name=\"username\"/> \n  <PASSWORD name=\"password\"/> \n  <OPERATION name=\"CHECKOUT_EDOB\"> \n    <PARAM name=\"EDOBUUID\" value=\"377c806a-adf6-452f-89f3-97fcd57e8173\"/> \n    <PARAM name=\"DIRECTORY\" value=\"...pathDir\"/> \n  </OPERATION> \n</GAMP_REQUEST>";	
	private static final String CHECKIN_EDOB_XML_TEMPLATE="<GAMP_REQUEST>\n  <WFURL name=\"http://x.x.x.x:7000/branefen/services/WF\"/>\n  <EMSURL name=\"http://x.x.x.x:7000/branefen/services/EMS\"/> \n  <USERNAME name=\"username\"/> \n <PASSWORD name=\"password\"/> \n  <OPERATION name=\"CHECKIN_EDOB\"> \n    <PARAM name=\"EDOBFILE\" value=\"...pathDir/377c806a-adf6-452f-89f3-97fcd57e8173.xml\"/> \n  </OPERATION> \n</GAMP_REQUEST>";	
	private static final String NOTIFY_XML_TEMPLATE="<GAMP_REQUEST>\n  <WFURL name=\"http://x.x.x.x:7000/branefen/services/WF\"/>\n  <EMSURL name=\"http://x.x.x.x:7000/branefen/services/EMS\"/> \n  <USERNAME name=\"username\"/> \n  <PASSWORD name=\"password\"/> \n  <OPERATION name=\"NOTIFY\"> \n    <PARAM name=\"JOBFILE\"       value=\"...pathDir/377c806a-adf6-452f-89f3-97fcd57e8173.xml\"/> \n    <PARAM name=\"STATUSJOB\" value=\"complete\"/> \n  </OPERATION> \n</GAMP_REQUEST>";	
	private static final String GET_JOB_XML_TEMPLATE="<GAMP_REQUEST>\n  <WFURL name=\"http://x.x.x.x:7000/branefen/services/WF\"/>\n  <EMSURL name=\"http://x.x.x.x:7000/branefen/services/EMS\"/> \n  <USERNAME name=\"username\"/> \n <PASSWORD name=\"password\"/> \n  <OPERATION name=\"GET_JOB\"> \n     <PARAM name=\"DIRECTORY\" value=\"...pathDir\"/> \n    <PARAM name=\"QUEUE\" value=\"Annotation or Welcomer or Restoration or Preservation or Delivery or ContentAnalysis or SemanticAnalysis\"/> \n  </OPERATION> \n</GAMP_REQUEST>";
	private static final String GET_MATERIAL_XML_TEMPLATE="<GAMP_REQUEST>\n  <WFURL name=\"http://x.x.x.x:7000/branefen/services/WF\"/>\n  <EMSURL name=\"http://x.x.x.x:7000/branefen/services/EMS\"/> \n  <USERNAME name=\"username\"/> \n <PASSWORD name=\"password\"/> \n  <OPERATION name=\"GET_MATERIAL\"> \n    <PARAM name=\"UMID\" value=\"00112233445566778800aabbccddef03\"/> \n    <PARAM name=\"EDOBUUID\" value=\"242345r6546dt54644665sfhfxfgh\"/> \n    <PARAM name=\"DIRECTORY\" value=\"...pathDir\"/> \n  </OPERATION> \n</GAMP_REQUEST>";

	// ------------- GENERAL METHODS --------------- //
	
	/**
	 * constructor.
	 * @throws Exception
	 */
	public ClGamp() throws Exception {
		//load the properties file that configures log4j
		Properties log = new Properties();

		// The log4j settings are loaded from the classpath relative to this class's package. If
		// the resource is missing, the stream is null and load throws, so construction fails
		// before init.
		InputStream is=ClGamp.class.getResourceAsStream("resources/log4j_clgamp.properties");
		log.load(is);
		is.close();
		PropertyConfigurator.configure(log);

		// init parses and validates the request before either client logs in, so a bad request
		// throws before any network call.
		init();
	}

	/**
	 * get the xml configuration file name.
	 * @return the configuration file name
	 */
	private String getConfigFile(){
		return cmdXml;
	}

	/**
	 * set the configuration file name.
	 * @param cmdXml the name of configuration file to set
	 */
	private void setConfigFile(String cmdXml){
		this.cmdXml=cmdXml;
	}

	/**
	 * init the client GAMP.
	 * @throws Exception 
	 */
	private void init() throws Exception {
		// parse parameters
		cmdHash=parseCmd();
		//checks parameters used to initlialize the operation
		initOperation();
		//initialize a client for workflow
		wfClient = new WFClient(wfurl);
		// The workflow client logs in before the EMS client, and both use the same credentials. If
		// either login fails, construction fails.
		wfClient.login(getUsername(), getPassword());
		//initialize a client for ems
		emsClient = new EMSClient(emsurl);
		emsClient.login(getUsername(), getPassword());

	}

	/**
	 * execute the GAMP command.
	 */
	public void executeCommand(){
		executeOperation();
	}

	/**
	 * get the wf url.
	 * @return the wf url
	 */
	public String getWfurl() {
		return wfurl;
	}

	/**
	 * get the ems url.
	 * @return the ems url
	 */
	public String getEmsurl() {
		return emsurl;
	}

	/**
	 * get the username.
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * get the password.
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * get the operation name.
	 * @return the name of operation
	 */
	public String getOperation() {
		return operation;
	}

	/**
	 * set the wf url.
	 * @param wfurl the wf url to set
	 */
	public void setWfurl(String wfurl) {
		this.wfurl = wfurl;
	}

	/**
	 * set the ems url
	 * @param emsurl the ems url to set
	 */
	public void setEmsurl(String emsurl) {
		this.emsurl = emsurl;
	}

	/**
	 * set the username.
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * set the password.
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * set the operation to execute.
	 * @param operation the operation to set
	 */
	public void  setOperation(String operation) {
		this.operation = operation;
	}

	/**
	 * set the EDOB uuid.
	 * @param edobuuid the EDOB uuid to set
	 */
	public void setEdobuuid(String edobuuid) {
		this.edobuuid = edobuuid;
	}

	/**
	 * set the Material uuid.
	 * @param materialuid the material uuid to set
	 */
	public void setMaterialuid(String materialuid) {
		this.materialuid = materialuid;
	}

	/**
	 * set the edob file.
	 * @param edobfile the edob file to set
	 */
	public void setEdobfile(String edobfile) {
		this.edobfile = edobfile;
	}

	/**
	 * set the material file.
	 * @param materialfile the material file to set
	 */
	public void setMaterialfile(String materialfile) {
		this.materialfile = materialfile;
	}

	/**
	 * set the job file.
	 * @param jobfile the job file to set
	 */
	public void setJobfile(String jobfile) {
		this.jobfile = jobfile;
	}

	/**
	 * set the job status.
	 * @param statusjob the job status to set
	 */
	public void setStatusjob(String statusjob) {
		this.statusjob = statusjob;
	}

	/**
	 * set the queue.
	 * @param queue the queue name to set
	 */
	public void setQueue(String queue) {
		this.queue = queue;
	}

	/**
	 * set the file name to download.
	 * @param filename the filename to set
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * set the directory to upload/download to/from.
	 * @param dir the directory to set
	 */
	public void setDir(String dir) {
		this.dir = dir;
	}

	/**
	 * Initialize the Operation.
	 * @throws Exception thrown if Operation is not valid
	 */
	private void initOperation() throws Exception {
		checkParams();
	}
	
	/**
	 * create a XML with a response for GET_JOB operation and then save
	 * into default output path.
	 * @param status the status operation
	 * @param jobSent if s job was sent
	 * @param message information message
	 */
	private void responseJOB(String status,boolean jobSent,String message) {
		Document doc=null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc=db.newDocument();

			//ROOT Element
			Element root = doc.createElement("GAMP_REPLY");

			//OPERATION
			Element op = doc.createElement("OPERATION");
			op.setAttribute("name", "GET_JOB");

			//RESULT
			Element res= doc.createElement("RESULT");
			res.setAttribute("status", status);
			res.setAttribute("JobSent", String.valueOf(jobSent));

			// The status values used are "Success" and "Error". Any other status gets neither a
			// FILENAME nor a REASON child.
			if(status.equals("Success")){
				//FILENAME
				Element file= doc.createElement("FILENAME");
				file.appendChild(doc.createTextNode(message));
				res.appendChild(file);
			}
			else if(status.equals("Error")){

				//REASON
				Element reason= doc.createElement("REASON");
				reason.appendChild(doc.createTextNode(message));
				res.appendChild(reason);
			}
			op.appendChild(res);
			root.appendChild(op);
			doc.appendChild(root);
			// Errors while building or writing the reply are only printed, so the finally blocks
			// that call this never throw.
			XmlUtil.serialize(outputFile, doc);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * add the result of execution in the configuration file.
	 * @param configFile the configuration file path
	 * @param operationResult the result of operation
	 * @param message error message
	 * @throws Exception thrown with parsing for document exceptions
	 */
	private static void  addResult(String configFile,String operationResult,String message) throws Exception{
		DOMParser parser = new DOMParser();
		parser.parse(configFile);
		Document document=parser.getDocument();
		Element root= document.getDocumentElement();
		Element result = document.createElement("OPERATION_RESULT");
		// The result is upper-cased and appended as the last child of the root. The request file
		// itself is left unchanged.
		result.setAttribute("result",operationResult.toUpperCase());
		result.setAttribute("message",message);
		root.appendChild(result);
		// For example, "req.xml" gives "req.xml.RESULT".
		String resultXml=configFile+".RESULT";
		System.out.println("RESULT OF OPERATION is written to file "+resultXml+" AT TAG OPERATION_RESULT");
		XmlUtil.serialize(resultXml,document);
	}

	/**
	 * check parameters of the operation to execute.
	 * @throws Exception thrown if parameters are not valid for the operation
	 */
	private void checkParams() throws Exception{

		// The keys are the upper-cased element and PARAM names stored by parseConfigFile.
		// Lower-case PARAM names in the XML therefore still match.
		setWfurl((String)cmdHash.get(WFURL_KEY));
		setEmsurl((String)cmdHash.get(EMSURL_KEY));
		setUsername((String)cmdHash.get(USERNAME_KEY));
		setPassword((String)cmdHash.get(PASSWORD_KEY));
		setOperation((String)cmdHash.get(OPERATION_KEY));
		setEdobuuid((String)cmdHash.get(EDOBUUID_KEY));
		setEdobfile((String)cmdHash.get(EDOBFILE_KEY));
		setJobfile((String)cmdHash.get(JOBFILE_KEY));
		setStatusjob((String)cmdHash.get(STATUSJOB_KEY));
		setQueue((String)cmdHash.get(QUEUE_KEY));
		// filename is read from the EDOBUUID parameter, so for GET_MATERIAL the EDOB uuid is what
		// gets passed to getMaterial.
		setFilename((String)cmdHash.get(FILENAME_KEY));
		setDir((String)cmdHash.get(DIRECTORY_KEY));
		setMaterialuid((String)cmdHash.get(UMID_KEY));
		setMaterialfile((String)cmdHash.get(MATERIALFILE_KEY));

//		 Url
		if(this.wfurl==null || this.wfurl.equals(""))
			throw new Exception(WFURL_KEY+" NOT VALID");
		else
			System.out.println(WFURL_KEY+":"+this.wfurl);
		if(this.emsurl==null || this.emsurl.equals(""))
			throw new Exception(EMSURL_KEY+" NOT VALID");
		else
			System.out.println(EMSURL_KEY+":"+this.emsurl);
//		 username
		if(this.username==null || this.username.equals(""))
			throw new Exception(USERNAME_KEY+" NOT VALID");
//		 password
		if(this.password==null || this.password.equals(""))
			throw new Exception(PASSWORD_KEY+" NOT VALID");

		// parseConfigFile always stores OPERATION upper-cased, so "checkout_edob" in the XML
		// matches CHECKOUT_EDOB.
		System.out.println(OPERATION_KEY+":"+this.operation);

		// Each branch requires only the parameters its operation uses. Parameters belonging to
		// other operations are ignored.
		if(this.operation.equals(CHECKOUT_EDOB_OP )){
//			 EDOBUUID
			if(this.edobuuid==null || this.edobuuid.equals(""))
				throw new Exception(EDOBUUID_KEY+" NOT VALID");
			else
				System.out.println("     "+EDOBUUID_KEY+":"+this.edobuuid);
			if(this.dir==null || this.dir.equals(""))
				throw new Exception(DIRECTORY_KEY+" NOT VALID");
			else
				System.out.println("     "+DIRECTORY_KEY+":"+this.dir);
		}
		else if(this.operation.equals(CHECKIN_EDOB_OP)){
//			 edob file
			if(this.edobfile==null || this.edobfile.equals(""))
				throw new Exception(EDOBFILE_KEY+" NOT VALID");
			else
				System.out.println("     "+EDOBFILE_KEY+":"+this.edobfile);

		}
		else if(this.operation.equals(NOTIFY_OP)){
//			 job file
			if(this.jobfile==null || this.jobfile.equals(""))
				throw new Exception(JOBFILE_KEY+" NOT VALID");
			else
				System.out.println("     "+JOBFILE_KEY+":"+this.jobfile);
//			 status job
			if(this.statusjob==null || this.statusjob.equals(""))
				throw new Exception(STATUSJOB_KEY+" NOT VALID");
			else
				System.out.println("     "+STATUSJOB_KEY+":"+this.statusjob);

		}
		else if(this.operation.equals(GET_JOB_OP)){

//			 Directory
			if(this.dir==null || this.dir.equals(""))
				throw new Exception(DIRECTORY_KEY+" NOT VALID");
			else
				System.out.println("     "+DIRECTORY_KEY+":"+this.dir);

//			 queue name
			if(this.queue==null || this.queue.equals(""))
				throw new Exception(QUEUE_KEY+" NOT VALID");
			else
				System.out.println(QUEUE_KEY+":"+this.queue);


		}else if(this.operation.equals(GET_MATERIAL_OP)){

//			 Material UUID
			if(this.materialuid==null || this.materialuid.equals(""))
				throw new Exception(UMID_KEY+" NOT VALID");
			else
				System.out.println("     "+UMID_KEY+":"+this.materialuid);

//			 FileName: EDOBUUID
			if(this.filename==null || this.filename.equals(""))
				throw new Exception("FILE NOT VALID");
			else
				System.out.println("     "+EDOBUUID_KEY+":"+this.filename);
//			 Directory
			if(this.dir==null || this.dir.equals(""))
				throw new Exception(DIRECTORY_KEY+" NOT VALID");
			else
				System.out.println("     "+DIRECTORY_KEY+":"+this.dir);
		}else{
//			invalid operation
			throw new Exception(OPERATION_KEY+":"+this.operation+" not VALID"+
					" VALID OPERATION ARE: "+
					CHECKOUT_EDOB_OP+" or "+
					CHECKIN_EDOB_OP+" or "+
					NOTIFY_OP+" or "+
					GET_JOB_OP+" or "+
					GET_MATERIAL_OP
			);
		}
	}

	/**
	 * execute the operations.
	 */
	private void executeOperation(){
		// There is no fallback branch because checkParams has already rejected any other operation
		// name during construction.
		if(this.operation.equals(CHECKOUT_EDOB_OP )){
			checkoutEDOB();
		}
		else if(this.operation.equals(CHECKIN_EDOB_OP)){
			checkinEDOB();
		}
		else if(this.operation.equals(NOTIFY_OP)){
			notifyOp();
		}
		else if(this.operation.equals(GET_JOB_OP)){
			getJob();
		}else if(this.operation.equals(GET_MATERIAL_OP)){
			getMaterial();
		}
	}

	//	PRINT GET HELP
	/**
	 * XML template to get help for the GAMP utility.
	 * @param additionalHelpArg parameter used to discern the operation to display
	 * @return string in xml format containing operation information
	 */
	private static String getUsage(String additionalHelpArg){
		//PRINT USAGE
		StringBuffer usage=new StringBuffer();
		String out_CHECKOUT_EDOB_str = "\n\n XML TEMPLATE TO CHECKOUT_EDOB :\n"+
		CHECKOUT_EDOB_XML_TEMPLATE;
		String out_CHECKIN_EDOB_str = "\n\n XML TEMPLATE TO CHECKIN_EDOB :\n"+
		CHECKIN_EDOB_XML_TEMPLATE;
		String out_NOTIFY_str = "\n\n XML TEMPLATE TO NOTIFY :\n"+
		NOTIFY_XML_TEMPLATE;
		String out_GET_JOB_str = "\n\n XML TEMPLATE TO GET_JOB :\n"+
		GET_JOB_XML_TEMPLATE;
		String out_GET_MATERIAL_str = "\n\n XML TEMPLATE TO GET_MATERIAL :\n"+
		GET_MATERIAL_XML_TEMPLATE;

		// A null or empty argument shows every template.
		if(additionalHelpArg==null || additionalHelpArg.equals("")){
			//append all
			usage.append(out_CHECKOUT_EDOB_str);
			usage.append(out_CHECKIN_EDOB_str);
			usage.append(out_NOTIFY_str);
			usage.append(out_GET_JOB_str);
			usage.append(out_GET_MATERIAL_str);
		}
		else{
			// An unrecognised name falls back to all templates through the recursive call with
			// null, which always takes the first branch.
			if(additionalHelpArg.equals(CHECKOUT_EDOB_OP))
				usage.append(out_CHECKOUT_EDOB_str);
			else if(additionalHelpArg.equals(CHECKIN_EDOB_OP))
				usage.append(out_CHECKIN_EDOB_str);
			else if(additionalHelpArg.equals(NOTIFY_OP))
				usage.append(out_NOTIFY_str);
			else if(additionalHelpArg.equals(GET_JOB_OP))
				usage.append(out_GET_JOB_str);
			else if(additionalHelpArg.equals(GET_MATERIAL_OP))
				usage.append(out_GET_MATERIAL_str);
			else // recall getUsage with no parameter
				return getUsage(null);
		}

		return usage.toString();
	}

	/**
	 * main method.
	 * @param args
	 */
	public static void main(String[] args) {
		
		ClGamp gamp=null;
		try{
			//the first arg can be the output file path or
			// -h[-help] to get all XML templates,
			// optionally followed by one of the operations to get the XML template for the required operation
			if(args.length>0){
				if(args[0].equals("-h") || args[0].equals("-help")){
					String additionalHelpArg=null;
					if(args.length>1)
						additionalHelpArg=args[1];
					System.out.println(getUsage(additionalHelpArg));
					return;
				}
				else{
					// This must be set before executeCommand, because every response method writes
					// its reply to outputFile.
					outputFile=args[0];
				}
			}

			//create a instance of Gamp class to execute the operation
			gamp=new ClGamp();
			gamp.executeCommand();
		}
		catch(Exception ex){
			ex.printStackTrace();
			System.out.println("Exception executing GAMP error message:"+ex.getMessage());
			logger.error("Exception executing GAMP error message: \n"+ex.getMessage() );
			
			//Write the gamp error into a copy of the configuration file
			try{
				// The failure is written to a copy of the request named with ".RESULT" appended. A
				// failure while writing it is only reported, not rethrown.
				addResult(System.getProperty(CONFIG_XML),"FAILED",ex.getMessage());
			}
			catch(Exception e){
				System.out.println("Exception in writing Operation RESULT:"+e.getMessage());
				logger.error("Exception in writing Operation RESULT:"+e.getMessage());
			}
		}
	}

	// ------------- SPECIFIC METHODS --------------- //

	/**
	 * parsing of xml configuration file.
	 * @return the hashtable of information values
	 * @throws Exception exception parsing xml file
	 */
	private Hashtable parseCmd() throws Exception {
		Hashtable cmdHash=null;
		// The request path comes only from the "config" system property, not from the argument
		// list.
		String cmd=System.getProperty(CONFIG_XML);
		if(cmd==null){
			System.out.println("FATAL ERROR: Property "+CONFIG_XML+" not specified");
			System.out.println("usage:"+getUsage(null));
			// The process exits at once without writing any reply or RESULT file.
			System.exit(0);
		}
		else{
			//Parse XML configuration file
			setConfigFile(cmd);
			cmdHash=parseConfigFile();
		}
		return cmdHash;
	}

	/**
	 * parse the xml configuration file.
	 * @return the hashtable of information values
	 * @throws Exception exception parsing xml file
	 */
	private Hashtable parseConfigFile() throws Exception {

		Hashtable hs = new Hashtable();
		try{
			//control if xml file exists
			InputStream confStream=null;
			try{
				confStream=new FileInputStream(getConfigFile());
			}
			catch(FileNotFoundException ex){
				System.out.println("FATAL ERROR: Configuration file: "+getConfigFile()+" doesn't exist");
				System.out.println("usage:"+getUsage(null));
				// A missing request file ends the process here, so nothing after this point sees a
				// null stream.
				System.exit(0);
			}
			
			//control if XML file is well-formed
			BufferedReader reader = new BufferedReader(new InputStreamReader(confStream));
			StringBuffer xmlsb = new StringBuffer();
			// readLine drops line terminators, so each line is joined with a newline. The reader
			// uses the platform default charset.
			String line = reader.readLine();
			while (line != null) {
				xmlsb.append(line).append('\n');
				line = reader.readLine();
			}
			reader.close();
			String xml = xmlsb.toString();
			StringReader xmlReader = new StringReader(xml);

			XPathTranslator xpt = new XPathTranslator(xmlReader);
			Document doc = (Document) xpt.translate();
			//check node <GAMP_REQUEST>
			XPathAPI.selectSingleNode(doc, "/GAMP_REQUEST");

			// <WFURL name=value />
			Node wfurl = XPathAPI.selectSingleNode(doc, "/GAMP_REQUEST/WFURL");
			// If an element or its name attribute is absent, a null is dereferenced here. That
			// exception reaches the generic catch and is rethrown to main.
			String wfurl_name = wfurl.getAttributes().getNamedItem("name").getNodeValue();
			// The key is the element name upper-cased, e.g. "WFURL". The value is stored as
			// written.
			hs.put(wfurl.getNodeName().toUpperCase(),wfurl_name);
			//<EMSURL name=value />
			Node emsurl = XPathAPI.selectSingleNode(doc, "/GAMP_REQUEST/EMSURL");
			String emsurl_name = emsurl.getAttributes().getNamedItem("name").getNodeValue();
			hs.put(emsurl.getNodeName().toUpperCase(),emsurl_name);
			//<USERNAME name=value />
			Node username = XPathAPI.selectSingleNode(doc, "/GAMP_REQUEST/USERNAME");
			String username_name = username.getAttributes().getNamedItem("name").getNodeValue();
			hs.put(username.getNodeName().toUpperCase(),username_name);
			//<PASSWORD name=value />
			Node password = XPathAPI.selectSingleNode(doc, "/GAMP_REQUEST/PASSWORD");
			String password_name = password.getAttributes().getNamedItem("name").getNodeValue();
			hs.put(password.getNodeName().toUpperCase(),password_name);

			//<OPERATION name=value> ...
			Node operation = XPathAPI.selectSingleNode(doc, "/GAMP_REQUEST/OPERATION");
			String operation_name = operation.getAttributes().getNamedItem("name").getNodeValue();
			// Only the operation value is upper-cased. URL, credential and PARAM values keep their
			// case.
			hs.put(operation.getNodeName().toUpperCase(),operation_name.toUpperCase());

			// <PARAM name=... value=...>
			NodeList nl = XPathAPI.selectNodeList(doc, "/GAMP_REQUEST/OPERATION/PARAM");
			for (int i=0; i < nl.getLength(); i++) {
				Node n = nl.item(i);	
				NamedNodeMap nm = n.getAttributes();
				String param_name = nm.getNamedItem("name").getNodeValue();
				String param_value = nm.getNamedItem("value").getNodeValue();
				// PARAM names are upper-cased. A repeated name overwrites the earlier value, so
				// the last one wins.
				hs.put(param_name.toUpperCase(),param_value);
			}
	
		}catch(TranslatorException e){
			// Translation and XPath errors are treated as a malformed file and end the process
			// immediately.
			System.out.println("TranslatorException: "+e.getMessage());
			e.printStackTrace();
			System.out.println("FATAL ERROR: Configuration file :"+getConfigFile()+" not well formed");
			System.out.println("usage:"+getUsage(null));
			System.exit(0);
		}catch(TransformerException e){
			System.out.println("TransformerException: "+e.getMessage());
			e.printStackTrace();
			System.out.println("FATAL ERROR: Configuration file :"+getConfigFile()+" not well formed");
			System.out.println("usage:"+getUsage(null));
			System.exit(0);
		}catch(Exception e){
			e.printStackTrace();
			// Any other exception is rethrown, so main reports it and tries to write the RESULT
			// file.
			throw e;
		}
		return hs;
	}

	/**
	 *  generate response in XML format for CKOut operation.
	 * @param status success or fail status of the operation
	 * @param message information message
	 */
	private void responseCKOut(String status,String message) {
		Document doc=null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc=db.newDocument();

			//ROOT Element
			Element root = doc.createElement("GAMP_REPLY");

			//OPERATION
			Element op = doc.createElement("OPERATION");
			op.setAttribute("name", "CHECK_OUT_EDOB");

			//RESULT
			Element res= doc.createElement("RESULT");
			res.setAttribute("status", status);
			if(status.equals("Success")){
				//FILENAME
				Element file= doc.createElement("FILENAME");
				file.appendChild(doc.createTextNode(message));
				res.appendChild(file);
			}
			else if(status.equals("Error")){

				//REASON
				Element reason= doc.createElement("REASON");
				reason.appendChild(doc.createTextNode(message));
				res.appendChild(reason);
			}
			op.appendChild(res);
			root.appendChild(op);
			doc.appendChild(root);
			XmlUtil.serialize(outputFile, doc);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * checkout of edob.
	 */
	private void checkoutEDOB(){
		System.out.println("EXECUTING checkoutEDOB");
		String status="Success";
		String message="";
		try{
			Document xmlDoc=emsClient.checkOutEDOB(edobuuid,-1,null);
			// A null document is still reported as Success, with "EMPTY" written as the FILENAME
			// text.
			if(xmlDoc!=null){
				String separator = System.getProperty("file.separator");
				// The target is dir plus the EDOB uuid plus ".xml". For example, "/tmp" and "abc"
				// give "/tmp/abc.xml" on Unix.
				String fileName=dir+separator+edobuuid+".xml";
				XmlUtil.serialize(fileName, xmlDoc);
				System.out.println("EDOB "+edobuuid+" succesfully checked-out.");
				message=fileName;
			}
			else
				message="EMPTY";

		}
		catch(Exception e){
			status="Error";
			System.out.println("checkoutEDOB Exception:"+e.getMessage());
			message=e.getMessage();
				
		}
		finally{
			// Runs on every path, so the caller always gets a reply file at outputFile.
			responseCKOut(status,message);
		}
	}

	/**
	 * create a XML with a response for CKIn operation and then save
	 * into default output path.
	 * @param status success or fail status of the operation
	 * @param message information message
	 * @param checked_in true if the operation is successful
	 */
	private void responseCKIn(String status,String message,boolean checked_in) {
		Document doc=null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc=db.newDocument();

			//ROOT Element
			Element root = doc.createElement("GAMP_REPLY");

			//OPERATION
			Element op = doc.createElement("OPERATION");
			op.setAttribute("name", "CHECK_IN_EDOB");

			//RESULT
			Element res= doc.createElement("RESULT");
			res.setAttribute("status", status);

			if(status.equals("Success")){
				res.setAttribute("checked_in",String.valueOf(checked_in));

			}
			else if(status.equals("Error")){

				//REASON
				Element reason= doc.createElement("REASON");
				reason.appendChild(doc.createTextNode(message));
				res.appendChild(reason);
			}
			op.appendChild(res);
			root.appendChild(op);
			doc.appendChild(root);
			XmlUtil.serialize(outputFile, doc);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * checkin of EDOB.
	 */
	private void checkinEDOB(){
		System.out.println("EXECUTING checkinEDOB");
		String status="Success";
		boolean checked_in=true;
		String message="";
		Document document=null;
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The EDOB file is parsed before the EMS call, so a missing or malformed file fails
			// without contacting the server.
			document=db.parse(edobfile);
			int esito=emsClient.checkInEDOB(document);
			// A return of 0 means checked in now and 1 means deferred. Any other value leaves
			// checked_in at its initial true with status Success.
			if(esito==0){
				System.out.println("EDOB succesfully checked-in");
				checked_in=true;
			}
			else if(esito==1){
				System.out.println("EDOB will be checked-in later");
				checked_in=false;
			}
	
		}
		catch(Exception ex){
			System.out.println("checkinEDOB Exception:\n"+ex.getMessage());
			ex.printStackTrace(System.err);
			status="Error";
			message=ex.getMessage();
		}
		finally{
			// Runs on every path, so a reply file is always attempted. It overwrites outputFile.
			responseCKIn(status,message,checked_in);
		}
	}

	/**
	 * create a XML with a response for NOTIFY operation and then save
	 * into default output path.
	 * @param status success or fail status of the operation
	 * @param message information message
	 * @param notified true if the operation is successful
	 */
	private void responseNotify(String status,String message,boolean notified) {
		Document doc=null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc=db.newDocument();

			//ROOT Element
			Element root = doc.createElement("GAMP_REPLY");

			//OPERATION
			Element op = doc.createElement("OPERATION");
			op.setAttribute("name", "NOTIFY");

			//RESULT
			Element res= doc.createElement("RESULT");
			res.setAttribute("status", status);

			if(status.equals("Success")){
				res.setAttribute("notified",String.valueOf(notified));

			}
			else if(status.equals("Error")){

				//REASON
				Element reason= doc.createElement("REASON");
				reason.appendChild(doc.createTextNode(message));
				res.appendChild(reason);
			}
			op.appendChild(res);
			root.appendChild(op);
			doc.appendChild(root);
			XmlUtil.serialize(outputFile, doc);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * notify a job to a given status.
	 */
	private void notifyOp(){
		System.out.println("EXECUTING notifyOp");
		DOMParser parser = new DOMParser();
		Document document=null;
		String message="";
		String status="Success";
		boolean notified=true;
		try{
			// external entities are not resolved
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.parse(jobfile);
			document=parser.getDocument();
			Job job= new Job();
			job.deserialize(document.getDocumentElement());
			
			//set jobap status to statusjob 
			job.getJobaplist()[0].setStatus(statusjob);
			
			//serialize to xml
			Document xmlDoc=job.serialize();
			// A return of 0 means notified now and 1 means notified later. Any other value leaves
			// notified at its initial true.
			int esito=wfClient.notify(xmlDoc);
			if(esito==0){
				System.out.println("JOB "+job.getId()+" succesfully notified to status "+statusjob);
				notified=true;
			}
			else if(esito==1){
				System.out.println("JOB "+job.getId()+" will be notified to status "+statusjob+" later");
				notified=false;
			}
		}
		catch(Exception ex){
			System.out.println("notify Exception:\n "+ex.getMessage());
			ex.printStackTrace(System.err);
			status="Error";
			message=ex.getMessage();
		}
		finally{
			// Runs on every path, so a reply file is always attempted. It overwrites outputFile.
			responseNotify(status,message,notified);
		}
	}
	/**
	 * check that a file path resolves to a location inside the given directory.
	 * @param baseDir the directory the file must stay in
	 * @param fileName the file path to check
	 * @throws IOException thrown if the file is outside the directory
	 */
	private static void checkInsideDir(String baseDir, String fileName) throws IOException {
		// Canonical paths resolve ".", ".." and symbolic links, so the check compares where each
		// path really points rather than how it is spelled.
		String basePath = new File(baseDir).getCanonicalPath();
		String filePath = new File(fileName).getCanonicalPath();
		// The separator is added so that a sibling directory sharing the same leading text does
		// not pass. With base "/data/out", "/data/outside/1.xml" is rejected and "/data/out/1.xml"
		// is accepted. A base that already ends in a separator, such as a root directory, gets
		// none added.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// A path equal to the base directory itself also fails here, because it lacks the trailing
		// separator that the prefix carries.
		if (!filePath.startsWith(prefix))
			throw new IOException("FILE NAME NOT VALID: " + fileName);
	}

	/**
	 * get job from a queue.
	 */
	private void getJob(){
		System.out.println("EXECUTING getJob on queue --> "+queue);
		String message="";
		// jobSent starts true and is cleared only when no job came back or an exception occurred.
		boolean jobSent=true;
		String status="Success";
		try{
			Document xmlDoc=wfClient.getJob(queue);
			// A null document means the queue gave no job. The reply is then Success with JobSent
			// false and an empty FILENAME.
			if(xmlDoc!=null){
				String separator = System.getProperty("file.separator");
				Element root = xmlDoc.getDocumentElement();
				String jobid= root.getAttribute("id");
				String fileName=dir+separator+jobid+".xml";
				// The job id comes from the server's document, so the final path is checked before
				// anything is written. An id such as "../x" would otherwise put the file outside
				// dir. The IOException falls into the catch below, giving status Error and jobSent
				// false.
				checkInsideDir(dir, fileName);
				System.out.println("FILE NAME:"+fileName);
				message=fileName;
				XmlUtil.serialize(fileName, xmlDoc);
			}
			else
				jobSent=false;

		}
		catch(Exception e){
			jobSent=false;
			status="Error";
			message=e.getMessage();
			System.out.println("getJob Exception:\n"+e.getMessage());
			e.printStackTrace(System.err);
		}
		finally{
			responseJOB(status,jobSent,message);
		}
	}

	/**
	 *	create a XML with a response for GET_MATERIAL operation and then save
	 * into default output path.
	 * @param status the status operation
	 * @param message information message
	 */
	private void responseGetMat(String status,String message) {
		Document doc=null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc=db.newDocument();

			//ROOT Element
			Element root = doc.createElement("GAMP_REPLY");

			//OPERATION
			Element op = doc.createElement("OPERATION");
			op.setAttribute("name", "GET_MAT");

			//RESULT
			Element res= doc.createElement("RESULT");
			res.setAttribute("status", status);

			if(status.equals("Success")){
				//FILENAME
				Element file= doc.createElement("FILENAME");
				file.appendChild(doc.createTextNode(message));
				res.appendChild(file);
			}
			else if(status.equals("Error")){

				//REASON
				Element reason= doc.createElement("REASON");
				reason.appendChild(doc.createTextNode(message));
				res.appendChild(reason);
			}
			op.appendChild(res);
			root.appendChild(op);
			doc.appendChild(root);
			XmlUtil.serialize(outputFile, doc);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * get material from a EDOB.
	 */
	private void getMaterial(){
		String status ="Success";
		String message = "";
		System.out.println("EXECUTING getMaterial");
		try{
			Document xmlDoc=emsClient.getMaterial(materialuid,filename);
			String separator = System.getProperty("file.separator");
			// The output file is named after the material UMID, not the EDOB uuid. For example,
			// "/tmp" and "m1" give "/tmp/m1.xml".
			String fileName=dir+separator+materialuid+".xml";
			XmlUtil.serialize(fileName, xmlDoc);
			message=fileName;
		}
		catch(Exception e){
			System.out.println("getMaterial Exception:\n"+e.getMessage());
			e.printStackTrace(System.err);
			message = e.getMessage();
			status = "Error";
		}
		finally{
			// Runs on every path, so a reply file is always attempted.
			responseGetMat(status,message);
		}
	}

}
