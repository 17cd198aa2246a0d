package cmr.lib.geom;

import cmr.lib.plot.primitives.ColourAxis;
import cmr.lib.plot.primitives.PlotRegionGraphics;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;

/**
 * Static methods for drawing geometries other than grids.
 */
public class GeometryUtilities {

  /** Fills polygon k of the patch in the colour axis's colour for data[k][0]; NaN is not filled. */
  public static void drawShadedRegion(Graphics g, PlotRegionGraphics prg, ColourAxis ca, GeoPolygonPatch patch, double[][] data) {
    for (int k = 0; k < Math.min(patch.numberPolygons(), data.length); k++) {
      Color c = ca.getColour(data[k][0]);
      double[] x = patch.getPolygon(k).xs(), y = patch.getPolygon(k).ys();
      if (c == null || x.length == 0) continue;
      Path2D.Double p = new Path2D.Double();
      for (int i = 0; i < x.length; i++) {
        GeoPoint s = prg.toScreen(new GeoPoint(x[i], y[i]));
        if (i == 0) p.moveTo(s.getX(), s.getY());
        else p.lineTo(s.getX(), s.getY());
      }
      p.closePath();
      g.setColor(c);
      ((Graphics2D) g).fill(p);
    }
  }
}
