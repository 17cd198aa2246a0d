package cmr.apps.olive.pending;

import cmr.lib.geom.GeoPoint;
import cmr.lib.math.MathException;

/**
 * Inverse distance to a square power interpolator.
 *
 */
public class Interpolator2DInvDistSq extends Interpolator2D {

  /**
   * Creates a new interpolator.
   *
   * @param x x coordinates of the points in the grid.
   * @param y y coordinates of the points in the grid.
   * @param f function values. All three arrays must have the same dimension.
   */
  public Interpolator2DInvDistSq(double[] x, double[] y, double[] f) throws MathException {
    super(x, y, f);
  }

  /**
   * Creates a new interpolator.
   *
   * @param x x coordinates of the points in the grid.
   * @param y y coordinates of the points in the grid.
   */
  public Interpolator2DInvDistSq(double[] x, double[] y) throws MathException {
    super(x, y);
  }

  /**
   * Calculates the interpolated value in the parameter point.
   *
   * @param x x coordinate of the point to check.
   * @param y y coordinate of the point to check.
   */
  public double calculateValue(double x, double y) {
    double wSum = 0.0;
    double fSum = 0.0;

    // Uses every point, so f must hold one value per point.
    for(int i=0; i<f.length; i++) {
      double dist = GeoPoint.distance(x, y, this.x[i], this.y[i]);
      if (dist == 0) return f[i];
      // The weight is 1/d². For example, d = 2 gives 0.25, so nearer points dominate.
      double w = 1.0/dist/dist;
      wSum += w;
      fSum += w*f[i];
    }

    // Dividing by wSum makes this a weighted mean. For example, distances 1 and 2 with values 10
    // and 20 give weights 1 and 0.25, so the result is (10 + 5) / 1.25 = 12.
    return fSum/wSum;
  }
}
