package cmr.lib.plot.primitives;

import cmr.lib.text.Formatting;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A colour bar showing a colour axis: the title, a bar shaded from the lower to the upper end
 * of the axis, and numbers at nice values below it. It is docked at the given location and
 * redraws when the axis changes.
 */
public class ColourBarKey extends PlotKey {
  private static final int BAR = 12;
  private final String title;
  private final ColourAxis axis;

  public ColourBarKey(String title, ColourAxis axis, int location) {
    this.title = title;
    this.axis = axis;
    setDockedLocation(location);
    setDocked(true);
    axis.addPropertyChangeListener(e -> repaint());
  }

  public ColourAxis getColourAxis() {return axis;}

  public Dimension getPreferredSize() {
    FontMetrics fm = getFontMetrics(getFont());
    return new Dimension(0, 2 * fm.getHeight() + BAR + PlotAxisView.TICK + 6);
  }

  protected void paintComponent(Graphics g) {
    FontMetrics fm = g.getFontMetrics();
    int w = getWidth(), x0 = w / 10, bw = w - 2 * x0, y0 = fm.getHeight() + 2;
    g.setColor(Color.black);
    g.drawString(title, (w - fm.stringWidth(title)) / 2, fm.getAscent());
    AxisExtent e = axis.getAxisExtent();
    double lo = e.getLower(), span = e.getUpper() - lo;
    for (int i = 0; i < bw; i++) {
      Color c = axis.getColour(lo + span * (i + 0.5) / bw);
      if (c == null) continue;
      g.setColor(c);
      g.fillRect(x0 + i, y0, 1, BAR);
    }
    g.setColor(Color.black);
    g.drawRect(x0, y0, bw - 1, BAR);
    int y1 = y0 + BAR;
    for (double v : PlotAxisView.ticks(lo, lo + span, Math.max(bw / 80, 1))) {
      int x = x0 + (int) Math.round((v - lo) / span * (bw - 1));
      String s = Formatting.convert(v);
      g.drawLine(x, y1, x, y1 + PlotAxisView.TICK);
      g.drawString(s, x - fm.stringWidth(s) / 2, y1 + PlotAxisView.TICK + 1 + fm.getAscent());
    }
  }
}
