package cmr.lib.plot.primitives;

import cmr.lib.util.BusyListener;
import cmr.lib.util.BusySupport;

import java.awt.Component;
import java.awt.Graphics;

/**
 * Base of every layer drawn in a plot region. A layer paints into its region's drawing
 * component; notification 1 tells the region that the layer changed (re-autoscale and redraw).
 */
public abstract class DataLayer {
  private boolean visible = true;
  private PlotRegion region = null;
  private final BusySupport layerBusy = new BusySupport();

  public DataLayer() {}

  /** Paints the layer; the base layer draws nothing. */
  public void paint(Graphics g, PlotRegionGraphics prg) {}

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isVisible() {return visible;}

  /** Marks the layer for redrawing. */
  public void validate() {
    notifyDataLayerListeners(1);
  }

  public void addBusyListener(BusyListener l) {
    layerBusy.addBusyListener(l);
  }

  public void removeBusyListener(BusyListener l) {
    layerBusy.removeBusyListener(l);
  }

  protected void notifyBusyListeners(Object source, int id) {
    layerBusy.notifyBusyListeners(source, id);
  }

  /** Tells the owning region; id 1 means the layer changed. */
  protected void notifyDataLayerListeners(int id) {
    PlotRegion r = region;
    if (r != null && id == 1) r.layerChanged();
  }

  public PlotRegion getPlotRegion() {return region;}

  void setPlotRegion(PlotRegion region) {
    this.region = region;
  }

  /** The drawing component of the owning region, or null before the layer is added. */
  public Component getDrawingComponent() {
    return region == null ? null : region.getDrawingComponent();
  }
}
