/*
 * Draws each position as a two-tone filled disc on a plot. setPointMarkers copies the positions
 * and colours and tells the layer's listeners, and paint maps each position to the screen with the
 * plot region and draws a darker outer disc with a smaller disc in the given colour on top. The
 * change-listener supports are transient and are rebuilt in readObject.
 */
package cmr.apps.olive;

import cmr.lib.geom.GeoPoint;
import cmr.lib.plot.primitives.DataLayer;
import cmr.lib.plot.primitives.PlotRegionGraphics;
import cmr.lib.util.Draw;

import java.awt.Color;
import java.awt.Graphics;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * This DataLayer draws marker points.
 *
 */
 
public class PointMarkerDataLayer extends DataLayer implements Serializable {
  /**
   * Parallel to colours: marker k is drawn at positions[k] in colours[k], so colours needs an
   * entry for each position.
   */
  private GeoPoint[] positions = null;
  private Color[] colours = null;
  /**
   * Screen-space diameter of the outer disc, added to the screen point that toScreen returns.
   */
  private float symbolSize = 10;

  /**
   * These are transient, so listener lists are never serialized with the layer; readObject makes
   * them again.
   */
  protected transient PropertyChangeSupport changes = new PropertyChangeSupport(this);
  protected transient VetoableChangeSupport vetos = new VetoableChangeSupport(this);

/*----------------------------------------------------------------------------------------------*/

  public PointMarkerDataLayer() {}

/*----------------------------------------------------------------------------------------------*/

  public synchronized void paint(Graphics g, PlotRegionGraphics plotRegion) {

    // A null colours array is not checked here; paint relies on it matching positions.
    if (positions == null || plotRegion == null)
      return;

    for (int k = 0; k < positions.length; k++) {

      GeoPoint pt = plotRegion.toScreen(positions[k]);
      // Centring on the point, e.g. size 10 at screen (100, 50) gives an outer box from (95, 45),
      // 10 wide.
      float halfSize = symbolSize / 2f;
      float x0 = (float) pt.getX() - halfSize;
      float y0 = (float) pt.getY() - halfSize;

      // Color(int) keeps only the RGB bits, so the outer ring is opaque even if the chosen colour
      // is translucent.
      g.setColor(new Color(colours[k].getRGB()).darker());
      Draw.oval(g, x0, y0, symbolSize, symbolSize, true);
      // For size 10 this is 20f/3, about 6.67, so a ring about 1.67 wide shows around the inner
      // disc.
      float innerSize = (symbolSize * 2/3);
      x0 = (float) pt.getX() - innerSize/2;
      y0 = (float) pt.getY() - innerSize/2;
      g.setColor(colours[k]);
      Draw.oval(g, x0, y0, innerSize, innerSize, true);
    }

    return;
  }

/*----------------------------------------------------------------------------------------------*/

  public void setPointMarkers(GeoPoint[] pos, Color[] col) {

    // Clearing first means a null argument leaves that array null instead of keeping the old
    // markers.
    positions = null;
    colours = null;

    if (pos != null)
      positions = pos.clone();

    if (col != null)
      colours = col.clone();

    // Same code 1 that ProfileDataLayer sends after reading new data.
    notifyDataLayerListeners(1);

    return;
  }

/*----------------------------------------------------------------------------------------------*/

  public String toString() {

    return "PointMarkerDataLayer";
  }

/*----------------------------------------------------------------------------------------------*/

  public void addPropertyChangeListener(PropertyChangeListener l) {

    changes.addPropertyChangeListener(l);

    return;
  }

/*----------------------------------------------------------------------------------------------*/

  public void removePropertyChangeListener(PropertyChangeListener l) {

    changes.removePropertyChangeListener(l);

    return;
  }

/*----------------------------------------------------------------------------------------------*/

  public void addVetoableChangeListener(VetoableChangeListener l) {

    vetos.addVetoableChangeListener(l);

    return;
  }

/*----------------------------------------------------------------------------------------------*/

  public void removeVetoableChangeListener(VetoableChangeListener l) {

    vetos.removeVetoableChangeListener(l);

    return;
  }

/*----------------------------------------------------------------------------------------------*/

  /** The transient listener supports are made again after deserialization. */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

    in.defaultReadObject();
    // Field initializers do not run during deserialization, so without these lines the listener
    // methods would find null supports.
    changes = new PropertyChangeSupport(this);
    vetos = new VetoableChangeSupport(this);
  }

/*----------------------------------------------------------------------------------------------*/

}
