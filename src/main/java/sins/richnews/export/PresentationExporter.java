package sins.richnews.export;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Factory;
import gate.FeatureMap;
import gate.Resource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.util.Err;
import gate.util.Out;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sins.richnews.separation.AnnotationPair;
import sins.richnews.separation.StorySeparator;
import sins.richnews.util.Logging;

/**
 * Outputs a GATE Document to a form suitable for use by the presentation component.
 * Selects for output the topical segments and the high-confidence
 * locations, persons and organizations, each with its start and end time.
 */
public class PresentationExporter extends AbstractLanguageAnalyser
{
    // Logging
    private final static Logger logger = Logging.getLogger(PresentationExporter.class.getName(), Level.FINE);

	/**
	 * Where the output is written to.
	 */
	public String outputFile;

    /*
     * For converting from time slots to times.
     */
    private AnnotationSet timeSlotAnnotationSet;	
	
	private static final boolean DEBUG = true;
	
	/**
	 * Nothing happens here.
	 */
	public Resource init() throws ResourceInstantiationException
	{
		return this;
	}
	
	/**
	 * Exports the document to the output file.
	 */
	public void execute() throws ExecutionException
	{		
	    // outputFile is public and also set through setOutputFile; if neither gave a value, a
	    // fixed default path is used.
	    if (outputFile == null)
	        outputFile = "richTest.xml";
	    
        timeSlotAnnotationSet = document.getAnnotations("ELAN").get("TimeSlot");
        
        // This check comes before the FileWriter is opened, so a document without ELAN time slots
        // fails without creating or truncating the output file. GATE gives an empty set, not
        // null, when there are none.
        if (timeSlotAnnotationSet == null || timeSlotAnnotationSet.isEmpty())
            throw new ExecutionException("Couldn't find the TimeSlot annotations!!");
        
		try
		{
			FileWriter outputWriter = new FileWriter(new File(outputFile));

			Out.prln("Executing presentation exporter");
	
			try {
				doExport(outputWriter);
			} finally {
				outputWriter.close();
			}
		}
        catch (IOException e)
        {
            throw new ExecutionException(e);
        }
	}
	
	/**
	 * Does the actual exporting work.
	 */
	private void doExport(FileWriter writer) throws IOException, ExecutionException
	{
		// Simple xml header.
		writer.write("<?xml version=\"1.0\"?>\n");
		writer.write("<root xmlns:gate=\"http://www.gate.ac.uk\">\n");
		
		// The true flag asks GATE to write annotation features, so the startTime, endTime and
		// nBestMatchedURLs features added by buildExportAnnotationSet appear in the XML.
		String xmlContent = document.toXml(buildExportAnnotationSet(), true);
		
		Out.prln("DOING PATTERN MATCHING ...");
		// Both a raw "<s>" and its escaped form "&lt;s>" become "[s]", so the marker is not read
		// as a tag in the output.
		Pattern p = Pattern.compile("(<|&lt;)s>");
		Matcher m = p.matcher(xmlContent);
		
        xmlContent = m.replaceAll("[s]");

        p = Pattern.compile("(<|&lt;)SIL>");
        m = p.matcher(xmlContent);
        
        xmlContent = m.replaceAll("[SIL]");

        // Replace any possible # in the URL box with %23
        p = Pattern.compile("/wkb#");
        m = p.matcher(xmlContent);

        xmlContent = m.replaceAll("/wkb%23");

        // Replace any possible %20 from the ELAN parser with %2520
        p = Pattern.compile("%20");
        m = p.matcher(xmlContent);

        xmlContent = m.replaceAll("%2520");

        Out.pr("DONE!");
		writer.write(xmlContent);
		
		// Closing tag for root
		writer.write("\n</root>\n");
	}
	
