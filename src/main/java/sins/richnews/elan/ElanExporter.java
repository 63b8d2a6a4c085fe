package sins.richnews.elan;

import gate.Resource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.gui.ActionsPublisher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** This class is the GATE plugin wrapping around Gate2Elan. */
public class ElanExporter extends AbstractLanguageAnalyser implements ActionsPublisher {

  /** Debugging or not? */
  private static final boolean DEBUG = false;


  //GATE configuration variables
  
  /** The name of the input annotation set. */
  protected String inputASName;

  /** The names of all annotation types to export. If this is null or empty, all 
    * annotations are exported. */
  protected List annotationsToExport;

  /** The URL of the directory in which to save the eaf file. */
  protected URL directoryURL;

  /** The name of the annotation set in which time feature-carrying annotations are 
    * contained. */
  protected String timeFeatureAnnotationSetName;
  
  /** The name of annotations in the annotation set timeFeatureAnnotationSetName */
  protected String timeFeatureAnnotationName;

  /** The name of the feature that contains the time of the annotation. */
  protected String timeFeatureName;

  /** The textStart feature. */
  protected String textStartFeatureName;

  /** The textEnd feature. */
  protected String textEndFeatureName;
  
  /** Actions list. */
  protected List actionsList = new ArrayList();
  

  /** Construct the plugin */
  public ElanExporter() {
    //a single null action
    actionsList.add(null);
  }

  //Overriding
  public Resource init() {
    return this;
  }//init()
  
  /** Run the plugin */
  public void execute() throws ExecutionException {
    // The path is worked out and checked before any file is opened, so a non-file URL fails
    // without creating or truncating anything.
    File pathAndNameToSaveWith = determineFilePath();
    
    // Any existing file of the same name is overwritten. It is written in UTF-8, the encoding its
    // declaration names, and closed when the try ends.
    try (Writer outputFile = new OutputStreamWriter(new FileOutputStream(pathAndNameToSaveWith), "UTF-8")) {
      
      Gate2Elan converter = new Gate2Elan(inputASName, 
                                          annotationsToExport,
                                          timeFeatureAnnotationSetName,
                                          timeFeatureAnnotationName,
                                          timeFeatureName,
                                          textStartFeatureName,
                                          textEndFeatureName);
      
      // Gate2Elan parses GATE's XML form of the document and returns the complete .eaf text.
      String elanDocumentString =
        converter.convertString2Elan(document.toXml());

      outputFile.write(elanDocumentString);
      
    } catch (Exception ex) {
      // Every failure, including ElanConverterException from the converter, reaches GATE as an
      // ExecutionException.
      throw new ExecutionException(ex);
    }
  }//execute
  
  /** This method works out the full path and file name to which the file 
    * should be saved.
    */
  private File determineFilePath() throws ExecutionException {
    
    // Only file: URLs are accepted, because the result is written through java.io.File.
    if (!directoryURL.getProtocol().equals("file")) {
      throw new ExecutionException("The URL specified for the directory in which " +
        "to save the file is not a file: url to a local directory, but it is " +
        "required to be so. Please specify a directory as the URL and try again.");
    }
    
    // The file is named after the document, e.g. a document "news1" gives "news1.eaf" inside the
    // directory's path.
    return new File(gate.util.Files.fileFromURL(directoryURL), document.getName() + ".eaf");
  }//determineFilePath()
  

  public List getActions() {
    // A new list is returned on each call, so callers cannot change actionsList, which holds one
    // null entry.
    List result = new ArrayList();
    result.addAll(actionsList);
    return result;
  }
  
  public void setInputASName(String inputASName) {
    // An empty name is stored as null, which makes the converter use the unnamed (default)
    // annotation set.
    if (inputASName == null || inputASName.equals("")) {
      this.inputASName = null;
    }
    else {
      this.inputASName = inputASName;
    }
  }
  
  public String getInputASName() {
    return inputASName;
  }
  
  public void setAnnotationsToExport(List annotationsToExport) { 
    this.annotationsToExport = annotationsToExport;
  }
  
  public List getAnnotationsToExport() { 
    return annotationsToExport;
  }
 
  public URL getDirectoryURL() {
    return directoryURL;
  }
 
  public void setDirectoryURL(URL directoryURL) {
    this.directoryURL = directoryURL;
  }

  public void setTimeFeatureAnnotationSetName(String timeFeatureAnnotationSetName) {
    this.timeFeatureAnnotationSetName = timeFeatureAnnotationSetName;
  }

  public String getTimeFeatureAnnotationSetName() {
    return timeFeatureAnnotationSetName;
  }

  public void setTimeFeatureAnnotationName(String timeFeatureAnnotationName) {
    this.timeFeatureAnnotationName = timeFeatureAnnotationName;
  }

  public String getTimeFeatureAnnotationName() {
    return timeFeatureAnnotationName;
  }

  public void setTimeFeatureName(String timeFeatureName) {
    this.timeFeatureName = timeFeatureName;
  }

  public String getTimeFeatureName() {
    return timeFeatureName;
  }

  public void setTextStartFeatureName(String textStartFeatureName) {
    this.textStartFeatureName = textStartFeatureName;
  }

  public String getTextStartFeatureName() {
    return textStartFeatureName;
  }

  public void setTextEndFeatureName(String textEndFeatureName) {
    this.textEndFeatureName = textEndFeatureName;
  }

  public String getTextEndFeatureName() {
    return textEndFeatureName;
  }
  
  

}//Class ElanExporter
