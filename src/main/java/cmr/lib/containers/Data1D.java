package cmr.lib.containers;

/**
 * A rank-1 data container; its components are DataComponent1D.
 */
public class Data1D extends DataContainer {
  Data1D(Object[] data, double[] fills, int[] shape) {
    super(data, fills, shape);
  }
}
