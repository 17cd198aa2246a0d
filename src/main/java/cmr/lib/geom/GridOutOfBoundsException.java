package cmr.lib.geom;

/**
 * A point lies outside every cell or polygon of a geometry.
 */
public class GridOutOfBoundsException extends GeometryException {

  public GridOutOfBoundsException(String message) {
    super(message);
  }
}
