/*
 * Stand-in for SVDPACKC's lav2text program, which no registry serves: "lav2text lav2 lav2.txt"
 * writes the singular vectors that las2 (stubs.svdpack.Las2) stored in lav2 as text, one value
 * a line: first the column-side (document) vectors, factor by factor, then the row-side (word)
 * vectors, factor by factor.
 */
package stubs.svdpack;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.PrintWriter;

public class Lav2Text {

  public static void main(String[] args) throws Exception {
    double[][] columnVectors, rowVectors;
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(args[0])))) {
      int factors = in.readInt(), rows = in.readInt(), columns = in.readInt();
      columnVectors = new double[factors][columns];
      rowVectors = new double[factors][rows];
      for (int f = 0; f < factors; f++) {
        in.readDouble();
        for (int c = 0; c < columns; c++) columnVectors[f][c] = in.readDouble();
        for (int r = 0; r < rows; r++) rowVectors[f][r] = in.readDouble();
      }
    }
    try (PrintWriter out = new PrintWriter(args[1])) {
      for (double[][] vectors : new double[][][] {columnVectors, rowVectors})
        for (double[] vector : vectors)
          for (double value : vector) out.println(value);
    }
  }
}
