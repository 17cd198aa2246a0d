/*
 * Carries a sample point change: an id, a geometry, and cell locations with their preferred
 * colours. The arrays are stored and returned as given, so they are shared with each receiver;
 * ProfilePlotPanel clones them before keeping them.
 */
package cmr.apps.olive;

import cmr.lib.geom.GeoPoint;
import cmr.lib.geom.Geometry;

import java.awt.Color;
import java.io.Serializable;
import java.util.EventObject;

public class SamplePointEvent extends java.util.EventObject implements java.io.Serializable {

  public static final int CHANGED=1;
  protected int ident;
  protected Geometry csg;
  protected GeoPoint cellLocations[];
  protected Color colours[];

  public SamplePointEvent(Object source, int ident, Geometry csg, GeoPoint cellLocations[], Color colours[]) {
    super(source);
    this.ident=ident;
    this.csg=csg;
    this.cellLocations=cellLocations;
    this.colours=colours;
  }

  public int getID() {return ident;}
  public Geometry getGrid() {return csg;}
  public GeoPoint[] getCellLocations() {return cellLocations;}
  public Color[] getPreferredColours() {return colours;}
}
