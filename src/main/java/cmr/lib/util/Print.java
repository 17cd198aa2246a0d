package cmr.lib.util;

/**
 * Tells whether this environment lets the program print.
 */
public class Print {
  private Print() {}

  /** False only where a security manager refuses print jobs (as in a browser applet). */
  @SuppressWarnings("removal")
  public static boolean allowPrinting() {
    SecurityManager sm = System.getSecurityManager();
    if (sm == null) return true;
    try {
      sm.checkPermission(new RuntimePermission("queuePrintJob"));
      return true;
    } catch (SecurityException e) {
      return false;
    }
  }
}
