package cmr.lib.geom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Cell corners derived from cell centres, as the map layer builds its grids.
 */
public class GridUtilitiesTest {

  @Test
  public void cornersLieHalfWayAndSkipNaNCentres() {
    double nan = Double.NaN;
    double[][] cx = {{0, 1, 2}, {0, 1, 2}}, cy = {{10, 10, 10}, {12, nan, 12}};
    double[][] x = new double[3][4], y = new double[3][4];
    GridUtilities.centreToCorner(cx, cy, x, y);
    // Interior corners are means of their centres, edge corners extrapolated.
    assertArrayEquals(new double[] {-0.5, 0.5, 1.5, 2.5}, x[2], 1e-12);
    assertEquals(9, y[0][0], 1e-12);
    // A corner beside the NaN centre averages the other three; edge corners keep extrapolating.
    assertArrayEquals(new double[] {11, 32 / 3.0, 32 / 3.0, 11}, y[1], 1e-12);
    double[][] none = new double[2][2];
    GridUtilities.centreToCorner(new double[][] {{nan}}, new double[][] {{nan}}, none, none);
    assertEquals(nan, none[1][1], 0);
  }
}
