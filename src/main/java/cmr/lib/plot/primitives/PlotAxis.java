package cmr.lib.plot.primitives;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;

/**
 * An axis: an extent, an inversion flag and an autoscaling flag. Changes are sent to property
 * change listeners with the axis as source; setting an equal extent again sends nothing. With
 * autoscaling on, the owning region fits the extent to its layers.
 */
public class PlotAxis {
  private AxisExtent extent = new AxisExtent(0.0, 1.0);
  private boolean inverted = false;
  private boolean autoScaling = false;
  private final PropertyChangeSupport axisChanges = new PropertyChangeSupport(this);

  public PlotAxis() {}

  public PlotAxis(boolean autoScaling) {
    this.autoScaling = autoScaling;
  }

  public PlotAxis(AxisExtent extent) {
    this(extent, false);
  }

  public PlotAxis(double lower, double upper) {
    this(new AxisExtent(lower, upper), false);
  }

  public PlotAxis(AxisExtent extent, boolean autoScaling) {
    this.extent = extent;
    this.autoScaling = autoScaling;
  }

  public PlotAxis(double lower, double upper, boolean autoScaling) {
    this(new AxisExtent(lower, upper), autoScaling);
  }

  /** An inverted axis runs the other way: a vertical one has values increasing downward. */
  public void setInverted(boolean inverted) {
    boolean old = this.inverted;
    this.inverted = inverted;
    axisChanges.firePropertyChange("inverted", old, inverted);
  }

  boolean isInverted() {return inverted;}

  public boolean isAutoScaling() {return autoScaling;}

  public void setAutoScaling(boolean on) throws PropertyVetoException {
    boolean old = autoScaling;
    autoScaling = on;
    axisChanges.firePropertyChange("autoScaling", old, on);
  }

  public AxisExtent getAxisExtent() {return extent;}

  public void setAxisExtent(AxisExtent extent) throws PropertyVetoException {
    AxisExtent old = this.extent;
    this.extent = extent;
    axisChanges.firePropertyChange("extent", old, extent);
  }

  public void setAxisExtent(double lower, double upper) throws PropertyVetoException {
    setAxisExtent(new AxisExtent(lower, upper));
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    axisChanges.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    axisChanges.removePropertyChangeListener(l);
  }

  /** Sends a change of another property of the axis to the listeners. */
  void firePropertyChange(String name, Object old, Object now) {
    axisChanges.firePropertyChange(name, old, now);
  }
}
