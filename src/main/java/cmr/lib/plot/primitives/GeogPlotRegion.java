package cmr.lib.plot.primitives;

import cmr.lib.proj.LatLong;
import cmr.lib.proj.MapProjection;

/**
 * A map region in plain longitude (x) and latitude (y), with labelled axis views of its own.
 */
public class GeogPlotRegion extends PlotRegion implements MapPlotRegionGraphics {

  /** Starts centred on a position with a width in degrees; the flag selects nothing. */
  public GeogPlotRegion(PlotPanel panel, LatLong centre, double width, boolean flag) {
    super(panel, centre, width, "Longitude", "Latitude");
  }

  public MapProjection getProjection() {return null;}
}
