/*
 * Stand-in for the C99 library's debugging switchboard (uk.ac.man.cs.choif.extend.Debugx), which
 * no registry serves: only the output stream that C99Segmenter sets.
 */
package uk.ac.man.cs.choif.extend;

import uk.ac.man.cs.choif.extend.io.LineOutputForked;

public class Debugx {

  /** Where debugging lines go. */
  public static LineOutputForked output = new LineOutputForked(System.err);
}
