package cmr.lib.plot.primitives;

import cmr.lib.text.Formatting;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

/**
 * A labelled axis view: the axis line, tick marks at nice values with their numbers, and a
 * title (turned upright beside a vertical axis).
 */
public class StandardAxisView extends PlotAxisView {
  private String title = null;

  /** The style (2 for horizontal and 3 for vertical axes in this program) selects nothing. */
  public StandardAxisView(PlotPanel panel, PlotAxis axis, int style, int side) {
    super(panel, axis, side);
  }

  public void setTitle(String title) {
    this.title = title;
    panel.revalidate();
  }

  int thickness(FontMetrics fm) {
    int labels = isHorizontal() ? fm.getAscent() : labelWidth(fm);
    int t = (title == null || title.length() == 0) ? 0 : 2 + fm.getHeight();
    return (int) Math.ceil(innerGap + 1 + TICK + 2 + labels + t + outerGap);
  }

  /** Room for the widest label, at least that of "-00000.0". */
  private int labelWidth(FontMetrics fm) {
    int w = fm.stringWidth("-00000.0");
    double[] r = range();
    for (double v : ticks(r[0], r[1], 2)) w = Math.max(w, fm.stringWidth(Formatting.convert(v)));
    return w;
  }

  void paint(Graphics2D g, Rectangle plot) {
    g.setColor(Color.black);
    FontMetrics fm = g.getFontMetrics();
    float e = drawLine(g, plot), o = outward();
    double[] r = range();
    int n = isHorizontal() ? plot.width / 100 : plot.height / 30;
    for (double v : ticks(r[0], r[1], n)) {
      float p = position(plot, v);
      String s = Formatting.convert(v);
      if (isHorizontal()) {
        horizontalTick(g, fm, p, e, o, s);
      } else {
        float w = fm.stringWidth(s), l = e + o * (TICK + 2);
        g.draw(new Line2D.Float(e, p, e + o * TICK, p));
        g.drawString(s, o > 0 ? l : l - w, p + fm.getAscent() / 2f - 1);
      }
    }
    if (title == null || title.length() == 0) return;
    float tw = fm.stringWidth(title);
    if (isHorizontal()) {
      float y = e + o * (TICK + 4 + fm.getAscent());
      g.drawString(title, plot.x + (plot.width - tw) / 2, o > 0 ? y + fm.getAscent() : y - fm.getDescent());
    } else {
      float x = e + o * (TICK + 4 + labelWidth(fm)) + (o > 0 ? fm.getAscent() : -fm.getDescent());
      Graphics2D tg = (Graphics2D) g.create();
      tg.translate(x, plot.y + (plot.height + tw) / 2);
      tg.rotate(-Math.PI / 2);
      tg.drawString(title, 0, 0);
      tg.dispose();
    }
  }
}
