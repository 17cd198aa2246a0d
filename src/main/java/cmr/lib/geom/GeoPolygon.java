package cmr.lib.geom;

/**
 * A closed polygon of n vertices (x[k], y[k]); the last vertex joins the first.
 */
public class GeoPolygon implements Cloneable {
  private double[] x;
  private double[] y;

  public GeoPolygon(double[] x, double[] y, int n) {
    this.x = java.util.Arrays.copyOf(x, n);
    this.y = java.util.Arrays.copyOf(y, n);
  }

  public GeoExtent getExtent() {
    return GeoExtent.of(new double[][] {x}, new double[][] {y});
  }

  /** The area centroid, or the mean of the vertices when the area is zero. */
  public GeoPoint calculateCenter() {
    double a = 0, cx = 0, cy = 0, mx = 0, my = 0;
    for (int k = 0, n = x.length; k < n; k++) {
      int k1 = (k + 1) % n;
      double w = x[k] * y[k1] - x[k1] * y[k];
      a += w;
      cx += (x[k] + x[k1]) * w;
      cy += (y[k] + y[k1]) * w;
      mx += x[k] / n;
      my += y[k] / n;
    }
    if (a == 0) return new GeoPoint(mx, my);
    return new GeoPoint(cx / (3 * a), cy / (3 * a));
  }

  /** Whether (px, py) is inside, by the even-odd crossing rule. */
  boolean contains(double px, double py) {
    boolean in = false;
    for (int k = 0, m = x.length - 1; k < x.length; m = k++) {
      if ((y[k] > py) != (y[m] > py)
          && px < x[k] + (py - y[k]) * (x[m] - x[k]) / (y[m] - y[k])) in = !in;
    }
    return in;
  }

  double[] xs() {return x;}
  double[] ys() {return y;}

  /** An independent copy. */
  public Object clone() {
    try {
      GeoPolygon c = (GeoPolygon) super.clone();
      c.x = x.clone();
      c.y = y.clone();
      return c;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }
}
