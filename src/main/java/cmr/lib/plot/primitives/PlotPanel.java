package cmr.lib.plot.primitives;

import cmr.lib.util.BusyListener;
import cmr.lib.util.BusySupport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * A panel holding one plot region, up to four axis views in fixed slots (0 left, 1 right,
 * 2 bottom, 3 top) and any keys: docked keys in strips below the plot, the others floating over
 * its top left corner. Painting draws the region with its layers, then the keys and the axis
 * views.
 */
public class PlotPanel extends JPanel {
  private PlotRegion region = null;
  private final PlotAxisView[] views = new PlotAxisView[4];
  private final List<PlotKey> keys = new ArrayList<>();
  private final BusySupport panelBusy = new BusySupport();

  public PlotPanel() {
    super(null);
    setBackground(Color.white);
  }

  /** Adds the region and its drawing component, once, and makes this the region's panel. */
  public void addPlotRegion(PlotRegion r) {
    region = r;
    r.setPlotPanel(this);
    if (r.getDrawingComponent().getParent() != this) add(r.getDrawingComponent());
    revalidate();
  }

  public PlotRegion region() {return region;}

  public Component getDrawingComponent() {
    return region == null ? null : region.getDrawingComponent();
  }

  /** Puts the view in a slot, replacing the slot's view. */
  public void addPlotAxisView(PlotAxisView view, int slot) {
    views[slot] = view;
    revalidate();
    repaint();
  }

  /** Removes every view of the axis. */
  public void removePlotAxisViews(PlotAxis axis) {
    for (int k = 0; k < views.length; k++) {
      if (views[k] != null && views[k].axis == axis) views[k] = null;
    }
    revalidate();
    repaint();
  }

  public void addPlotKey(PlotKey key) {
    keys.add(key);
    add(key, 0);
    revalidate();
    repaint();
  }

  public void removePlotKey(PlotKey key) {
    keys.remove(key);
    remove(key);
    revalidate();
    repaint();
  }

  public void addBusyListener(BusyListener l) {
    panelBusy.addBusyListener(l);
  }

  /** Sends a busy event (1 start, 2 end) to the listeners. */
  public void notifyBusyListeners(Object source, int id) {
    panelBusy.notifyBusyListeners(source, id);
  }

  /** Places the drawing component inside the axis margins and the docked key strips. */
  public void doLayout() {
    FontMetrics fm = getFontMetrics(getFont());
    int[] m = new int[4];
    for (int k = 0; k < 4; k++) m[k] = views[k] == null || region == null ? 0 : views[k].thickness(fm);
    int w = getWidth(), y = getHeight();
    for (PlotKey key : keys) {
      if (!key.isDocked()) continue;
      int h = key.getPreferredSize().height;
      y -= h;
      key.setBounds(0, y, w, h);
    }
    Rectangle plot = new Rectangle(m[0], m[3], Math.max(w - m[0] - m[1], 1), Math.max(y - m[3] - m[2], 1));
    if (region != null) region.getDrawingComponent().setBounds(plot);
    int fy = plot.y + 20;
    for (PlotKey key : keys) {
      if (key.isDocked()) continue;
      Dimension d = key.getPreferredSize();
      key.setBounds(plot.x + 20, fy, d.width, d.height);
      fy += d.height + 5;
    }
  }

  /** Lays out again (axis labels may have changed), then paints the panel and its children. */
  public void paint(Graphics g) {
    doLayout();
    super.paint(g);
  }

  /** Paints the region and the keys, then the axis views from the final axis extents. */
  protected void paintChildren(Graphics g) {
    super.paintChildren(g);
    if (region == null) return;
    Rectangle plot = region.getDrawingComponent().getBounds();
    for (PlotAxisView v : views) {
      if (v == null) continue;
      Graphics2D vg = (Graphics2D) g.create();
      try {
        v.paint(vg, plot);
      } finally {
        vg.dispose();
      }
    }
  }
}
