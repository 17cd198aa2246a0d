package cmr.apps.olive;

import cmr.lib.containers.DataContainer;
import cmr.lib.containers.DataRecordContainer;
import cmr.lib.containers.VariableInfo;
import cmr.lib.containers.readers.NetCDFReader;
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
 * Data accessor for ocean model files that use a 'relyr' (relative year)
 * time variable.
 */
public class COMDataAccessor extends NetCDFDataAccessor 
	implements GridDataAccessor 
{
  /** The lat/lon grid. */
  private GeoGrid xyGrid = null;

  /** The actual z grid. */
  private ZArray zGrid = null;

  /** Closes the file and drops its grids, so the next file opened builds its own. */
  public void close() throws DataException {
    super.close();
    xyGrid = null;
    zGrid = null;
  }

  /** Returns true when the filename passed in describes a file that contains
    data that can be serviced by this data accessor. */
  public static boolean isValidType(String filename) {
    // Any exception while opening or reading the file leaves the result false.
    boolean result = false;
    NetCDFReader reader = new NetCDFReader();
    try {
      reader.open(filename);

      // Files containing a 'relyr' variable are accepted.
      VariableInfo relyr = reader.getVariableInfo("relyr", false);
      // Only the presence of a "relyr" variable is checked; its values and the other variables are
      // not.
      if (relyr != null) result = true;

      reader.close();
    }
    catch (Exception e) {
      try { reader.close(); } catch (Exception ce) { }
    }
    return result;
  }

  /** Return the name of the variable used as the time variable. */
  public String getTimeVariable() {
    return "relyr";
  }

  /** Return the units of the time variable. */
  public String getTimeUnits() throws DataException {
    // Times are converted to days since year 0 by getTimes.
    return "days since 0000-01-01 00:00:00";
  }

  /** Return the time values. */
  public double[] getTimes(IndexSet rindices) throws DataException {
    // Convert relative year values to days...
    double[] times = super.getTimes(rindices);
    if (times != null) {
      for (int i = 0; i < times.length; i++) {
        // Each value counts from the start of its own year, and the part of a year at 365 days per
        // year, so a value gives the same day whichever records are read with it. For example,
        // 1995.0 maps to 728659 and 1997.0 to 729390.
        int year = (int) Math.floor(times[i]);
        times[i] = daysSince(year) + ((times[i] - year) * 365d);
      }
    }
    return times;
  }

  /** utility method for converting relyr to days. */
  private double daysSince(int year) {
    // Counts leap years from year 0 up to but not including the given year, whose January 1 comes
    // before its own leap day. For 1993 that is 499 - 20 + 5 = 484, giving 1993 * 365 + 484 =
    // 727929. A negative year skips the loop and counts no leap days.
    int leapdays = 0;
    for (int i = 0; i < year; i++) {
      // Leap year implementation:
      if (i % 4 == 0 && (i % 100 != 0 || i % 400 == 0)) {
        leapdays++;
      }
    }
    return year * 365 + leapdays;
  }

  /** Returns the names of the variables. */
  public String[] getVariableNames() throws DataException {
    Vector v = new Vector();
    String[] names = super.getVariableNames();
    for (int i = 0; i < names.length; i++) {
      v.addElement(names[i]);
    }
    // Add compound variables when their components are present...
    if (v.contains("u") && v.contains("v")) {
      v.addElement("current");
    }
    // Each composite is added only when both of its components exist, and it comes after the
    // file's own names.
    if (v.contains("smfzon") && v.contains("smfmer")) {
      v.addElement("wind_stress");
    }

    String[] retval = new String[v.size()];
    v.copyInto(retval);
    return retval;
  }

  /** Returns the data container for the specified variable. */
  public DataRecordContainer extractData(String[] requestedVarNames, 
  	IndexSet records, IndexSet[] subsets, boolean squeeze) throws DataException {
    // Convert the composite (current, wind stress, etc) names to their
    // component names and then call the superclass with the components...
    Vector v = new Vector();
    // Expansion keeps request order, so {"wind_stress"} becomes {"smfzon", "smfmer"}. The
    // container holds one entry per component.
    for (int i = 0; i < requestedVarNames.length; i++) {
      String[] names = getComponentNames(requestedVarNames[i]);
      for (int n = 0; n < names.length; n++) {
        v.addElement(names[n]);
      }
    }
    String[] componentNames = new String[v.size()];
    v.copyInto(componentNames);

    return super.extractData(componentNames, records, subsets, squeeze);
  }

  /** 
   * Returns a VariableInfo object for the requested variable. THis is 
   * a clone of the one stored internally so it can be safely modified.
   */
  public VariableInfo getVariableInfo(String name, boolean loadAttr) 
  	throws DataException {
    // A composite name takes the info of its first component. The clone keeps the renaming from
    // touching the stored info.
    VariableInfo info = super.getVariableInfo(getComponentNames(name)[0], loadAttr).clone();
    info.name = name;

    // This is a compound variable type, so set descriptive
    // name appropriately...
    if (name.equals("current")) {
      info.descName = "Currents";
    } else if (name.equals("wind_stress")) {
      info.descName = "Wind stress";
    }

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
    // Only "current" and "wind_stress" give two components; every other name is scalar.
    return getComponentNames(name).length == 1;
  }

  /**
   * Returns an array of strings representing the names of the component
   * variables making up the named compound (vector, tensor, etc) variable.
   * Variable types such as "wind_stress" will return two names from this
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
    else if (name.equals("wind_stress")) {
      return new String[] { "smfzon", "smfmer" };
    }
    else {
      return new String[] { name };
    }
  }

  /**
   * The geometry of variables in these files never varies with time.
   *
   * @param name Name of the variable to query.
   * @return always false.
   * @see getGeometry
   */
  public boolean isGeometryTimeVarying(String name) throws DataException {
    return false;
  }

  /**
   * Returns whether this variable is geographic. True when the x and y axes
   * are latitude and longitude, or other ways of quantizing space on a 
   * spheroid, or false when the x and y axes are simply distance (in which
   * case the z coordinate may also be distance).
   *
   * For all files accessed with this data accessor the result is always true.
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
    VariableInfo vi = getVariableInfo(name, false);
    int nDims = vi.dims != null ? vi.dims.length : 0;

    // The horizontal grid is built once from the lon and lat variables.
    if (xyGrid == null) {
      DataContainer dat;

      dat = super.extractData(new String[]{ "lon" }, index, 
      	DimensionInfo.getIndexSets(getVariableInfo("lon", false).dims), false
      ).getDataContainer(0);
      double[] xvals = dat.getDouble1D(0);

      dat = super.extractData(new String[]{ "lat" }, index, 
      	DimensionInfo.getIndexSets(getVariableInfo("lat", false).dims), false
      ).getDataContainer(0);
      double[] yvals = dat.getDouble1D(0);

      xyGrid = new GeoNumericalRectangularGrid(xvals, yvals);
    } // grid stuff

    // The z grid is built once from the depth variable for 3D variables.
    if (nDims == 3 && zGrid == null) {
      // "depth" is read only when a 3D variable is first requested; if only 2D variables are used,
      // it is never read.
      DataContainer dat = super.extractData(new String[]{ "depth" }, index, 
      	DimensionInfo.getIndexSets(getVariableInfo("depth", false).dims), false
      ).getDataContainer(0);
      double[] zvals = dat.getDouble1D(0);
      zGrid = new ZArray(zvals, true);
    } // depth

    Geometry[] geoms = null;
    // Dimension counts other than 2 or 3 return null.
    switch (nDims) {
      case 2:
        geoms = new Geometry[] { xyGrid };
        break;
      case 3:
        geoms = new Geometry[] { new GeoGrid3D(xyGrid, zGrid) };
        break;
    }

    return geoms;
  }
}
