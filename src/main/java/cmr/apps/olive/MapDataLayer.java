package cmr.apps.olive;

import cmr.lib.containers.VariableInfo;
import cmr.lib.data.DataException;
import cmr.lib.data.DimensionInfo;
import cmr.lib.data.RangeSet;
import cmr.lib.geom.GeoExtent;
import cmr.lib.geom.GeoGrid;
import cmr.lib.geom.GeoNumericalGrid;
import cmr.lib.geom.GeoPoint;
import cmr.lib.geom.GeoPolygonPatch;
import cmr.lib.geom.Geometry;
import cmr.lib.geom.GridUtilities;
import cmr.lib.plot.primitives.AxisExtent;
import cmr.lib.plot.primitives.ComputableExtents;
import cmr.lib.plot.primitives.DataLayer;
import cmr.lib.plot.primitives.MapPlotRegionGraphics;
import cmr.lib.plot.primitives.PlotException;
import cmr.lib.plot.primitives.PlotRegion;
import cmr.lib.proj.MapProjection;
import cmr.lib.util.GUIUtilities;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *  The superclass for all DataLayers which supports a map region projection
 *  (usually unprojected geographic coordinates). Implements the monitoring
 *  of time and depth changes originating from TimeSlider and ZSlider objects.
 *  Provides trivial read synchronousity for the GeoGrid and variable extents
 *  given a variable name.
 *
 */
