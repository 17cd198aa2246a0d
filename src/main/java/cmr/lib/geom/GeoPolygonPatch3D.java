package cmr.lib.geom;

/**
 * A polygon patch whose polygons each have their own vertical layers, given by layer boundaries.
 */
public class GeoPolygonPatch3D extends GeoPolygonPatch {
  private ZGrid[] zGrids;

  public GeoPolygonPatch3D(GeoPolygon[] polygons, double[][] zBoundaries, boolean positiveDown) {
    super(polygons);
    createZGrids(zBoundaries, positiveDown);
  }

  /**
   * Sets the layers: row b holds polygon b's layer boundaries. Null removes the vertical
   * structure, so the rank becomes 1.
   */
  public void createZGrids(double[][] zBoundaries, boolean positiveDown) {
    if (zBoundaries == null) {
      zGrids = null;
      return;
    }
    zGrids = new ZGrid[zBoundaries.length];
    for (int b = 0; b < zGrids.length; b++) zGrids[b] = new ZGrid(zBoundaries[b], positiveDown);
  }

  /** The layers of one polygon; null for an index without layers. */
  public ZArray getZArray(int box) {
    return zGrids == null || box < 0 || box >= zGrids.length ? null : zGrids[box];
  }

  /** 1 without layers, 2 with them. */
  public int rank() {return zGrids == null ? 1 : 2;}
}
