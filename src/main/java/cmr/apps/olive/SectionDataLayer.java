/*
 * Draws a vertical section of one gridded variable at one record: depth against position along a
 * single grid row or column. It is drawn either as a shaded grid through a colour axis or as black
 * contour lines at chosen levels, and the constructor used picks the mode. Setters for record,
 * orientation, index and variable only mark the data stale and notify listeners. The next paint
 * calls readData, which rebuilds the coordinate and value arrays, rescales if auto scaling is on
 * and retraces the contours. Value lookup and axis extents read those same cached arrays.
 */
package cmr.apps.olive;

import cmr.lib.containers.Data3D;
import cmr.lib.containers.DataComponent3D;
import cmr.lib.containers.DataContainer;
import cmr.lib.containers.VariableInfo;
import cmr.lib.data.AttributeInfo;
import cmr.lib.data.DataException;
import cmr.lib.data.RangeSet;
import cmr.lib.geom.Contours;
import cmr.lib.geom.GeoPoint;
import cmr.lib.geom.GridContour;
import cmr.lib.geom.GridUtilities;
import cmr.lib.plot.primitives.AxisExtent;
import cmr.lib.plot.primitives.ColourAxis;
import cmr.lib.plot.primitives.ColourBarKey;
import cmr.lib.plot.primitives.ComputableExtents;
import cmr.lib.plot.primitives.DataLayer;
import cmr.lib.plot.primitives.PlotException;
import cmr.lib.plot.primitives.PlotKey;
import cmr.lib.plot.primitives.PlotRegionGraphics;
import cmr.lib.plot.primitives.PlotUtilities;
import cmr.lib.util.GUIUtilities;

