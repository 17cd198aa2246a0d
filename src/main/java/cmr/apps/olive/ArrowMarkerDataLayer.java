package cmr.apps.olive;

import cmr.lib.geom.GeoExtent;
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
 * A simple data layer which supports the horizontal
 * and vertical position of a pair of triangular
 * arrows on a plot of arbitrary size.
 */
public class ArrowMarkerDataLayer extends DataLayer implements Serializable {
    /** The value for the layer (either the x-intercept or y-intercept). */
    private double value = 0.0;
    /** The solid colour of the arrows. */
    private Color lineColour = Color.red;
    /**
     * The ghost colour of the arrows. To achieve the ghosting effect,
     * whenever the filled arrows are to be removed, they are redrawn in
     * XOR mode using this colour.
     */
    private Color ghostColour = Color.yellow;
    /** Controls the relative height and width of the arrows. */
    private float symbolSize = 8.0f;
    /**
     * Determines whether a straight horizontal or vertical line is
     * marked with each arrow. This flag controls it.
     */
    private boolean alongXAxis = true;
    /** Tracks whether or not the arrows are painted in XOR mode. */
    private boolean ghostDrawn = false;
    /** Tracks the last arrow position that was marked in ghost mode. */
    private double lastGhost = 0.0;
    /**
     * Used to notify others any changes in values.
     */
    protected transient PropertyChangeSupport changes =
      new PropertyChangeSupport(this);
    /**
     * Used to notify others whenever a property is about to change.
     */
    protected transient VetoableChangeSupport vetos =
      new VetoableChangeSupport(this);
    /**
     * Constructor. The alongXAxis value indicates whether or not
     * the arrows slide vertically along a horizontal line or slide
     * horizontally along a vertical line.
     */
    public ArrowMarkerDataLayer(boolean alongXAxis) {
        this.alongXAxis = alongXAxis;
    }
    /**
     * Paints the arrows onto the canvas.
     */
    public synchronized void paint(Graphics g,PlotRegionGraphics prg) {
        // With no graphics or no plot region nothing is drawn, and the ghost state is left as it
        // was.
        if(g==null || prg==null) return;
        // Backup old paint color.
        Color c = g.getColor();
        g.setColor(lineColour);
        drawArrows(g, prg, value);
        // Restore old paint color.
        g.setColor(c);
        // A full repaint covers any XOR ghost. Clearing the flag keeps the next paintGhosted from
        // XORing the old position, which would make it reappear.
        ghostDrawn = false;
    }
    /**
     * Draws the arrows as specified by the given parameters.
     */
    private void drawArrows(Graphics g,PlotRegionGraphics prg,double pos) {
        // When true, pos is an x value and the arrows sit on the top and bottom edges of the
        // extent. When false, pos is a y value and the arrows sit on the left and right edges.
        if( alongXAxis ) drawHorizArrows(g, prg, pos);
        else drawVertArrows(g, prg, pos);
    }
    /**
     * Draws the up and down arrows along the x-axis.
     */
    private void drawHorizArrows(Graphics g,PlotRegionGraphics prg,double pos) {
        GeoExtent ge = prg.getExtent();
        float[] x = new float[3], y = new float[3];
        GeoPoint temp;
        // Draw top arrow.
        temp = prg.toScreen(new GeoPoint(pos, ge.getMaxY()));
        // Each triangle has a base symbolSize wide on the edge and a tip symbolSize away. AWT y
        // grows downward, so adding symbolSize points the top arrow into the plot. With symbolSize
        // 8 and an edge point of (100,20), the corners are (96,20), (104,20) and (100,28).
        x[0] = (float)temp.getX()-symbolSize/2;
        y[0] = (float)temp.getY();
        x[1] = (float)temp.getX()+symbolSize/2;
        y[1] = (float)temp.getY();
        x[2] = (float)temp.getX();
        y[2] = (float)temp.getY()+symbolSize;
        Draw.polygon(g, x, y, x.length, true);
        // Draw bottom arrow.
        temp = prg.toScreen(new GeoPoint(pos, ge.getMinY()));
        x[0] = (float)temp.getX()-symbolSize/2;
        y[0] = (float)temp.getY();
        x[1] = (float)temp.getX()+symbolSize/2;
        y[1] = (float)temp.getY();
        x[2] = (float)temp.getX();
        // Subtracting symbolSize makes the bottom arrow mirror the top one and point up into the
        // plot.
        y[2] = (float)temp.getY()-symbolSize;
        Draw.polygon(g, x, y, x.length, true);
    }
    /**
     * Draws the left and right arrows along the y-axis.
     */
    private void drawVertArrows(Graphics g,PlotRegionGraphics prg,double pos) {
        GeoExtent ge = prg.getExtent();
        float[] x = new float[3], y = new float[3];
        GeoPoint temp;
        // Draw left arrow.
        temp = prg.toScreen(new GeoPoint(ge.getMinX(), pos));
        x[0] = (float)temp.getX();
        y[0] = (float)temp.getY()-symbolSize/2;
        x[1] = (float)temp.getX();
        y[1] = (float)temp.getY()+symbolSize/2;
        // The tip lies to the right of the left edge, so the arrow points inward.
        x[2] = (float)temp.getX()+symbolSize;
        y[2] = (float)temp.getY();
        Draw.polygon(g, x, y, x.length, true);
        // Draw right arrow.
        temp = prg.toScreen(new GeoPoint(ge.getMaxX(), pos));
        x[0] = (float)temp.getX();
        y[0] = (float)temp.getY()-symbolSize/2;
        x[1] = (float)temp.getX();
        y[1] = (float)temp.getY()+symbolSize/2;
        // The tip lies to the left of the right edge, so the two side arrows face each other.
        x[2] = (float)temp.getX()-symbolSize;
        y[2] = (float)temp.getY();
        Draw.polygon(g, x, y, x.length, true);
    }
    /**
     * Perform the desired ghosting operation, either XOR'in a bunch of
     * lines or XOR removing them.
     */
    public synchronized void paintGhosted(Graphics g,PlotRegionGraphics prg,
      double ghost) {
        // In XOR mode, drawing the same triangles twice restores the pixels underneath. The
        // previous ghost is erased by redrawing it at lastGhost before the new one is drawn.
        g.setXORMode(ghostColour);
        if( ghostDrawn ) {
            drawArrows(g, prg, lastGhost);
            ghostDrawn = false;
        }
        // Draw the lines using the current settings.
        drawArrows(g, prg, ghost);
        ghostDrawn = true;
        lastGhost = ghost;
        // Returns to normal painting so later drawing on the same Graphics is not XORed.
        g.setPaintMode();
    }
    /**
     * Sets the value for the arrows.
     */
    public void setValue(double t) { value = t; notifyDataLayerListeners(1); }
    /**
     * Returns the string representation of this layer.
     * Used for keeping track of the layer history.
     */
    public String toString() { return "ArrowMarkerDataLayer"; }
    // Listener methods.
    public void addPropertyChangeListener(PropertyChangeListener l) {
        changes.addPropertyChangeListener(l);
    }
    public void removePropertyChangeListener(PropertyChangeListener l) {
        changes.removePropertyChangeListener(l);
    }
    public void addVetoableChangeListener(VetoableChangeListener l) {
        vetos.addVetoableChangeListener(l);
    }
    public void removeVetoableChangeListener(VetoableChangeListener l) {
        vetos.removeVetoableChangeListener(l);
    }
    /** The transient listener supports are made again after deserialization. */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        changes = new PropertyChangeSupport(this);
        vetos = new VetoableChangeSupport(this);
    }
}
