package cmr.apps.olive.pending;

import cmr.lib.geom.GeometryException;
import cmr.lib.math.MathException;

/**
 * Class for any interpolator with irregular points.
 *
 */
public abstract class Interpolator2D {
  protected double[] x = null;
  protected double[] y = null;
  protected double[] f = null;

  /**
   * Creates a new interpolator.
   *
   * @param x x coordinates of the points in the grid.
   * @param y y coordinates of the points in the grid.
   * @param f function values. All three arrays must have the same dimension.
   */
  public Interpolator2D(double[] x, double[] y, double[] f) throws MathException {
    // At least three points are needed, and x, y and f must have equal length. The arrays are kept
    // by reference, so later changes by the caller are seen here.
    if(x.length != f.length || y.length != f.length || f.length < 3) throw new MathException("Interpolator2D: could not create");

    this.x = x;
    this.y = y;
    this.f = f;
  }

  /**
   * Creates a new interpolator.
   *
   * @param x x coordinates of the points in the grid.
   * @param y y coordinates of the points in the grid.
   */
  public Interpolator2D(double[] x, double[] y) throws MathException {
    // f stays null until setFunctionValues is called, and it must be set before any value is
    // calculated.
    if(x.length != y.length || x.length < 3) throw new MathException("Interpolator2D: could not create");

    this.x = x;
    this.y = y;
  }

  public void setFunctionValues(double[] f) throws MathException {
    // Only the length is checked against the number of points. The array is kept by reference.
    if(x.length != f.length) throw new MathException("Interpolator2D: wrong number of function values");
    this.f = f;
  }

  /**
   * Returns the function values of the points in the grid.
   */
  public double[] getFunctionValues() {
    return f;
  }

  /**
   * Calculates the interpolated value in the parameter point.
   *
   * @param x x coordinate of the point to check.
   * @param y y coordinate of the point to check.
   */
  public abstract double calculateValue(double x, double y) throws MathException, GeometryException;
}
