package cmr.lib.math;

/**
 * A numerical setup that cannot be used, such as an interpolator over too few or collinear points.
 */
public class MathException extends Exception {
  public MathException(String message) {
    super(message);
  }
}
