/*
 * Stand-in for the C99 library's line output (uk.ac.man.cs.choif.extend.io.LineOutputForked),
 * which no registry serves: lines written to a print stream.
 */
package uk.ac.man.cs.choif.extend.io;

import java.io.PrintStream;

public class LineOutputForked {

  private final PrintStream out;

  public LineOutputForked(PrintStream out) {
    this.out = out;
  }

  public void println(String line) {
    out.println(line);
  }
}
