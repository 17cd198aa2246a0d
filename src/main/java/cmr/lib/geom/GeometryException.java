package cmr.lib.geom;

/**
 * A checked error in a geometry computation.
 */
public class GeometryException extends Exception {

  public GeometryException(String message) {
    super(message);
  }
}
