package cmr.lib.geom.readers;

import cmr.lib.geom.GeoPoint;
import cmr.lib.plot.primitives.DataLayer;
import cmr.lib.plot.primitives.MapPlotRegionGraphics;
import cmr.lib.plot.primitives.PlotRegionGraphics;
import cmr.lib.proj.MapProjection;
import cmr.lib.util.GUIUtilities;

import java.awt.Color;
import java.awt.Graphics;
import java.util.List;

/**
 * Map layer that draws the shapes of a shape file: points as small squares, lines and polygon
 * rings (closed in the file) as lines. The file is read on first paint; on a map with a display
 * projection its longitudes/latitudes are projected, elsewhere they are taken as region coordinates.
 */
public class ShapeReaderDataLayer extends DataLayer {
  private final ShapeReader reader;
  private List<ShapeReader.Part> parts = null;

  public ShapeReaderDataLayer(ShapeReader reader) {
    this.reader = reader;
  }

  public synchronized void paint(Graphics g, PlotRegionGraphics prg) {
    if (parts == null) {
      try {
        notifyBusyListeners(this, 1);
        parts = reader.read();
        MapProjection display = prg instanceof MapPlotRegionGraphics ? ((MapPlotRegionGraphics) prg).getProjection() : null;
        for (ShapeReader.Part p : parts) if (display != null) display.forward(p.x, p.y, p.x.length, p.x, p.y);
      } catch (Exception e) {
        parts = List.of();
        GUIUtilities.displayException(e);
      } finally {
        notifyBusyListeners(this, 2);
      }
    }
    g.setColor(Color.magenta.darker());
    for (ShapeReader.Part p : parts) {
      if (p.kind == ShapeReader.POINT) {
        GeoPoint s = prg.toScreen(new GeoPoint(p.x[0], p.y[0]));
        g.fillRect((int) Math.round(s.getX()) - 2, (int) Math.round(s.getY()) - 2, 5, 5);
      } else {
        prg.drawPolyline(g, p.x, p.y, p.x.length);
      }
    }
  }
}
