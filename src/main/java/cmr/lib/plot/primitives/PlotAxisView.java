package cmr.lib.plot.primitives;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

/**
 * Base of the views that draw an axis along one side of a panel's plot area. Side codes:
 * 1 left, 0 right, 3 bottom, 2 top. The inner gap lies between the plot area and the axis
 * line, the outer gap between the view and the panel edge (pixels).
 */
public abstract class PlotAxisView {
  /** Length of the tick marks, pixels. */
  static final int TICK = 5;
  final PlotPanel panel;
  final PlotAxis axis;
  final int side;
  float outerGap = 4;
  float innerGap = 0;

  PlotAxisView(PlotPanel panel, PlotAxis axis, int side) {
    this.panel = panel;
    this.axis = axis;
    this.side = side;
  }

  public void setOuterBorderGap(float gap) {
    outerGap = gap;
    panel.revalidate();
  }

  public void setInnerBorderGap(float gap) {
    innerGap = gap;
    panel.revalidate();
  }

  /** The depth in pixels of the margin the view needs beside the plot area. */
  abstract int thickness(FontMetrics fm);

  /** Draws the view beside the plot area, both in panel coordinates. */
  abstract void paint(Graphics2D g, Rectangle plot);

  boolean isHorizontal() {return side >= 2;}

  /** 1 when the outward direction is to the right or down, -1 when left or up. */
  int outward() {return side == 0 || side == 3 ? 1 : -1;}

  /** Draws the axis line and returns its position across the axis (x or y). */
  float drawLine(Graphics2D g, Rectangle plot) {
    float e = outward() > 0 ? (isHorizontal() ? plot.y + plot.height : plot.x + plot.width) + innerGap
                            : (isHorizontal() ? plot.y : plot.x) - 1 - innerGap;
    if (isHorizontal()) g.draw(new Line2D.Float(plot.x, e, plot.x + plot.width - 1, e));
    else g.draw(new Line2D.Float(e, plot.y, e, plot.y + plot.height - 1));
    return e;
  }

  /** The displayed range of the axis in the panel's region. */
  double[] range() {
    return panel.region().range(axis);
  }

  /** Position of a value along the plot area, in panel coordinates. */
  float position(Rectangle plot, double v) {
    return (float) ((isHorizontal() ? plot.x : plot.y) + panel.region().toPixel(axis, v));
  }

  /**
   * A tick at p on the horizontal axis line at e, pointing along o (+1 down, -1 up), with its label s
   * centred beyond it and kept inside the panel.
   */
  void horizontalTick(Graphics2D g, FontMetrics fm, float p, float e, float o, String s) {
    float w = fm.stringWidth(s), l = e + o * (TICK + 2);
    g.draw(new Line2D.Float(p, e, p, e + o * TICK));
    g.drawString(s, Math.max(0, Math.min(p - w / 2, panel.getWidth() - w)), o > 0 ? l + fm.getAscent() : l - fm.getDescent());
  }

  /** At most about n "nice" values inside [lo, hi], computed so that they print exactly. */
  static double[] ticks(double lo, double hi, int n) {
    if (lo > hi) return ticks(hi, lo, n);
    double step = PlotUtilities.getFloor((hi - lo) / Math.max(n, 1));
    if (!(step > 0) || Double.isInfinite(step)) return new double[0];
    int e = (int) Math.floor(Math.log10(step) + 1e-9);
    double m = Math.round(step / Math.pow(10, e));
    // The step of the next size (1, 2, 5, 10 ...) when the floor gives too many ticks.
    if ((hi - lo) / step > Math.max(n, 1) + 0.5) {
      m = m == 2 ? 5 : 2 * m;
      if (m == 10) {
        m = 1;
        e++;
      }
      step = m * Math.pow(10, e);
    }
    long k0 = (long) Math.ceil(lo / step - 1e-9), k1 = (long) Math.floor(hi / step + 1e-9);
    if (k1 < k0 || k1 - k0 > 1000) return new double[0];
    double[] t = new double[(int) (k1 - k0 + 1)];
    for (int k = 0; k < t.length; k++) {
      t[k] = e < 0 ? (k0 + k) * m / Math.pow(10, -e) : (k0 + k) * m * Math.pow(10, e);
    }
    return t;
  }
}
