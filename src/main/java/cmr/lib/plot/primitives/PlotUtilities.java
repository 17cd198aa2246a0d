package cmr.lib.plot.primitives;

/**
 * Static "nice number" methods for axis extents and steps.
 */
public class PlotUtilities {

  /**
   * The largest step of the form 1, 2 or 5 times a power of ten that is not above the value,
   * e.g. 5.5 gives 5 and 0.47 gives 0.2; a value that is not positive and finite is returned as
   * it is.
   */
  public static double getFloor(double value) {
    if (!(value > 0) || Double.isInfinite(value)) return value;
    double p = Math.pow(10, Math.floor(Math.log10(value)));
    // Guards against log10 rounding just above an exact power of ten.
    if (p > value) p /= 10;
    double m = value / p;
    return (m >= 5 ? 5 : m >= 2 ? 2 : 1) * p;
  }

  /**
   * The extent widened outward to multiples of a nice step, about a fifth of its span; a single
   * value v becomes a range around it, and NaN bounds are returned unchanged.
   */
  public static AxisExtent roundExtent(AxisExtent extent) {
    double lo = Math.min(extent.getLower(), extent.getUpper());
    double hi = Math.max(extent.getLower(), extent.getUpper());
    if (Double.isNaN(lo) || Double.isNaN(hi) || Double.isInfinite(hi - lo)) return extent;
    double span = hi - lo;
    if (span == 0) span = (lo == 0 ? 1 : Math.abs(lo));
    double step = getFloor(span / 5);
    double l = Math.floor(lo / step) * step, u = Math.ceil(hi / step) * step;
    if (l == u) {
      l -= step;
      u += step;
    }
    return new AxisExtent(l, u);
  }
}
