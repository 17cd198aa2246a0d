package cmr.lib.data;

/**
 * Checked error of every data reader and accessor method.
 */
public class DataException extends Exception {
  public DataException(String message) {
    super(message);
  }

  public DataException(String message, Throwable cause) {
    super(message, cause);
  }
}
