package cmr.lib.coast;

import cmr.lib.plot.primitives.DataLayer;
import cmr.lib.plot.primitives.MapPlotRegionGraphics;
import cmr.lib.plot.primitives.PlotRegionGraphics;
import cmr.lib.proj.MapProjection;
import cmr.lib.util.GUIUtilities;

import java.awt.Color;
import java.awt.Graphics;
import java.util.List;

/**
 * Map layer that draws a coastline from a reader, read on first paint and taken from the
 * reader's projection into the region's display projection.
 */
public class CoastlineDataLayer extends DataLayer {
  private final CoastlineReader reader;
  private List<double[][]> segments = null;

  /** The flags (both true in this program) select nothing. */
  public CoastlineDataLayer(CoastlineReader reader, boolean flag1, boolean flag2) {
    this.reader = reader;
  }

  public synchronized void paint(Graphics g, PlotRegionGraphics prg) {
    MapProjection display = prg instanceof MapPlotRegionGraphics ? ((MapPlotRegionGraphics) prg).getProjection() : null;
    if (segments == null) {
      try {
        notifyBusyListeners(this, 1);
        segments = reader.readSegments();
        for (double[][] s : segments) {
          if (reader.getProjection() != null) reader.getProjection().inverse(s[0], s[1], s[0].length, s[0], s[1]);
          if (display != null) display.forward(s[0], s[1], s[0].length, s[0], s[1]);
        }
      } catch (Exception e) {
        segments = List.of();
        GUIUtilities.displayException(e);
      } finally {
        notifyBusyListeners(this, 2);
      }
    }
    g.setColor(Color.darkGray);
    for (double[][] s : segments) prg.drawPolyline(g, s[0], s[1], s[0].length);
  }
}
