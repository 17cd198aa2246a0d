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
 *  Specialist access for MOM COARDS formatted netCDF files. Enhances
 *  NetCDFDataAccessor with:
 *  <ul>
 *    <li>Creation of a combined vector variable;
 *    <ul>
 *      <li>current</li>
 *      </ul>
 *    </li>
 *    <li>Creation of a single staggered Geometry representing the grid of the
 *      MOM execution.</li>
 *  </ul>
 *
 *  This class represents the absolute minimum amount of work done in order to
 *  view a set of piecewise rectangular grids in unprojected geographic
 *  coordinates.
 *
 */
public class MOMDataAccessor extends NetCDFDataAccessor
                             implements GridDataAccessor
{
 //Geometry specific variables.
 //............................................................................
 private GeoGrid tXYGrid = null;
 /**
  * The four caches are each filled on the first getGeometry call that needs them and then reused
  * for every later variable and time range, until the file is closed.
  */
 private GeoGrid uXYGrid = null;
 private ZArray  tZGrid  = null;
 private ZArray  wZGrid  = null;

 /**
  *  Factory method that determines whether this DataAccessor can read a
  *  particular file. It stands to reason that the scheme for access to a
  *  specific DataAccessor must be centralised somewhere and the class
  *  appears to be the most convenient place for this, since this ensures that
  *  all of this method's evil code is contained within that class file.
  */
 public static boolean isValidType(String filename)
 {
  // Stays false unless a matching Conventions attribute is found, and also when opening or reading
  // the file throws, so unreadable files are rejected.
  boolean ok = false;

  NetCDFReader ncf = new NetCDFReader();
  try
  {
   //Check the global attributes for "historical" convention.
   //-----------------------------------------------------------------
   ncf.open(filename);

   AttributeInfo[] atts = ncf.getAttributeInfo();

   // A null attribute array is treated the same as a file with no Conventions attribute.
   for (int j = 0; (atts != null) && (j < atts.length); j ++)
   {
    if (atts[j].name.equals("Conventions"))
    {
     if (atts[j].data instanceof String)
     {
      // The whole value must match, ignoring case. "coards" is accepted but "COARDS, extra" is
      // not.
      if (((String)atts[j].data).equalsIgnoreCase("COARDS"))
      {
       ok = true;
       break;
      }
     }
    }
   }

   //NetCDFReader.close() declares a throwable object.
   //-----------------------------------------------------------------
   ncf.close();
  }catch (Exception e)
   {
    try { ncf.close(); } catch (Exception ce) { }
   }

  return ok;
 }

 //NetCDFDataAccessor method overrides.
 //----------------------------------------------------------------------------

 /**
  *  Closes the file and drops its grids, so the next file opened builds its own.
  */
 public void close() throws DataException
 {
  super.close();
  tXYGrid = null;
  uXYGrid = null;
  tZGrid  = null;
  wZGrid  = null;
 }

 /**
  *  A globally accessible current vector variable.
  */
 public String[] getVariableNames() throws DataException
 {
  Vector vars = new Vector();

  String[] over_vars = super.getVariableNames();

  //Though all variables will remain accessible by their classic names a
  //consolidated variable name will be returned.
  //---------------------------------------------------------------------
  //If we have velocity components (u & v) then we use a single vector
  //variable...

  for (int j = 0; j < over_vars.length; j ++)
   vars.addElement(over_vars[j]);

  // "current" is added after the file's own names, and only when both u and v exist. u and v stay
  // listed as well, so {"temp","u","v"} gives {"temp","u","v","current"}.
  if (vars.contains("u") && vars.contains("v"))
   vars.addElement("current");

  String[] all_vars = new String[vars.size()];
  vars.copyInto(all_vars);

  return all_vars;
 }

 /**
  *  Enhances NetCDFFile extractData with the ability to expose a complex
  *  vector variable;
  *  <ul>
  *    <li>current - replaces u and v variables</li>
  *  </ul>
  *  It allows Olive to fetch data for the vector variables correctly
  *  based upon a single string identifiying the variable name.
  */
 public DataRecordContainer extractData(String[] requested_vars,
                                        IndexSet time_range,
                                        IndexSet[] spatial_ranges,
                                        boolean advice_progress)
                            throws DataException
 {
  Vector components = new Vector();

  //Whilst most reads should be for specific arrays of data it is possible
  //to extract data from a complex variable of a vector. Each requested
  //variable is expanded into its component variables.
  //---------------------------------------------------------------------
  for (int j = 0; j < requested_vars.length; j ++)
  {
   // Requests are expanded in order and duplicates are kept. ["temp","current"] reads
   // ["temp","u","v"], and asking for "u" together with "current" reads u twice.
   String[] these_components = getComponentNames(requested_vars[j]);

   for (int k = 0; k < these_components.length; k ++)
   {
    components.addElement(these_components[k]);
   }
  }

  String[] complete_reads = new String[components.size()];
  components.copyInto(complete_reads);

  return super.extractData(complete_reads, time_range,
                           spatial_ranges, advice_progress);
 }

 /**
  *  Interrogates the component dimensions of a complex variable. If no
  *  vector is present it simply passes any scalar request on to the
  *  NetCDFDataAccessor.
  */
 public VariableInfo getVariableInfo(String name, boolean with_values) throws DataException
 {
  // A vector name takes its dimensions and attributes from its first component, u. The info is
  // cloned before renaming so the name changes only on the returned object.
  VariableInfo clone = super.getVariableInfo(getComponentNames(name)[0], with_values).clone();
  clone.name = name;

  if (name.equals("current"))
   clone.descName = "Currents";

   return clone;
 }

 /**
  * A vector counts as time varying exactly when its first component does.
  */
 public boolean isTimeVarying(String var) throws DataException
 {
  //Determines whether the member fields are time varying. This
  //is equivalent to the member fields being time varying.

  return super.isTimeVarying(getComponentNames(var)[0]);
 }

 /**
  *  Intercepts isScalar requests for data types which are of class Vector
  *  which bucks the fundamental logic behind isScalar but should be used
  *  nonetheless.
  */
 public boolean isScalar(String var_name) throws DataException
 {
  String[] component_names = getComponentNames(var_name);

  // Only names that expand to more than one component are vectors. Every other name is scalar,
  // even one the file does not contain.
  return (component_names.length == 1);
 }

 /**
  *  This method handles getComponentNames() for complex, vector variables
  *  and all scalar variables. The scalar variables returned in the
  *  String[] are precisely the requested name.
  */
 public String[] getComponentNames(String var) throws DataException
 {
  // The match is exact and case sensitive. Any other string is returned unchanged without checking
  // it against the file.
  if (var.equals("current"))
  {
   return new String[]{"u", "v"};
  }

  return new String[]{var};
 }

 //Trivial methods for virtual functions should be as efficient as possible.
 //-----------------------------------------------------------------------------
 public boolean isGeometryTimeVarying(String var) throws DataException
 {
  // Geometry never changes with time, which is why the cached grids ignore time_range.
  return false;
 }

 public boolean isGeographic() throws DataException
 {
  return true;
 }

 /**
  *  This method is liable to produce the number of geometries returned
  *  by extractData, consequently it should use liberal caching.
  */
 public Geometry[] getGeometry(String var_name, IndexSet time_range)
                   throws DataException
 {
  //We use an intelligent caching policy. We resolve uu, uv pairs by simply
  //assuming they have the same horizontal geometry and use the method as a
  //variable index and geometry caching scheme. The time_range cannot change
  //for a geometry so it is not included.

  //It depends upon the coordinates of uu, uv pairs (i.e. it's a staggered mess).
  //....................................................................................
  VariableInfo vi      = getVariableInfo(getComponentNames(var_name)[0], false);
  // The dimension count chooses the result: 2 gives the horizontal grid, 3 adds depth, and any
  // other count gives null.
  int          dims    = (vi.dims != null) ? vi.dims.length : 0;
  // By default the horizontal and vertical coordinates come from the t grid.
  String       depth   = "Depth_t";
  String       lat     = "Latitude_t";
  String       lon     = "Longitude_t";

  //The u and v variables lie on the staggered u grid.
  if (vi.name.equalsIgnoreCase("u") || vi.name.equalsIgnoreCase("v"))
  {
   // Variables named u or v, in any case, use the staggered u-grid horizontal coordinates.
   lat = "Latitude_u";
   lon = "Longitude_u";
  }

  //...but we don't stagger z-axis across vector types.
  if (vi.name.equalsIgnoreCase("w"))
   depth = "Depth_w";

  // The suffix of the chosen latitude name selects which horizontal cache to fill and use.
  if (lat.indexOf("_t") > 0)
  {
   if (tXYGrid == null)
   {
    // Each coordinate variable is read whole, with index sets covering all of its dimensions.
    IndexSet[] lon_dims_as_sets  = DimensionInfo.getIndexSets(getVariableInfo(lon, false).dims);
    DataContainer lon_store = super.extractData(new String[]{lon},
                                                time_range,
                                                lon_dims_as_sets, false).getDataContainer(0);
    IndexSet[] lat_dims_as_sets  = DimensionInfo.getIndexSets(getVariableInfo(lat, false).dims);
    DataContainer lat_store = super.extractData(new String[]{lat},
                                                time_range,
                                                lat_dims_as_sets, false).getDataContainer(0);
    // Longitude is passed first and latitude second, giving the x and y axes of the grid.
    tXYGrid = new GeoNumericalRectangularGrid(lon_store.getDouble1D(0),
                                              lat_store.getDouble1D(0));
   }
  }else
    {
     if (uXYGrid == null)
     {
      IndexSet[] lon_dims_as_sets  = DimensionInfo.getIndexSets(getVariableInfo(lon, false).dims);
      DataContainer lon_store = super.extractData(new String[]{lon},
                                                  time_range,
                                                  lon_dims_as_sets, false).getDataContainer(0);
      IndexSet[] lat_dims_as_sets  = DimensionInfo.getIndexSets(getVariableInfo(lat, false).dims);
      DataContainer lat_store = super.extractData(new String[]{lat},
                                                  time_range,
                                                  lat_dims_as_sets, false).getDataContainer(0);
      uXYGrid = new GeoNumericalRectangularGrid(lon_store.getDouble1D(0),
                                                lat_store.getDouble1D(0));
     }
    }

   // Only w uses the w depth levels. Everything else shares the t depth levels.
   if (depth.indexOf("_t") > 0)
   {
    if (tZGrid == null)
    {
     IndexSet[] depth_dims_as_sets = DimensionInfo.getIndexSets(getVariableInfo(depth, false).dims);
     DataContainer depth_store = super.extractData(new String[]{depth},
                                                   time_range,
                                                   depth_dims_as_sets, false).getDataContainer(0);

     tZGrid = new ZArray(depth_store.getDouble1D(0), true);
    }
   }else
     {
      if (wZGrid == null)
      {
       IndexSet[] depth_dims_as_sets = DimensionInfo.getIndexSets(getVariableInfo(depth, false).dims);
       DataContainer depth_store = super.extractData(new String[]{depth},
                                                     time_range,
                                                     depth_dims_as_sets, false).getDataContainer(0);

       wZGrid = new ZArray(depth_store.getDouble1D(0), true);
      }
     }

   // The same suffix tests as above pick the cache that was just ensured to be filled.
   GeoGrid h_grid = (lat.indexOf("_t") > 0) ? tXYGrid :
                                              uXYGrid;
   ZArray  v_grid = (depth.indexOf("_t") > 0) ? tZGrid :
                                                wZGrid;

   switch (dims)
   {
    case 2: return new Geometry[]{h_grid};
    case 3: return new Geometry[]{new GeoGrid3D(h_grid, v_grid)};
    default:
     return null;
   }
 }
}
