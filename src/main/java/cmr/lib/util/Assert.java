package cmr.lib.util;

/**
 * A static assertion that throws an unchecked exception when its condition is false.
 */
public class Assert {

  public static void that(boolean condition) {
    if (!condition) throw new IllegalStateException("Assertion failed");
  }
}
