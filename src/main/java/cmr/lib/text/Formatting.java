package cmr.lib.text;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Compact number text for readouts, labels and text fields, readable back by Double.valueOf.
 */
public class Formatting {
  private Formatting() {}

  /**
   * Whole values print without a decimal part ("10"); others with six significant digits (all
   * digits of the whole part kept) and no trailing zeros ("0.05", "147.123"); tiny values in
   * exponent form ("1.5E-7").
   */
  public static String convert(double value) {
    if (Double.isNaN(value) || Double.isInfinite(value)) return Double.toString(value);
    if (value == Math.rint(value) && Math.abs(value) < 1e15) return Long.toString((long) value);
    BigDecimal d = new BigDecimal(value);
    if (Math.abs(value) < 1) return d.round(new MathContext(6)).stripTrailingZeros().toString();
    int wholeDigits = d.precision() - d.scale();
    return d.setScale(Math.max(0, 6 - wholeDigits), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
  }
}
