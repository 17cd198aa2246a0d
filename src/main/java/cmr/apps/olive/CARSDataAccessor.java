package cmr.apps.olive;

import cmr.lib.containers.Data2D;
import cmr.lib.containers.Data3D;
import cmr.lib.containers.DataComponent2D;
import cmr.lib.containers.DataComponent3D;
import cmr.lib.containers.DataContainer;
import cmr.lib.containers.DataRecordContainer;
import cmr.lib.containers.VariableInfo;
import cmr.lib.containers.readers.NetCDFReader;
import cmr.lib.data.AttributeInfo;
import cmr.lib.data.DataException;
import cmr.lib.data.DimensionInfo;
import cmr.lib.data.IndexSet;
import cmr.lib.data.RangeSet;
import cmr.lib.geom.GeoGrid;
import cmr.lib.geom.GeoGrid3D;
import cmr.lib.geom.GeoNumericalGrid;
import cmr.lib.geom.GeoNumericalRectangularGrid;
import cmr.lib.geom.Geometry;
import cmr.lib.geom.ZArray;
import cmr.lib.proj.MapProjection;
import cmr.lib.util.Assert;

/**
* Data Accessor for CARS climatology files.
* Uses caching of data.
*
*/
public 
class CARSDataAccessor extends NetCDFDataAccessor
implements GridDataAccessor
{
	/**
	 * Grids are cached across getGeometry calls. They are rebuilt when the requested variable's
	 * sizes differ, and dropped on close.
	 */
	private GeoGrid xyGrid = null;
	private ZArray  zGrid  = null;
	
	private int nRecords;
	private double[] records;
	private double[] cos2day;
	private double[] sin2day;
	private double[] cos4day;
	private double[] sin4day;
	private int lastTimeLayer = 0;
	
	
	//--------------------------------------------------
	// INNER CLASSES DEFINITION 
	//--------------------------------------------------

	public class CARSVariable2D 
	{
		private short[][] data;
		private short missing_value;
		private double scale_factor;
		private double add_offset;
		
		public final double get(int Y,int X) 
		{
			// The missing-value test uses the raw short before scaling. The stored value is
			// raw*scale_factor+add_offset; for example, raw 1500 with scale 0.01 and offset 0
			// gives 15.0.
			if (data[Y][X] == missing_value) return Double.NaN;
			return data[Y][X]*scale_factor+add_offset;
		}
	} // 2D CARSVariable

	
	public class CARSVariable3D 
	{
		private short[][][] data;
		private short missing_value;
		private double scale_factor;
		private double add_offset;
		
		public final double get(int Y,int X,int Z) 
		{
			if (data[Y][X][Z] == missing_value) return Double.NaN;
			return data[Y][X][Z]*scale_factor+add_offset;
		}
	} // 3D CARSVariable
	
	
	//--------------------------------------------------
	// END OF INNER CLASSES DEFINITION 
	//--------------------------------------------------
	

	/**
	* Determines if a given file conforms to the given data type.
	*
	* @param filename the name of the data file
	* @return true if the file conforms to this type of data
	*/
	public static boolean isValidType(String filename)
	{
		// Open the data source and verify if 
		// it is a valid data file for this accessor 
		boolean result = false;
		NetCDFReader reader = new NetCDFReader();

		try {
			reader.open(filename);
	
			// If the reader failed to open -- the 
			// exception will be thrown and we will return 'false'
			VariableInfo variableInfo = reader.getVariableInfo("an_cos", false);
			// A file counts as this type when it has an "an_cos" variable. Any failure to open or
			// read makes the result false.
			if (variableInfo != null) result = true;
		
			reader.close();
		} catch (Exception ee) {
			try { reader.close(); } catch (Exception ce) {}
		}
		
		return result;
	} // isValidType
	
	
	/**
	* Opens a file for data access
	*
	* @param filename the name of the data file
	* @exception DataException if could not open the file for some reason
	*/
	public void open(String filename)
		throws DataException
	{
		super.open(filename);

		// create and arrange pre-calculated values
		double delta = 7.;
		// Records are fixed weekly steps, not read from the file: (int)(366/7 + 1) = 53 records,
		// with day values 0, 7, ..., 364.
		nRecords = (int)(366./delta + 1);
		records = new double[nRecords];
		cos2day = new double[nRecords];
		sin2day = new double[nRecords];
		cos4day = new double[nRecords];
		sin4day = new double[nRecords];
		
		for (int i = 0; i < nRecords; i++) {
			records[i] = Math.min(i*delta,366.);
			// The 2π terms give one annual cycle over 366 days, and the 4π terms give a
			// semi-annual cycle. For example, record 13 is day 91, giving about 1.562 rad with cos
			// ≈ 0.01.
			cos2day[i]=Math.cos(2.*Math.PI*records[i]/366.);
			sin2day[i]=Math.sin(2.*Math.PI*records[i]/366.);
			cos4day[i]=Math.cos(4.*Math.PI*records[i]/366.);
			sin4day[i]=Math.sin(4.*Math.PI*records[i]/366.);
		}
		
	} // open()
	
	
	/**
	* Closes the data file and cleans up things.
	* 
	*/
	public void close()
		throws DataException
	{
		super.close();
		
		// Clearing the grids forces getGeometry to rebuild them for the next file opened.
		records  = null;
		cos2day  = null;
		sin2day  = null;
		cos4day  = null;
		sin4day  = null;
		xyGrid	 = null;
		zGrid	 = null;
		System.gc();
	} // close
	

	/**
	* Try releasing file in case 
	* close was not properly done
	*/
	public void finalize()
	{
		try { this.close(); } catch (Exception e) {}
	}


	/**
	* The number of records in the file
	* For CARS is 53
	*/
	public int numberRecords() 
	throws DataException
	{
		return nRecords;
	} // numberRecords()
	
	public String getRecordVariableName() throws DataException 
	{
		return "time";
	} // getRecordVariableName

	public String getRecordVariableUnits() throws DataException 
	{
		return "days since 1990-01-01 00:00:00 +00";
	} // getRecordVariableUnits

	public double[] getRecordVariableValues(IndexSet recordSet) throws DataException 
	{
		// Get the values of record variable corresponding to this Index set
		double[] rv = new double[recordSet.length()];
		recordSet.reset();
		// Each record index is used directly as a position in the 53-entry table.
		for (int i = 0; recordSet.hasNext(); i++) rv[i] = records[recordSet.next()];
		
		return rv;
	} // getRecordVariableValues
	
	public boolean isTimeTheRecordVariable() throws DataException 
	{
		return true;
	}

	public boolean variableChangesWithRecord(String variableName) throws DataException {
		// Only "derived" differs between records. Every other variable returns the same field for
		// each record.
		if (variableName.equals("derived"))
			return true;
		else
			return false;
	}

	/**
	* Returns the variable names for the data file.
	*
	* @return a list of variables (available in the data file) names 
	* @exception DataException if could not get variable names for some reason
	*/
	public String[] getVariableNames() throws DataException
	{
		String[] get_names = super.getVariableNames();

		// interested only in 2D variables dimensioned as lat x lon or 3D as depth x lat x lon
		boolean[] saveIt = new boolean[get_names.length];
		int saveCounter = 0;
		for (int i = 0; i < get_names.length; i++) {
			VariableInfo variableInfo = super.getVariableInfo(get_names[i], false);
			// Only fields laid out as lat x lon (2D) or depth x lat x lon (3D) are listed.
			int nDims = (variableInfo.dims != null) ? variableInfo.dims.length : 0;
			if ((nDims == 2 && variableInfo.dims[0].name.equals("lat")) ||
				(nDims == 3 && variableInfo.dims[0].name.equals("depth"))) {
				saveCounter++;
				saveIt[i] = true;
			}
			else
				saveIt[i] = false;
		}

		// "derived" is always listed first, even when no file variable qualifies.
		String[] names = new String[saveCounter + 1];
		names[0] = "derived";
		int set = 1;
		for (int i = 0; i < get_names.length; i++)
			if (saveIt[i])
				names[set++] = get_names[i];
				
				
		return names;
	} // getVariableNames
	

	/**
	* Returns the descriptor for the data variable with requested name
	*
	* @param variableName the (internal) name of the variable to describe
	* @return variable descriptor
	* @exception DataException if description of the variable could not be generated for some reason
	*/
	public VariableInfo getVariableInfo(String variableName, boolean load) throws DataException
	{
		// For "derived", the description of the "mean" variable is returned under the name
		// "derived".
		VariableInfo variableInfo = super.getVariableInfo(getActualName(variableName), load);
		if (variableName.equals("derived")) {
			variableInfo.name = "derived";
			variableInfo.descName = "Derived";
		}
		// do not need to report them as there are many, please...
		variableInfo.atts = null;
		return variableInfo;
	} // getVariableInfo
	

	public DataRecordContainer extractData(String[] variableNames, IndexSet recordSet, IndexSet[] indexSets, boolean pack)
	throws DataException
	{
		Assert.that(indexSets != null);
		// Only one variable can be extracted per call. The length of indexSets selects the 2D or
		// 3D path.
		Assert.that(variableNames.length == 1);

		String variableName = variableNames[0];
		double[] rv = getRecordVariableValues(recordSet);
		DataContainer[] dc = new DataContainer[rv.length];

		CARSVariable2D an_sin2d = null;
		CARSVariable2D an_cos2d = null;
		CARSVariable2D sa_sin2d = null;
		CARSVariable2D sa_cos2d = null;
		CARSVariable3D an_sin3d = null;
		CARSVariable3D an_cos3d = null;
		CARSVariable3D sa_sin3d = null;
		CARSVariable3D sa_cos3d = null;
		CARSVariable2D var2d = null;
		CARSVariable3D var3d = null;
		
		// "derived" = mean + annual harmonic (an_cos, an_sin) + semi-annual harmonic (sa_cos,
		// sa_sin), evaluated at each record's day.
		boolean calculateValue = variableName.equals("derived");

		
		if (indexSets.length == 2) {
			// The fields are read with indexSets, so y and x below are positions within the
			// extracted subset, not file indices.
			var2d = readVariable2D(variableName, indexSets);
			if (calculateValue) {
				an_sin2d = readVariable2D("an_sin", indexSets);
				an_cos2d = readVariable2D("an_cos", indexSets);
				sa_sin2d = readVariable2D("sa_sin", indexSets);
				sa_cos2d = readVariable2D("sa_cos", indexSets);
			}
				
			// Create data containers
			recordSet.reset();
			for (int i = 0; recordSet.hasNext(); i++) {
				int recordIndex = recordSet.next();
				dc[i] = Data2D.create(1, indexSets[0].length(), indexSets[1].length(), 1);
				double[][] dcData = (double[][]) ((DataComponent2D) dc[i].getComponent(0)).getData();

				int x = 0, y = 0;

				// outter cycle is slowest one so use the latitude here
				for (indexSets[0].reset(), y = 0; indexSets[0].hasNext(); y++) {
					indexSets[0].next();
					
					for (indexSets[1].reset(), x = 0; indexSets[1].hasNext(); x++) {
						indexSets[1].next();

						if (!calculateValue)
							dcData[y][x] = var2d.get(y, x);
						else {
							dcData[y][x] = var2d.get(y,x);
							// The harmonic terms are added only where the mean is present. When
							// an_sin cannot be read, the mean is returned unchanged.
							if (!Double.isNaN(dcData[y][x]) && an_sin2d != null) { // It checks that first harmonics are in place
								dcData[y][x] += an_cos2d.get(y, x) * cos2day[recordIndex] +
												an_sin2d.get(y, x) * sin2day[recordIndex];
								if (sa_sin2d != null)
									dcData[y][x] += sa_cos2d.get(y, x) * cos4day[recordIndex] +
													sa_sin2d.get(y, x) * sin4day[recordIndex];
							}
						}
					}
				}

			} // for (recordIndex)
		}
		else if (indexSets.length == 3) {
			// lastTimeLayer must be set before the readScaleVariable3D calls, because they clip
			// their depth range to it.
			DimensionInfo timefitInfo = getDimensionInfo("depth_timefit");
			lastTimeLayer = timefitInfo.length - 1;

			var3d = readVariable3D(variableName, indexSets);
			if (calculateValue) {
				an_sin3d = readScaleVariable3D("an_sin", indexSets);
				an_cos3d = readScaleVariable3D("an_cos", indexSets);
				sa_sin3d = readScaleVariable3D("sa_sin", indexSets);
				sa_cos3d = readScaleVariable3D("sa_cos", indexSets);
			}

			// Create data containers
			recordSet.reset();
			
			for (int i = 0; recordSet.hasNext(); i++) {
				int recordIndex = recordSet.next();
				dc[i] = Data3D.create(1, indexSets[0].length(), indexSets[1].length(), indexSets[2].length(), 1);
				double[][][] dcData = (double[][][]) ((DataComponent3D) dc[i].getComponent(0)).getData();

				int x = 0, y = 0, z = 0;

				// outter cycle is slowest one so use the depth here
				for (indexSets[0].reset(), y = 0; indexSets[0].hasNext(); y++) {
					indexSets[0].next();
					
					for (indexSets[1].reset(), x = 0; indexSets[1].hasNext(); x++) {
						indexSets[1].next();

						for (indexSets[2].reset(), z = 0; indexSets[2].hasNext(); z++) {
							indexSets[2].next();
							if (!calculateValue)
								dcData[y][x][z] = var3d.get(y, x, z);
							else {
								dcData[y][x][z] = var3d.get(y, x, z);
								// It checks that first harmonics are in place and deal with time varying arrays
								if (!Double.isNaN(dcData[y][x][z]) && an_sin3d != null && an_cos3d != null &&
									y < an_sin3d.data.length) {
									dcData[y][x][z] += an_cos3d.get(y, x, z) * cos2day[recordIndex] +
												an_sin3d.get(y, x, z) * sin2day[recordIndex];
									if (sa_sin3d != null && sa_cos3d != null)
										dcData[y][x][z] += sa_cos3d.get(y, x, z) * cos4day[recordIndex] +
													sa_sin3d.get(y, x, z) * sin4day[recordIndex];
								}
							}
						}
					}
				}

			} // for (recordIndex)
			
		}
		
		System.gc();
		return new DataRecordContainer(rv, dc, null);
	} // extractData


	public boolean isTimeVarying(String variableName) throws DataException 
	{
		return variableName.equals("derived");
	} // isTimeVarying

	public boolean isGeographic() throws DataException { return true; }
	
	public MapProjection getProjection() throws DataException 
	{
		// No projection for CARS
		return null;
	} // getProjection
	
	
	public Geometry[] getGeometry(String variableName,IndexSet indices) throws DataException 
	{
		VariableInfo variableInfo = super.getVariableInfo(getActualName(getComponentNames(variableName)[0]), false);
		int nDims = (variableInfo.dims != null) ? variableInfo.dims.length : 0;

		// Only for two+ dimensional variables
		if (nDims < 2) return null;
		
		if (xyGrid != null) {
			// In 3D the dimensions are depth x lat x lon, so lat and lon are shifted by one. E1 is
			// compared with the lon length and E2 with the lat length.
			int dt = (nDims == 3) ? 1 : 0;
			
			if (xyGrid.getE1() != variableInfo.dims[1 + dt].length ||
				xyGrid.getE2() != variableInfo.dims[dt].length)
				xyGrid = null;
		}

		if (xyGrid == null) {
			String lonVariable = "lon";
			String latVariable = "lat";

			DataContainer dc_lon = super.extractData(new String[] { lonVariable },
				indices, DimensionInfo.getIndexSets(super.getVariableInfo(lonVariable, false).dims), false).getDataContainer(0);

			DataContainer dc_lat = super.extractData(new String[] { latVariable },
				indices, DimensionInfo.getIndexSets(super.getVariableInfo(latVariable, false).dims), false).getDataContainer(0);

			// 1D lon/lat vectors give a rectangular grid and 2D arrays give a general grid. Any
			// other rank leaves xyGrid null.
			switch (dc_lon.rank()) {
				case 1: xyGrid = new GeoNumericalRectangularGrid(dc_lon.getDouble1D(0),dc_lat.getDouble1D(0));
						break;
				case 2: xyGrid = new GeoNumericalGrid(dc_lon.getDouble2D(0), dc_lat.getDouble2D(0));
						break;
				default: break;
			}
		}
		
		if (nDims > 2 && zGrid != null && zGrid.numberLayers() != variableInfo.dims[0].length)
			zGrid = null;
		
		if (nDims > 2 && zGrid == null) {
			String zVariable = "depth";

			DataContainer dc = super.extractData(new String[] { zVariable },
			  indices, DimensionInfo.getIndexSets(super.getVariableInfo(zVariable, false).dims),
			  false).getDataContainer(0);

			// The ZArray is built from the file's depth values.
			zGrid = new ZArray(dc.getDouble1D(0),true);
		}
		
		switch(nDims) {
			case 2: return new Geometry[] { xyGrid };
			case 3: return new Geometry[] { new GeoGrid3D(xyGrid, zGrid) };
			default: return null;
		}
	} // getGeometry
	
	protected CARSVariable2D readVariable2D(String name, IndexSet[] indices) throws DataException
	{
		CARSVariable2D ret = new CARSVariable2D();
		String actualName = getActualName(name);
		VariableInfo variableInfo = null;
		try {
			variableInfo = super.getVariableInfo(actualName, true);
		} catch(Exception e) {
			return null;
		}
		
		AttributeInfo attr_info = variableInfo.getAttribute("missing_value");
		AttributeInfo scale_factor_info = variableInfo.getAttribute("scale_factor");
		AttributeInfo add_offset_info = variableInfo.getAttribute("add_offset");
		DataContainer dc = super.extractData(new String[] { actualName },
					new RangeSet(0), indices, false).getDataContainer(0);
		// These defaults apply when the attribute is absent: missing value -32767, scale 1, offset
		// 0.
		ret.missing_value = -32767;
		ret.scale_factor = 1;
		ret.add_offset = 0;
		if (attr_info != null) 
			ret.missing_value = ((Number) attr_info.data).shortValue();
		if (scale_factor_info != null) 
			ret.scale_factor = ((Number) scale_factor_info.data).doubleValue();
		if (add_offset_info != null) 
			ret.add_offset = ((Number) add_offset_info.data).doubleValue();
		ret.data = (short[][]) ((DataComponent2D) dc.getComponent(0)).getData();
		return ret;
	}
	
	
	protected CARSVariable3D readVariable3D(String name, IndexSet[] indices) throws DataException
	{
		CARSVariable3D ret = new CARSVariable3D();
		String actualName = getActualName(name);
		VariableInfo variableInfo = super.getVariableInfo(actualName, true);
		
		AttributeInfo attr_info = variableInfo.getAttribute("missing_value");
		AttributeInfo scale_factor_info = variableInfo.getAttribute("scale_factor");
		AttributeInfo add_offset_info = variableInfo.getAttribute("add_offset");
		DataContainer dc = super.extractData(new String[] { actualName },
					new RangeSet(0), indices, false).getDataContainer(0);
		ret.missing_value = -32767;
		ret.scale_factor = 1;
		ret.add_offset = 0;
		if (attr_info != null)
			ret.missing_value = ((Number) attr_info.data).shortValue();
		if (scale_factor_info != null) 
			ret.scale_factor = ((Number) scale_factor_info.data).doubleValue();
		if (add_offset_info != null) 
			ret.add_offset = ((Number) add_offset_info.data).doubleValue();
		
		ret.data = (short[][][]) ((DataComponent3D) dc.getComponent(0)).getData();
		return ret;
	}

	/**
	 * Read 3D variable that changes with time.
	 */
	protected CARSVariable3D readScaleVariable3D(String name, IndexSet[] indices) throws DataException
	{
		CARSVariable3D ret = new CARSVariable3D();
		String actualName = getActualName(name);
		VariableInfo variableInfo = null;
		try {
			variableInfo = super.getVariableInfo(actualName, true);
		} catch(Exception e) {
			return null;
		}
		
		// The array is copied so that clipping the depth range leaves the caller's indexSets
		// unchanged.
		IndexSet[] newIndices = new IndexSet[indices.length];
		for (int i = 0; i < newIndices.length; i++)
			newIndices[i] = indices[i];
			
		// time-fit variables only cover the layers up to lastTimeLayer
		if (newIndices[0].maximum() > lastTimeLayer) {
			// The first index set is assumed to be a RangeSet. If the range starts below
			// lastTimeLayer, it keeps its start and stride and its end is cut to lastTimeLayer, so
			// y positions still line up with the mean field.
			RangeSet stripped = (RangeSet)newIndices[0];
			int t0 = stripped.start();
			// If the requested depths all lie below the time-fit layers, there is nothing to read.
			// The caller then uses the mean only.
			if (t0 > lastTimeLayer) return null;
			newIndices[0] =new RangeSet(t0, lastTimeLayer, stripped.stride());
		}

		AttributeInfo attr_info = variableInfo.getAttribute("missing_value");
		AttributeInfo scale_factor_info = variableInfo.getAttribute("scale_factor");
		AttributeInfo add_offset_info = variableInfo.getAttribute("add_offset");
		DataRecordContainer rdc = super.extractData(new String[] { actualName },
			new RangeSet(0), newIndices, false);

		ret.missing_value = -32767;
		ret.scale_factor = 1;
		ret.add_offset = 0;
		DataContainer dc = rdc.getDataContainer(0);
		if (attr_info != null)
			ret.missing_value = ((Number) attr_info.data).shortValue();
		if (scale_factor_info != null) 
			ret.scale_factor = ((Number) scale_factor_info.data).doubleValue();
		if (add_offset_info != null) 
			ret.add_offset = ((Number) add_offset_info.data).doubleValue();
		
		ret.data = (short[][][]) ((DataComponent3D) dc.getComponent(0)).getData();
		return ret;
	}

	protected String getActualName(String name) {
		// A request for "derived" reads the stored "mean" field. The harmonics are added
		// separately in extractData.
		if (name.equalsIgnoreCase("derived"))
			name = "mean"; // rewrite the calculated value request
		
		return name;
	}
} // class
