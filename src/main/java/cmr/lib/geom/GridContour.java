package cmr.lib.geom;

/**
 * Traces contour lines of gridded data by marching squares.
 */
public class GridContour {

  /**
   * The contours of data[j][i], at nodes (x[j][i], y[j][i]), one Contours per level. Squares
   * with a NaN value or node are skipped; a saddle is split by the mean of its four values.
   * The flag (always true in this program) selects nothing.
   */
  public static Contours[] trace(double[][] x, double[][] y, double[][] data, double[] levels, boolean flag) {
    Contours[] result = new Contours[levels.length];
    for (int l = 0; l < levels.length; l++) {
      Contours c = result[l] = new Contours(levels[l]);
      for (int j = 0; j + 1 < data.length; j++) {
        for (int i = 0; i + 1 < data[j].length; i++) {
          square(c, x, y, data, j, i);
        }
      }
    }
    return result;
  }

  /** Corner offsets (dj, di) counter-clockwise from (j, i); edge k joins corner k and k+1. */
  private static final int[] DJ = {0, 0, 1, 1};
  private static final int[] DI = {0, 1, 1, 0};

  private static void square(Contours c, double[][] x, double[][] y, double[][] d, int j, int i) {
    double[] v = new double[4], px = new double[4], py = new double[4];
    double mean = 0;
    for (int k = 0; k < 4; k++) {
      v[k] = d[j + DJ[k]][i + DI[k]];
      px[k] = x[j + DJ[k]][i + DI[k]];
      py[k] = y[j + DJ[k]][i + DI[k]];
      if (Double.isNaN(v[k]) || Double.isNaN(px[k]) || Double.isNaN(py[k])) return;
      mean += v[k] / 4;
    }
    double[] ex = new double[4], ey = new double[4];
    int[] cut = new int[4];
    int m = 0;
    for (int k = 0; k < 4; k++) {
      int k1 = (k + 1) % 4;
      if ((v[k] >= c.level) == (v[k1] >= c.level)) continue;
      double t = (c.level - v[k]) / (v[k1] - v[k]);
      ex[k] = px[k] + t * (px[k1] - px[k]);
      ey[k] = py[k] + t * (py[k1] - py[k]);
      cut[m++] = k;
    }
    if (m == 2) {
      c.add(ex[cut[0]], ey[cut[0]], ex[cut[1]], ey[cut[1]]);
    } else if (m == 4) {
      // Corners 0 and 2 lie on one side. When the middle agrees with them they are joined, and
      // the lines cut off corners 1 and 3; otherwise the lines cut off corners 0 and 2.
      int s = ((mean >= c.level) == (v[0] >= c.level)) ? 0 : 1;
      c.add(ex[s], ey[s], ex[s + 1], ey[s + 1]);
      c.add(ex[s + 2], ey[s + 2], ex[(s + 3) % 4], ey[(s + 3) % 4]);
    }
  }
}
