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
import cmr.lib.geom.GeoNumericalGrid;
import cmr.lib.geom.Geometry;
import cmr.lib.geom.ZArray;

import java.io.File;
import java.util.Vector;

/**
 * Implement the GridDataAccessor for MOM4 NetCDF files.
 */

public class MOM4DataAccessor extends NetCDFDataAccessor implements GridDataAccessor {
	
	private GeoGrid tXYGrid = null;
	private GeoGrid uXYGrid = null; //  grid for currents
	private ZArray tZGrid = null;
	private ZArray wZGrid = null; // vertical velocity components
	private NetCDFReader specReader = new NetCDFReader();
	
	/**
	 * Return true if file is of the correct type.
	 */
	public static boolean isValidType(String path) {
		// A file counts as MOM4 when a global attribute named MPP_IO_VERSION is present. Any
		// exception during the check yields false.
		boolean isMOM4 = false;
		NetCDFReader testReader = new NetCDFReader();
		try {
			testReader.open(path);
			AttributeInfo[] attr = testReader.getAttributeInfo();
			for (int i = 0; attr != null && i < attr.length; i++) {
				if (attr[i].name.equals("MPP_IO_VERSION")) {
					isMOM4 = true;
					break;
				}
			}
			testReader.close();
			return isMOM4;
		} catch (Exception ex) {
			try { testReader.close(); } catch (Exception ce) {}
		}
		return isMOM4;
	}


	/**
	 * Open data set for reading from the given path.
	 * First attempt to open grid spec file in same directory as data.
	 * If that does not exists use ./grid_spec_acom4.nc
	 */
	public void open(String path) throws DataException {
		super.open(path);
		// The spec file is opened only when path is a regular file. The fallback name resolves
		// against the working directory.
		if (new File(path).isFile()) {
			File dataDir = (new File(path)).getParentFile();
			File gridFile = new File(dataDir, "grid_spec_acom4.nc");
			if (gridFile.exists()) specReader.open(gridFile.getAbsolutePath());
			else specReader.open("grid_spec_acom4.nc");
		}
	}
	/**
	 * Close the open data set.
	 */
	public void close() throws DataException {
		specReader.close();
		super.close();
		tXYGrid = null;
		uXYGrid = null;
		tZGrid = null;
		wZGrid = null;
	}
	/**
	 * Return the names of the variables in the file.
	 */
	 
	public String[] getVariableNames()  throws DataException {
		Vector varNames = new Vector();
		String[] names = super.getVariableNames();
		for (int i = 0; i < names.length; i++) varNames.addElement(names[i]);
		
		// Adds a synthetic vector variable "current" when both u and v exist; getComponentNames
		// maps it back to them.
		if (varNames.contains("u") && varNames.contains("v")) 
			varNames.addElement("current");
		
		names = new String[varNames.size()];
		varNames.copyInto(names);
		return names;
	}
	/**
	 * Read data at specified time steps. Assume no vertical slice or horizontal subregion, 
	 */
	
	public DataRecordContainer extractData(String[] variables, IndexSet tIndex, IndexSet[] indexSets, boolean squeeze) throws DataException {
		Vector varNames = new Vector();
		for (int i = 0; i< variables.length; i++) {
			// Expands "current" so the superclass sees only names in the file. For example,
			// {"temp", "current"} becomes {"temp", "u", "v"}.
			String[] components = getComponentNames(variables[i]);
			for (int j=0; j < components.length; j++)
				varNames.addElement(components[j]);
		}
		String[] fullSet = new String[varNames.size()];
		varNames.copyInto(fullSet);
		return super.extractData(fullSet, tIndex, indexSets, squeeze);
		
	}
	
	/**
	 * Return information about the variable
	 */
	
	
	public VariableInfo getVariableInfo(String vName, boolean withAttributes) throws DataException {
		// Takes the first component's info, so "current" reports u's dimensions. The name and
		// description are set on the clone.
		VariableInfo vInfo = super.getVariableInfo(getComponentNames(vName)[0], withAttributes).clone();
		vInfo.name = vName;
		if (vName.equals("current")) vInfo.descName = "Currents";
		return vInfo;
	}
	/**
	 * Return true if variable has time varying values.
	 */
	
	public boolean isTimeVarying(String vName) throws DataException {
		return super.isTimeVarying(getComponentNames(vName)[0]); 
	}
	
	/**
	 * Return true if scalar data.
	 */
	
	
	public boolean isScalar(String vName) throws DataException {
		// "current" is the only variable with more than one component.
		return getComponentNames(vName).length == 1;
	}
	
	
	/**
	 * Return component names of this variable.
	 */
	public String[] getComponentNames(String vName) throws DataException {
		if (vName.equals("current")) return new String[] {"u", "v"};
		else return new String[] {vName};
	}

	/**
	 * Return true if geometry is assumed constant over the entire time series.
	 */
	
	public boolean isGeometryTimeVarying(String vName) throws DataException {
		return false;
	}

	/**
	 * Return true if geometry is geographic.
	 */
	
	public boolean isGeographic() throws DataException {
		return true;
	}
	
	/** 
	 * Return geometry(x,y grids and plumb vertical grid) for the field. 
	 */
	
