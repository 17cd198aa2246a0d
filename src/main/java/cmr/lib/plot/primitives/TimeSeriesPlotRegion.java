package cmr.lib.plot.primitives;

/**
 * A plot region whose x axis is time in seconds since 1970.
 */
public class TimeSeriesPlotRegion extends PlotRegion {

  public TimeSeriesPlotRegion(TimeAxis timeAxis, PlotAxis yAxis) {
    super(timeAxis, yAxis);
  }
}
