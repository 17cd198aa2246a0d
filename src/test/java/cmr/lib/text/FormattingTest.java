/*
 * Checks that convert prints doubles compactly, dropping a trailing ".0" and rounding these cases
 * to six significant digits, and that the printed text parses back to the expected value.
 */
package cmr.lib.text;

import static org.junit.Assert.*;

import org.junit.Test;

public class FormattingTest {
  @Test
  public void valuesPrintCompactlyAndParseBack() {
    String[][] cases = {{"10", "10"}, {"5.0", "5"}, {"-20", "-20"}, {"0.5", "0.5"}, {"0.05", "0.05"},
      {"0.1", "0.1"}, {"-3.25", "-3.25"}, {"147.1234567", "147.123"}, {"512345.678", "512346"},
      {"0.30000000000000004", "0.3"}, {"1.5e-7", "1.5E-7"}, {"NaN", "NaN"}};
    for (String[] c : cases) {
      String s = Formatting.convert(Double.parseDouble(c[0]));
      assertEquals(c[0], c[1], s);
      assertEquals(Double.parseDouble(c[1]), Double.valueOf(s), 0);
    }
  }
}
