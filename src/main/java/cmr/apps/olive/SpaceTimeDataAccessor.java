package cmr.apps.olive;

import cmr.lib.containers.DataReader;
import cmr.lib.data.DataException;
import cmr.lib.data.IndexSet;
import cmr.lib.geom.Geometry;
import cmr.lib.proj.MapProjection;

/** defines the space-time data interface to be used by the application.
 * Unless specified otherwose,  all data retrieved from the interface is of a linear (scalar)
 * data type. 
 * Data which is a function of x,y,z and t is said to be volumetric.
 * Data which is a function of t only is said to be temporal.
 * For all purposes, the record number is the Java time index for the dataset.
 * This number is used for all methods and the IndexSet class
 * is used. The method numberTimes()
 * returns the number of times where getTimes(idx) is the equivalent
 * time for record idx, where idx is the same Java record index.
 * Thus, the Java index, the records index and the time index and the
 * are all synonymous. 
 * it is possible to embed time values in the geometry definition to 
 * assign a time number to each geometry component and then to use a more
 * sophisticated method of referencing time. For example,
 * getVolumeData can be used to extract data which is valid at a certain
 * time specified by the geometry definition - in fact, the Java index is
 * effectively ignored. Thus, the Java index, time values and the geometry
 * can be specified in any way that is convenient.
 */
public interface SpaceTimeDataAccessor extends DataReader
{
 //-----------------------------------------------------------------------------
 /** open the space-space data interface.
  * @param resource a URI to the data resource to be opened.
  * @throws DataException if the resource could not be opened.
  */
 public void open(String resource) throws DataException;

 
 //-----------------------------------------------------------------------------
 /** close the data interface.
  * @throws DataException is the data interface (and underlying resource)
  * could not be closed properly.
  */
 public void close() throws DataException;


 //-----------------------------------------------------------------------------
 /** returns the name of the time variable.
  * The time variable returned DataReader.getTimes() method identifies the
  * time values.
  * However, there may be more than one time variable. The one to be queried 
  * for geometry is returned by this method.
  * The geometry associated with this variable may contain time 
  * definition: x,y,z, time. When this is the case, the geometry holds
  * the time number associated with each point element in the specified time
  * variable.
  * @return the name of the time variable.
  * @throws DataException is there is no time variable associated with the dataset.
  */
 public String getTimeVariable() throws DataException;

 
 //-----------------------------------------------------------------------------
 /** returns an array of time values for the specified
  * set of times in this dataset. This index set should be a
  * space separated set of positive integers and must not exceed 
  * numberRecords().
  * Time values are reported in the format: <value> <time units>.
  * @return the time values.
  * @throws DataException if the request is invalid.
  */
 public double[] getTimes(IndexSet indices)  throws DataException;


 //-----------------------------------------------------------------------------
 /** returns the time units associated with time period
  * represented by the times returned by getTimes().
  * @return the time units string
  * @throws DataException if the request is invalid.
  */
 public String getTimeUnits() throws DataException;

 //-----------------------------------------------------------------------------
 /** returns true if this variable changes with time.
  * @param variable the name of the variable of interest.
  * @return true if the variable is time-varying.
  * @throws DataException if the call fails
  */
 public boolean isTimeVarying(String variable) throws DataException;


 //-----------------------------------------------------------------------------
 /** returns the names of the 2 or 3 component vector data arrays.
  * The geometry is associated with the vector field given by these variables.
  * The component names must be represented in the following order along the x, y and possibly the z-axiis.
  * A component of this array can be null, if the component variable does not exist.
  * @return the names of the component variables defining the geometry for this variable.
  * @throws DataException if the call fails or if the variable does not have components.
  */
 public String[] getComponentNames(String variable) throws DataException;


 //-----------------------------------------------------------------------------
 /** returns true if the geometry associated with this variable changes with time.
  * @param variable the name of the variable of interest.
  * @return true if the geometry is time-varying.
  * @throws DataException if the call fails or if the variable is not geometric.
  */
 public boolean isGeometryTimeVarying(String variable) throws DataException;


 //-----------------------------------------------------------------------------
 /** returns the individual geometry components for the specified geometric
  * variable, defined by the given component variable names.
  * @param variable variable name for the variable of interest.
  * @param indexSet the set of geometries to get.
  * The level value must be zero for geometries defining 
  * surface (2D) data.
  * The level value must lie between 0 and getNumBottomLevels(Projection) 
  * where Projection is geographic.
  * @return the geometry components that define the variable
  * named at the levels specified. If the variable is not time varying
  * the same geometry is returned for all indices 0 <= index < numberRecords().
  * but internal links are used to return the same array for all indexes.
  * @throws DataException if the call fails.
  */
 public Geometry[] getGeometry(String variable, IndexSet indexSet) throws DataException;


 //-----------------------------------------------------------------------------
 /** does the geometry implied by the variable list have geographic latitude
  * and longitude (coriolis).
  */
 public boolean isGeographic() throws DataException;


 //-----------------------------------------------------------------------------
 /** get the dataset projection.
  */
 public MapProjection getProjection() throws DataException;


 //-----------------------------------------------------------------------------
 /** returns the names of the layer types supported by this reader.
  */
 public String[] getLayerTypes() throws DataException;


 //-----------------------------------------------------------------------------
 /** returns the default layer style supported by this reader. Only the
  * returned layer type is guaranteed to work properly.
  */
 public String getDefaultLayerType() throws DataException;


 //-----------------------------------------------------------------------------
 /** sets the default layer style used by this reader.
  * @throws DataException if the layer is not suported by the reader.
  */
 public void setDefaultLayerType(String type) throws DataException;
}