	public Geometry[] getGeometry(String vName, IndexSet timeIndex) throws DataException {
		VariableInfo vInfo = this.getVariableInfo(vName, false);
		int ndim = vInfo.dims != null ? vInfo.dims.length : 0;
		// Defaults to the tracer grid. A "zw" dimension selects w levels, and an "xu" dimension
		// selects the corner grid geolon_c / geolat_c.
		String zName = "zt"; String yName="geolat_t"; String xName="geolon_t";
		if (containsDim("zw", vInfo.dims)) zName = "zw";
		if (containsDim("xu", vInfo.dims)) {
			xName = "geolon_c";
			yName = "geolat_c";
		}
		DataContainer xData, yData, zData;
		
		// "geolat_t" contains "_t"; "geolat_c" does not.
		if (yName.indexOf("_t") > 0) {
			// Each grid is built once and then reused for later calls, whatever timeIndex is
			// passed.
			if (tXYGrid == null) {
				xData = specReader.extractData(new String[] {xName}, timeIndex, DimensionInfo.getIndexSets(specReader.getVariableInfo(xName, false).dims), false).getDataContainer(0);
				yData = specReader.extractData(new String[] {yName}, timeIndex, DimensionInfo.getIndexSets(specReader.getVariableInfo(yName, false).dims), false).getDataContainer(0);
				tXYGrid = buildNumericalGrid(xData.getDouble2D(0), yData.getDouble2D(0));
			} 
		}
		else if (uXYGrid == null) {
			xData = specReader.extractData(new String[] {xName}, timeIndex, DimensionInfo.getIndexSets(specReader.getVariableInfo(xName, false).dims), false).getDataContainer(0);
			yData = specReader.extractData(new String[] {yName}, timeIndex, DimensionInfo.getIndexSets(specReader.getVariableInfo(yName, false).dims), false).getDataContainer(0);
			uXYGrid = buildNumericalGrid(xData.getDouble2D(0), yData.getDouble2D(0));
		}
		// "zt" has "t" at position 1; "zw" has none.
		// Only a 3-D field needs its vertical levels; a file of 2-D fields may have none.
		if (ndim == 3 && zName.indexOf("t") > 0) {
			if (tZGrid == null) {
				// Vertical levels come from the data file, while horizontal grids come from the
				// spec file.
				zData = super.extractData(new String[] {zName}, timeIndex, DimensionInfo.getIndexSets(this.getVariableInfo(zName, false).dims), false).getDataContainer(0);
				tZGrid = new ZArray(zData.getDouble1D(0), true);
			}
		}
		else if (ndim == 3 && wZGrid == null) {
			zData = super.extractData(new String[] {zName}, timeIndex, DimensionInfo.getIndexSets(this.getVariableInfo(zName, false).dims), false).getDataContainer(0);
			wZGrid = new ZArray(zData.getDouble1D(0), true);
		}
		GeoGrid xy = (yName.indexOf("_t") > 0) ? tXYGrid : uXYGrid;
		ZArray z = (zName.indexOf("t") > 0) ? tZGrid : wZGrid;
		
		// Two dimensions give a horizontal grid and three a 3D grid. Any other count returns null.
		switch (ndim) {
			case 2: return new Geometry[] {xy};
			case 3: return new Geometry[] {new GeoGrid3D(xy, z)};
			default: return null;
		}
	}
	
	/**
	 * Build the GeoGrid with NaN where the grid cannot be 
	 * guaranteed to be self consistent (difficulty contouring with wrap-around-discontinuity
	 * and degenerate cell issues).
	 */
	private GeoGrid buildNumericalGrid(double[][] lon, double[][] lat) {
		// Arrays are indexed [j][i], with j the row and i the column, and are modified in place.
		int nx = lon[0].length;
		int ny = lon.length;
		
		// unwrap the longitude
		 for (int i = 0; i< nx; i++) {
		   for (int j = 1; j < ny; j++) {
		     // Compares with the already shifted previous row. For example, 179 followed by -179
		     // becomes 181, and -179 followed by 179 becomes -181.
		     if (lon[j][i]-lon[j-1][i] < -180) lon[j][i] += 360;
		     else if (lon[j][i]-lon[j-1][i] > 180) lon[j][i] -= 360;
		   }    
		}
		 // Check for degenerate cells in Longitude
		for (int j = 0;  j< ny; j++) {
			for (int i = 1; i < nx; i++) {
				// A jump over 180 within a row blanks the cell at i-1 in both arrays.
				if (Math.abs(lon[j][i]-lon[j][i-1]) > 180) {
					lon[j][i-1] = Double.NaN;
					lat[j][i-1] = Double.NaN;
				}
			}
		}
		// Check for degenerate cells in Latitude
		for (int j = 0;  j< ny; j++) {
			for (int i = 1; i < nx; i++) {
				// A latitude jump over 90 within a row blanks the cell at i-1 the same way.
				if (Math.abs(lat[j][i]-lat[j][i-1]) > 90) {
					lon[j][i-1] = Double.NaN;
					lat[j][i-1] = Double.NaN;
				}
			}
		}
		
		return new GeoNumericalGrid(lon, lat);
		
		
	}
	private boolean containsDim(String dimName, DimensionInfo[] dims) {
		// Null dims yield false.
		if (dims != null) {
			for (int i = 0; i < dims.length; i++) {
				if (dims[i].name.equals(dimName)) return true;
			}
			return false;
		} else return false;
	}
	
}
