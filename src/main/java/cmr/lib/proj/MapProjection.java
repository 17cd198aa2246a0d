package cmr.lib.proj;

/**
 * A map projection between longitude/latitude (degrees) and easting/northing (metres).
 * Subclasses implement the single-point conversions; the array forms work point by point,
 * NaN in giving NaN out, and allow the output arrays to be the input arrays.
 */
public abstract class MapProjection {

  /** Projects one point given in degrees: returns {easting, northing}. */
  protected abstract double[] project(double lon, double lat);

  /** Inverts one projected point: returns {lon, lat} in degrees. */
  protected abstract double[] unproject(double easting, double northing);

  public void forward(LatLong in, EastNorth out) {
    double[] p = project(in.getX(), in.getY());
    out.set(p[0], p[1]);
  }

  public void inverse(EastNorth in, LatLong out) {
    double[] p = unproject(in.getX(), in.getY());
    out.set(p[0], p[1]);
  }

  public void forward(double[] lon, double[] lat, int n, double[] outX, double[] outY) {
    for (int k = 0; k < n; k++) {
      if (Double.isNaN(lon[k]) || Double.isNaN(lat[k])) {
        outX[k] = outY[k] = Double.NaN;
      } else {
        double[] p = project(lon[k], lat[k]);
        outX[k] = p[0];
        outY[k] = p[1];
      }
    }
  }

  public void inverse(double[] x, double[] y, int n, double[] outLon, double[] outLat) {
    for (int k = 0; k < n; k++) {
      if (Double.isNaN(x[k]) || Double.isNaN(y[k])) {
        outLon[k] = outLat[k] = Double.NaN;
      } else {
        double[] p = unproject(x[k], y[k]);
        outLon[k] = p[0];
        outLat[k] = p[1];
      }
    }
  }
}
