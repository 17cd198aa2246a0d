/*
 * Checks the interpolators used to contour box-model data. Natural-neighbour interpolation
 * reproduces a linear function inside the hull of its points, gives NaN outside it, and rejects
 * points that all lie on one line. Inverse-distance-squared interpolation returns the data value
 * exactly at a data point. The region-to-grid conversion yields, on average over each box's grid
 * points, that box's value.
 */
package cmr.apps.olive.pending;

import static org.junit.Assert.*;

import cmr.lib.geom.GeoNumericalGrid;
import cmr.lib.geom.GeoPolygon;
import cmr.lib.geom.GeoPolygonPatch3D;
import cmr.lib.geom.GridOutOfBoundsException;
import cmr.lib.math.MathException;
import org.junit.Test;

/** The interpolators the map uses to contour box-model data. */
public class InterpolatorTest {
  /**
   * The four corners of the rectangle 0..4 by 0..3, plus three points inside it, so the hull is
   * that rectangle.
   */
  private static final double[] X = {0, 4, 4, 0, 1.5, 2.5, 3}, Y = {0, 0, 3, 3, 1, 2, 0.5};

  private static double linear(double x, double y) {return 3 + 2 * x - y;}

  @Test
  public void naturalNeighbourReproducesLinearFunctionInsideHull() throws Exception {
    double[] f = new double[X.length];
    for (int i = 0; i < f.length; i++) f[i] = linear(X[i], Y[i]);
    Interpolator2DNN nn = new Interpolator2DNN(X, Y, f);
    // All query points are inside the hull; (1.5, 1) is itself a data point and (3.9, 0.1) lies
    // near a corner.
    for (double[] p : new double[][] {{2, 1.5}, {0.3, 2.7}, {3.9, 0.1}, {1.5, 1}})
      assertEquals(linear(p[0], p[1]), nn.calculateValue(p[0], p[1]), 1e-9);
    // x = 5 is beyond the rectangle's east edge at x = 4, so there is no value there.
    assertTrue(Double.isNaN(nn.calculateValue(5, 1)));
    // Points on one line have no triangulation.
    assertThrows(MathException.class, () -> new Interpolator2DNN(new double[] {0, 1, 2}, new double[] {0, 1, 2}));
  }

  @Test
  public void inverseDistanceGivesDataValueAtDataPoint() throws Exception {
    Interpolator2DInvDistSq idw = new Interpolator2DInvDistSq(X, Y, new double[] {1, 2, 3, 4, 5, 6, 7});
    // (2.5, 2) is data point 5, whose value is 6; a tolerance of 0 demands the exact data value.
    assertEquals(6, idw.calculateValue(2.5, 2), 0);
    assertEquals(1, idw.calculateValue(0, 0), 0);
  }

  private static GeoPolygon box(double x0, double y0, double x1, double y1) {
    return new GeoPolygon(new double[] {x0, x1, x1, x0}, new double[] {y0, y0, y1, y1}, 4);
  }

  @Test
  public void polygonPatchBecomesGridValues() throws Exception {
    GeoPolygon[] boxes = {box(0, 0, 1, 1), box(1, 0, 2, 1), box(0, 1, 2, 2)};
    GeoNumericalGrid grid = PolygonizedRegionToNumericalGrid.createNumericalGrid(box(0, 0, 2, 2), 21, 21);
    double[] value = {10, 20, 40};
    PolygonizedRegionToNumericalGrid pr = new PolygonizedRegionToNumericalGrid(
        new GeoPolygonPatch3D(boxes, null, false), grid, value);
    pr.convert(true);
    // The mean interpolated value over the grid points in each box is that box's value.
    double[] sum = new double[3], count = new double[3];
    double[][] x = grid.getXCoords(), y = grid.getYCoords(), v = pr.getValues();
    for (int j = 0; j < x.length; j++)
      for (int i = 0; i < x[j].length; i++) {
        try {
          // Grid points outside every box throw and are skipped. NaN values are left out of the
          // means too.
          int b = pr.polygonPatch.XYtoI(x[j][i], y[j][i]);
          if (!Double.isNaN(v[j][i])) {sum[b] += v[j][i]; count[b]++;}
        } catch (GridOutOfBoundsException e) {
        }
      }
    for (int b = 0; b < 3; b++) assertEquals(value[b], sum[b] / count[b], 1e-6);
    // Natural neighbours need three boxes: a two-box patch cannot be interpolated.
    assertThrows(MathException.class, () -> new PolygonizedRegionToNumericalGrid(
        new GeoPolygonPatch3D(new GeoPolygon[] {boxes[0], boxes[1]}, null, false), grid, new double[] {1, 2}));
  }
}