import java.awt.Color;
import java.awt.Graphics;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.io.Serializable;
import java.lang.reflect.Array;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SectionDataLayer extends DataLayer implements ChangeListener, ComputableExtents, Serializable {
    
    public static final String COLOUR_EXTENT = "section.colour.extent";
    public static final String CONTOUR_LEVELS = "section.contour.levels";
    public static final String AUTO_SCALING = "section.auto.scaling";
    protected transient PropertyChangeSupport changes = new PropertyChangeSupport(this);

    private transient SpaceTimeDataAccessor stda;
    /**
     * Coordinates indexed [row][column], with rows following depth; in shaded mode they hold cell
     * edges, one more than the data in each direction, otherwise cell centres.
     */
    private transient double x[][] = null;
    private transient double y[][] = null;
    /**
     * Values indexed [depth level][position along the section], with NaN at missing or invalid
     * points; null until a read succeeds.
     */
    private transient double data[][] = null;
    private transient ColourAxis colourAxis = null;
    private transient double clevels[] = null;
    private transient ColourBarKey colourBar;
    private transient boolean autoScale;
    private transient Contours contours[] = null;
    private transient String variable;
    private transient VariableInfo vi;
    /**
     * True fixes dimension 2 of the variable at axisIndex and runs the section along dimension 1;
     * false swaps them.
     */
    private transient boolean isIAxis;
    /**
     * Set by every setter that changes what is shown and cleared only near the end of a successful
     * readData, so paint rereads lazily.
     */
    private transient boolean requiresRead = true;
    private transient int record;
    /**
     * Position along the fixed dimension; readData clamps it into that dimension's range.
     */
    private transient int axisIndex;
    private transient ZAxis zAxis;
    
    /**
     * Shaded mode: the colour axis is kept and its own auto scaling flag is copied; only grid
     * accessors are accepted.
     */
    public SectionDataLayer(SpaceTimeDataAccessor stda, String variable, ZAxis zAxis, 
	    ColourAxis colourAxis, int record, boolean isIAxis, int axisIndex) throws PlotException, DataException {
	if (!(stda instanceof GridDataAccessor)) {
	     throw new PlotException("OLIVE can only show sections of gridded data sets");
	}
	this.stda = stda;
        this.zAxis = zAxis;
	this.colourAxis = colourAxis;
	this.autoScale = colourAxis.isAutoScaling();
	this.record = record;
	this.isIAxis = isIAxis;
	this.axisIndex = axisIndex;
	this.clevels = null;
	this.variable = variable;
	// A vector has no section, as in setVariable.
	if (variable != null && !stda.isVector(variable)) {
	    vi = stda.getVariableInfo(variable, true);
	}
    }
    
    /**
     * Contour mode: no colour axis, and a null level array turns auto scaling on so the first read
     * computes levels.
     */
    public SectionDataLayer(SpaceTimeDataAccessor stda, String variable, ZAxis zAxis, 
	    double[] clevels, int record, boolean isIAxis, int axisIndex) throws PlotException, DataException {
	if (!(stda instanceof GridDataAccessor)) {
	     throw new PlotException("OLIVE can only show sections of gridded data sets");
	}
	this.stda = stda;
        this.zAxis = zAxis;
	this.colourAxis = null;
	this.autoScale = clevels == null;
	this.clevels = clevels;
	this.record = record;
	this.isIAxis = isIAxis;
	this.axisIndex = axisIndex;
	this.variable = variable;
	// A vector has no section, as in setVariable.
	if (variable != null && !stda.isVector(variable)) {
	    vi = stda.getVariableInfo(variable, true);
	}
    }
    
    public void paint(Graphics g, PlotRegionGraphics prg) {
	// A failed read is printed and nothing is drawn; requiresRead stays set, so the next paint
	// tries again.
	if (requiresRead) {
	    try {
		readData();
	    } catch (Exception e) {
		e.printStackTrace();
		return;
	    }
	}
	if (data == null) {
	    return;
	} else if (colourAxis != null) {
	    GridUtilities.drawShadedGrid(g, prg, colourAxis, null, x, y, data);
	} else if (clevels != null && contours != null) {
	    g.setColor(Color.black);
	    GridUtilities.drawContours(g, prg, null, contours);
	}
    }

    /**
     * Stores the record and marks the data stale, leaving the read to the next paint; the closing
     * busy notification is in finally so it is sent even if a listener throws.
     */
    public void setRecord(int record) {
	try {
	    notifyBusyListeners(this, 1);
	    requiresRead = true;
	    this.record = record;
	    notifyDataLayerListeners(1);
	} finally {
	    notifyBusyListeners(this, 2);
	}
    }
    
    public void setAxisOrient(boolean isI) {
	try {
	    notifyBusyListeners(this, 1);
	    requiresRead = true;
	    this.isIAxis = isI;
	    notifyDataLayerListeners(1);
	} finally {
	    notifyBusyListeners(this, 2);
	}	
    }
    
    public void setAxisIndex(int ai) {
	try {
	    notifyBusyListeners(this, 1);
	    requiresRead = true;
	    this.axisIndex = ai;
	    notifyDataLayerListeners(1);
	} finally {
	    notifyBusyListeners(this, 2);
	} 	
    }
    
    /**
     * Counts the positions the section can take: the length of dimension 2 for an I-axis section,
     * else dimension 1, and zero with no variable or fewer than three dimensions, the same cases
     * in which readData produces nothing.
     */
    public int numberAxisIndex() {
	if (vi == null) {
	    return 0;
	}
	if (vi.dims.length < 3) {
	    return 0;
	}
	int ai = isIAxis ? 2 : 1;
	
	return vi.dims[ai].length;
    }
    
    public void setVariable(String newVar) throws PlotException, DataException {
	// The cached colour bar and contours belong to the old variable, so they are dropped to be
	// rebuilt.
	colourBar = null;
	contours = null;
	try {
	    notifyBusyListeners(this, 1);

	    // If the variable is a vector, reset it to null
	    if (newVar == null || stda.isVector(newVar)) {
		variable = null;
	    } else {
		variable = newVar;
	    }
		
	    // With no variable there is no info, so nothing is read or drawn.
	    vi = variable != null ? stda.getVariableInfo(variable, true) : null;
	    requiresRead = true;
	    notifyDataLayerListeners(1);
	} finally {
	    notifyBusyListeners(this, 2);
	}
    }

    public void setVisible(boolean visible) {
	// Drops the cached arrays whichever way visibility goes, so the next paint rereads.
	data = null;
	x = null;
	y = null;
	requiresRead = true;
	super.setVisible(visible);
    }
    
    public String getVariable() {
	return variable;
    }

    /**
     * X is truncated to a column, so with edges on whole numbers X 2.7 falls in column 2, and Y is
     * matched to a row by findLayer; NaN off the section or before data is read.
     */
    public double getValue(GeoPoint gp) {
	if (data != null) {
	    int col = (int) gp.getX();
	    int layer = findLayer(gp.getY());
	    if (!(col < 0 || col >= data[0].length ||
		layer < 0 || layer >= data.length)) {
		return data[layer][col];
	    }
	}
	return Double.NaN;
    }  

    /**
     * Finds the band in the first column of y that holds the depth, for rows in either order: with
     * rows 0, 10, 30, depth 15 gives 1, depth 30 or more gives 2 and depth -1 gives -1. In shaded
     * mode y has one more row than data, so the last row can lie past the data; getValue checks
     * for that.
     */
    public int findLayer(double depth) {
	if (y == null) return -1;
	int min = 0;
	int max = y.length - 1;
	// A first row deeper than the last means depths decrease down the rows, so every comparison is
	// reversed.
	if (y[min][0] > y[max][0]) {
	    if (depth > y[min][0]) {
		return -1;
	    }
	    if (depth <= y[max][0]) {
		return max;
	    }
	    for (int i = min; i < max; i++) {
		if (depth > y[i+1][0]) {
		    return i;
		}
	    }
	    return -1;
	} else {
	    if (depth < y[min][0]) {
		return -1;
	    }
	    if (depth >= y[max][0]) {
		return max;
	    }
	    for (int i = min; i < max; i++) {
		if (depth < y[i+1][0]) {
		    return i;
		}
	    }
	    return -1;
	}
    }  
	
    public String getValueName() {
	if (vi != null) {
	    return vi.toString();
	}
	return null;
    }
    
    public PlotKey getPlotKey() {
	return getColourBar();
    }

    /**
     * Built on first request and cached; null in contour mode or with no variable.
     */
    public ColourBarKey getColourBar() {
	if (colourBar == null && colourAxis != null && vi != null) {
	    colourBar = new ColourBarKey(vi.descName, colourAxis, 3);
	}
	return colourBar;
    }
    
    public void setColourExtent(AxisExtent ae) {
	if (colourAxis != null) {
	    AxisExtent old = colourAxis.getAxisExtent();
	    // Listeners hear the change before the axis takes it, and a PropertyVetoException from the
	    // axis is ignored.
	    changes.firePropertyChange(COLOUR_EXTENT, old, ae);
	    try {
		colourAxis.setAxisExtent(ae);
	    } catch (PropertyVetoException ex) {}	
	}
    }
    
    public AxisExtent getColourExtent() {
	return colourAxis != null ? colourAxis.getAxisExtent() : null;
    }
    
    /**
     * Turning it on rescales at once when data is loaded; turning it off keeps the current extent
     * or levels.
     */
    public void setAutoScaling(boolean newScaling) {
	Boolean old = new Boolean(autoScale);
	Boolean nval = new Boolean(newScaling);
	changes.firePropertyChange(AUTO_SCALING, old, nval);
	autoScale = newScaling;
	computeAutoScale();
    }
    public boolean isAutoScaling() {return autoScale;}

    public void setContourLevels(double levels[]) {
	// Nothing happens unless the levels differ; explicit levels turn auto scaling off, null turns
	// it on, and contours are retraced at once.
	if (contoursChanged(levels)) {
	    double[] old = clevels;
	    clevels = levels;
	    autoScale = levels == null;
	    changes.firePropertyChange(CONTOUR_LEVELS, old, levels);
	    buildContours();
	}
    }
    
    /**
     * The same array, including both null, is unchanged; arrays of equal length differ only where
     * some pair is more than 0.000001 apart, and arrays of different lengths always differ.
     */
    private boolean contoursChanged(double[] newLevels) {
	if (newLevels == clevels) {
	    return false;
	}
	if (newLevels == null && clevels != null) {
	    return true;
	}
	if (newLevels != null && clevels == null) {
	    return true;
	}
	if (clevels.length == newLevels.length) {
	    for (int i = 0; i < newLevels.length; i++) {
		if (Math.abs(newLevels[i] - clevels[i]) > 0.000001) {
		    return true;
		}
	    }
	    return false;
	}
	return true;
    }

    public double[] getContourLevels() {return clevels;}
    
    public void computeAutoScale() {
	// Takes the range of the non-NaN values and applies it as a rounded colour extent in shaded
	// mode or as a new level set in contour mode.
	if (!autoScale || data == null) {
	    return;
	}
	double minval = Double.MAX_VALUE;
	double maxval = -Double.MAX_VALUE;
	int dim1 = data.length;
	int dim2 = data[0].length;
	for (int i = 0; i < dim1; i++) {
	    for (int j = 0; j < dim2; j++) {
		if (!Double.isNaN(data[i][j])) {
		    if (data[i][j] < minval) minval = data[i][j];
		    if (data[i][j] > maxval) maxval = data[i][j];
		}
	    }
	}

	// If dataset has a constant value...put something in place
	if (minval >= maxval) {
	    minval = 0;
	    maxval = 1.0;
	}
	if (colourAxis == null) {
	    double step = computeContourStep(minval, maxval);
	    // Levels start at the multiple of the step at or below the minimum, and the multiple at or
	    // above the maximum is not itself a level: minimum 3, maximum 47 and step 5 give start 0,
	    // end 50 and ten levels 0, 5, ..., 45.
	    double start = Math.floor(minval / step) * step;
	    double end = Math.ceil(maxval / step) * step;
	    int num = (int) ((end - start) / step);
	    if (num <= 0) {
		num = 1;
	    }
	    double[] nclevels = new double[num];
	    for (int i = 0; i < nclevels.length; i++) {
		nclevels[i] = start + i * step;
	    }
	    setContourLevels(nclevels);
	    // Levels set by auto scaling leave it on, so the next read scales again.
	    autoScale = true;
	} else {
	    AxisExtent ae = new AxisExtent(minval, maxval);
	    setColourExtent(PlotUtilities.roundExtent(ae));
	}
    }
    
    
    
    public double computeContourStep(double minval, double maxval) {
	// Step based on splitting the range into nine levels
	int maxNum = 9;
	
	// The range is split into eight intervals, so 0 to 80 gives a raw step of 10 before
	// PlotUtilities.getFloor shapes it.
	double rawStep = (maxval - minval) / (maxNum - 1);
	double step = PlotUtilities.getFloor(rawStep);
	return step;
    }
    
    public String toString() {
	return "SectionDataLayer(" + getVariable() + ")";
    }
    
    /**
     * Min and max over every x value, which are edges in shaded mode and centres otherwise; null
     * before the first read.
     */
    public AxisExtent computeXAxisExtent() {
	if (x == null) return null;
	double min = x[0][0];
	double max = x[0][0];
	for (int i = 0; i < x.length; i++) {
	    for (int j = 0; j < x[0].length; j++) {
		if (x[i][j] < min) min = x[i][j];
		if (x[i][j] > max) max = x[i][j];
	    }
	}
	return new AxisExtent(min, max);
    }
    
    /**
     * Same scan over y, giving the depth range.
     */
    public AxisExtent computeYAxisExtent() {
	if (y == null) return null;
	double min = y[0][0];
	double max = y[0][0];
	for (int i = 0; i < y.length; i++) {
	    for (int j = 0; j < y[0].length; j++) {
		if (y[i][j] < min) min = y[i][j];
		if (y[i][j] > max) max = y[i][j];
	    }
	}
	return new AxisExtent(min, max);
    }

    // -----------------------------------------------------------------------------------------------
    // Interface ChangeListener
    // -----------------------------------------------------------------------------------------------
	
    public void stateChanged(ChangeEvent e) {
	// Only TimeSlider events count, and only once the slider stops adjusting, so dragging does not
	// reload every record passed; errors are shown through GUIUtilities.
	Object s = e.getSource();
	if (s instanceof TimeSlider) {
	    try {
                TimeSlider ts = (TimeSlider) s;
	        if (!ts.isAdjusting()) {
		    setRecord(ts.getRecord());
	        }
	    } catch (Exception err) {
		GUIUtilities.displayException(err);
	    }
	}
    }

    // -----------------------------------------------------------------------------------------------
    // Other methods
    // -----------------------------------------------------------------------------------------------
    public synchronized void readData() throws DataException {

	// Without variable info nothing is read and the old arrays stay as they are.
	if (vi == null) return;
	
	try {
	    notifyBusyListeners(this, 1);
	    // Cleared first so that an early return or a failed extraction leaves nothing stale to
	    // draw; the finally block still sends the closing busy notification.
	    x = null;
	    y = null;
	    data = null;
	    
	    RangeSet[] dims = new RangeSet[vi.dims.length];
	    if (dims.length < 3) {
		return;
	    
	    }
	    
	    // Every dimension starts at its full range; only the fixed one is narrowed below.
	    for (int i = 0; i < dims.length; i++) {
		dims[i] = new RangeSet(0, vi.dims[i].length - 1);
	    }
	    
	    double missingValue = Double.NaN;
	    double validMin = -Double.MAX_VALUE;
	    double validMax = Double.MAX_VALUE;
	    double scale = 1.0;
	    double offset = 0.0;
	
	    // ai is the dimension fixed at axisIndex and oi the one the section runs along.
	    int ai = isIAxis ? 2 : 1;
	    int oi = isIAxis ? 1 : 2;
	
	    // Check that axisIndex is still within legal range
	    if (axisIndex < dims[ai].minimum()) {
		axisIndex = dims[ai].minimum();
	    } 
	    if (axisIndex > dims[ai].maximum()) {
		axisIndex = dims[ai].maximum();
	    } 

	    // Specify the range along the axis perpendicular to the section
	    dims[ai] = new RangeSet(axisIndex);

	    // Compute the x and y co-ordinates
	    double[] depths = zAxis.getZArray(vi.name, record).getDepths();
	    // Set up for shading: cell edges rather than centres
	    int y_len = colourAxis != null ? depths.length + 1 : depths.length;
	    // Shading needs n + 1 edges for n cells in each direction, while contours use one point
	    // per cell.
	    int x_len = colourAxis != null ? vi.dims[oi].length + 1 : vi.dims[oi].length;
	    x = new double[y_len][x_len];
	    y = new double[y_len][x_len];
	    for (int i = 0; i < y_len; i++) {
		double depth = 0;
		// Inner edges sit midway between levels and outer edges half a spacing beyond the end
		// levels, so depths 0, 10, 30 give edges -5, 5, 20, 40; a single level 5 gives 4.5 and
		// 5.5.
		if (colourAxis != null) {
		    if (depths.length == 1) {
			// A single level is shaded over one depth unit around it.
			depth = depths[0] + i - 0.5;
		    } else if (i == 0) {
			depth = depths[i] - (depths[i+1] - depths[i])/2.0;
		    } else if (i == depths.length) {
			depth = depths[i-1] + (depths[i-1] - depths[i-2])/2.0;
		    } else {
			depth = (depths[i] + depths[i-1])/2.0;
		    }
		} else {
		    depth = depths[i];
		}
		for (int j = 0; j < x_len; j++) {
		    // Shaded edges fall on whole numbers and contour points on centres at j + 0.5, so cell
		    // j spans j to j + 1 in both modes.
		    x[i][j] = colourAxis != null ? j : j + 0.5;
		    y[i][j] = depth;
		}
	    }
		
	    // One record is extracted, with the fixed dimension pinned to the single index axisIndex.
	    DataContainer dc = stda.extractData(new String[] {vi.name}, new RangeSet(record), dims, false).getDataContainer(0);
	    AttributeInfo validRange = null;
	    if (Olive.checkValidRange) {
		validRange = vi.getAttribute("valid_range");
	    }
	    AttributeInfo missing = vi.getAttribute("missing_value");
	    AttributeInfo sfact = vi.getAttribute("scale_factor");
	    AttributeInfo aoffs = vi.getAttribute("add_offset");

	    // The range is used only when its data is an array, taking elements 0 and 1 as minimum and
	    // maximum.
	    if (validRange != null && validRange.data.getClass().isArray()) {
		validMin = Array.getDouble(validRange.data, 0);
		validMax = Array.getDouble(validRange.data, 1);
	    } 
	    if (missing != null) {
		missingValue = ((Number)missing.data).doubleValue();
	    } 
	    if (sfact != null) {
		scale = ((Number)sfact.data).doubleValue();
	    }
	    if (aoffs != null) {
		offset = ((Number)aoffs.data).doubleValue();
	    }
	    // Any other container type leaves data null, so nothing is drawn.
	    if (dc instanceof Data3D) {
		double[][][] dblData = ((DataComponent3D) dc.getComponent(0)).getDouble(scale, offset, validMin, validMax, missingValue);
		
		// Rearrange the extracted data into depth (rows) by position along the section (cols)
		data = new double[depths.length][vi.dims[oi].length];
		// The pinned dimension has one entry, so its index is 0: the last array index for an
		// I-axis section, otherwise the middle one.
		for (int i = 0; i < dblData.length; i++) {
		    for (int j = 0; j < vi.dims[oi].length; j++) {
			int hIndex = isIAxis ? 0 : j;
			int vIndex = isIAxis ? j : 0;
			data[i][j] = dblData[i][vIndex][hIndex];			   	
		    }
		} 
	    }
	
	
	    // Auto scaling may replace the levels, so it runs before contours are traced, and both
	    // finish before listeners are told to repaint.
	    requiresRead = false;
	    computeAutoScale();
	    buildContours();
	    notifyDataLayerListeners(1);
	} finally {
	    notifyBusyListeners(this, 2);
	}
	
    }
    /**
     * Traces only in contour mode with levels set; called after each read and whenever
     * setContourLevels accepts new levels.
     */
    private void buildContours() {
	contours = null;
	if (colourAxis == null && clevels != null) {
	    contours = GridContour.trace(x, y, data, clevels, true);
	} else {
	    contours = null;
	}
    }

 
}
