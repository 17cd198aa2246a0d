package cmr.lib.proj;

import cmr.lib.geom.GeoPoint;

/**
 * A projected position: x is the easting and y the northing, in metres.
 */
public class EastNorth extends GeoPoint {

  public EastNorth() {
    super(0.0, 0.0);
  }

  public EastNorth(GeoPoint p) {
    super(p.getX(), p.getY());
  }

  void set(double easting, double northing) {
    x = easting;
    y = northing;
  }
}
