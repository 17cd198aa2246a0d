package cmr.lib.plot.primitives;

/**
 * A horizontal axis of times in seconds since 1970-01-01 00:00:00, with the offset of the
 * data's time zone (seconds east of UTC): the label of a value x is the UTC date of x - offset.
 */
public class TimeAxis extends PlotAxis {
  private double timeZoneOffset = 0.0;

  public TimeAxis() {}

  public TimeAxis(boolean autoScaling) {
    super(autoScaling);
  }

  public TimeAxis(AxisExtent extent) {
    super(extent);
  }

  public TimeAxis(double lower, double upper) {
    super(lower, upper);
  }

  public TimeAxis(AxisExtent extent, boolean autoScaling) {
    super(extent, autoScaling);
  }

  public TimeAxis(double lower, double upper, boolean autoScaling) {
    super(lower, upper, autoScaling);
  }

  public void setTimeZoneOffset(double seconds) {
    timeZoneOffset = seconds;
  }

  public double getTimeZoneOffset() {return timeZoneOffset;}
}
