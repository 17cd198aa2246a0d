/*
 * Projects with the spherical Mercator formulas, where the easting is R times the wrapped
 * longitude offset in radians and the northing is R times log(tan(45 degrees + lat/2)); unproject
 * inverts both exactly but does not wrap the longitude it returns.
 */
package cmr.lib.proj;

/**
 * The spherical Mercator projection (radius 6378137 m) about a central meridian.
 */
public class Mercator extends MapProjection {
  private static final double R = 6378137.0;
  private final double lon0;

  /** @param centralMeridian degrees east */
  public Mercator(double centralMeridian) {
    lon0 = centralMeridian;
  }

  protected double[] project(double lon, double lat) {
    double dlon = Math.IEEEremainder(lon - lon0, 360.0);
    return new double[] {R * Math.toRadians(dlon), R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2))};
  }

  protected double[] unproject(double easting, double northing) {
    return new double[] {lon0 + Math.toDegrees(easting / R), Math.toDegrees(2 * Math.atan(Math.exp(northing / R)) - Math.PI / 2)};
  }
}
