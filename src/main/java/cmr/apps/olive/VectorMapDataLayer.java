package cmr.apps.olive;

import cmr.lib.containers.Data2D;
import cmr.lib.containers.Data3D;
import cmr.lib.containers.DataComponent2D;
import cmr.lib.containers.DataComponent3D;
import cmr.lib.containers.DataContainer;
import cmr.lib.containers.VariableInfo;
import cmr.lib.data.AttributeInfo;
import cmr.lib.data.DataException;
import cmr.lib.data.RangeSet;
import cmr.lib.geom.GeoExtent;
import cmr.lib.geom.GeoGrid;
import cmr.lib.geom.GeoPoint;
import cmr.lib.geom.GridUtilities;
import cmr.lib.plot.primitives.MapPlotRegionGraphics;
import cmr.lib.plot.primitives.PlotException;
import cmr.lib.plot.primitives.PlotRegionGraphics;
import cmr.lib.proj.MapProjection;

import java.awt.Color;
import java.awt.Graphics;
import java.lang.reflect.Array;

//*********************************************************************************************
// Class VectorMapDataLayer
//
// Supports the operations of a data layer reading current data.
//*********************************************************************************************

/** A MapDataLayer that represents a vector data quantity on the map panel as arrows built from
	its u and v components. This layer class ensures that the values are available for
	individual inspection.
*/
							 
public class VectorMapDataLayer extends MapDataLayer implements java.io.Serializable
{ 
  /** Name of property which controls the scale to apply to the arrows.
  */
  public static final String ARROW_SCALE   = "grid.vector.arrow.scale";

  /** Name of property which controls the density of arrows plotted.
  */
  public static final String ARROW_DENSITY = "grid.vector.arrow.density";

// ==================================== Private objects =======================================

  private double u[][]   = null;				// The current u & v components of the vector
  /**
   * Both grids are indexed [y][x] and stay null until readData succeeds.
   */
  private double v[][]   = null;
  
  /**
   * Not serialized; getCurrentKey rebuilds it on demand.
   */
  private transient CurrentKey key = null;		// Key showing the arrow scale for this layer

  private double arrowScale;					// Scale applied to each arrow when drawn
  private double arrowDensity;					// Density of arrows to be drawn
  
// ===================================== Constructor ==========================================

  /**
	Construct a <code>VectorMapDataLayer</code> for <code>varName</code> using the projection
	<code>proj</code>, the given record and layer, and the initial arrow scale and density.
  */
  public VectorMapDataLayer(SpaceTimeDataAccessor stda, String varName, double arrowScale,
  	double arrowDensity, MapProjection proj, int record, int layer) 
  	throws PlotException, DataException
  { super(stda, proj, varName, record, layer);
    this.arrowScale   = arrowScale;
    this.arrowDensity = arrowDensity;
  }
  
// ============================== Implementation of PlotLayer() ===============================

  public synchronized void paint(Graphics g, PlotRegionGraphics prg)
  { if (requiresRead) { try { readData(); } catch (Exception e) { return; }}
    // A failed read is dropped and draws nothing; requiresRead stays set, so the next paint tries
    // again.
    if (u== null || v == null) return;
    
  	// For a non-map plot region the projection is passed on as null.
  	MapProjection proj = null;
  	if (prg instanceof MapPlotRegionGraphics)
  	{ proj = ((MapPlotRegionGraphics)prg).getProjection(); }
  
  // The following code selects the spacing between the arrows based on the arrow density,
  // and the extent and resolution in both directions, relative to the physical plot size.
  // The arrow density parameter may need some finessing.

    GeoExtent realExtent = prg.getExtent();
    // Assumes the layer geometry is a GeoGrid.
    GeoExtent gridExtent = ((GeoGrid)csg).getExtent();
    prg.getSize();
    
    // plotSize is the plot extent per arrow and averageRes the mean cell size. For example, a 100
    // x 60 extent at density 20 gives min(5, 3) = 3. A 100-wide grid over getE1() = 200 and a
    // 60-high grid over getE2() = 120 give 0.5. So uvSpacing = (int)(3/0.5 + 0.5) = 6, an arrow
    // every sixth cell.
    double plotSize       = Math.min(realExtent.getWidth() / arrowDensity,
    							realExtent.getHeight()/arrowDensity);
    double averageRes     = (gridExtent.getWidth() / ((GeoGrid)csg).getE1() +
    			  			gridExtent.getHeight() / ((GeoGrid)csg).getE2()) / 2.0;
    
    int uvSpacing = (int)(plotSize/averageRes + 0.50);
    
    g.setColor(Color.black);
    // The reciprocal is passed, so a larger arrowScale draws shorter arrows.
    GridUtilities.drawVectorGrid(g, prg, proj, ((GeoGrid)csg).getXCentres(),
    	 ((GeoGrid)csg).getYCentres(), u, v, 1/arrowScale, true, uvSpacing, uvSpacing);
  }
  
