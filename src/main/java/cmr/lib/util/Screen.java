package cmr.lib.util;

import cmr.lib.geom.GeoPoint;

import java.awt.Point;

/**
 * Converts mouse positions into the logical screen units that plot regions use.
 */
public class Screen {
  private Screen() {}

  /**
   * Swing already reports mouse positions in logical (user space) units, scaled back from any
   * HiDPI device scale, so the point is taken as it is.
   */
  public static GeoPoint toLogical(Point p) {
    return new GeoPoint(p.x, p.y);
  }
}
