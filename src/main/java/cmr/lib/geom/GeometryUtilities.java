package cmr.lib.geom;

import cmr.lib.geom.readers.ShapeReader;
import cmr.lib.plot.primitives.ColourAxis;
import cmr.lib.plot.primitives.PlotRegionGraphics;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Static methods for geometries other than grids: shape file readers and shaded polygons.
 */
public class GeometryUtilities {

  /** A reader for an ESRI shape file (one starting with the file code 9994), or null. */
  public static ShapeReader getShapeReader(String fileName) {
    try (DataInputStream in = new DataInputStream(new FileInputStream(fileName))) {
      return in.readInt() == 9994 ? new ShapeReader(fileName) : null;
    } catch (IOException e) {
      return null;
    }
  }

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
