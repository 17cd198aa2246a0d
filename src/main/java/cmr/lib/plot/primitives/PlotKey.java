package cmr.lib.plot.primitives;

import javax.swing.JComponent;

/**
 * A legend component of a plot panel. A docked key fills a strip the full width of the panel
 * below the plot (docked location 3, the side code of the bottom); other keys float over the
 * top left of the plot area.
 */
public class PlotKey extends JComponent {
  private boolean docked = false;
  private int dockedLocation = 3;

  public PlotKey() {}

  public void setDockedLocation(int location) {
    dockedLocation = location;
    revalidate();
  }

  public void setDocked(boolean docked) {
    this.docked = docked;
    revalidate();
  }

  boolean isDocked() {return docked;}
}
