package cmr.lib.plot.primitives;

import cmr.lib.geom.GeoExtent;
import cmr.lib.geom.GeoPoint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

/**
 * A rectangular plot area with an x and a y axis, an ordered set of data layers and the
 * component they are drawn on. Layers paint in ascending level; an autoscaling axis is fitted
 * to the union of the extents of the layers that take part in autoscaling, after every change
 * of a layer.
 */
public class PlotRegion implements PlotRegionGraphics {
  private final PlotAxis xAxis;
  private final PlotAxis yAxis;
  private final List<Entry> entries = new ArrayList<>();
  private PlotPanel panel = null;
  /** Map regions keep the same scale in x and y by widening one displayed range. */
  private boolean equalScale = false;
  /** Set when the displayed extent changes, so a paint in progress draws its layers again. */
  private boolean extentChanged = false;
  private final JComponent canvas = new JComponent() {
    protected void paintComponent(Graphics g) {
      paintLayers(g);
    }

    /** Before the component is shown, a Graphics that draws nowhere (for XOR and ghost drawing). */
    public Graphics getGraphics() {
      Graphics g = super.getGraphics();
      return g != null ? g : new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
    }
  };

  /** A layer with its level and whether it takes part in autoscaling. */
  private static class Entry {
    DataLayer layer;
    final int level;
    final boolean scaled;

    Entry(DataLayer layer, int level, boolean scaled) {
      this.layer = layer;
      this.level = level;
      this.scaled = scaled;
    }
  }

  public PlotRegion() {
    this(new PlotAxis(), new PlotAxis());
  }

  public PlotRegion(PlotAxis xAxis, PlotAxis yAxis) {
    this.xAxis = xAxis;
    this.yAxis = yAxis;
    canvas.setOpaque(true);
    canvas.setBackground(Color.white);
    xAxis.addPropertyChangeListener(this::axisChanged);
    yAxis.addPropertyChangeListener(this::axisChanged);
  }

  /**
   * A map region of the panel that starts centred on a point with a width in region units,
   * keeps x and y at one scale and puts its own labelled axis views on the panel.
   */
  PlotRegion(PlotPanel panel, GeoPoint centre, double width, String xTitle, String yTitle) {
    this(new PlotAxis(centre.getX() - width / 2, centre.getX() + width / 2),
         new PlotAxis(centre.getY() - width / 2, centre.getY() + width / 2));
    this.panel = panel;
    equalScale = true;
    StandardAxisView xView = new StandardAxisView(panel, xAxis, 2, 3);
    StandardAxisView yView = new StandardAxisView(panel, yAxis, 3, 1);
    xView.setTitle(xTitle);
    yView.setTitle(yTitle);
    panel.addPlotAxisView(yView, 0);
    panel.addPlotAxisView(new LineAxisView(panel, yAxis, 0), 1);
    panel.addPlotAxisView(xView, 2);
    panel.addPlotAxisView(new LineAxisView(panel, xAxis, 2), 3);
  }

  public PlotAxis getXPlotAxis() {return xAxis;}
  public PlotAxis getYPlotAxis() {return yAxis;}

  /** Adds a layer at a level; layers of equal level keep the order they were added in. */
  public void addDataLayer(DataLayer layer, int level) {
    int k = 0;
    while (k < entries.size() && entries.get(k).level <= level) k++;
    entries.add(k, new Entry(layer, level, true));
    attach(layer);
  }

  /** Adds a layer above the others; the flag says whether it takes part in autoscaling. */
  public void addDataLayer(DataLayer layer, boolean autoScaled) {
    int level = entries.isEmpty() ? 0 : entries.get(entries.size() - 1).level;
    entries.add(new Entry(layer, level, autoScaled));
    attach(layer);
  }

  /** Adds a layer above the others. */
  public void addDataLayer(DataLayer layer) {
    addDataLayer(layer, true);
  }

  public void removeDataLayer(DataLayer layer) {
    entries.removeIf(e -> e.layer == layer);
    layer.setPlotRegion(null);
    layerChanged();
  }

  /** The new layer takes the old one's level and place. */
  public void replaceDataLayer(DataLayer oldLayer, DataLayer newLayer) {
    for (Entry e : entries) {
      if (e.layer == oldLayer) e.layer = newLayer;
    }
    oldLayer.setPlotRegion(null);
    attach(newLayer);
  }

  /** Walks a snapshot of the layers in drawing order. */
  public DataLayerIterator getDataLayerIterator() {
    final Iterator<Entry> it = new ArrayList<>(entries).iterator();
    return new DataLayerIterator() {
      public boolean hasNext() {return it.hasNext();}
      public DataLayer nextDataLayer() {return it.next().layer;}
    };
  }

  public PlotPanel getPlotPanel() {return panel;}

  void setPlotPanel(PlotPanel panel) {
    this.panel = panel;
  }

  public Component getDrawingComponent() {return canvas;}

  public GeoPoint toScreen(GeoPoint p) {
    return new GeoPoint(toPixel(xAxis, p.getX()), toPixel(yAxis, p.getY()));
  }

