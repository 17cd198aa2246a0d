package cmr.lib.proj;

import cmr.lib.geom.GeoPoint;

import java.util.Locale;

/**
 * A geographic position: x is the longitude and y the latitude, in degrees.
 */
public class LatLong extends GeoPoint {

  public LatLong(double lon, double lat) {
    super(lon, lat);
  }

  public LatLong(GeoPoint p) {
    super(p.getX(), p.getY());
  }

  /** The latitude in degrees with a hemisphere letter, e.g. "38.1667S". */
  public String getLatString() {
    return hemisphere(y, 'N', 'S');
  }

  /** The longitude in degrees within -180..180 with a hemisphere letter, e.g. "144.7500E". */
  public String getLongString() {
    return hemisphere(Math.IEEEremainder(x, 360.0), 'E', 'W');
  }

  private static String hemisphere(double deg, char plus, char minus) {
    return String.format(Locale.ROOT, "%.4f%c", Math.abs(deg), deg < 0 ? minus : plus);
  }

  void set(double lon, double lat) {
    x = lon;
    y = lat;
  }
}
