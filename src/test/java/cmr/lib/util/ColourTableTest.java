package cmr.lib.util;

import static org.junit.Assert.*;

import java.awt.Color;
import java.util.Arrays;

import org.junit.Test;

public class ColourTableTest {
  @Test
  public void namedTablesRunBetweenTheirEndColoursAndReverse() {
    String[] names = ColourTable.getColourTableNames();
    assertTrue(Arrays.asList(names).contains("Purple to Red"));
    ColourTable t = new ColourTable("Purple to Red");
    Color purple = new Color(0x800080), red = Color.red;
    assertEquals(purple, t.getColour(0, false));
    assertEquals(red, t.getColour(1, false));
    assertEquals(red, t.getColour(0, true));
    assertEquals(purple, t.getColour(1.5, true));
    assertEquals(red, t.getColour(7, false));
    assertEquals(new Color(0x808080), new ColourTable("Grey Scale").getColour(0.5, false));
    // An unknown name falls back on the default table.
    assertEquals(purple, new ColourTable("no such table").getColour(0, false));
    for (String n : names)
      assertNotEquals(n, new ColourTable(n).getColour(0, false), new ColourTable(n).getColour(1, false));
  }
}
