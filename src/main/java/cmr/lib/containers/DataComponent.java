package cmr.lib.containers;

import java.lang.reflect.Array;

/**
 * The values of one variable in one record: an array of the stored element type, outermost
 * dimension first.
 */
public abstract class DataComponent {
  private final Object data;
  private final int[] shape;
  private final double fill;

  DataComponent(Object data, int[] shape, double fill) {
    this.data = data;
    this.shape = shape;
    this.fill = fill;
  }

  /** The live stored array (not a copy). */
  public Object getData() {
    return data;
  }

  /** Raw values as double; fill values become NaN. */
  Object raw() {
    return toDouble(1, 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NaN);
  }

  /**
   * A fresh double array of raw * scale + offset, NaN where the raw value equals missing or the
   * fill value or lies outside [validMin, validMax].
   */
  Object toDouble(double scale, double offset, double validMin, double validMax, double missing) {
    Object out = Array.newInstance(double.class, shape);
    copy(data, out, scale, offset, validMin, validMax, missing);
    return out;
  }

  private void copy(Object src, Object dst, double scale, double offset, double validMin,
      double validMax, double missing) {
    if (dst instanceof double[]) {
      double[] d = (double[]) dst;
      for (int i = 0; i < d.length; i++) {
        double raw = Array.getDouble(src, i);
        d[i] = raw == missing || raw == fill || raw < validMin || raw > validMax ? Double.NaN
            : raw * scale + offset;
      }
    } else {
      for (int i = Array.getLength(dst) - 1; i >= 0; i--)
        copy(Array.get(src, i), Array.get(dst, i), scale, offset, validMin, validMax, missing);
    }
  }
}