public abstract class MapDataLayer extends DataLayer implements ChangeListener,
                                                               ComputableExtents,
                                                               Serializable
{
 /**
  * Shared state for subclasses. csg caches the geometry until the variable changes.
  */
 protected MapProjection      projection = null;
 protected SpaceTimeDataAccessor stda       = null;
 protected Geometry           csg        = null;
 protected VariableInfo       vi         = null;
 protected String             variable   = null;
 /**
  * Set whenever the variable, record or layer changes, so the next read knows the data is out of
  * date.
  */
 protected boolean            requiresRead = true;

 //Record and layer represent time and a Z location throughtout the mapped domain.
 protected int record;
 protected int layer;

 /**
  * Transient fields are not restored by deserialization; readObject makes these two again.
  */
 protected transient PropertyChangeSupport changes = new PropertyChangeSupport(this);
 protected transient VetoableChangeSupport vetos   = new VetoableChangeSupport(this);

 public MapDataLayer(SpaceTimeDataAccessor db, MapProjection projection, String var,
                     int record, int layer) throws PlotException, DataException
 {
  this.stda       = db;
  this.projection = projection;
  this.record     = record;
  this.layer      = layer;

  // Clearing csg makes readGeometry rebuild the geometry on its next call.
  csg  = null;

  // Runs last so that stda is already set when the variable info is fetched.
  setVariable(var);
 }

 /**
  *  Changes the variable to be used by this map DataLayer. Synchronously
  *  fetches the variable information.
  */
 public void setVariable(String var) throws PlotException, DataException
 {
  try
  {
   // Busy state 1 is always paired with state 2 in the finally block, even when fetching the
   // variable info throws.
   notifyBusyListeners(this, 1);

   variable = var;
   requiresRead = true;

   // A null variable is allowed. In that case vi keeps whatever info it held before.
   if (variable != null)
    vi = stda.getVariableInfo(variable, true);

   // The geometry depends on the variable, so it is dropped and rebuilt on the next readGeometry.
   csg = null;
   notifyDataLayerListeners(1);
  }finally
   {
    notifyBusyListeners(this, 2);
   }
 }

 public String getVariable()
 {
  return variable;
 }

 public boolean isVariable(String var)
 {
  // Comparing references first covers the case where both are null.
  if (variable == var)
   return true;

  if ((variable != null) && (var != null))
  {
   if (variable.equals(var))
    return true;
  }

  return false;
 }

 //TODO: These methods should throw no exception but should imply a read once
 //they are successful.
 public void setRecord(int record) throws DataException
 {
  // Setting the current value again does not flag a read or notify listeners.
  if (this.record == record)
   return;

  this.record = record;
  requiresRead = true;
  notifyDataLayerListeners(1);
 }

 public void setLayer(int layer) throws DataException
 {
  if (this.layer == layer)
   return;

  this.layer = layer;
  requiresRead = true;
  notifyDataLayerListeners(1);
 }

 //ComputableExtents methods.
 //------------------------------------------------------------------
 /**
  *  Provides grid for brokering and cursor evaluation in terms of
  *  interpolation weights for an external location.
  */
 public Geometry getGrid()
 {
  return csg;
 }

 public double[] getValues(GeoPoint ll)
 {
  return null;
 }

 public String[] getValueNames()
 {
  return null;
 }

 public AxisExtent computeXAxisExtent()
 {
  if (csg == null)
   return null;

  double min_x = Double.NaN;
  double max_x = Double.NaN;

  if (csg instanceof GeoGrid)
  {
   GeoGrid gg = (GeoGrid)csg;

   double[][] grid_x = gg.getXCoords();

   //Find the first non nan value.
   int i_start = 0;
   // Every row is assumed to be as long as row 0. An empty grid throws here.
   int i_end   = grid_x[0].length - 1;
   int j_start = 0;
   int j_end   = grid_x.length - 1;

   int locj = -1;
   int loci = -1;

   //Find the first value in the grid.
   min_x = max_x = Double.NaN;

   // Seeds min and max with the first non-NaN cell so NaN is never the starting value.
   search:
   for (int j = j_start; j <= j_end; j ++)
   {
    for (int i = i_start; i <= i_end; i ++)
    {
     if (!Double.isNaN(grid_x[j][i]))
     {
      min_x = max_x = grid_x[j][i];
      locj  = j;
      loci  = i;
      break search;
     }
    }
   }

   //Start iterating into the grid.
   for (int j = j_start; j < grid_x.length; j ++)
   {
    for (int i = i_start; i < grid_x[0].length; i ++)
    {
     // Comparisons with NaN are always false, so NaN cells are skipped. If every cell is NaN, the
     // extent is (NaN, NaN).
     if (grid_x[j][i] < min_x)
     {
      min_x = grid_x[j][i];
     }

     if (grid_x[j][i] > max_x)
     {
      max_x = grid_x[j][i];
     }
    }
   }
  }else if (csg instanceof GeoPolygonPatch)
   {
    //We provide the extent of all polygons.
    GeoPolygonPatch gp = (GeoPolygonPatch)csg;
    GeoExtent       ext = gp.getExtent();

    min_x = ext.getMinX();
    max_x = ext.getMaxX();
   }

  // A geometry that is neither a grid nor a polygon patch yields a (NaN, NaN) extent.
  return new AxisExtent(min_x, max_x);
 }

 public AxisExtent computeYAxisExtent()
 {
  if (csg == null)
   return null;

  double min_y = Double.NaN;
  double max_y = Double.NaN;

  if (csg instanceof GeoGrid)
  {
   GeoGrid gg = (GeoGrid)csg;
   double[][] grid_y = gg.getYCoords();

   //Find the first non nan value.
   int i_start = 0;
   // As for x, rows are assumed to match the length of row 0.
   int i_end   = grid_y[0].length - 1;
   int j_start = 0;
   int j_end   = grid_y.length - 1;

   int locj = -1;
   int loci = -1;

   //Find the first value in the grid.
   min_y = max_y = Double.NaN;

   // The y extent uses the same NaN-skipping seed-then-scan pass as the x extent.
   search:
   for (int j = j_start; j <= j_end; j ++)
   {
    for (int i = i_start; i <= i_end; i ++)
    {
     if (!Double.isNaN(grid_y[j][i]))
     {
      min_y = max_y = grid_y[j][i];
      locj  = j;
      loci  = i;
      break search;
     }
    }
   }

   //Start iterating into the grid.
   for (int j = j_start; j < grid_y.length; j ++)
   {
    for (int i = i_start; i < grid_y[0].length; i ++)
    {
     if (grid_y[j][i] < min_y)
     {
      min_y = grid_y[j][i];
     }

     if (grid_y[j][i] > max_y)
     {
      max_y = grid_y[j][i];
     }
    }
   }
  }else if (csg instanceof GeoPolygonPatch)
   {
    //We provide the extent of all of our polygons.
    GeoPolygonPatch gp  = (GeoPolygonPatch)csg;
    GeoExtent       ext = gp.getExtent();

    min_y = ext.getMinY();
    max_y = ext.getMaxY();
   }

  return new AxisExtent(min_y, max_y);
 }

 public String toString()
 {
  return new String("MapDataLayer");
 }

 //Property change events listener management and access.
 //------------------------------------------------------------------------------
 public void addPropertyChangeListener(PropertyChangeListener listener)
 {
  changes.addPropertyChangeListener(listener);
 }

 public void removePropertyChangeListener(PropertyChangeListener listener)
 {
  changes.removePropertyChangeListener(listener);
 }

 //Vetoable change listener management.
 //------------------------------------------------------------------------------
 public void addVetoableChangeListener(VetoableChangeListener listener)
 {
  vetos.addVetoableChangeListener(listener);
 }

 public void removeVetoableChangeListener(VetoableChangeListener listener)
 {
  vetos.removeVetoableChangeListener(listener);
 }

 //Transient fields are not restored by deserialization, so the supports are made again.
 private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
 {
  in.defaultReadObject();
  changes = new PropertyChangeSupport(this);
  vetos   = new VetoableChangeSupport(this);
 }

 //Implementation of ChangeListener.
 //-----------------------------------------------------------------------------
 /**
  *  Base implementation of ChangeListener interface. Responds to
  *  sources from TimeSlider and ZSlider.
  */
 public void stateChanged(ChangeEvent ce)
 {
  //The source determines whether it was Z or T.
  Object source = ce.getSource();

  if (source instanceof TimeSlider)
  {
   try
   {
    TimeSlider ts = (TimeSlider)source;

    //We only set record when not adjusting. Forces
    //an update when done adjusting.
    if (ts.isAdjusting() == false)
     setRecord(ts.getRecord());
   }catch (Exception e)
    {
     // stateChanged cannot throw checked exceptions, so failures are shown to the user instead.
     GUIUtilities.displayException(e);
    }
  }else if (source instanceof ZSlider)
   {
    try
    {
     ZSlider zs = (ZSlider)source;

     // Same rule as the time slider: only the final position changes the layer.
     if (zs.isAdjusting() == false)
      setLayer(zs.getLayer());
    }catch (Exception e)
     {
      GUIUtilities.displayException(e);
     }
   }
 }

 protected void readGeometry() throws DataException
 {
  // The cached geometry survives record and layer changes. Only setVariable clears it.
  if (csg != null)
   return;

  //This generic code will work for all netCDF grids
  //(well the x_grid, y_grid and z_grid ones anyway).
  //-----------------------------------------------------------------
  try
  {
   notifyBusyListeners(this, 1);

   if (stda instanceof GridDataAccessor)
   {
    GeoGrid          gg  = null;

    //When we read a Geometry from the grid file we can specialise according to
    //the values in the file - i.e. whether it is a regular grid or not, whether
    //it is a base type of 2D or 3D.
    //-----------------------------------------------------------------------
    Geometry geom = stda.getGeometry(vi.name,
                                     new RangeSet(record))[0];

    csg = null;

    //For most situations a read of the inbuilt grid data can be performed. This
    //is critical for non-linear grids.
    if (geom instanceof GeoGrid)
    {
     // Any failure to read x_grid or y_grid, including their absence, falls through to building
     // corners from the accessor's geometry.
     try
     {
      //Fetch the grid coordinates and convert as required to the
      //MapProjection's required coordinate system.
      //---------------------------------------------------------------------------
      double[][] grid_x = stda.extractData(new String[]{"x_grid"},
                                           new RangeSet(record),
                                           DimensionInfo.getIndexSets(stda.getVariableInfo("x_grid", false).dims),
                                           false).getDataContainer(0).getDouble2D(0);
      double[][] grid_y = stda.extractData(new String[]{"y_grid"},
                                           new RangeSet(record),
                                           DimensionInfo.getIndexSets(stda.getVariableInfo("y_grid", false).dims),
                                           false).getDataContainer(0).getDouble2D(0);

      // Rows are taken as the first index and columns as the second, and all rows are assumed
      // equal in length.
      int num_rows   = grid_x.length;
      int num_cols   = grid_x[0].length;

      PlotRegion plot_region  = getPlotRegion();
      MapProjection mp_this   = null;  //Inbuilt grid projection.
      MapProjection mp_target = null;  //Target map projection coordinates.

      //Get the projection to which the input is currently congruent either
      //from the data in the MapDataLayer or that provided by the PlotRegion.
      //-----------------------------------------------------------------------
      if (plot_region instanceof MapPlotRegionGraphics)
      {
       MapPlotRegionGraphics mr = (MapPlotRegionGraphics)plot_region;

       mp_target = mr.getProjection();
      }

      // A null projection means the coordinates are plain latitude and longitude.
      mp_this = projection;    //With null == latlong for the time being.

      //If both projections are the same or are constantly null we
      //won't perform a projected conversion.
      if ((mp_this != mp_target) &&
          !((mp_this == null) &&
            (mp_target == null)))
      {
       // Each row is converted in place, through latitude and longitude, into the display
       // projection. This overwrites the arrays that were read.
       for (int k = 0; k < num_rows; k ++)
       {
        //Take this projection we are using into lat lon
        if (mp_this != null)
         mp_this.inverse(grid_x[k], grid_y[k], num_cols,
                         grid_x[k], grid_y[k]);

        //Take the result from lat / lon you know we are in and project
        //it to the current display projection.
        if (mp_target != null)
         mp_target.forward(grid_x[k], grid_y[k], num_cols,
                           grid_x[k], grid_y[k]);
       }
      }

      gg = new GeoNumericalGrid(grid_x, grid_y);
     }catch (Exception e)
      {
       //If no x_grid and y_grid exist then we must synthesise our own from
       //whatever coordinates are available. Whether this is something like
       //Longitude[IM][JN] is inconsequential. In all cases we simply assume
       //that the coordinates are already in lat-long.
       GeoGrid gg_orig   = (GeoGrid)geom;
       // These coordinates are cell centres, assumed to be in latitude and longitude already.
       double[][] grid_x = gg_orig.getXCoords();
       double[][] grid_y = gg_orig.getYCoords();

       int num_rows   = grid_x.length;
       int num_cols   = grid_x[0].length;

       PlotRegion plot_region  = getPlotRegion();
       MapProjection mp_this   = null;  //Inbuilt grid projection.
       MapProjection mp_target = null;  //Target map projection coordinates.

       //Get the projection to which the input is currently congruent either
       //from the data in the MapDataLayer or that provided by the PlotRegion.
       //-----------------------------------------------------------------------
       if (plot_region instanceof MapPlotRegionGraphics)
       {
        MapPlotRegionGraphics mr = (MapPlotRegionGraphics)plot_region;

        mp_target = mr.getProjection();
       }

       mp_this = projection;    //With null == latlong for the time being.

       // Without reprojection the geometry's own arrays are used directly. Copies are made only
       // when they would otherwise be overwritten.
       double[][] copy_x = grid_x;
       double[][] copy_y = grid_y;

       //If both projections are the same or are constantly null we
       //won't perform a projected conversion. This reprojection assists
       //in the computation of cell corner coordinates.
       if ((mp_this != mp_target) &&
           !((mp_this == null) &&
             (mp_target == null)))
       {
        //We maintain a copy of the projected grid for projection management. Our
        //original file storage can be left alone.
        //----------------------------------------------------------
        copy_x = new double[num_rows][num_cols];
        copy_y = new double[num_rows][num_cols];

        for (int k = 0; k < num_rows; k ++)
        {
         System.arraycopy(grid_x[k], 0, copy_x[k], 0, num_cols);
         System.arraycopy(grid_y[k], 0, copy_y[k], 0, num_cols);
        }

        for (int k = 0; k < num_rows; k ++)
        {
         //Take this projection we are using into lat lon
         if (mp_this != null)
          mp_this.inverse(copy_x[k], copy_y[k], num_cols,
                          copy_x[k], copy_y[k]);

         //Take the result from lat / lon you know we are in and project
         //it to the current display projection.
         if (mp_target != null)
          mp_target.forward(copy_x[k], copy_y[k], num_cols,
                            copy_x[k], copy_y[k]);
        }
       }

       // Corners are one larger in each direction than centres. A 10x20 centre grid gives 11x21
       // corners.
       double[][] cnr_x  = new double[num_rows + 1][num_cols + 1];
       double[][] cnr_y  = new double[num_rows + 1][num_cols + 1];
       GridUtilities.centreToCorner(copy_x, copy_y, cnr_x, cnr_y);
       gg_orig = null;
       grid_x  = null;
       grid_y  = null;

       gg = new GeoNumericalGrid(cnr_x, cnr_y);
      }

     // csg stays null when the accessor's geometry is not a GeoGrid.
     csg = gg;
    }
   }else if (stda instanceof BMDataAccessor)
    {
     Geometry geom = stda.getGeometry(vi.name,
                                      new RangeSet(record))[0];

     // Polygon patches are used as they are, in their own coordinates, with no reprojection.
     if (geom instanceof GeoPolygonPatch)
     {
      PlotRegion plot_region  = getPlotRegion();
      MapProjection mp_target = null;  //Target map projection coordinates.

      //The PlotRegion's projection is fetched but the polygons are not
      //reprojected.
      //-----------------------------------------------------------------------
      if (plot_region instanceof MapPlotRegionGraphics)
      {
       MapPlotRegionGraphics mr = (MapPlotRegionGraphics)plot_region;

       mp_target = mr.getProjection();
      }

      csg = geom;
     }
    }else
      {
       //Throw up an exception declaring the absence of custom
       //code for the particular implementation.
       throw new DataException("Unsupported DataAccessor.");
      }
  }finally
   {
    // Always clears the busy state, including after the unsupported-accessor exception.
    notifyBusyListeners(this, 2);
   }
 }

 /**
  *  What we need to work with the grid manager mechanism:
  *  <ol>
  *    <li>A GridManager or at least some access to the grids</li>
  *    <li>A backup representation of the grids</li>
  *  </ol>
  */
 public abstract void readData() throws DataException;
}
