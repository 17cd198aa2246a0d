/*
 * Checks that each grid's index-to-coordinate and coordinate-to-index mappings invert each other,
 * that the validated lookup rejects indexes outside the grid, and that a NaN corner spoils
 * interpolation.
 */
package cmr.lib.geom;

import static org.junit.Assert.*;

import org.junit.Test;

public class GeoGridTest {

  @Test
  public void indexesAndCoordinatesInvertEachOtherInsideTheGrid() {
    // A sheared curvilinear grid and a rectangular one with descending latitudes.
    double[][] x = {{0, 10, 20}, {5, 15, 25}, {10, 20, 30}};
    double[][] y = {{0, 1, 2}, {10, 11, 12}, {20, 21, 22}};
    GeoGrid[] grids = {new GeoNumericalGrid(x, y),
        new GeoNumericalRectangularGrid(new double[] {140, 141, 143}, new double[] {-30, -31, -32})};
    for (GeoGrid g : grids) {
      GeoPoint ij = new GeoPoint(1.25, 0.5);
      GeoPoint xy = g.unvalidatedIJtoXY(ij);
      assertEquals(ij, round(g.XYtoIJ(xy)));
      assertEquals(ij, round(g.unvalidatedXYtoIJ(xy)));
      // Index 2.5 lies past the last row (0 to 2), so XYtoIJ gives null.
      assertNull(g.XYtoIJ(g.unvalidatedIJtoXY(new GeoPoint(2.5, 1))));
    }
    // Index 1.5 falls halfway between 141 and 143, and between -31 and -32.
    assertEquals(new GeoPoint(142, -31.5), grids[1].unvalidatedIJtoXY(new GeoPoint(1.5, 1.5)));
    x[2][2] = Double.NaN;
    assertNull(new GeoNumericalGrid(x, y).unvalidatedIJtoXY(new GeoPoint(1.5, 1.5)));
  }

  private static GeoPoint round(GeoPoint p) {
    // Rounding to nine decimals absorbs floating error left by the inversion.
    return new GeoPoint(Math.round(p.getX() * 1e9) / 1e9, Math.round(p.getY() * 1e9) / 1e9);
  }
}
