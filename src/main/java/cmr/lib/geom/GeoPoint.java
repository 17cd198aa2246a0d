package cmr.lib.geom;

/**
 * A pair of doubles: map coordinates, fractional grid indexes (x = I, y = J) or screen pixels.
 */
public class GeoPoint {
  protected double x;
  protected double y;

  public GeoPoint(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {return x;}
  public double getY() {return y;}

  /** Planar distance between two points. */
  public static double distance(double x1, double y1, double x2, double y2) {
    double dx = x2 - x1, dy = y2 - y1;
    return Math.sqrt(dx * dx + dy * dy);
  }

  public boolean equals(Object o) {
    if (!(o instanceof GeoPoint)) return false;
    GeoPoint p = (GeoPoint) o;
    return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
  }

  public int hashCode() {
    return Double.hashCode(x) * 31 + Double.hashCode(y);
  }
}
