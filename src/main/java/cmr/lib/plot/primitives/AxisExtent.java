package cmr.lib.plot.primitives;

/**
 * The immutable range (lower, upper) of an axis; NaN bounds and lower == upper are allowed.
 */
public class AxisExtent {
  private final double lower;
  private final double upper;

  public AxisExtent(double lower, double upper) {
    this.lower = lower;
    this.upper = upper;
  }

  public double getLower() {return lower;}
  public double getUpper() {return upper;}

  public boolean equals(Object o) {
    if (!(o instanceof AxisExtent)) return false;
    AxisExtent e = (AxisExtent) o;
    return Double.compare(lower, e.lower) == 0 && Double.compare(upper, e.upper) == 0;
  }

  public int hashCode() {
    return Double.hashCode(lower) * 31 + Double.hashCode(upper);
  }
}
