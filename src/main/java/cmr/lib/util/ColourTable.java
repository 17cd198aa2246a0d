package cmr.lib.util;

import java.awt.Color;

/**
 * A named colour ramp: colours interpolated linearly between a table's control colours.
 */
public class ColourTable {
  private static final String[] NAMES = {"Purple to Red", "Blue to Red", "Rainbow", "Grey Scale"};
  /** Control colours (RGB) of each named table, from the low end to the high end. */
  private static final int[][] RAMPS = {
    {0x800080, 0x0000ff, 0x00ffff, 0x00ff00, 0xffff00, 0xff0000},
    {0x0000ff, 0xffffff, 0xff0000},
    {0xff0000, 0xff8000, 0xffff00, 0x00ff00, 0x0000ff, 0x8000ff},
    {0x000000, 0xffffff}
  };

  private int[] ramp;

  /** Looks up the named table; an unknown name gives the first table, "Purple to Red". */
  public ColourTable(String name) {
    int k = 0;
    for (int i = 0; i < NAMES.length; i++) if (NAMES[i].equals(name)) k = i;
    ramp = RAMPS[k];
  }

  public static String[] getColourTableNames() {
    return NAMES.clone();
  }

  /**
   * The colour at the fraction (0 low end, 1 high end, clamped) along the table, read from the
   * other end when inverted.
   */
  public Color getColour(double fraction, boolean inverted) {
    double f = Math.min(1, Math.max(0, inverted ? 1 - fraction : fraction)) * (ramp.length - 1);
    int i = Math.min((int) f, ramp.length - 2);
    double t = f - i;
    int a = ramp[i], b = ramp[i + 1], rgb = 0;
    for (int shift = 16; shift >= 0; shift -= 8) {
      int ca = (a >> shift) & 0xff, cb = (b >> shift) & 0xff;
      rgb |= (int) Math.round(ca + t * (cb - ca)) << shift;
    }
    return new Color(rgb);
  }
}
