package cmr.lib.containers;

/**
 * A rank-1 component.
 */
public class DataComponent1D extends DataComponent {
  DataComponent1D(Object data, int[] shape, double fill) {
    super(data, shape, fill);
  }

  /** Physical values: raw * scale + offset, NaN for missing, fill and out-of-range raw values. */
  public double[] getDouble(double scale, double offset, double validMin, double validMax,
      double missing) {
    return (double[]) toDouble(scale, offset, validMin, validMax, missing);
  }
}
