package cmr.lib.containers;

import java.lang.reflect.Array;

/**
 * One record of one or more variables (components) sharing one shape; the subclass gives the rank.
 */
public abstract class DataContainer {
  final int[] shape;
  private final DataComponent[] components;

  DataContainer(Object[] data, double[] fills, int[] shape) {
    this.shape = shape;
    components = new DataComponent[data.length];
    for (int c = 0; c < data.length; c++)
      components[c] = shape.length == 1 ? new DataComponent1D(data[c], shape, fills[c])
          : shape.length == 2 ? new DataComponent2D(data[c], shape, fills[c])
          : new DataComponent3D(data[c], shape, fills[c]);
  }

  /**
   * A container of rank shape.length (1 to 3) over the arrays data (one per component, of any
   * primitive element type, shaped as shape); raw values equal to fills[c] read as NaN.
   */
  public static DataContainer create(Object[] data, double[] fills, int[] shape) {
    switch (shape.length) {
      case 1: return new Data1D(data, fills, shape);
      case 2: return new Data2D(data, fills, shape);
      case 3: return new Data3D(data, fills, shape);
      default: throw new IllegalArgumentException("Rank " + shape.length + " is not supported");
    }
  }

  /** A container of zero-filled arrays; type 1 (the only code used) is double storage. */
  static DataContainer blank(int nComponents, int type, int... shape) {
    if (type != 1) throw new IllegalArgumentException("Element type " + type + " is not supported");
    Object[] data = new Object[nComponents];
    double[] fills = new double[nComponents];
    for (int c = 0; c < nComponents; c++) {
      data[c] = Array.newInstance(double.class, shape);
      fills[c] = Double.NaN;
    }
    return create(data, fills, shape);
  }

  public int rank() {
    return shape.length;
  }

  public int numberComponents() {
    return components.length;
  }

  public DataComponent getComponent(int k) {
    return components[k];
  }

  /** Component values as a fresh double array, unscaled; fill values become NaN. */
  public double[] getDouble1D(int component) {
    return (double[]) components[component].raw();
  }

  public double[][] getDouble2D(int component) {
    return (double[][]) components[component].raw();
  }

  public double[][][] getDouble3D(int component) {
    return (double[][][]) components[component].raw();
  }
}
