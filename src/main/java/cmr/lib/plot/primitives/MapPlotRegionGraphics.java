package cmr.lib.plot.primitives;

import cmr.lib.proj.MapProjection;

/**
 * Region graphics of a map, which know the display projection (null for plain
 * longitude/latitude).
 */
public interface MapPlotRegionGraphics extends PlotRegionGraphics {
  MapProjection getProjection();
}
