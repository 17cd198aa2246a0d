package cmr.lib.util;

/**
 * An integer entry field with up and down arrows.
 */
public class IntegerSpinner extends NumberSpinner {

  public IntegerSpinner(int initialValue, int columns, String toolTip) {
    super(initialValue, columns, toolTip, 1);
  }

  String format(double v) {
    return Integer.toString((int) v);
  }

  /** Rounds typed fractions to whole values. */
  void set(double v) {
    super.set(Math.round(v));
  }

  public void setMinimumValue(int min) {minimum = min;}
  public void setMaximumValue(int max) {maximum = max;}
  /** Shows the value without telling the change listeners. */
  public void setValue(int v) {set(v);}
  public int getValue() {return (int) value;}
}
