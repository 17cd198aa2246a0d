package cmr.lib.plot.primitives;

import cmr.lib.proj.EastNorth;
import cmr.lib.proj.MapProjection;

/**
 * A map region in the easting (x) and northing (y) of a display projection, with labelled
 * axis views of its own.
 */
public class ProjectionPlotRegion extends PlotRegion implements MapPlotRegionGraphics {
  private final MapProjection projection;

  /** Starts centred on a projected position with a width in projected units; the flags select nothing. */
  public ProjectionPlotRegion(PlotPanel panel, MapProjection projection, EastNorth centre, double width, boolean flag1, boolean flag2) {
    super(panel, centre, width, "Easting", "Northing");
    this.projection = projection;
  }

  public MapProjection getProjection() {return projection;}
}
