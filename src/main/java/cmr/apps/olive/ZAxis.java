package cmr.apps.olive;

import cmr.lib.containers.VariableInfo;
import cmr.lib.data.RangeSet;
import cmr.lib.geom.GeoGrid3D;
import cmr.lib.geom.Geometry;
import cmr.lib.geom.ZArray;
import cmr.lib.util.Assert;

//**********************************************************************************************
// Class ZAxis.java
//
// Implements PlotAxis for a layer axis (vertical axis in the depth panel). This axis type has
// one major difference to a normal PlotAxis due to the fact that this axis is an index axis
// rather than a continuous axis.
//**********************************************************************************************

public class ZAxis extends cmr.lib.plot.primitives.PlotAxis
{
	
// ===================================== Private attributes ===================================

  private SpaceTimeDataAccessor stda = null;
  
// ======================================= Constructors =======================================

  public ZAxis(SpaceTimeDataAccessor stda)
  { super();
  	// Every constructor marks the axis inverted, so index axes built any way share the same
  	// orientation.
  	setInverted(true);
  	this.stda = stda;
  }
  
  
  public ZAxis(SpaceTimeDataAccessor stda, boolean horizontal)
  {	super(horizontal);
  	setInverted(true);
  	this.stda = stda;
  }


  public ZAxis(SpaceTimeDataAccessor stda, cmr.lib.plot.primitives.AxisExtent ae)
  { super(ae);
    setInverted(true);
    this.stda = stda;
  } 


  public ZAxis(SpaceTimeDataAccessor stda, double lowerExtent, double upperExtent)
  {	super(lowerExtent, upperExtent);
  	setInverted(true);
  	this.stda = stda;
  }


  public ZAxis(SpaceTimeDataAccessor stda, cmr.lib.plot.primitives.AxisExtent ae,
  	boolean horizontal)
  { super(ae, horizontal);
    setInverted(true);
    this.stda = stda;
  } 


  public ZAxis(SpaceTimeDataAccessor stda, double lowerExtent, double upperExtent,
  	boolean horizontal)
  {	super(lowerExtent, upperExtent, horizontal);
  	setInverted(true);
  	this.stda = stda;
  }
  
// ============================ Access & setting of data =======================================
//
// A ZArray contains the values of the axis in depth, with some number of layers of phantom down
// below. When producing data for the axis, strip off the phantom layers before listing the centre
// values. Reach back into the current variable being displayed to locate the appropriate net for
// the current record and layer being displayed.
  
  public synchronized ZArray getZArray(String varName, int record)
  { return getZArray(stda, varName, record); }

  /**
  	Provides a utility method for locating an appropriate ZArray associated with this variable
  	and generated for the appropriate record. Search for a suitable z-array.
  */
  public static ZArray getZArray(SpaceTimeDataAccessor stda, String varName, int record)
  { try
  	{ Geometry[] geoms = stda.getGeometry(varName, new RangeSet(record));
	  // Only the first geometry returned for the record is examined.
	  ZArray zArray = null;

// If there is an appropriate net, pull out the depths associated with this net and return a
// copy of them.
  
      if (geoms == null)					return null;
      
      else if (geoms[0] instanceof GeoGrid3D)
      { GeoGrid3D ogrid = (GeoGrid3D)geoms[0];
        // One ZArray must describe the whole grid, so depths may not vary with x and y.
        Assert.that(!ogrid.isZDependentOnXY());
        zArray = ogrid.getZArray();
	  }
	  	  
      else if (geoms[0] instanceof BMPolygonPatch3D)
      	zArray = ((BMPolygonPatch3D)geoms[0]).getZArray();
	  	  
  	  if (zArray == null) return null;
  	  // Callers get a copy, so they can change it without altering the stored geometry.
  	  return (ZArray)zArray.clone();
  	}
  	
    catch (Exception e)
    { /* The user must be given an opportunity to read the message. If this had just
		been lost, the user would have no idea at all what had really happened. */
        cmr.lib.util.GUIUtilities.displayException(e);
        // Failures are shown to the user and returned as null, the same result as when no z-array
        // exists.
        return null;
    }
  	
  }
  
  
  /**
	Method to search the <code>StoredDataAccessor</code> for a variable with a suitable vertical
	dimension - one that can be used to retrieve a ZArray. The first variable that is found with
	a useable vertical z-array is selected and the z-array associated with that variable is then
	used as a representation for the Vertical Panel Plot Excisions.
  */
  public static ZArray findAnyZArray(SpaceTimeDataAccessor stda)
  { try
  	{ String[] varNames = stda.getVariableNames();
	  // Variables are tried in the accessor's order at record 0, and the first usable z-array
	  // wins.
	  for (int i=0; i<varNames.length; i++)		// Step through each variable
	  { if (stda instanceof GridDataAccessor)
	    { VariableInfo vi = stda.getVariableInfo(varNames[i], false);
	      if (vi.dims == null || vi.dims.length<3) continue;	    // Only 3d nets have a z axis
	    }
		
	    else if (stda instanceof BMDataAccessor)
	    { VariableInfo vi = stda.getVariableInfo(varNames[i], false);
   		  if (vi.dims == null || vi.dims.length<2) continue;	// Skip scalars, array attribs
	    }
  
  // For this variable, attempt to read a useful get array, first at least for this variable.
  
	    ZArray result = getZArray(stda, varNames[i], 0);
	    // getZArray reports its own errors and returns null, so one bad variable does not end the
	    // search; only a DataException from the name or info lookup does.
	    if (result != null) return result;
	  }
  	} catch (cmr.lib.data.DataException e)
  	{ cmr.lib.util.GUIUtilities.displayException(e); }

  	return null;
  }

}