  /**
   * A null name skips the scalar check and goes straight to the superclass.
   */
  public void setVariable(String name) throws PlotException, DataException
  { if (!(name == null) && stda.isScalar(name))
  	throw new PlotException("Cannot draw scalar variable as a vector arrows.");
  	
  	super.setVariable(name);
  }
  
  /**
	Method to locate the u and v vector components at this point. A list of all values are
	returned from this method sorted so that the first element is the u, the second the v,
	the third the magnitude, and fourth the direction. Directions are measured in degrees from
	North. This method takes into account the reading status. If the data for the layer has not
	been read (perhaps due to offscreen draw), then no values are returned. If data has not yet
	been read, then the values arrays will be null.
  */
  public double[] getValues(GeoPoint p)
  { if (u == null) return null;
  	// Point coordinates are truncated to grid indices. Direction is 180 + atan2(u, v) in degrees:
  	// u=0, v=1 gives 180 and u=1, v=0 gives 270.
  	int x = (int)p.getX(); int y = (int)p.getY();
  	return new double[] {u[y][x], v[y][x],
  		 Math.sqrt((u[y][x]*u[y][x]) + (v[y][x]*v[y][x])),
  		 180 + Math.atan2(u[y][x], v[y][x]) * 180/Math.PI};
  }


  /**
	Get the names that make up each value in the set returned by <code>getValues()</code>. This
	method will be called only after <code>getValues()</code> has returned a set of values to be
	paired up with names. Values must be returned in the same sequence as the values in the list
	array returned by <code>getValues()</code>.
  */
  public String[] getValueNames()
  { if (vi == null) return null;
  
    try
    { String[] comps = stda.getComponentNames(vi.name);
      // Components 0 and 1 are taken as u and v, matching readData; any failure yields no names.
      VariableInfo uVI = stda.getVariableInfo(comps[0], false);
      VariableInfo vVI = stda.getVariableInfo(comps[1], false);
    
   	  return new String[] {uVI.toString(), vVI.toString(), "Magnitude", "Direction"};
    }
    
    catch (Exception e)
    { return null; }
  }


  /** Provides the arrow and the string associated with it so it can be plotted.
  */
  public CurrentKey getCurrentKey()
  { if (key == null && vi != null)
    { key = new CurrentKey(vi.descName, vi.units, new double[] {0.50, 0.20, 0.10, 0.05},
      1/arrowScale, true);
    }
    // Built once; the reference lengths are fixed, and later scale changes reach it through
    // setArrowScale.
    return key;
  }


  public void setArrowScale(double scale)
  { Double oldScale = new Double(this.arrowScale);
  	Double newScale = new Double(scale);
    this.arrowScale = scale;
    // Keeps the legend arrow in step with the drawn arrows.
    if (key != null) key.setArrowScale(1/scale);
    changes.firePropertyChange(ARROW_SCALE, oldScale, newScale);
  }

  /** The scale used to size the arrows - the number they get divided by finally. Note that
	this property is linear with respect to the arrow *size*.
  */
  public double getArrowScale() { return arrowScale; }
  
  
  public void setArrowDensity(double d)
  { Double oldDensity = new Double(arrowDensity);
  	Double newDensity = new Double(d);
	arrowDensity = d;
	changes.firePropertyChange(ARROW_DENSITY, oldDensity, newDensity);
  }
  
  public double getArrowDensity() { return arrowDensity; }
  
