package cmr.lib.proj;

import cmr.lib.geom.GeoPoint;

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

  public double getLongitude() {return x;}
  public double getLatitude() {return y;}

  void set(double lon, double lat) {
    x = lon;
    y = lat;
  }
}
