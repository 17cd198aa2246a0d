package cmr.apps.olive.pending;

import cmr.lib.geom.GeometryException;
import cmr.lib.math.MathException;
import cmr.lib.math.NNCoordinates;

/**
 * Natural neighbours 2D interpolator.
 *
 */
public class Interpolator2DNN extends Interpolator2D {
  /**
   * Public so callers can read the coordinates, or overwrite them with stored sets before calling
   * calculateValue(x, y, false).
   */
  public NNCoordinates nnc;

  /**
   * Creates a new interpolator.
   *
   * @param x x coordinates of the points in the grid.
   * @param y y coordinates of the points in the grid.
   * @param f function values. All three arrays must have the same dimension.
   */
  public Interpolator2DNN(double[] x, double[] y, double[] f) throws MathException {
    super(x, y, f);

    nnc = new NNCoordinates();
    // The neighbour structure depends only on the point coordinates, so it is built once here; f
    // can change later without rebuilding it.
    nnc.setGrid(x, y);
  }

  /**
   * Creates a new interpolator.
   *
   * @param x x coordinates of the points in the grid.
   * @param y y coordinates of the points in the grid.
   */
  public Interpolator2DNN(double[] x, double[] y) throws MathException {
    super(x, y);

    nnc = new NNCoordinates();
    nnc.setGrid(x, y);
  }

  /**
   * Calculates the interpolated value in the parameter point.
   *
   * @param x x coordinate of the point to check.
   * @param y y coordinate of the point to check.
   */
  public double calculateValue(double x, double y) throws MathException, GeometryException {
    nnc.calculate(x, y);

    // No neighbours yields NaN. Callers treat NaN as "no value" and skip it.
    if(nnc.n == 0) return Double.NaN;

    double v = 0.0;
    // The result is the sum of the neighbour weights times the function values at those
    // neighbours' point indices.
    for(int i=0; i<nnc.n; i++) v += nnc.values[i]*f[nnc.vertices[i]];

    return v;
  }

  /**
   * Calculates the interpolated value in the parameter point.
   *
   * @param x x coordinate of the point to check.
   * @param y y coordinate of the point to check.
   * @param calculate if true then calculates the natural neighbours coordinates in the point, otherwise it uses the last set of coordinates calculated.

   */
  public double calculateValue(double x, double y, boolean calculate) throws MathException, GeometryException {
    // When calculate is false, x and y are ignored and nnc must already hold the coordinates for
    // the wanted point.
    if(calculate) nnc.calculate(x, y);

    if(nnc.n == 0) return Double.NaN;

    double v = 0.0;
    for(int i=0; i<nnc.n; i++) v += nnc.values[i]*f[nnc.vertices[i]];

    return v;
  }
}