    /**
     * Collects the annotations to export and adds timing information to them.
     */
    private Set buildExportAnnotationSet() throws ExecutionException
    {
    	Set exportAnnotations = new HashSet();
    	
    	/*
    	 *  Adding the timing info and the nBest Matched URLs.
    	 */
    	
    	// Top segments.
    	AnnotationSet as = document.getAnnotations("KeyPhrases").get("TopicalSegment");
    	// A missing set is only reported, so the export still goes on with the entity annotations.
    	if (as != null)
    	{
    		for (Iterator it = as.iterator(); it.hasNext();)
    		{
    			Annotation     tsAnnot = (Annotation) it.next();
    			// Add the timing information
    			addTimingInformation(tsAnnot);
    			FeatureMap     fm = tsAnnot.getFeatures();
    			if (fm != null)
    			{
    				Map nBestURLsMap = (Map)fm.get("nBestMatchedUrlsMap");
    				if (nBestURLsMap != null)
    				{
    					// keySet() is a view backed by the map. The map feature stays in place,
    					// and only its keys are published under a second name.
    					fm.put("nBestMatchedURLs", nBestURLsMap.keySet());
    				}
    			}
    		}
    		Out.prln("No of top segm Top Segm ..." + as.size());
    		exportAnnotations.addAll(as);	
    	}
    	else
    	{
    		Err.println("Found no Topical Segments in the ASR Document");
    	}
    	
    	// Features are matched by equals, so only annotations whose "confidence" is the String
    	// "0.95" qualify. The same map filters all three entity types.
    	FeatureMap constraints = Factory.newFeatureMap();
    	constraints.put("confidence", "0.95");
    	
    	// Add to the segments' annotation list Locations, if any
    	as = document.getAnnotations().get("Location", constraints);
    	if (as != null)
    	{
    		for (Iterator it = as.iterator(); it.hasNext();)
    		{
    			Annotation     locAnnot = (Annotation) it.next();
    			// Add the timing information
    			addTimingInformation(locAnnot);
    		}
    		Out.prln("No of locations Top Segm ..." + as.size());
    		exportAnnotations.addAll(as);	
    	}
    	else
    	{
    		Err.println("Found no Locations in the ASR Document");
    	}

    	// Add to the segments' annotation list Persons, if any
    	
    	as = document.getAnnotations().get("Person", constraints);
    	if (as != null)
    	{
    		for (Iterator it = as.iterator(); it.hasNext();)
    		{
    			Annotation     persAnnot = (Annotation) it.next();
    			// Add the timing information
    			addTimingInformation(persAnnot);
    		}
    		Out.prln("No of persons  ..." + as.size());
    		exportAnnotations.addAll(as);	
    	}
    	else
    	{
    		Err.println("Found no Persons in the ASR Document");
    	}

    	// Add to the segments' annotation list Organizations, if any
    	as = document.getAnnotations().get("Organization", constraints);
    	if (as != null)
    	{
    		for (Iterator it = as.iterator(); it.hasNext();)
    		{
    			Annotation     orgAnnot = (Annotation) it.next();
    			// Add the timing information
    			addTimingInformation(orgAnnot);
    		}
    		Out.prln("No of Organizations  ..." + as.size());
    		exportAnnotations.addAll(as);	
    	}
    	else
    	{
    		Err.println("Found no Organizations in the ASR Document");
    	}
    
    	return exportAnnotations;
    }
    
    /* 
	 * Adds the time information to the annotation.
	 */
	private void addTimingInformation(Annotation currentAnnotation) throws ExecutionException
	{
        if (currentAnnotation == null)
            logger.severe("Performed on a NULL annotation. Not good.");

		String aTime;
		
		AnnotationPair startAndEndTimeSlots = StorySeparator.findTimeStartAndEndTimeSlots(currentAnnotation, timeSlotAnnotationSet);
		
		// The "time" feature of each slot is expected to be a millisecond count held as a String.
		aTime = (String)startAndEndTimeSlots.annotation1.getFeatures().get("time");
		currentAnnotation.getFeatures().put("startTime", convertTime(aTime));
		
		aTime = (String)startAndEndTimeSlots.annotation2.getFeatures().get("time");
		currentAnnotation.getFeatures().put("endTime", convertTime(aTime));
	}
    
	private String printTopicalSegmentsFeat()
	{
		StringBuffer sb = new StringBuffer();
		
		AnnotationSet ts = document.getAnnotations("KeyPhrases").get("TopicalSegment");
		for (Iterator it = ts.iterator(); it.hasNext();)
		{
			Annotation tsa  = (Annotation) it.next();
			FeatureMap feat = tsa.getFeatures();
			
			sb.append(tsa.getType());
			sb.append("\n");
			sb.append(feat.toString());
			sb.append("\n\n");
		}
		return sb.toString();
	}
	
	/**
	 * Converts miliseconds to seconds.
	 * 
	 * @param aTime the time in miliseconds
	 * 
	 * @return the time in seconds
	 */
	private static String convertTime(String aTime)
	{
		// Null and unparseable times both give "0.0", so the caller always gets a string, but a
		// real start at zero looks the same.
		if (aTime == null)
		{
			logger.severe("Attempt to convert a NULL time.");
			return "0.0";
		}
		
		long milisec; 
		
		try 
		{
			milisec = Long.parseLong(aTime);
		} 
		catch (NumberFormatException e) 
		{
			logger.warning("Couldn't convert [" + aTime + "] to long." + e.getMessage());
			return "0.0";
		}
		
		// Dividing by 1000.0 keeps the fraction: 1500 gives 1.5, not 1.
		Double sec = new Double(milisec / 1000.0);
		
		DecimalFormat dfn = (DecimalFormat) NumberFormat.getInstance();
		// With no grouping and no '0' before the point, 12345678 gives "12345.678" and 500 gives
		// ".500". The separator follows the default locale.
		dfn.applyPattern("####.000");
		String convertedTime = dfn.format(sec);
		
		logger.info(aTime + " -> " + convertedTime);
		
		return convertedTime;
	}

	/**
	 * Method that returns the value of the output file.
	 * 
	 * @return the value of the output file
	 */
	public String getOutputFile()
	{
		return outputFile;
	}

	/**
	 * Sets the value of the output file.  
	 * 
	 * @param outputFile the value for the output file
	 */
	public void setOutputFile(String outputFile)
	{
		this.outputFile = outputFile;
	}
	

}
