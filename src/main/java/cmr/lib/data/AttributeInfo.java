package cmr.lib.data;

/**
 * One attribute: its name and value. Text is a String, one number a boxed Number of the
 * attribute's type, several numbers a primitive array.
 */
public class AttributeInfo {
  public String name;
  public Object data;

  public AttributeInfo(String name, Object data) {
    this.name = name;
    this.data = data;
  }

  /** The attribute of {@code atts} named exactly {@code name}; null if none or if atts is null. */
  public static AttributeInfo getAttribute(AttributeInfo[] atts, String name) {
    if (atts != null)
      for (AttributeInfo a : atts)
        if (a.name.equals(name)) return a;
    return null;
  }
}
