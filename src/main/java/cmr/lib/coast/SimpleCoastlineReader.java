package cmr.lib.coast;

import cmr.lib.proj.MapProjection;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader of a plain text coastline: one "longitude latitude" pair a line (blanks or a comma
 * between), any other line ending the current segment. The points are projected by the data
 * projection when one is set.
 */
public class SimpleCoastlineReader implements CoastlineReader {
  private final String fileName;
  private MapProjection projection = null;

  SimpleCoastlineReader(String fileName) {
    this.fileName = fileName;
  }

  public void setProjection(MapProjection projection) {
    this.projection = projection;
  }

  public MapProjection getProjection() {return projection;}

  public List<double[][]> readSegments() throws IOException {
    List<double[][]> segments = new ArrayList<>();
    List<double[]> points = new ArrayList<>();
    try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
      for (String line = in.readLine(); ; line = in.readLine()) {
        double[] p = line == null ? null : pair(line);
        if (p != null) {
          points.add(p);
          continue;
        }
        if (points.size() > 1) {
          double[][] s = new double[2][points.size()];
          for (int k = 0; k < points.size(); k++) {
            s[0][k] = points.get(k)[0];
            s[1][k] = points.get(k)[1];
          }
          if (projection != null) projection.forward(s[0], s[1], s[0].length, s[0], s[1]);
          segments.add(s);
        }
        points.clear();
        if (line == null) return segments;
      }
    }
  }

  /** The two numbers of a line, or null when it holds something else. */
  private static double[] pair(String line) {
    String[] t = line.trim().split("[\\s,]+");
    if (t.length != 2) return null;
    try {
      return new double[] {Double.parseDouble(t[0]), Double.parseDouble(t[1])};
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
