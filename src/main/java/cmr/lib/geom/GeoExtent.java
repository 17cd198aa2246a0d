package cmr.lib.geom;

/**
 * A rectangle in region coordinates.
 */
public class GeoExtent {
  private final double minX, maxX, minY, maxY;

  public GeoExtent(double minX, double maxX, double minY, double maxY) {
    this.minX = minX;
    this.maxX = maxX;
    this.minY = minY;
    this.maxY = maxY;
  }

  /** The bounding box of the non-NaN points (x[k], y[k]) of each pair of rows; NaN bounds when there are none. */
  static GeoExtent of(double[][] x, double[][] y) {
    double x0 = Double.POSITIVE_INFINITY, x1 = Double.NEGATIVE_INFINITY;
    double y0 = Double.POSITIVE_INFINITY, y1 = Double.NEGATIVE_INFINITY;
    for (int r = 0; r < x.length; r++) {
      for (int k = 0; k < x[r].length; k++) {
        if (Double.isNaN(x[r][k]) || Double.isNaN(y[r][k])) continue;
        x0 = Math.min(x0, x[r][k]);
        x1 = Math.max(x1, x[r][k]);
        y0 = Math.min(y0, y[r][k]);
        y1 = Math.max(y1, y[r][k]);
      }
    }
    if (x0 > x1) return new GeoExtent(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
    return new GeoExtent(x0, x1, y0, y1);
  }

  public double getMinX() {return minX;}
  public double getMaxX() {return maxX;}
  public double getMinY() {return minY;}
  public double getMaxY() {return maxY;}
  public double getWidth() {return maxX - minX;}
  public double getHeight() {return maxY - minY;}
}
