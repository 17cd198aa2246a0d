package cmr.lib.coast;

/**
 * Picks a coastline reader for a file.
 */
public class CoastUtilities {

  /** A reader for a ".cst" or ".coast" file, or null when the file type is not recognised. */
  public static CoastlineReader getCoastlineReader(String fileName) {
    String name = fileName.toLowerCase();
    return name.endsWith(".cst") || name.endsWith(".coast") ? new SimpleCoastlineReader(fileName) : null;
  }
}
