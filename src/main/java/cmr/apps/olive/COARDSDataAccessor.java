package cmr.apps.olive;

import cmr.lib.containers.DataContainer;
import cmr.lib.containers.DataRecordContainer;
import cmr.lib.containers.VariableInfo;
import cmr.lib.containers.readers.NetCDFReader;
import cmr.lib.data.AttributeInfo;
import cmr.lib.data.DataException;
import cmr.lib.data.DimensionInfo;
import cmr.lib.data.IndexSet;
import cmr.lib.geom.GeoGrid;
import cmr.lib.geom.GeoGrid3D;
import cmr.lib.geom.GeoNumericalRectangularGrid;
import cmr.lib.geom.Geometry;
import cmr.lib.geom.ZArray;

import java.util.Vector;

/**
 * Grid data accessor for NetCDF files that follow the COARDS conventions. The composite variable
 * "current" is offered when both "u" and "v" exist, and it is mapped back to those components for
 * info, time and data queries.
 */
public class COARDSDataAccessor extends NetCDFDataAccessor 
	implements GridDataAccessor 
{
  /** The lat/lon grid. */
  private GeoGrid xyGrid = null;

  /** The z grid. */
  private ZArray zGrid = null;

  /** For detecting new geometry. */
  private String lastVar = null;

  /** Returns true when the filename passed in describes a file that contains
    data that can be serviced by this data accessor. */
  public static boolean isValidType(String filename) {
    // Any exception while opening or reading the file leaves the result false, so an unreadable
    // file is simply rejected.
    boolean result = false;
    NetCDFReader reader = new NetCDFReader();
    try {
      reader.open(filename);
      AttributeInfo[] attributeInfo = reader.getAttributeInfo();
      for (int i = 0; attributeInfo != null && i < attributeInfo.length; i++) {
        // The attribute value must be a String, and the comparison ignores case, so "coards" also
        // matches.
        if (attributeInfo[i].name.equals("Conventions") && 
          (attributeInfo[i].data instanceof String) && 
          ((String) attributeInfo[i].data).equalsIgnoreCase("COARDS")) {
          result = true;
          break;
        }
      }

      // Fallback: a single variable whose every dimension has a one-dimensional coordinate
      // variable is enough to accept the file.
      if (!result) {
        // If there is no COARDS Conventions attribute, see if there is a
        // variable that has COARDS dimensions...
        String[] names = reader.getVariableNames();
        for (int i = 0; names != null && i < names.length; i++) {
          if (isCOARDSDataVariable(reader, names[i])) {
            result = true;
            break;
          }
        }
      }

      reader.close();
    }
    catch (Exception e) {
      try { reader.close(); } catch (Exception ce) { }
    }
    return result;
  }

  /** Returns the names of the variables. */
  public String[] getVariableNames() throws DataException {
    Vector v = new Vector();
    String[] names = super.getVariableNames();
    for (int i = 0; i < names.length; i++) {
      v.addElement(names[i]);
    }
    // "current" is added only when both components exist, and it comes after the file's own names.
    if (v.contains("u") && v.contains("v")) {
      v.addElement("current");
    }
    String[] retval = new String[v.size()];
    v.copyInto(retval);
    return retval;
  }

  /** Returns the data container for the specified variable. */
  public DataRecordContainer extractData(String[] requestedVarNames, 
  	IndexSet records, IndexSet[] subsets, boolean clone) throws DataException {

    // Convert the composite (current) names to their
    // component names and then call the superclass with the components...
    Vector v = new Vector();
    // Names are expanded in request order, so {"current", "temp"} becomes {"u", "v", "temp"}. The
    // returned container holds one entry per component, not one per requested name.
    for (int i = 0; i < requestedVarNames.length; i++) {
      String[] names = getComponentNames(requestedVarNames[i]);
      for (int n = 0; n < names.length; n++) {
        v.addElement(names[n]);
      }
    }
    String[] componentNames = new String[v.size()];
    v.copyInto(componentNames);

    return super.extractData(componentNames, records, subsets, clone);
  }

  /** 
   * Returns a VariableInfo object for the requested variable. THis is 
   * a clone of the one stored internally so it can be safely modified.
   */
  public VariableInfo getVariableInfo(String name, boolean loadAttr) 
  	throws DataException {

    // A composite name takes the info of its first component ("u" for "current"). The clone keeps
    // the rename below from changing the stored info.
    VariableInfo info =
    	super.getVariableInfo(getComponentNames(name)[0], loadAttr).clone();
    info.name = name;

    // This is a compound variable type, so set descriptive
    // name appropriately...
    if (name.equals("current")) info.descName = "Currents";

    return info;
  }

  /**
   * Returns true when the named variable is time varying. Otherwise false.
   */
  public boolean isTimeVarying(String name) throws DataException {
    // A composite counts as time varying exactly when its first component does.
    return super.isTimeVarying(getComponentNames(name)[0]);
  }

  /**
   * Returns true if the named variable is defined at a single point (scalar).
   *
   * @param name Name of the variable to query.
   */
  public boolean isScalar(String name) throws DataException {
    // Only composite names give more than one component, so every other name counts as scalar.
    return getComponentNames(name).length == 1;
  }

  /**
   * Returns an array of strings representing the names of the component
   * variables making up the named compound (vector, tensor, etc) variable.
   * Variable types such as "current" will return two names from this
   * method.
   *
   * @param name Name of the variable to query.
   * @return An array of strings containing the component names that make up this
   *         variable.
   */
  public String[] getComponentNames(String name) throws DataException {
    if (name.equals("current")) {
      return new String[] { "u", "v" };
    }
    else {
      return new String[] { name };
    }
  }

  /**
   * The geometry of variables in these files never varies with time.
   */
  public boolean isGeometryTimeVarying(String name) throws DataException {
    return false;
  }

  /**
   * All files accessed with this data accessor are geographic.
   */
  public boolean isGeographic() throws DataException {
    return true;
  }

  /**
   * Returns an array of geometry objects representing the geometry required
   * to render the named variable. The geometry is assumed to be constant as
   * a function of time. Null is returned for variables that have neither
   * two nor three dimensions. For 2D variables the array holds the
   * lat/lon grid, for 3D variables it holds a single GeoGrid3D.
   *
   * @param name Name of the variable to query.
   * @param index Index of the time step to query. This is the index of the
   * time value not the actual variable (record) number.
   * @see isGeometryTimeVarying
   */
  public Geometry[] getGeometry(String name, IndexSet index) 
  	throws DataException {


    String zName = "";
    String yName = "";
    String xName = "";
    DataContainer dat;

    VariableInfo vi = getVariableInfo(name, false);
    int nDims = vi.dims != null ? vi.dims.length : 0;

    boolean geometryChanged = lastVar == null || !lastVar.equals(name);
    if (geometryChanged && (nDims == 2 || nDims == 3)) {
      // Dimensions are listed outermost first: (y, x) for 2D and (z, y, x) for 3D. Each
      // dimension's coordinate values are read from the variable of the same name.
      switch (nDims) {
      case 2:
        yName = vi.dims[0].name;
        xName = vi.dims[1].name;
        break;
      case 3:
        zName = vi.dims[0].name;
        yName = vi.dims[1].name;
        xName = vi.dims[2].name;
        break;
      }

      // Build a new horizontal grid from the x and y coordinate variables.
      dat = super.extractData(new String[]{ xName }, index, 
      	DimensionInfo.getIndexSets(getVariableInfo(xName, false).dims), false
      ).getDataContainer(0);
      double[] xvals = dat.getDouble1D(0);
      dat = super.extractData(new String[]{ yName }, index, 
      	DimensionInfo.getIndexSets(getVariableInfo(yName, false).dims), false
      ).getDataContainer(0);
      double[] yvals = dat.getDouble1D(0);
      // The x values are passed before the y values.
      xyGrid = new GeoNumericalRectangularGrid(xvals, yvals);

      // Z coordinates are stored as a separate 1D array if this
      // is a 3D grid. For 2D grids only the horizontal grid
      // is needed.
      if (nDims == 3) {
        // For 2D variables zGrid is left unchanged; it is only used for 3D variables.
        dat = super.extractData(new String[]{ zName }, index, 
        	DimensionInfo.getIndexSets(getVariableInfo(zName, false).dims), false
        ).getDataContainer(0);
        double[] zvals = dat.getDouble1D(0);
        zGrid = new ZArray(zvals, true);
      }
    }

    // Any dimension count other than 2 or 3 leaves geoms null.
    Geometry[] geoms = null;
    switch (nDims) {
    case 2:
      geoms = new Geometry[] { xyGrid };
      break;
    case 3:
      // The 3D geometry wraps the shared horizontal grid, and a new GeoGrid3D is built on every
      // call.
      geoms = new Geometry[] { new GeoGrid3D(xyGrid, zGrid) };
      break;
    }

    return geoms;
  }

  //-- PRIVATE METHODS ---------------------------------------------------

  /**
   * Returns true if the specified variable has at least two dimensions,
   * each of which is described by a one-dimensional variable.
   *
   * @param var String name of the variable.
   * @exception DataException if the geometry info can not be read from the
   * specified variable.
   */
  private static final boolean isCOARDSDataVariable(
  	NetCDFReader reader, String var) throws DataException {
  	VariableInfo varInfo, dimInfo;
  	int nDims;

  	// Valid, gridded variables have at least two dimensions, but possibly 
  	// more.
  	varInfo = reader.getVariableInfo(var, false);
  	nDims = varInfo.dims != null ? varInfo.dims.length : 0;
  	// A variable with fewer than two dimensions cannot form a horizontal grid.
  	if (nDims < 2) {
  		return false;
  	}
  	for (int i = 0; i < nDims; i++) {
  		// Each dimension must exist as a one-dimensional variable.
  		dimInfo = reader.getVariableInfo(varInfo.dims[i].name, false);
  		if (dimInfo == null) {
  			return false;
  		}
  		// A single coordinate variable with more than one dimension disqualifies the whole
  		// variable.
  		if (dimInfo.dims.length != 1) {
  			return false;
  		}
  	}
  	return true;
  }

  private boolean isCOARDSDataVariable(String var) throws DataException {
  	VariableInfo varInfo, dimInfo;
  	int nDims;

  	varInfo = getVariableInfo(var, false);
  	nDims = varInfo.dims != null ? varInfo.dims.length : 0;
  	if (nDims < 2) {
  		return false;
  	}
  	for (int i = 0; i < nDims; i++) {
  		dimInfo = getVariableInfo(varInfo.dims[i].name, false);
  		if (dimInfo == null) {
  			return false;
  		}
  		if (dimInfo.dims.length != 1) {
  			return false;
  		}
  	}
  	return true;
  }
}
