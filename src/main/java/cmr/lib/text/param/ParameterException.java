package cmr.lib.text.param;

/**
 * A parameter file whose contents do not fit its template: a value given for a parameter of another kind.
 */
public class ParameterException extends Exception {
  public ParameterException(String message) {
    super(message);
  }
}
