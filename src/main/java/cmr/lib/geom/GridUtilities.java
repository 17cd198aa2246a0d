package cmr.lib.geom;

import cmr.lib.plot.primitives.ColourAxis;
import cmr.lib.plot.primitives.PlotRegionGraphics;
import cmr.lib.proj.EastNorth;
import cmr.lib.proj.LatLong;
import cmr.lib.proj.MapProjection;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;

/**
 * Static methods that draw grids (shaded cells, contours, vector arrows) in a plot region, and
 * that derive cell corners from cell centres. Coordinates are region coordinates already; a
 * projection argument is the display projection (null for longitude/latitude).
 */
public class GridUtilities {
  /** Pixels of arrow per unit of scaled speed: 0.5 m/s at scale 1/30 gives 21 pixels as a sqrt arrow. */
  private static final double ARROW_PIXELS = 900;

  /**
   * Fills the [n+1][m+1] corner arrays from [n][m] centres: each corner is the mean of the
   * (up to four) centres around it, the centres beyond the edges being extrapolated linearly;
   * NaN centres are left out of the mean, and a corner with none is NaN.
   */
  public static void centreToCorner(double[][] cx, double[][] cy, double[][] cornerX, double[][] cornerY) {
    corners(cx, cornerX);
    corners(cy, cornerY);
  }

  private static void corners(double[][] c, double[][] out) {
    int n = c.length, m = n == 0 ? 0 : c[0].length;
    for (int j = 0; j <= n; j++) {
      for (int i = 0; i <= m; i++) {
        double sum = 0;
        int count = 0;
        for (int a = j - 1; a <= j; a++) {
          for (int b = i - 1; b <= i; b++) {
            double v = extended(c, a, b, n, m);
            if (!Double.isNaN(v)) {
              sum += v;
              count++;
            }
          }
        }
        out[j][i] = count == 0 ? Double.NaN : sum / count;
      }
    }
  }

  /**
   * The centre (a, b); one beyond an edge it is extrapolated from the nearest edge centre and
   * its inner neighbour (the edge centre itself when that neighbour is NaN or missing).
   */
  private static double extended(double[][] c, int a, int b, int n, int m) {
    int ja = Math.max(0, Math.min(n - 1, a)), ib = Math.max(0, Math.min(m - 1, b));
    double v = c[ja][ib];
    double dj = a != ja && n > 1 ? c[ja][ib] - c[ja + (a < 0 ? 1 : -1)][ib] : 0;
    double di = b != ib && m > 1 ? c[ja][ib] - c[ja][ib + (b < 0 ? 1 : -1)] : 0;
    return v + (Double.isNaN(dj) ? 0 : dj) + (Double.isNaN(di) ? 0 : di);
  }

  /**
   * Fills each cell, the quadrilateral of corners x, y [j..j+1][i..i+1], in the colour axis's
   * colour for data[j][i]; NaN values and cells with a NaN corner stay unfilled.
   */
  public static void drawShadedGrid(Graphics g, PlotRegionGraphics prg, ColourAxis ca, MapProjection proj,
                                    double[][] x, double[][] y, double[][] data) {
    int ny = Math.min(data.length, x.length - 1), nx = ny <= 0 ? 0 : Math.min(data[0].length, x[0].length - 1);
    double[][] sx = new double[ny + 1][nx + 1], sy = new double[ny + 1][nx + 1];
    for (int j = 0; j <= ny; j++) {
      for (int i = 0; i <= nx; i++) {
        GeoPoint p = prg.toScreen(new GeoPoint(x[j][i], y[j][i]));
        sx[j][i] = p.getX();
        sy[j][i] = p.getY();
      }
    }
    Graphics2D g2 = (Graphics2D) g;
    Path2D.Double cell = new Path2D.Double();
    for (int j = 0; j < ny; j++) {
      for (int i = 0; i < nx; i++) {
        Color c = ca.getColour(data[j][i]);
        double s = sx[j][i] + sx[j][i + 1] + sx[j + 1][i + 1] + sx[j + 1][i] + sy[j][i] + sy[j][i + 1] + sy[j + 1][i + 1] + sy[j + 1][i];
        if (c == null || Double.isNaN(s)) continue;
        cell.reset();
        cell.moveTo(sx[j][i], sy[j][i]);
        cell.lineTo(sx[j][i + 1], sy[j][i + 1]);
        cell.lineTo(sx[j + 1][i + 1], sy[j + 1][i + 1]);
        cell.lineTo(sx[j + 1][i], sy[j + 1][i]);
        cell.closePath();
        g2.setColor(c);
        g2.fill(cell);
      }
    }
  }

