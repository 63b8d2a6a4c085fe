package sins.richnews.kim;

import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * Copies document features to new names in pairs, and can also turn a "dd-Mon-yyyy" date feature
 * into milliseconds stored under another name.
 */
public class ReorganiseFeatures extends AbstractLanguageAnalyser {
	
	public void execute() throws ExecutionException {
		
		// Both lists are walked in step below, so the nth old name goes to the nth new name; lists
		// of unequal length would pair names wrongly.
		if (featuresToCopy.size() != newNamesForFeatures.size())
			throw new ExecutionException ("The number of features to copy is not the same as the number of new names provided. This is not allowed.");
		
		Iterator featuresToCopyIterator = featuresToCopy.iterator();
		Iterator newNamesForFeaturesIterator = newNamesForFeatures.iterator();
		
		// copy all the features from the old names to the new ones.
		// The old ones are NOT removed.
		while (featuresToCopyIterator.hasNext()) {
			// A value here that is not a String throws ClassCastException.
			String featureValue = (String)document.getFeatures().get( featuresToCopyIterator.next() );
			
			// The new-name iterator must move on even when nothing is copied, or every later pair
			// would be off by one.
			if (featureValue != null)
				document.getFeatures().put(newNamesForFeaturesIterator.next(), featureValue);
			else
				// the value is null, so skip it. Note that this does not remove the feature, 
				// it is just not copied.
				newNamesForFeaturesIterator.next();
		}
		
		// Runs after the copying, so a source date name that is also a new name sees the value
		// copied to it.
		if (sourceDateFeatureName != null)
			copyDateFeature();
	}
	
	private void copyDateFeature() {
		// get the date from the source feature
		String dateString = (String)document.getFeatures().get(sourceDateFeatureName);
		
		// if there's no source date, stop.
		if (dateString == null)
			return;
		
		// convert that to a long
		long dateLong = dateString2Long( dateString );

		// if there's no date, stop.
		if (dateLong == -1)
			return;
		
		// save the date in the destination feature
		document.getFeatures().put(newDateFeatureName, new Long(dateLong));
	}

	/**
	 * Returns the Calendar time in milliseconds at midnight of that day, or -1 when the string does
	 * not split into exactly three parts, the day or year is not an integer or the month is not
	 * one of the three-letter codes.
	 */
	private long dateString2Long(String dateString) {
		// dates are stored as strings, like this: 15-Nov-2007
		String [] dayMonthYear = dateString.split("-");
		
		// if there is not exactly 3 parts to it, something is wrong, return -1 as the "no date" value. 
		if (dayMonthYear.length != 3)
			return -1;
		
		// create a new date
		Calendar dateOfDocument = new GregorianCalendar();
		// no time of day is kept from the moment of conversion
		dateOfDocument.clear();
		// make sure the mapping between a day-month-year is flexible, so that
		// dates like 30-Feb-2007 are rolled over instead of rejected.
		dateOfDocument.setLenient(true);
		// set the day, the month, and the year. If the day, month or year are not valid, return -1.
		try {
			dateOfDocument.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayMonthYear[0]));
			// months in the Calendar class are stored with january:0, february:1, and so on ...
			// subtract 1 to get it right.
			dateOfDocument.set(Calendar.MONTH, threeLetterCodeToMonth(dayMonthYear[1]) - 1);
			dateOfDocument.set(Calendar.YEAR, Integer.parseInt(dayMonthYear[2]));
		}
		catch (NumberFormatException ex) {
			return -1;
		}
		return dateOfDocument.getTimeInMillis();
	}
	
	// maps "Jan".."Dec" to 1..12; any other code throws NumberFormatException
	private int threeLetterCodeToMonth(String code) {
		// Example: "Nov" is found at index 30, and 30 / 3 + 1 = 11.
		int index = "JanFebMarAprMayJunJulAugSepOctNovDec".indexOf(code);
		if (code.length() != 3 || index % 3 != 0)
			throw new NumberFormatException("Not a month: " + code);
		return index / 3 + 1;
	}

	private List featuresToCopy;
	public List getFeaturesToCopy() {
		return featuresToCopy;
	}
	public void setFeaturesToCopy(List featuresToCopy) {
		this.featuresToCopy = featuresToCopy;
	}
	
	private String newDateFeatureName;
	public String getNewDateFeatureName() {
		return newDateFeatureName;
	}
	public void setNewDateFeatureName(String newDateFeatureName) {
		this.newDateFeatureName = newDateFeatureName;
	}
	
	private List newNamesForFeatures;
	public List getNewNamesForFeatures() {
		return newNamesForFeatures;
	}
	public void setNewNamesForFeatures(List newNamesForFeatures) {
		this.newNamesForFeatures = newNamesForFeatures;
	}

	private String sourceDateFeatureName;
	public String getSourceDateFeatureName() {
		return sourceDateFeatureName;
	}
	public void setSourceDateFeatureName(String sourceDateFeatureName) {
		this.sourceDateFeatureName = sourceDateFeatureName;
	}
}