  public String toString() { return "VectorMapDataLayer"; } 
  
// ================================ Reading of Stored Data ================================

  public synchronized void readData() throws DataException
  { if (vi == null) return;
    
  	readGeometry();							// Must always read geometry first
  	// Busy state 1 is always paired with state 2 in the finally block, even when extraction
  	// throws.
  	try
    { notifyBusyListeners(this, 1);

// Generate the box requested, including full range in x & y. Phantom down to bottom.

    RangeSet[] rs = new RangeSet[vi.dims.length];
    // Every dimension starts at its full extent; a 3D variable is then cut to one layer below.
    for (int i=0; i<rs.length; i++) rs[i] = new RangeSet(0, vi.dims[i].length-1);

// Determine the attributes accompanying the data, which affect the output
// data. Arguably these attributes really belong to the VariableInfo, they certainly
// did in netCDF.
		
	  double validRangeLower = -Double.MAX_VALUE;
	  double validRangeUpper = Double.MAX_VALUE;
	  double missingValue    = Double.NaN;
	  double scaleFactor     = 1.0;
	  double offsetFactor    = 0.0;
	  
	  // The layer field is clamped into the first dimension and kept: with 10 layers, a request
	  // for 15 becomes 9.
	  if (rs.length == 3)						// If data is 3D and has one layer selected.
	  { if (layer < rs[0].minimum()) layer = rs[0].minimum();
	  	if (layer > rs[0].maximum()) layer = rs[0].maximum();
	    rs[0] = new RangeSet(layer);
	  }
        
	  // Only the current record is extracted.
	  DataContainer dc = stda.extractData(new String[]{vi.name},
	  	new RangeSet(record), rs, false).getDataContainer(0);
		
	  AttributeInfo validRangeA = null;
      // Unless Olive.checkValidRange is set, the valid-range bounds stay at plus and minus
      // Double.MAX_VALUE.
      if (Olive.checkValidRange) validRangeA = vi.getAttribute("valid_range");
	  AttributeInfo missingValueA    = vi.getAttribute("missing_value");
	  AttributeInfo scaleFactorA     = vi.getAttribute("scale_factor");
	  AttributeInfo addOffsetA       = vi.getAttribute("add_offset");
	  
	  // Only an array-valued valid_range is used, with element 0 as the lower and element 1 as the
	  // upper bound.
	  if (!(validRangeA == null) && validRangeA.data.getClass().isArray())
	  { validRangeLower = Array.getDouble(validRangeA.data, 0);
	    validRangeUpper = Array.getDouble(validRangeA.data, 1);
	  }
	  
	  // Scalar attributes must hold a Number; without missing_value, the missing value stays NaN.
	  if (!(missingValueA == null)) missingValue = ((Number)missingValueA.data).doubleValue();
	  if (!(scaleFactorA  == null)) scaleFactor  = ((Number)scaleFactorA.data).doubleValue();
	  if (!(addOffsetA    == null)) offsetFactor = ((Number)addOffsetA.data).doubleValue();

	  // Component 0 becomes u and component 1 becomes v. For Data3D, [0] is the single layer
	  // selected above. Any other container leaves the previous grids in place.
	  if (dc instanceof Data2D) 
	  { u = ((DataComponent2D)dc.getComponent(0)).getDouble(
	  	scaleFactor, offsetFactor, validRangeLower, validRangeUpper, missingValue);
	    v = ((DataComponent2D)dc.getComponent(1)).getDouble(
	    scaleFactor, offsetFactor, validRangeLower, validRangeUpper, missingValue);
	  }
		
	  else if (dc instanceof Data3D)
	  { u = ((DataComponent3D)dc.getComponent(0)).getDouble(
	  	scaleFactor, offsetFactor, validRangeLower, validRangeUpper, missingValue)[0];
	    v = ((DataComponent3D)dc.getComponent(1)).getDouble(
	    scaleFactor, offsetFactor, validRangeLower, validRangeUpper, missingValue)[0];
	  }
    
	  // Cleared only after both grids are filled, so a failed read is retried.
	  requiresRead = false;
	  notifyDataLayerListeners(1);
    }
    
    finally
    { notifyBusyListeners(this, 2);
    }
  }
}
