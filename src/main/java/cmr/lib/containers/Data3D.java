package cmr.lib.containers;

/**
 * A rank-3 data container; its components are DataComponent3D.
 */
public class Data3D extends DataContainer {
  Data3D(Object[] data, double[] fills, int[] shape) {
    super(data, fills, shape);
  }

  /** nComponents zero-filled components of shape [n0][n1][n2]; type 1 means double storage. */
  public static Data3D create(int nComponents, int n0, int n1, int n2, int type) {
    return (Data3D) blank(nComponents, type, n0, n1, n2);
  }
}
