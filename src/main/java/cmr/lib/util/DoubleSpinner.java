/*
 * A floating-point NumberSpinner built with step 0, so it has no arrow buttons; values are shown
 * through Formatting.convert and clamped to the set bounds.
 */
package cmr.lib.util;

import cmr.lib.text.Formatting;

/**
 * A floating-point entry field.
 */
public class DoubleSpinner extends NumberSpinner {

  public DoubleSpinner(double initialValue, int columns, String toolTip) {
    super(initialValue, columns, toolTip, 0);
  }

  String format(double v) {
    return Formatting.convert(v);
  }

  public void setMinimumValue(double min) {minimum = min;}
  public void setMaximumValue(double max) {maximum = max;}
  public double getValue() {return value;}
}
