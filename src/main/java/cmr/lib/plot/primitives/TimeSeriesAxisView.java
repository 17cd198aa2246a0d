package cmr.lib.plot.primitives;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A horizontal axis view of a time axis, with ticks at whole calendar steps (minutes to
 * centuries) labelled as dates: the label of a value x is the UTC date of x minus the axis's
 * time-zone offset.
 */
public class TimeSeriesAxisView extends PlotAxisView {
  /** Calendar fields from the largest down, and the steps tried, as field and amount. */
  private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
    Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
  private static final int[][] STEPS = {{4, 1}, {4, 5}, {4, 15}, {4, 30}, {3, 1}, {3, 2}, {3, 3},
    {3, 6}, {3, 12}, {2, 1}, {2, 2}, {2, 7}, {2, 14}, {1, 1}, {1, 3}, {1, 6}, {0, 1}, {0, 2},
    {0, 5}, {0, 10}, {0, 20}, {0, 50}, {0, 100}};
  /** Approximate seconds of one unit of each field. */
  private static final double[] SECONDS = {365.25 * 86400, 30.4 * 86400, 86400, 3600, 60};
  private static final String[] FORMATS = {"yyyy", "MMM yyyy", "dd MMM", "dd MMM HH:mm", "HH:mm"};

  public TimeSeriesAxisView(PlotPanel panel, TimeAxis axis, int side) {
    super(panel, axis, side);
  }

  int thickness(FontMetrics fm) {
    return (int) Math.ceil(innerGap + 1 + TICK + 2 + fm.getHeight() + outerGap);
  }

  void paint(Graphics2D g, Rectangle plot) {
    g.setColor(Color.black);
    FontMetrics fm = g.getFontMetrics();
    float e = drawLine(g, plot), o = outward();
    double[] r = range();
    double lo = Math.min(r[0], r[1]), hi = Math.max(r[0], r[1]);
    double offset = ((TimeAxis) axis).getTimeZoneOffset();
    int[] step = STEPS[STEPS.length - 1];
    for (int[] s : STEPS) {
      if (SECONDS[s[0]] * s[1] >= (hi - lo) / Math.max(plot.width / 100, 1)) {
        step = s;
        break;
      }
    }
    SimpleDateFormat df = new SimpleDateFormat(FORMATS[step[0]]);
    df.setTimeZone(TimeZone.getTimeZone("UTC"));
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.setTimeInMillis((long) Math.floor((lo - offset) * 1000));
    int f = FIELDS[step[0]], base = f == Calendar.DAY_OF_MONTH ? 1 : 0;
    for (int k = step[0] + 1; k < FIELDS.length; k++) c.set(FIELDS[k], FIELDS[k] == Calendar.DAY_OF_MONTH ? 1 : 0);
    c.set(f, base + (c.get(f) - base) / step[1] * step[1]);
    for (int n = 0; n < 1000 && c.getTimeInMillis() / 1000.0 + offset <= hi; n++, c.add(f, step[1])) {
      double t = c.getTimeInMillis() / 1000.0 + offset;
      if (t < lo) continue;
      horizontalTick(g, fm, position(plot, t), e, o, df.format(c.getTime()));
    }
  }
}
