/*
 * Packs an int count vector into a list that repeats each index as many times as its count, and
 * unpack rebuilds a full array of the stored length by counting those repeats, e.g. {0,2,0,1}
 * gives [1,1,3].
 */
package sins.richnews.lsa;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SparseVector {
	// stores each index once per unit of its (positive) count
	public SparseVector(int [] fullVector) {
		lengthOfVector = fullVector.length;
		
		nonZeroEntries = new ArrayList();
		
		for (int i=0; i<lengthOfVector; i++) {
			if (fullVector[i] != 0)
				for (int j=1; j<=fullVector[i]; j++)
					nonZeroEntries.add(new Integer(i));
		}
		
	}
	
	public int [] unpack() {
		int [] unpackedVector = new int[lengthOfVector];
		
		Iterator entryIterator = nonZeroEntries.iterator();
		while (entryIterator.hasNext()) {
			// Negative counts were never stored, so they come back as 0.
			unpackedVector[ ((Integer)entryIterator.next()).intValue() ]++;
		}
		
		return unpackedVector;
	}
	
	int lengthOfVector;
	List nonZeroEntries;
}
