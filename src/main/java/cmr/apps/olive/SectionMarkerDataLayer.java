/*
 * Marks on a map where a section runs, as a black XOR polyline through the cell centres of one
 * grid row or column. A full paint draws it at the stored orientation and index. The dynamic
 * update methods draw straight onto the component instead: first over the old line to erase it,
 * then at the new position, and only then do they store the new value.
 */
package cmr.apps.olive;

import cmr.lib.geom.GeoGrid;
import cmr.lib.geom.GeoPoint;
import cmr.lib.plot.primitives.DataLayer;
import cmr.lib.plot.primitives.PlotRegion;
import cmr.lib.plot.primitives.PlotRegionGraphics;
import cmr.lib.proj.MapProjection;

import java.awt.Color;
import java.awt.Graphics;
import java.io.Serializable;

public class SectionMarkerDataLayer extends DataLayer implements Serializable {

    private GeoGrid grid;
    private MapProjection mapProj;
    /**
     * True holds the first grid index at axisIndex and runs the line along the second.
     */
    private boolean isIAxis = true;
    private int axisIndex = 0;
    
    public SectionMarkerDataLayer(GeoGrid grid, MapProjection mapProj) {
	this.grid = grid;
	this.mapProj = mapProj;
    }

    public void paint(Graphics g, PlotRegionGraphics prg) {
	super.paint(g, prg);
	drawSection(g, prg, isIAxis, axisIndex);
    }

    public void setGrid(GeoGrid grid) {
	this.grid = grid;
	notifyDataLayerListeners(1);
    }
    /**
     * Make the layer visible or not
     * @param visible true if the layer is to be visible, false otherwise
     */
    public void setVisible(boolean visible) {
	super.setVisible(visible);
	if (visible) {
	    notifyDataLayerListeners(1);
	}
    }

    /**
     * While hidden only the value is stored; otherwise the old line must be erased with the old
     * orientation before the field changes, or it would stay on screen.
     */
    public void dynamicAxisUpdate(boolean isIAxis) {
	if (!isVisible()) {
	    this.isIAxis = isIAxis;
	    return;
	}
	Graphics g = getDrawingComponent().getGraphics();
	PlotRegion pr = getPlotRegion();
	drawSection(g, pr, this.isIAxis, axisIndex);
	drawSection(g, pr, isIAxis, axisIndex);
	g.dispose();
	this.isIAxis = isIAxis;
    }

    /**
     * Same erase-then-draw order as dynamicAxisUpdate, for the index.
     */
    public void dynamicIndexUpdate(int axisIndex) {
	if (!isVisible()) {
	    this.axisIndex = axisIndex;
	    return;
	}
	Graphics g = getDrawingComponent().getGraphics();
	PlotRegion pr = getPlotRegion();
	drawSection(g, pr, isIAxis, this.axisIndex);
	drawSection(g, pr, isIAxis, axisIndex);
	g.dispose();
	this.axisIndex = axisIndex;
    }

    /**
     * Returns without drawing when the index is past the grid or any centre fails to map; points
     * are cell centres at i + 0.5 for i up to E2 - 2, or E1 - 2 when not an I-axis section.
     */
    private void drawSection(Graphics g, PlotRegionGraphics prg, boolean isIAxis, int axisIndex) {
	double x[] = null;
	double y[] = null;

	if (isIAxis) {
	    if (axisIndex >= grid.getE1()) return;

	    x = new double[grid.getE2() - 1];
	    y = new double[grid.getE2() - 1];
	    for (int i = 0; i < grid.getE2() - 1; i++) {
		GeoPoint gp = grid.unvalidatedIJtoXY(new GeoPoint(axisIndex + 0.5, i + 0.5));
		if (gp == null) return;
		x[i] = gp.getX();
		y[i] = gp.getY();
	    }
	} else {
	    if (axisIndex >= grid.getE2()) return;
	    x = new double[grid.getE1() - 1];
	    y = new double[grid.getE1() - 1];
	    for (int i = 0; i < grid.getE1() - 1; i++) {
		GeoPoint gp = grid.unvalidatedIJtoXY(new GeoPoint(i + 0.5, axisIndex + 0.5));
		if (gp == null) return;
		x[i] = gp.getX();
		y[i] = gp.getY();
	    }
	}

	// XOR drawing so a second call with the same section erases it
	g.setColor(Color.black);
	g.setXORMode(Color.yellow);
	prg.drawPolyline(g, x, y, x.length);
	// Paint mode is restored so later drawing on the same graphics is not XORed.
	g.setPaintMode();
    }

    public String toString() {
	return "SectionMarkerDataLayer";
    }

}
