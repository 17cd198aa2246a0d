package cmr.lib.geom;

/**
 * A horizontal grid with one vertical layer array for the whole grid.
 */
public class GeoGrid3D extends GeoGrid {
  private final GeoGrid grid;
  private final ZArray zArray;

  public GeoGrid3D(GeoGrid horizontal, ZArray vertical) {
    super(horizontal.getXCoords(), horizontal.getYCoords());
    grid = horizontal;
    zArray = vertical;
  }

  public GeoGrid getGrid() {return grid;}
  public ZArray getZArray() {return zArray;}

  /** False: one ZArray describes every column of the grid. */
  public boolean isZDependentOnXY() {return false;}

  public double[][] getXCentres() {return grid.getXCentres();}
  public double[][] getYCentres() {return grid.getYCentres();}
}
