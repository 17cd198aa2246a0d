package cmr.lib.containers;

/**
 * A rank-2 data container; its components are DataComponent2D.
 */
public class Data2D extends DataContainer {
  Data2D(Object[] data, double[] fills, int[] shape) {
    super(data, fills, shape);
  }

  /** nComponents zero-filled components of shape [n0][n1]; type 1 means double storage. */
  public static Data2D create(int nComponents, int n0, int n1, int type) {
    return (Data2D) blank(nComponents, type, n0, n1);
  }
}
