package cmr.lib.geom;

/**
 * A grid given by explicit 2-D node coordinates x[j][i], y[j][i]; NaN nodes are allowed.
 */
public class GeoNumericalGrid extends GeoGrid {

  public GeoNumericalGrid(double[][] x, double[][] y) {
    super(x, y);
  }
}
