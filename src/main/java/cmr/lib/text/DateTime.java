package cmr.lib.text;

/**
 * Conversion of time values between "<unit> since <date>" units.
 */
public class DateTime {
  private DateTime() {}

  /**
   * Converts a value between units by wall-clock arithmetic between their reference dates: a zone
   * suffix is ignored, so the result stays in the zone of fromUnits (callers subtract
   * ISODateFormat.getTimeZoneOffset to reach UTC). Invalid units give an IllegalArgumentException.
   */
  public static double convertTime(double value, String fromUnits, String toUnits, ISODateFormat format) {
    return convertTimes(new double[] {value}, fromUnits, toUnits, format)[0];
  }

  /** Converts every value as convertTime does, into a new array. */
  public static double[] convertTimes(double[] values, String fromUnits, String toUnits, ISODateFormat format) {
    double[] from = units(fromUnits, format), to = units(toUnits, format);
    double[] result = new double[values.length];
    for (int i = 0; i < values.length; i++)
      result[i] = (from[1] + values[i] * from[0] - to[1]) / to[0];
    return result;
  }

  private static double[] units(String units, ISODateFormat format) {
    double[] p = format.parse(units);
    if (p == null) throw new IllegalArgumentException("Invalid time units '" + units + "'.");
    return p;
  }
}
