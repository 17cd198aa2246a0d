package cmr.lib.containers;

/**
 * A rank-3 component.
 */
public class DataComponent3D extends DataComponent {
  DataComponent3D(Object data, int[] shape, double fill) {
    super(data, shape, fill);
  }

  /** Physical values: raw * scale + offset, NaN for missing, fill and out-of-range raw values. */
  public double[][][] getDouble(double scale, double offset, double validMin, double validMax,
      double missing) {
    return (double[][][]) toDouble(scale, offset, validMin, validMax, missing);
  }
}
