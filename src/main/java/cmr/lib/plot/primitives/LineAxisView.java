package cmr.lib.plot.primitives;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A plain axis line along one side of the plot area, with no labels or title.
 */
public class LineAxisView extends PlotAxisView {

  public LineAxisView(PlotPanel panel, PlotAxis axis, int side) {
    super(panel, axis, side);
  }

  int thickness(FontMetrics fm) {
    return (int) Math.ceil(innerGap + 1 + outerGap);
  }

  void paint(Graphics2D g, Rectangle plot) {
    g.setColor(Color.black);
    drawLine(g, plot);
  }
}
