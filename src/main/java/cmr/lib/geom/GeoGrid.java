package cmr.lib.geom;

/**
 * A horizontal grid of nodes, x[j][i] and y[j][i], with conversions between region
 * coordinates and fractional grid indexes (x = I, y = J). Cell (i, j) lies between
 * nodes i..i+1 and j..j+1 and is mapped bilinearly.
 */
public abstract class GeoGrid extends Geometry {
  protected double[][] x;
  protected double[][] y;
  private double[][] xCentres, yCentres;

  protected GeoGrid(double[][] x, double[][] y) {
    this.x = x;
    this.y = y;
  }

  public double[][] getXCoords() {return x;}
  public double[][] getYCoords() {return y;}

  /** Mean of each cell's four nodes, NaN where a node is NaN. */
  public double[][] getXCentres() {
    if (xCentres == null) xCentres = centres(x);
    return xCentres;
  }

  public double[][] getYCentres() {
    if (yCentres == null) yCentres = centres(y);
    return yCentres;
  }

  private static double[][] centres(double[][] c) {
    int n2 = Math.max(c.length - 1, 0), n1 = n2 == 0 ? 0 : c[0].length - 1;
    double[][] m = new double[n2][n1];
    for (int j = 0; j < n2; j++) {
      for (int i = 0; i < n1; i++) {
        m[j][i] = 0.25 * (c[j][i] + c[j][i + 1] + c[j + 1][i] + c[j + 1][i + 1]);
      }
    }
    return m;
  }

  public GeoExtent getExtent() {
    return GeoExtent.of(x, y);
  }

  /** Number of nodes along I (columns). */
  public int getE1() {return x.length == 0 ? 0 : x[0].length;}

  /** Number of nodes along J (rows). */
  public int getE2() {return x.length;}

  /** The fractional index of a point, or null when it lies outside the grid. */
  public GeoPoint XYtoIJ(GeoPoint xy) {
    return unvalidatedXYtoIJ(xy);
  }

  /**
   * The fractional index of a point, found by inverting the bilinear mapping of the cell
   * that holds it; null when no cell holds it. Never throws.
   */
  public GeoPoint unvalidatedXYtoIJ(GeoPoint xy) {
    double px = xy.getX(), py = xy.getY();
    if (Double.isNaN(px) || Double.isNaN(py)) return null;
    for (int j = 0; j < getE2() - 1; j++) {
      for (int i = 0; i < getE1() - 1; i++) {
        double[] st = cellPosition(i, j, px, py);
        if (st != null) return new GeoPoint(i + st[0], j + st[1]);
      }
    }
    return null;
  }

  /**
   * The position (s, t) in [0, 1] of the point within cell (i, j), by Newton iteration on
   * the bilinear mapping; null when the point is outside the cell or the cell is degenerate.
   */
  private double[] cellPosition(int i, int j, double px, double py) {
    double x00 = x[j][i], x10 = x[j][i + 1], x01 = x[j + 1][i], x11 = x[j + 1][i + 1];
    double y00 = y[j][i], y10 = y[j][i + 1], y01 = y[j + 1][i], y11 = y[j + 1][i + 1];
    double tol = 1e-9 * (Math.abs(x10 - x00) + Math.abs(x01 - x00) + Math.abs(y10 - y00) + Math.abs(y01 - y00));
    // A cheap bounding-box test first (false for NaN nodes).
    if (!(px >= Math.min(Math.min(x00, x10), Math.min(x01, x11)) - tol
        && px <= Math.max(Math.max(x00, x10), Math.max(x01, x11)) + tol
        && py >= Math.min(Math.min(y00, y10), Math.min(y01, y11)) - tol
        && py <= Math.max(Math.max(y00, y10), Math.max(y01, y11)) + tol)) return null;
    double ax = x10 - x00, bx = x01 - x00, cx = x11 - x10 - x01 + x00;
    double ay = y10 - y00, by = y01 - y00, cy = y11 - y10 - y01 + y00;
    double s = 0.5, t = 0.5;
    for (int it = 0; it < 20; it++) {
      double fx = x00 + ax * s + bx * t + cx * s * t - px;
      double fy = y00 + ay * s + by * t + cy * s * t - py;
      double dxs = ax + cx * t, dxt = bx + cx * s, dys = ay + cy * t, dyt = by + cy * s;
      double det = dxs * dyt - dxt * dys;
      if (det == 0 || Double.isNaN(det)) return null;
      double ds = (fx * dyt - fy * dxt) / det, dt = (fy * dxs - fx * dys) / det;
      s -= ds;
      t -= dt;
      if (Math.abs(ds) < 1e-12 && Math.abs(dt) < 1e-12) break;
    }
    double eps = 1e-9;
    if (s < -eps || s > 1 + eps || t < -eps || t > 1 + eps) return null;
    return new double[] {Math.min(Math.max(s, 0), 1), Math.min(Math.max(t, 0), 1)};
  }

  /**
   * Region coordinates of a fractional index by bilinear interpolation of the nodes,
   * extrapolating from the edge cells beyond the grid; null where a node is NaN.
   */
  public GeoPoint unvalidatedIJtoXY(GeoPoint ij) {
    if (getE1() == 0 || Double.isNaN(ij.getX()) || Double.isNaN(ij.getY())) return null;
    int i = edgeCell(ij.getX(), getE1()), j = edgeCell(ij.getY(), getE2());
    int i1 = Math.min(i + 1, getE1() - 1), j1 = Math.min(j + 1, getE2() - 1);
    double s = ij.getX() - i, t = ij.getY() - j;
    double px = (1 - t) * ((1 - s) * x[j][i] + s * x[j][i1]) + t * ((1 - s) * x[j1][i] + s * x[j1][i1]);
    double py = (1 - t) * ((1 - s) * y[j][i] + s * y[j][i1]) + t * ((1 - s) * y[j1][i] + s * y[j1][i1]);
    if (Double.isNaN(px) || Double.isNaN(py)) return null;
    return new GeoPoint(px, py);
  }

  /** The cell along one axis whose mapping serves index k: floor(k), kept within 0..n-2. */
  private static int edgeCell(double k, int n) {
    return (int) Math.max(0, Math.min(n - 2, Math.floor(k)));
  }
}
