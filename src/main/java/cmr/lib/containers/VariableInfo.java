package cmr.lib.containers;

import cmr.lib.data.AttributeInfo;
import cmr.lib.data.DimensionInfo;

/**
 * Description of one variable: name, display name, units, non-record dimensions and attributes.
 */
public class VariableInfo implements Cloneable {
  public String name;
  /** Display name: the long_name attribute, else the name. */
  public String descName;
  /** The units attribute, "" when absent. */
  public String units;
  /** Dimensions outermost first, without the record dimension; empty, never null. */
  public DimensionInfo[] dims;
  /** Attributes in file order; null unless requested. */
  public AttributeInfo[] atts;
  /** True when the first dimension is the record dimension. */
  public boolean isRecordVarying;

  /** The attribute named exactly {@code name}, or null. */
  public AttributeInfo getAttribute(String name) {
    return AttributeInfo.getAttribute(atts, name);
  }

  /** A shallow copy. */
  public VariableInfo clone() {
    try {
      return (VariableInfo) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  public String toString() {
    return descName != null ? descName : name;
  }
}