  public GeoPoint fromScreen(GeoPoint p) {
    return new GeoPoint(fromPixel(xAxis, p.getX()), fromPixel(yAxis, p.getY()));
  }

  /** The displayed extent in region coordinates. */
  public GeoExtent getExtent() {
    double[] x = range(xAxis), y = range(yAxis);
    return new GeoExtent(Math.min(x[0], x[1]), Math.max(x[0], x[1]), Math.min(y[0], y[1]), Math.max(y[0], y[1]));
  }

  public Dimension getSize() {return canvas.getSize();}

  public void drawPolyline(Graphics g, double[] x, double[] y, int n) {
    Path2D.Double path = new Path2D.Double();
    boolean down = false;
    for (int k = 0; k < n; k++) {
      if (Double.isNaN(x[k]) || Double.isNaN(y[k])) {
        down = false;
        continue;
      }
      double px = toPixel(xAxis, x[k]), py = toPixel(yAxis, y[k]);
      if (down) path.lineTo(px, py);
      else path.moveTo(px, py);
      down = true;
    }
    ((Graphics2D) g).draw(path);
  }

  /**
   * The displayed range [lo, hi] of one of the axes: its extent (a range of 1 around a single or
   * NaN value), widened about its centre on a map so that x and y have one scale.
   */
  double[] range(PlotAxis axis) {
    double[] r = clean(axis.getAxisExtent());
    if (equalScale) {
      double[] x = clean(xAxis.getAxisExtent()), y = clean(yAxis.getAxisExtent());
      double w = Math.max(canvas.getWidth() - 1, 1), h = Math.max(canvas.getHeight() - 1, 1);
      double u = Math.max(Math.abs(x[1] - x[0]) / w, Math.abs(y[1] - y[0]) / h);
      double half = u * (axis == xAxis ? w : h) / 2 * Math.signum(r[1] - r[0]), c = (r[0] + r[1]) / 2;
      r = new double[] {c - half, c + half};
    }
    return r;
  }

  private static double[] clean(AxisExtent e) {
    double lo = e.getLower(), hi = e.getUpper();
    if (Double.isNaN(lo) || Double.isNaN(hi) || Double.isInfinite(hi - lo)) return new double[] {0, 1};
    if (lo == hi) return new double[] {lo - 0.5, hi + 0.5};
    return new double[] {lo, hi};
  }

  /** Pixel position of a value along the component: x from the left, y from the top. */
  double toPixel(PlotAxis axis, double v) {
    double[] r = range(axis);
    double f = (v - r[0]) / (r[1] - r[0]);
    if ((axis == yAxis) != axis.isInverted()) f = 1 - f;
    return f * ((axis == xAxis ? canvas.getWidth() : canvas.getHeight()) - 1);
  }

  private double fromPixel(PlotAxis axis, double p) {
    double[] r = range(axis);
    double f = p / ((axis == xAxis ? canvas.getWidth() : canvas.getHeight()) - 1);
    if ((axis == yAxis) != axis.isInverted()) f = 1 - f;
    return r[0] + f * (r[1] - r[0]);
  }

  private void attach(DataLayer layer) {
    layer.setPlotRegion(this);
    layerChanged();
  }

  /** A layer changed: refit the autoscaling axes and schedule a repaint. */
  void layerChanged() {
    fit(xAxis, true);
    fit(yAxis, false);
    repaint();
  }

  private void fit(PlotAxis axis, boolean x) {
    if (!axis.isAutoScaling()) return;
    double lo = Double.NaN, hi = Double.NaN;
    for (Entry e : new ArrayList<>(entries)) {
      if (!e.scaled || !(e.layer instanceof ComputableExtents)) continue;
      ComputableExtents ce = (ComputableExtents) e.layer;
      AxisExtent ae = x ? ce.computeXAxisExtent() : ce.computeYAxisExtent();
      if (ae == null || Double.isNaN(ae.getLower()) || Double.isNaN(ae.getUpper())) continue;
      double l = Math.min(ae.getLower(), ae.getUpper()), u = Math.max(ae.getLower(), ae.getUpper());
      lo = Double.isNaN(lo) ? l : Math.min(lo, l);
      hi = Double.isNaN(hi) ? u : Math.max(hi, u);
    }
    if (Double.isNaN(lo)) return;
    try {
      axis.setAxisExtent(new AxisExtent(lo, hi));
    } catch (PropertyVetoException e) {}
  }

  private void axisChanged(PropertyChangeEvent e) {
    if ("autoScaling".equals(e.getPropertyName())) {
      layerChanged();
    } else {
      extentChanged = true;
      repaint();
    }
  }

  private void repaint() {
    if (panel != null) panel.repaint();
    else canvas.repaint();
  }

  /** Paints the visible layers in order, again when the extent changed while they painted. */
  private void paintLayers(Graphics g) {
    for (int pass = 0; pass < 3; pass++) {
      extentChanged = false;
      g.setColor(canvas.getBackground());
      g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
      for (Entry e : new ArrayList<>(entries)) {
        if (!e.layer.isVisible()) continue;
        Graphics lg = g.create();
        try {
          e.layer.paint(lg, this);
        } finally {
          lg.dispose();
        }
      }
      if (!extentChanged) break;
    }
  }
}
