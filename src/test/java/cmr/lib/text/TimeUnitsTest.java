/*
 * Checks how ISODateFormat reads "unit since date" strings, including zone offsets in seconds, and
 * how DateTime converts values between such units and rejects malformed ones.
 */
package cmr.lib.text;

import static org.junit.Assert.*;

import org.junit.Test;

public class TimeUnitsTest {
  static final String EPOCH = "seconds since 1970-01-01 00:00:00";
  static final double DAY = 86400;

  @Test
  public void zoneOffsetIsInSecondsAndLeftOutOfTheConversion() {
    ISODateFormat f = new ISODateFormat();
    String units = "days since 1990-01-01 00:00:00 +10";
    assertTrue(f.validate(units));
    assertEquals(36000, f.getTimeZoneOffset(units), 0);
    // "+10:30" and "+10.5" both mean 10.5 hours, 37800 seconds, and a shortened date and time
    // still parses.
    assertEquals(37800, f.getTimeZoneOffset("hours since 1990-1-1 0:00 +10:30"), 0);
    assertEquals(37800, f.getTimeZoneOffset("hours since 1990-01-01 +10.5"), 0);
    assertEquals(-18000, f.getTimeZoneOffset("hours since 1990-01-01 00:00:00 -5"), 0);
    assertEquals(0, f.getTimeZoneOffset("days since 1990-01-01 00:00:00"), 0);
    // 1970 to 1990 is 7305 days; the +10 zone does not shift the wall-clock result.
    assertEquals((7305 + 1.5) * DAY, DateTime.convertTime(1.5, units, EPOCH, f), 1e-6);
  }

  @Test
  public void unitsAndReferenceDatesConvert() {
    ISODateFormat f = new ISODateFormat();
    // COM times: days since year 0 (proleptic Gregorian); 727929 is 1993-01-01, 8401 days after 1970.
    assertEquals(8401 * DAY, DateTime.convertTime(727929, "days since 0000-01-01 00:00:00", EPOCH, f), 1e-3);
    double[] t = DateTime.convertTimes(new double[] {0, 90}, "minutes since 1970-01-02T06:00:00Z", EPOCH, f);
    // Ninety minutes after 06:00 on the second day is 07:30, one day and 7.5 hours after the
    // epoch.
    assertArrayEquals(new double[] {DAY + 6 * 3600, DAY + 7.5 * 3600}, t, 1e-9);
    // Three days after 1970-01-01 is two days after 1970-01-02.
    assertEquals(2, DateTime.convertTime(DAY * 3, EPOCH, "days since 1970-01-02", f), 1e-12);
  }

  @Test
  public void invalidUnitsAreRejected() {
    ISODateFormat f = new ISODateFormat();
    // Null, a bare unit, a unit without "since", an unknown unit and month 13 all fail validation.
    for (String bad : new String[] {null, "relyr", "days", "fortnights since 1990-01-01", "days since 1990-13-01"})
      assertFalse(bad, f.validate(bad));
    try {
      DateTime.convertTime(1, "metres", EPOCH, f);
      fail();
    } catch (IllegalArgumentException e) {
      // The callers catch it and keep their native times or an empty date.
    }
  }
}
