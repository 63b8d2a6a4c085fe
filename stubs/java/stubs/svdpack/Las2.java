/*
 * Stand-in for SVDPACKC's las2 program (Lanczos singular value decomposition), which no registry
 * serves. Run in a folder holding "matrix" (a sparse matrix in Harwell-Boeing form) and "lap2"
 * (its parameter line: name, maximum iterations, number of factors, ...), it computes the
 * truncated SVD with commons-math3 and writes "lav2" (the singular triplets, binary: factors, rows,
 * columns, then per factor its singular value, right (column) vector and left (row) vector) and
 * "lao2" (a report whose line "NSIG = n" gives the number of factors produced).
 */
package stubs.svdpack;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

public class Las2 {

  public static void main(String[] args) throws Exception {
    List<String> lines = Files.readAllLines(Paths.get("matrix"));
    String[] header = lines.get(2).trim().split("\\s+");
    int rows = Integer.parseInt(header[1]), columns = Integer.parseInt(header[2]), nonZeros = Integer.parseInt(header[3]);
    String[] numbers = String.join(" ", lines.subList(4, lines.size())).trim().split("\\s+");
    RealMatrix matrix = new Array2DRowRealMatrix(rows, columns);
    for (int column = 0; column < columns; column++)
      for (int entry = Integer.parseInt(numbers[column]) - 1; entry < Integer.parseInt(numbers[column + 1]) - 1; entry++)
        matrix.setEntry(Integer.parseInt(numbers[columns + 1 + entry]) - 1, column,
            Double.parseDouble(numbers[columns + 1 + nonZeros + entry]));

    String[] parameters = new String(Files.readAllBytes(Paths.get("lap2"))).trim().split("\\s+");
    int wanted = Integer.parseInt(parameters[2]);
    SingularValueDecomposition svd = new SingularValueDecomposition(matrix);
    double[] sigma = svd.getSingularValues();
    int factors = 0;
    while (factors < Math.min(wanted, sigma.length) && sigma[factors] > 1e-10 * sigma[0]) factors++;

    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream("lav2")))) {
      out.writeInt(factors);
      out.writeInt(rows);
      out.writeInt(columns);
      for (int f = 0; f < factors; f++) {
        out.writeDouble(sigma[f]);
        for (double v : svd.getV().getColumn(f)) out.writeDouble(v);
        for (double u : svd.getU().getColumn(f)) out.writeDouble(u);
      }
    }
    try (FileWriter report = new FileWriter("lao2")) {
      report.write("MATRIX " + rows + " x " + columns + " WITH " + nonZeros + " NONZEROS\n");
      report.write("NSIG = " + factors + "\n");
      for (int f = 0; f < factors; f++) report.write("SINGULAR VALUE " + (f + 1) + " = " + sigma[f] + "\n");
    }
  }
}
