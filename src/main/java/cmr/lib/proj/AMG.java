/*
 * Converts between degrees and Australian Map Grid metres with truncated transverse Mercator
 * series: project expands about the central meridian from the meridian distance, and unproject
 * first finds the footpoint latitude from the northing, then corrects it and the longitude by the
 * easting offset.
 */
package cmr.lib.proj;

/**
 * The Australian Map Grid: transverse Mercator zones on the Australian National Spheroid
 * (a = 6378160 m, 1/f = 298.25), scale 0.9996 on the central meridian 6 * zone - 183,
 * false easting 500000 m and false northing 10000000 m. Series after Snyder (1987).
 */
public class AMG extends MapProjection {
  private static final double A = 6378160.0, F = 1 / 298.25, K0 = 0.9996, FE = 500000.0, FN = 10000000.0;
  /**
   * E2 is the first eccentricity squared of the spheroid and EP2 the second, both derived from the
   * flattening.
   */
  private static final double E2 = F * (2 - F), EP2 = E2 / (1 - E2), E4 = E2 * E2, E6 = E4 * E2;
  private static final double M1 = 1 - E2 / 4 - 3 * E4 / 64 - 5 * E6 / 256;
  private final double lon0;

  public AMG(int zone) {
    // Zone 55, for example, gives 6 * 55 - 183 = 147 degrees east.
    lon0 = 6 * zone - 183;
  }

  /** Meridian distance from the equator to latitude phi (radians). */
  private static double meridian(double phi) {
    return A * (M1 * phi - (3 * E2 / 8 + 3 * E4 / 32 + 45 * E6 / 1024) * Math.sin(2 * phi)
        + (15 * E4 / 256 + 45 * E6 / 1024) * Math.sin(4 * phi) - 35 * E6 / 3072 * Math.sin(6 * phi));
  }

  protected double[] project(double lon, double lat) {
    double phi = Math.toRadians(lat), s = Math.sin(phi), c = Math.cos(phi), tn = Math.tan(phi);
    double n = A / Math.sqrt(1 - E2 * s * s), t = tn * tn, cc = EP2 * c * c;
    // The longitude difference is wrapped into -180..180 before scaling by cos(phi), so a
    // longitude given as lon0 + 360 projects like lon0.
    double a = Math.toRadians(Math.IEEEremainder(lon - lon0, 360.0)) * c, a2 = a * a;
    double x = K0 * n * a * (1 + (1 - t + cc) * a2 / 6 + (5 - 18 * t + t * t + 72 * cc - 58 * EP2) * a2 * a2 / 120);
    double y = K0 * (meridian(phi) + n * tn * a2 * (0.5 + (5 - t + 9 * cc + 4 * cc * cc) * a2 / 24
        + (61 - 58 * t + t * t + 600 * cc - 330 * EP2) * a2 * a2 / 720));
    return new double[] {x + FE, y + FN};
  }

  protected double[] unproject(double easting, double northing) {
    // Inverting the leading term of the meridian series gives mu, the rectifying latitude, from
    // the northing less its false value.
    double mu = (northing - FN) / K0 / (A * M1);
    double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
    double phi1 = mu + (1.5 * e1 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
        + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
        + 151 * Math.pow(e1, 3) / 96 * Math.sin(6 * mu) + 1097 * Math.pow(e1, 4) / 512 * Math.sin(8 * mu);
    double s = Math.sin(phi1), c = Math.cos(phi1), tn = Math.tan(phi1);
    double cc = EP2 * c * c, t = tn * tn, w = 1 - E2 * s * s;
    double n = A / Math.sqrt(w), r = A * (1 - E2) / (w * Math.sqrt(w));
    // The easting offset from the central meridian, in units of the scaled prime-vertical radius,
    // drives both correction series.
    double d = (easting - FE) / (n * K0), d2 = d * d;
    double phi = phi1 - n * tn / r * d2 * (0.5 - (5 + 3 * t + 10 * cc - 4 * cc * cc - 9 * EP2) * d2 / 24
        + (61 + 90 * t + 298 * cc + 45 * t * t - 252 * EP2 - 3 * cc * cc) * d2 * d2 / 720);
    double lam = d * (1 - (1 + 2 * t + cc) * d2 / 6 + (5 - 2 * cc + 28 * t - 3 * cc * cc + 8 * EP2 + 24 * t * t) * d2 * d2 / 120) / c;
    return new double[] {lon0 + Math.toDegrees(lam), Math.toDegrees(phi)};
  }
}
