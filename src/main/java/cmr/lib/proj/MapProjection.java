package cmr.lib.proj;

import java.text.ParseException;

/**
 * A map projection between longitude/latitude (degrees) and easting/northing (metres).
 * Subclasses implement the single-point conversions; the array forms work point by point,
 * NaN in giving NaN out, and allow the output arrays to be the input arrays.
 * <p>
 * {@link #getProjection(String)} reads a projection from text: a name and one number, separated
 * by blanks or a comma, the name in any case:
 * <ul>
 * <li>{@code mercator LON}: Mercator with central meridian LON (degrees east), e.g. "mercator 120";</li>
 * <li>{@code amg ZONE}: the Australian Map Grid zone ZONE (an integer), e.g. "amg 55".</li>
 * </ul>
 */
public abstract class MapProjection {

  /** The projection a text spec describes (see the class comment). */
  public static MapProjection getProjection(String spec) throws ParseException {
    String[] t = spec.trim().split("[\\s,]+");
    try {
      if (t.length == 2 && t[0].equalsIgnoreCase("mercator")) return new Mercator(Double.parseDouble(t[1]));
      if (t.length == 2 && t[0].equalsIgnoreCase("amg")) return new AMG(Integer.parseInt(t[1]));
    } catch (NumberFormatException e) {
      throw new ParseException("Bad number in the projection \"" + spec + "\"", spec.indexOf(t[1]));
    }
    throw new ParseException("Unknown projection \"" + spec + "\" (expected \"mercator LON\" or \"amg ZONE\")", 0);
  }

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
    convert(true, lon, lat, n, outX, outY);
  }

  public void inverse(double[] x, double[] y, int n, double[] outLon, double[] outLat) {
    convert(false, x, y, n, outLon, outLat);
  }

  private void convert(boolean forward, double[] a, double[] b, int n, double[] outA, double[] outB) {
    for (int k = 0; k < n; k++) {
      if (Double.isNaN(a[k]) || Double.isNaN(b[k])) {
        outA[k] = outB[k] = Double.NaN;
      } else {
        double[] p = forward ? project(a[k], b[k]) : unproject(a[k], b[k]);
        outA[k] = p[0];
        outB[k] = p[1];
      }
    }
  }
}
