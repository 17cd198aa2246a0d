package cmr.lib.util;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/**
 * Static drawing of text and shapes at fractional pixel positions, in the graphics' current
 * colour, font and paint mode.
 */
public class Draw {
  private Draw() {}

  /** Draws s with its left edge at x and its baseline at y. */
  public static void string(Graphics g, String s, double x, double y) {
    ((Graphics2D) g).drawString(s, (float) x, (float) y);
  }

  /**
   * Draws s aligned on (x, y): xAlign 0 puts the left edge at x, 0.5 the centre, 1 the right edge;
   * yAlign 0 puts the baseline at y, 0.5 the middle of the text, 1 the top of the text.
   */
  public static void string(Graphics g, String s, double x, double y, double xAlign, double yAlign) {
    FontMetrics fm = g.getFontMetrics();
    string(g, s, x - xAlign * fm.stringWidth(s), y + yAlign * (fm.getAscent() - fm.getDescent()));
  }

  /** Filled or outlined rectangle with top-left corner (x, y). */
  public static void rectangle(Graphics g, double x, double y, double width, double height, boolean fill) {
    shape(g, new Rectangle2D.Double(x, y, width, height), fill);
  }

  /** Filled or outlined oval inscribed in the box with top-left corner (x, y). */
  public static void oval(Graphics g, double x, double y, double width, double height, boolean fill) {
    shape(g, new Ellipse2D.Double(x, y, width, height), fill);
  }

  /** Filled or outlined closed polygon through the first n points. */
  public static void polygon(Graphics g, float[] x, float[] y, int n, boolean fill) {
    Path2D.Float p = new Path2D.Float();
    for (int i = 0; i < n; i++) {
      if (i == 0) p.moveTo(x[i], y[i]);
      else p.lineTo(x[i], y[i]);
    }
    p.closePath();
    shape(g, p, fill);
  }

  private static void shape(Graphics g, Shape s, boolean fill) {
    if (fill) ((Graphics2D) g).fill(s);
    else ((Graphics2D) g).draw(s);
  }
}
