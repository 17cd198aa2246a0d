package cmr.lib.text;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser of time units "<unit> since <ISO date>[ <time>][ <zone>]", such as
 * "days since 1990-01-01 00:00:00 +10".
 */
public class ISODateFormat {
  private static final Pattern UNITS = Pattern.compile(
    "\\s*(\\w+)\\s+since\\s+(\\d{1,4})-(\\d{1,2})-(\\d{1,2})"
    + "(?:[T\\s]+(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}(?:\\.\\d*)?))?)?"
    + "\\s*(?:(Z|UTC|GMT)|([+-])(\\d{1,2})(?::(\\d{2})|(\\.\\d+))?)?\\s*",
    Pattern.CASE_INSENSITIVE);

  public ISODateFormat() {}

  /** True when the units are a valid "<unit> since <date>[ <zone>]" time specification. */
  public boolean validate(String units) {
    return parse(units) != null;
  }

  /** The zone written in the units, in seconds east of UTC ("+10:30" gives 37800); 0 without one. */
  public double getTimeZoneOffset(String units) {
    double[] p = parse(units);
    return (p == null) ? 0 : p[2];
  }

  /**
   * Returns {seconds per unit, the reference date as wall-clock seconds since 1970-01-01 00:00:00,
   * zone offset in seconds}, or null for units that are not a valid time specification.
   */
  double[] parse(String units) {
    Matcher m = (units == null) ? null : UNITS.matcher(units);
    if (m == null || !m.matches()) return null;
    double unit = unitSeconds(m.group(1).toLowerCase(Locale.ROOT));
    if (unit == 0) return null;
    double seconds = (m.group(7) == null) ? 0 : Double.parseDouble(m.group(7));
    LocalDateTime ref;
    try {
      ref = LocalDateTime.of(number(m.group(2)), number(m.group(3)), number(m.group(4)),
        number(m.group(5)), number(m.group(6)), 0);
    } catch (RuntimeException e) {
      return null;
    }
    double zone = 0;
    if (m.group(9) != null) {
      zone = 3600 * (number(m.group(10)) + ((m.group(12) == null) ? 0 : Double.parseDouble(m.group(12))))
        + 60 * number(m.group(11));
      if (m.group(9).equals("-")) zone = -zone;
    }
    return new double[] {unit, ref.toEpochSecond(ZoneOffset.UTC) + seconds, zone};
  }

  private static int number(String digits) {
    return (digits == null) ? 0 : Integer.parseInt(digits);
  }

  private static double unitSeconds(String unit) {
    switch (unit) {
      case "s": case "sec": case "secs": case "second": case "seconds": return 1;
      case "min": case "mins": case "minute": case "minutes": return 60;
      case "h": case "hr": case "hrs": case "hour": case "hours": return 3600;
      case "d": case "day": case "days": return 86400;
      default: return 0;
    }
  }
}
