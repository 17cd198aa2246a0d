package cmr.lib.util;

import java.util.Properties;

/**
 * Properties with typed getters; a missing or malformed key throws an unchecked exception.
 */
public class TypedProperties extends Properties {

  public String getString(String key) {
    String v = getProperty(key);
    if (v == null) throw new IllegalArgumentException("Missing property " + key);
    return v.trim();
  }

  public int getInteger(String key) {
    return Integer.parseInt(getString(key));
  }
}
