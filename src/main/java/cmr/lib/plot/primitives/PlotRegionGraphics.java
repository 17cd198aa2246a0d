package cmr.lib.plot.primitives;

import cmr.lib.geom.GeoExtent;
import cmr.lib.geom.GeoPoint;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * The mapping from region (data) coordinates to the pixels of a region's drawing component,
 * y growing downward, given to data layers when they paint.
 */
public interface PlotRegionGraphics {
  GeoPoint toScreen(GeoPoint regionPoint);
  GeoExtent getExtent();
  Dimension getSize();
  /** Draws the first n points as a line in g's colour and mode, broken where a value is NaN. */
  void drawPolyline(Graphics g, double[] x, double[] y, int n);
}
