package cmr.lib.geom;

/**
 * A grid whose nodes are the tensor product of an x vector (one value per column i) and a
 * y vector (one per row j); either may ascend or descend.
 */
public class GeoNumericalRectangularGrid extends GeoNumericalGrid {

  public GeoNumericalRectangularGrid(double[] x, double[] y) {
    super(new double[y.length][x.length], new double[y.length][x.length]);
    for (int j = 0; j < y.length; j++) {
      this.x[j] = x.clone();
      java.util.Arrays.fill(this.y[j], y[j]);
    }
  }
}
