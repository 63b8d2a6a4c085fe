package sins.richnews.categorization;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Resource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Copies a Lonclass code onto each section annotation. The code is looked up by the annotation's
 * section name in a table loaded from XML at init time.
 */
public class LonclassCodeAssigner extends AbstractLanguageAnalyser{
    
    /** Debug flag */
    private static final boolean DEBUG = true;
    
    /**
     * The <tt>Map</tt> used to map from names of sections to Lonclass codes. The 
     * keys and the values of the <tt>Map</tt> are instances of <tt>String</tt>.
     */
    private Map section2LonclassMap;
    
    /**
     * A <tt>String</tt> containing the name of the annotation set in the GATE
     * document that contains the "Section" annotations.
     */
    private String annotationSetName;
    
    /**
     * A <tt>String</tt> containing the name of the "Section" annotations.
     */
    private String nameOfAnnotationsContainingSections;
    
    /**
     * The name of a feature in the "Section" annotations that contains the value
     * of the section name.
     */
    private String sectionFeature;
    
    /**
     * The name of the feature in the "Section" annotations that shall contain the
     * Lonclass code.
     */
    private String lonclassFeature;

    /**
     * A <tt>URL</tt> that points to an XML file with mappings from the 
     * values of the <tt>sectionFeature</tt> feature in the annotations that
     * represent section names to Lonclass codes.
     */
    private URL section2LonclassMappings;
 
    /* (non-Javadoc)
     * @see gate.creole.ProcessingResource#init()
     */
    public Resource init() throws ResourceInstantiationException {
        //Create the section2lonclass mapping
        section2LonclassMap = new HashMap();
        
        //We'll now fill this mapping
        if(section2LonclassMappings == null){
            // The mappings URL is an init-time parameter. Without it there is nothing to load, so
            // init fails rather than leaving an empty map.
            throw new ResourceInstantiationException(
                    "Error. No section to lonclass mappings file has been provided.");
        }
        // Non-validating, so the mappings file needs no DTD or schema.
        SAXBuilder saxBuilder = new SAXBuilder(false);
        //Don't resolve external entities
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document jdomDoc = null;
        try {
            // Parse failures and I/O failures both surface as ResourceInstantiationException, with
            // the original exception as cause.
            jdomDoc = saxBuilder.build(section2LonclassMappings);
        } catch (JDOMException jde) {
            throw new ResourceInstantiationException(jde);
        } catch (IOException ex){
             throw new ResourceInstantiationException(ex);
        }
        Element rootElement = jdomDoc.getRootElement();
        // Only the root name is checked. Children other than Section elements are ignored.
        if (!rootElement.getName().equals("section2lonclass")) {
            throw new ResourceInstantiationException(
                    "Error. Root element of section to Lonclass mapping file is \"" +
                    rootElement.getName() + "\" instead of \"section2lonclass\".");
        }
        //Get the Section2Lonclass mappings
        Iterator mappingsIterator = 
            rootElement.getChildren("Section").iterator();

        while(mappingsIterator.hasNext()){        
            Element currentElement = (Element) mappingsIterator.next();
            // A later Section with the same name replaces an earlier one. A missing name or
            // lonclass attribute is stored as a null key or a null value.
            section2LonclassMap.put(currentElement.getAttributeValue("name"), 
                    currentElement.getAttributeValue("lonclass"));

        }//while(mappingsIterator.hasNext()){
        
        // Each init call starts from a new map, so reinitialising reloads the file rather than
        // merging into the old table.
        return this;
    }
    
    /* (non-Javadoc)
     * @see gate.creole.Executable#execute()
     */
    public void execute() throws ExecutionException {
        //Report progress
        fireStatusChanged("Finding lonclass codes for "+document.getName()+"...");
        
        //Get the "Section" annotations
        AnnotationSet annotationsContainingSections = 
            document.getAnnotations(annotationSetName).get(
                    nameOfAnnotationsContainingSections);
    
        //Assign Lonclass codes to all of these annotations
        Iterator annotationIterator = annotationsContainingSections.iterator();
        // Every annotation of the configured type in the configured set is visited. An empty set
        // changes nothing.
        while(annotationIterator.hasNext()){
            Annotation currentAnnotation = (Annotation) annotationIterator.next();
            //Get the section
            String section = (String) currentAnnotation.getFeatures().get(sectionFeature);
            // Annotations without the section feature are left untouched. A section name that is
            // not in the map still sets the Lonclass feature, to null, replacing any earlier
            // value.
            if(section != null){
                //Set the Lonclass feature
                currentAnnotation.getFeatures().put(lonclassFeature, 
                        section2LonclassMap.get(section));
            }//if(section != null){
        }//while(annotationIterator.hasNext()){
    }
    
    /**
     * @return Returns the annotationSetName.
     */
    public String getAnnotationSetName() {
        return annotationSetName;
    }
    /**
     * @param annotationSetName The annotationSetName to set.
     */
    public void setAnnotationSetName(String annotationSetName) {
        // An empty name is stored as null, so "" and null select the same annotation set.
        if (annotationSetName != null && annotationSetName.length() == 0) {
            this.annotationSetName = null;
        } else {
            this.annotationSetName = annotationSetName;
        }
    }

    /**
     * @return Returns the nameOfAnnotationsContainingSections.
     */
    public String getNameOfAnnotationsContainingSections() {
        return nameOfAnnotationsContainingSections;
    }
    /**
     * @param nameOfAnnotationsContainingSections The nameOfAnnotationsContainingSections to set.
     */
    public void setNameOfAnnotationsContainingSections(
            String nameOfAnnotationsContainingSections) {
        this.nameOfAnnotationsContainingSections = nameOfAnnotationsContainingSections;
    }


    /**
     * @return Returns the sectionFeature.
     */
    public String getSectionFeature() {
        return sectionFeature;
    }
    /**
     * @param sectionFeature The sectionFeature to set.
     */
    public void setSectionFeature(String sectionFeature) {
        this.sectionFeature = sectionFeature;
    }


    /**
     * @return Returns the section2LonclassMappings.
     */
    public URL getSection2LonclassMappings() {
        return section2LonclassMappings;
    }
    /**
     * @param section2LonclassMappings The section2LonclassMappings to set.
     */
    public void setSection2LonclassMappings(URL section2LonclassMappings) {
        this.section2LonclassMappings = section2LonclassMappings;
    }


    /**
     * @return Returns the lonclassFeature.
     */
    public String getLonclassFeature() {
        return lonclassFeature;
    }
    /**
     * @param lonclassFeature The lonclassFeature to set.
     */
    public void setLonclassFeature(String lonclassFeature) {
        this.lonclassFeature = lonclassFeature;
    }
    
}
