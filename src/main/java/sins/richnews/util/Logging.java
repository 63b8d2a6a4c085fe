package sins.richnews.util;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 *  A class provides static method to set a logger.
 */

public class Logging
{

  /**
   * Create and return a logger; it can save the log to a text file
   * 
   * @param fileName name of logging file
   * @param level level of the logger
   * @return Logger an application logger 
   */
  public static Logger getLogger(String fileName, Level level)
  {
    // Loggers are shared by name, so calling this twice with the same fileName adds a second
    // FileHandler to the same logger.
    Logger logger = Logger.getLogger(fileName);
    FileHandler fhSimple = null;
    FileHandler fhXML = null;

    // If log.folder is unset, the path becomes "./" + fileName + ".txt", in the working directory.
    String logFolder = System.getProperty("log.folder"); 
    if (logFolder == null)
      logFolder = ".";

    try {
      File folder = new File(logFolder);
      if (!folder.exists())
        folder.mkdir();

      // log to a simple text file
      fhSimple = new FileHandler(logFolder + "/" + fileName + ".txt");
      fhSimple.setFormatter(new SimpleFormatter());

    }  catch (Exception ex) {
      // A failure is only printed, and the logger is still returned with its level set but no file
      // handler.
      ex.printStackTrace(System.out);
    }
 
    if (fhSimple != null)
      logger.addHandler(fhSimple);
    logger.setLevel(level);

    return logger;
  }
}