  /** Strokes the traced contour lines in g's colour. */
  public static void drawContours(Graphics g, PlotRegionGraphics prg, MapProjection proj, Contours[] c) {
    for (Contours k : c) {
      if (k != null) prg.drawPolyline(g, k.x, k.y, k.n);
    }
  }

  /**
   * Draws an arrow from every iSpacing-th column and jSpacing-th row of the centres x, y for
   * the vector (u east, v north), skipping NaN, with the pixel length of drawArrow (or of
   * drawSqrtArrow when sqrt is set). Under a projection the arrows are turned to grid north.
   */
  public static void drawVectorGrid(Graphics g, PlotRegionGraphics prg, MapProjection proj, double[][] x, double[][] y,
                                    double[][] u, double[][] v, double scale, boolean sqrt, int iSpacing, int jSpacing) {
    int is = Math.max(iSpacing, 1), js = Math.max(jSpacing, 1);
    for (int j = 0; j < Math.min(x.length, u.length); j += js) {
      for (int i = 0; i < Math.min(x[j].length, u[j].length); i += is) {
        double uu = u[j][i], vv = v[j][i];
        if (Double.isNaN(uu + vv + x[j][i] + y[j][i])) continue;
        if (proj != null) {
          LatLong ll = new LatLong(0, 0);
          EastNorth north = new EastNorth();
          proj.inverse(new EastNorth(new GeoPoint(x[j][i], y[j][i])), ll);
          proj.forward(new LatLong(ll.getX(), ll.getY() + 1e-3), north);
          double a = Math.atan2(north.getX() - x[j][i], north.getY() - y[j][i]);
          double ru = uu * Math.cos(a) + vv * Math.sin(a);
          vv = vv * Math.cos(a) - uu * Math.sin(a);
          uu = ru;
        }
        GeoPoint p = prg.toScreen(new GeoPoint(x[j][i], y[j][i]));
        arrow(g, p.getX(), p.getY(), uu, vv, scale, sqrt, false);
      }
    }
  }

  /** An arrow for (u east, v north) with its head at pixel (x, y), length speed * scale * 900 pixels. */
  public static void drawArrow(Graphics g, float x, float y, double u, double v, double scale) {
    arrow(g, x, y, u, v, scale, false, true);
  }

  /** As drawArrow with length sqrt(speed) * scale * 900 pixels. */
  public static void drawSqrtArrow(Graphics g, float x, float y, double u, double v, double scale) {
    arrow(g, x, y, u, v, scale, true, true);
  }

  private static void arrow(Graphics g, double x, double y, double u, double v, double scale, boolean sqrt, boolean headAt) {
    double speed = Math.hypot(u, v);
    if (!(speed > 0)) return;
    double len = (sqrt ? Math.sqrt(speed) : speed) * scale * ARROW_PIXELS;
    double dx = u / speed * len, dy = -v / speed * len;
    double x0 = headAt ? x - dx : x, y0 = headAt ? y - dy : y, x1 = x0 + dx, y1 = y0 + dy;
    double h = Math.max(2, Math.min(6, len / 3)), a = Math.atan2(dy, dx);
    Path2D.Double p = new Path2D.Double();
    p.moveTo(x0, y0);
    p.lineTo(x1, y1);
    p.moveTo(x1 - h * Math.cos(a - 0.45), y1 - h * Math.sin(a - 0.45));
    p.lineTo(x1, y1);
    p.lineTo(x1 - h * Math.cos(a + 0.45), y1 - h * Math.sin(a + 0.45));
    ((Graphics2D) g).draw(p);
  }
}
