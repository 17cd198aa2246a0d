package cmr.lib.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An indexed set of polygons (box-model geometry); data has one row per polygon.
 */
public class GeoPolygonPatch extends Geometry {
  private List<GeoPolygon> polygons = new ArrayList<>();

  GeoPolygonPatch(GeoPolygon[] polygons) {
    setPolygons(polygons);
  }

  /** An independent copy: removing a polygon from it leaves other unchanged. */
  public GeoPolygonPatch(GeoPolygonPatch other) {
    polygons.addAll(other.polygons);
  }

  /** Replaces the polygons; null leaves the patch empty. */
  protected void setPolygons(GeoPolygon[] polygons) {
    this.polygons = new ArrayList<>(polygons == null ? List.of() : Arrays.asList(polygons));
  }

  /** Union extent of all polygons. */
  public GeoExtent getExtent() {
    double[][] x = new double[polygons.size()][], y = new double[x.length][];
    for (int k = 0; k < x.length; k++) {
      x[k] = polygons.get(k).xs();
      y[k] = polygons.get(k).ys();
    }
    return GeoExtent.of(x, y);
  }

  public int XYtoI(GeoPoint p) throws GridOutOfBoundsException {
    return XYtoI(p.getX(), p.getY());
  }

  /** The index of the first polygon containing (x, y). */
  public int XYtoI(double x, double y) throws GridOutOfBoundsException {
    for (int k = 0; k < polygons.size(); k++) {
      if (polygons.get(k).contains(x, y)) return k;
    }
    throw new GridOutOfBoundsException("(" + x + ", " + y + ") is outside every polygon");
  }

  /** 1: no vertical structure. */
  public int rank() {return 1;}

  public int numberPolygons() {return polygons.size();}

  public GeoPolygon getPolygon(int i) {return polygons.get(i);}

  public void removePolygon(int i) {polygons.remove(i);}

  /** The centre of polygon i. */
  public GeoPoint ItoXY(int i) {return polygons.get(i).calculateCenter();}
}
