package sins.richnews.elan;

import java.io.FileWriter;
import java.io.IOException;

import org.jdom.JDOMException;

/**
 * This class converts an srt file into a GATE document.
 *
 * This takes as input three arguments: 1-The name of the input file.
 * 2-The name of the output file. 3-The url of the media file.
 */
public class Srt2Gate {
  
    public static void main(String[] args)
            throws IOException, ElanConverterException, JDOMException {
        // Checked first, so a wrong argument count fails before any file is read or written.
        if (args.length != 3)
            throw new ElanConverterException(
                "srt2Gate requires exactly 3 arguments. "
                + "(1) The name of the input file. "
                + "(2) The name of the output file. "
                + "and (3) The url of the media file.");

        String srtString = Srt2Elan.loadAndConvert2String(args[0]);

        //1- call Srt2Elan to get the EAF filestring
        Srt2Elan srt2Eaf = new Srt2Elan();
        // The media URL only ends up in the Elan header.
        String elanString = srt2Eaf.convert2Elan(srtString, args[2]);

        //2- call Elan2Gate with the Elan filestring to get the GATE document string
        String gateDocument = new Elan2Gate() .convertString(elanString);
    
        //3- write out the gateDocument string
          FileWriter outputFile = new FileWriter(args[1]);
            // The output file is created only after both conversions have succeeded.
            outputFile.write(gateDocument);
            outputFile.close();
    }

}
