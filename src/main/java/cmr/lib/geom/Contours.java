package cmr.lib.geom;

import java.util.Arrays;

/**
 * The contour line segments traced at one level, in region coordinates, kept as one point
 * list with NaN between segments.
 */
public class Contours {
  final double level;
  double[] x = new double[64];
  double[] y = new double[64];
  int n = 0;

  Contours(double level) {
    this.level = level;
  }

  /** Appends the segment (x1, y1)-(x2, y2). */
  void add(double x1, double y1, double x2, double y2) {
    if (n + 3 > x.length) {
      x = Arrays.copyOf(x, 2 * x.length);
      y = Arrays.copyOf(y, 2 * y.length);
    }
    x[n] = x1;
    y[n++] = y1;
    x[n] = x2;
    y[n++] = y2;
    x[n] = y[n++] = Double.NaN;
  }
}
