/*
 * Checks that strings such as "Mercator 120" and "amg, 55" parse to the matching projection, that
 * inverse undoes forward within 1e-7 degrees, and that an unknown name, a missing zone or a
 * fractional zone throws ParseException.
 */
package cmr.lib.proj;

import static org.junit.Assert.*;

import java.text.ParseException;
import org.junit.Test;

public class MapProjectionTest {

  private static void roundTrip(MapProjection p, double lon, double lat) {
    EastNorth en = new EastNorth();
    p.forward(new LatLong(lon, lat), en);
    // LatLong takes longitude first, read back with getX.
    LatLong ll = new LatLong(0, 0);
    p.inverse(en, ll);
    assertEquals(lon, ll.getX(), 1e-7);
    assertEquals(lat, ll.getY(), 1e-7);
  }

  @Test
  public void specsParseAndProjectionsInvert() throws ParseException {
    MapProjection m = MapProjection.getProjection("Mercator 120");
    assertTrue(m instanceof Mercator);
    roundTrip(m, 150.5, -38.2);
    MapProjection amg = MapProjection.getProjection("amg, 55");
    assertTrue(amg instanceof AMG);
    roundTrip(amg, 144.75, -38.16666);
    // The central meridian of zone 55 is 147 E: there the easting is the false easting.
    EastNorth en = new EastNorth();
    amg.forward(new LatLong(147, -30), en);
    assertEquals(500000, en.getX(), 1e-6);
    for (String bad : new String[] {"lambert 120", "amg", "amg 55.5"}) {
      try {
        MapProjection.getProjection(bad);
        fail(bad);
      } catch (ParseException e) {
      }
    }
  }
}
