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
import cmr.lib.geom.GeoNumericalRectangularGrid;
import cmr.lib.geom.Geometry;
import cmr.lib.geom.ZArray;
import cmr.lib.proj.MapProjection;
import cmr.lib.text.StringSupport;

import java.text.ParseException;
import java.util.Vector;

/**
 * NetCDF accessor for CMR files that splits variables into a water-column layer and a sediment
 * layer (names ending in "_sed"), and caches the horizontal and vertical grids between calls.
 */
public class CMRDataAccessor extends NetCDFDataAccessor implements GridDataAccessor
{
    /** Definitions of the two layer types - water column and sediment. */
    protected static final String wcLayer = "Water column", sedLayer = "Sediment";

    /** The Geo-referenced horizontal grid used to geo-locate the data. */
    private GeoGrid xyGrid = null;

    /** The vertical grid used to geo-locate the data. */
    private ZArray zGrid = null;

    /** Whether the vertical grid is a water column. (True = water column; false = sediment.) */
    private boolean isWC = true;

    /** Whether the dataset contains sediment data. */
    private boolean hasSedData = false;

    /** The previous state of isWC. */
    private boolean isWCprev = false;

    /** The list of variables contained in the dataset. */
    protected String[] varNames = null;

    /**
     * Check to see if the file contains geo-referenced data - i.e. <lon/x, lat/y, [z,] variables>.
     * @param filename
     * @return true if it is or false if not
     */
    public static boolean isValidType(String filename)
    {
        // A file qualifies when it opens as NetCDF and its "t" variable (or else "time") carries a
        // "coordinate_type" or "quantity" attribute. Lookup errors count as not found.
        boolean valid = false;
        VariableInfo vi = null;
        NetCDFReader reader = new NetCDFReader();
        try
        {
            reader.open(filename);
        }
        catch (Exception e)
        {
            return false;
        }

        try
        {
            vi = reader.getVariableInfo("t", true);
        }
        catch (Exception e)
        {
        }

        if (vi == null)
        {
            try
            {
                vi = reader.getVariableInfo("time", true);
            }
            catch (Exception e1)
            {
            }
        }

        //Found "t" or "time", check for coordinate_type or quantity attribute.  If either
        //found, then assume .cmr file.  If neither found, assume not.
        if (vi != null)
        {
            AttributeInfo ai = AttributeInfo.getAttribute(vi.atts, "coordinate_type");
            valid = (ai != null);
            if (!valid)
            {
                ai = AttributeInfo.getAttribute(vi.atts, "quantity");
                valid = (ai != null);
            }
        }

        // Errors on close are ignored because the result is already decided.
        try
        {
            reader.close();
        }
        catch (DataException e1)
        {
        }

        return valid;
    }

    /**
     * Overrides the base class method by adding a check to see if the file has sediment data.
     *
     * @param filename The name of the file to open.
     * @throws DataException
     */
    public void open(String filename) throws DataException
    {
        // The layer, the name list and the grids are reset before the base open, which lists the
        // names to find the time variable, so a previous file's do not carry over. hasSedData is
        // reset after it, because the check needs the reader that the base open makes available.
        isWC = true;
        varNames = null;
        xyGrid = null;
        zGrid = null;
        super.open(filename);
        // check for sediment data
        String[] theVars = reader.getVariableNames();
        hasSedData = false;
        for (int i = 0; i < theVars.length; i++)
            if (theVars[i].endsWith("_sed"))
            {
                hasSedData = true;
                break;
            }
    }

    /**
     * Returns true if the specified variable changes as a function of time.
     * The whole purpose of this function is to allow variables that vary in time to be identified.
     *
     * @param varname The variable to check.
     * @return True if the variable in the current record is different than the current one.
     * @throws DataException
     */
    public boolean isTimeVarying(String varname) throws DataException
    {
        // A multi-component variable is judged by its first component only.
        return super.isTimeVarying(getComponentNames(varname)[0]);

    }

    /**
     * Returns true if the given variable is a scalar type.
     * @return
     *   True if the given variable is a scalar type.
     */
    public boolean isScalar(String varname) throws DataException
    {
        return getComponentNames(varname).length == 1;
    }

    /**
     * Returns true if the spatial locations of the specific variable change as the record variable changes.
     * @param varname
     *   The name of the variable to verify.
     */
    public boolean isGeometryTimeVarying(String varname) throws DataException
    {
        // Water-column geometry is fixed over time, while the sediment layer's geometry is
        // reported as varying with the record.
        if (isWC)
            return false;
        return true;
   }

    /**
     * Extracts the data associated with the given variables according to the given index sets.
     * @param varnames
     *    The variables for which the data are extracted.
     * @param mergedRecordIndexSet
     *    The union of the requested time steps for all of the requested variables.
     * @param mergedCoordIndexSets
     *    The union of the requested index sets associated with each coordinate axis.
     *    For example - merged, time, and r,c,l for a 3-Dimension array in the NetCDF file.
     * @param getAttributes
     *    An indicator whether the attributes should be returned too.
     * @return
     *    The extracted data for each of the given variables.
     */
    public DataRecordContainer extractData(String[] varnames, IndexSet mergedRecordIndexSet,
                                           IndexSet[] mergedCoordIndexSets, boolean getAttributes) throws DataException
    {
        // Each requested name expands to its component names, in order, before the base
        // extraction. For example, a two-component variable plus a scalar gives three names.
        Vector varList = new Vector();
        for (int i = 0; i < varnames.length; i++)
        {
            String[] vns = getComponentNames(varnames[i]);
            for (int j = 0; j < vns.length; j++)
                varList.addElement(vns[j]);
        }

        String[] vars = new String[varList.size()];
        varList.copyInto(vars);

        return super.extractData(vars, mergedRecordIndexSet, mergedCoordIndexSets, getAttributes);
    }

    public Geometry[] getGeometry(String varName, IndexSet requestedDataSubset) throws DataException
    {
        String var = getComponentNames(varName)[0];
        VariableInfo vi = getVariableInfo(var, false);
        // A variable with no dimensions counts as rank 0 and has no geometry.
        int dims = vi.dims != null ? vi.dims.length : 0;

        if (dims < 2)
            return null;

        if (xyGrid != null)
        {
            // Dimensions are taken as [layer,] row, column: for 3-D, k=1, so E1 is compared with
            // dims[2] and E2 with dims[1]. A cached grid whose sizes differ is discarded and
            // rebuilt.
            int k = (dims == 3) ? 1 : 0;
            if ((xyGrid.getE1() != vi.dims[k + 1].length) ||
                (xyGrid.getE2() != vi.dims[k].length))
                xyGrid = null;
        }

        if (xyGrid == null)
        {
            String xCoord = getXCoordinate(var);
            String yCoord = getYCoordinate(var);
            // x falls back to a "longitude" coordinate and y to "latitude". Without both there is
            // no geometry. Each coordinate is read over its full dimensions.
            if (xCoord == null || yCoord == null)
                return null;

            // get the data from each coordinate variable
            DataContainer x = super.extractData(new String[] {xCoord}, requestedDataSubset,
                                                DimensionInfo.getIndexSets(getVariableInfo(xCoord, false).dims), false).getDataContainer(0);
            DataContainer y = super.extractData(new String[] {yCoord}, requestedDataSubset,
                                                DimensionInfo.getIndexSets(getVariableInfo(yCoord, false).dims), false).getDataContainer(0);

            // NetCDF rank 1 coords define a rectangular grid, otherwise the coords must be curvilinear
            if (x.rank() == 1 && y.rank() == 1)
                xyGrid = new GeoNumericalRectangularGrid(x.getDouble1D(0), y.getDouble1D(0));
            else
                xyGrid = new GeoNumericalGrid(x.getDouble2D(0), y.getDouble2D(0));
        }

        // The cached z grid is dropped when its layer count differs from the variable's first
        // dimension.
        if (dims > 2 &&
            zGrid != null && zGrid.numberLayers() != vi.dims[0].length)
            zGrid = null;

        if (dims > 2 && zGrid == null)
        {
            String zCoord = getZCoordinate(var);
            if (zCoord == null)
                return null;

            DataContainer zCont = super.extractData(new String[] {zCoord}, requestedDataSubset,
                                                    DimensionInfo.getIndexSets(getVariableInfo(zCoord, false).dims), false).getDataContainer(0);


            // get the positional orientation of the z axis
            String positive = getAttribute(zCoord, "positive");
            // Only the exact value "down" sets the sense; a missing or different value gives
            // false.
            boolean sense = (positive != null && positive.equals("down"));

            // this check is for the sediment data
            if (!isWC)
            {
                // pick an indexing column and row in the z array that corresponds to non-NaN data
                double[][][] zValues = zCont.getDouble3D(0);
                // Sediment depths are 3-D [layer][c][r]. The search scans layer, then c, then r,
                // and stops at the first non-NaN value. That one (c, r) position supplies the
                // depth for every layer, so other layers may still hold NaN there.
                double[] zVec = new double[zValues.length];

                // These are declared outside the loops so the position where the search stopped is
                // still available after the breaks.
                int l = 0, c = 0, r = 0;
                for (l = 0; l < zValues.length; l++)
                {
                    for (c = 0; c < zValues[l].length; c++)
                    {
                        for (r = 0; r < zValues[l][c].length; r++)
                            if (!Double.isNaN(zValues[l][c][r]))
                                break;
                        if (r < zValues[l][c].length)
                            break;
                    }
                    if (c < zValues[l].length)
                        break;
                }

                // fill the z values vector
                for (int i = 0; i < zValues.length; i++)
                    zVec[i] = zValues[i][c][r];

                // This gives one depth per layer, taken at the chosen position.
                zGrid = new ZArray(zVec, sense);
            }
            else
                // water column data
                zGrid = new ZArray(zCont.getDouble1D(0), sense);
        }

        // A 2-D variable gets the horizontal grid and a 3-D variable gets the horizontal grid
        // combined with z. Any other rank gives null.
        switch (dims)
        {
        case 2: return new Geometry[] {xyGrid};
        case 3: return new Geometry[] {new GeoGrid3D(xyGrid, zGrid)};
        }

        return null;
    }

    /**
     * Returns true if the dataset contains any sediment data.
     * @return boolean
     */
    public boolean hasSedimentData()
    {
        return hasSedData;
    }

    /**
     * Get the types of layers of data that are availble in this dataset. If there is any sediment
     * data this will be the water column and sediment types.
     */
    public String[] getLayerTypes()throws DataException
    {
        if (hasSedData)
            return new String[] {wcLayer, sedLayer};
        else
            return new String[] {wcLayer};
    }

    /**
     * Gets the default layer type - water column or sediment.
     * @return either wcLayer or sedLayer
     */
    public String getDefaultLayerType() throws DataException
    {
        return isWC ? wcLayer : sedLayer;
    }

    /**
     * Sets the Default Layer Type - water column or sediment.
     * Should be either wcLayer or sedLayer.
     *
     * Sets isWC to indicate the current layer type and nulls the zGrid
     * forcing the creationof a new one the next time getGeometry is called.
     */
    public void setDefaultLayerType(String layerType) throws DataException
    {
        // Nothing happens when the requested type is already current. Otherwise any value other
        // than sedLayer, including an unknown one, selects the water column.
        if (!(isWC && layerType.equals(wcLayer)) &&
            !(!isWC && layerType.equals(sedLayer)))
        {
            zGrid = null;
            isWC = !layerType.equals(sedLayer);
        }
    }

    /**
     * Returns the names of the variables available in the CMR netCDF data.
     *
     * If no sediment data return as normal, if sedData and isWC then returns only water column
     * variables and vise versa.
     *
     * @return The names of the variables available in the data.
     */
    public String[] getVariableNames() throws DataException
    {
        return filterVariableNames(reader.getVariableNames());
    }

    /**
     * Return an array of variable names using the given full list of variable names.
     * This prevents retreiving them all and filtering each time if sediment data.
     * varNames is an array that is only created again if the layerType has changed.
     *
     * @param theVars
     * @return
     * @throws DataException
     */
    protected String[] filterVariableNames(String[] theVars) throws DataException
    {
        // Without sediment data, the full list is returned every time. Otherwise the cached list
        // is reused until the layer differs from the one it was built for. It is built on the
        // first call whichever layer is set.
        if (!hasSedData)
            return theVars;

        // filter based on the layer type
        if (varNames != null && isWCprev == isWC)
            return varNames;

        Vector<String> vNames = new Vector<String>();
        for (int i = 0; i < theVars.length; i++)
        {
            if (isWC)
            {
                if (!theVars[i].endsWith("_sed"))
                    vNames.addElement(theVars[i]);
            }
            else
            {
                // The sediment layer shows "_sed" variables plus other variables with fewer than 3
                // dimensions (for example 2-D surface fields). 3-D water-column variables are left
                // out.
                if (theVars[i].endsWith("_sed"))
                    vNames.addElement(theVars[i]);
                else
                {
                    // make sure we don't include 3D data
                    VariableInfo vi = reader.getVariableInfo(theVars[i], false);
                    if (vi.dims == null || vi.dims.length < 3)
                        vNames.addElement(theVars[i]);
                }
            }
        }

        varNames = new String[vNames.size()];
        vNames.copyInto(varNames);

        isWCprev = isWC;
        // The layer changed, so the z grid must be rebuilt for the new layer on the next
        // getGeometry.
        zGrid = null;
        return varNames;
    }

    /**
     * Check to see if the variable required geographic coordinate system
     * by looking for either a <lon/x, lat/y> pair of coordinates.
     * @return true if it is or false if not
     */
    public boolean isGeographic() throws DataException
    {
        // This scans the full, unfiltered list, and the first variable that decides wins. An "x"
        // coordinate counts only if it has a "projection" attribute, whatever its value. Without
        // "x", a "longitude" coordinate alone is enough.
        String[] varNames = super.getVariableNames();
        for (int i = 0; i < varNames.length; i++)
        {
            String coordName = getCoordinate(varNames[i], "x");

            //Found "x", check for "projection" attribute.  If found, then
            //x and y are geo-referenced.
            if (coordName != null)
            {
                String proj = getAttribute(coordName, "projection");
                if (proj != null)
                    return true;
            }
            else
            {
                //No "x", check for "longitude", then assume geographic.
                coordName = getCoordinate(varNames[i], "longitude");
                if (coordName != null)
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns the map projection (as defined by the coordinate projection).
     * @return
     *   The map projection (as defined by the coordinate projection).
     */
    public MapProjection getProjection() throws DataException
    {
        String[] varNames = super.getVariableNames();
        for (int i = 0; i < varNames.length; i++)
        {
            String coordName = getCoordinate(varNames[i], "x");

            //Found "x", check for "projection" attribute.  If found, return the
            //projection it describes ("geographic" means no projection).
            if (coordName != null)
            {
                String proj = getAttribute(coordName, "projection");
                if (proj != null)
                {
                    // "geographic" is matched ignoring case and means no projection. Parse errors
                    // keep only their message.
                    if (proj.equalsIgnoreCase("geographic"))
                        return null;
                    try
                    {
                        return MapProjection.getProjection(proj);
                    }
                    catch (ParseException pe)
                    {
                        throw new DataException(pe.getMessage());
                    }

                }
            }
            else
            {
                //Did not find "x", check for "longitude".  If found, then assume geographic (no projection)
                coordName = getCoordinate(varNames[i], "longitude");
                if (coordName != null)
                    return null;

            }
        }

        return null;
    }


    //
    // private methods bellow
    //

    /**
     * Returns the value of the given attribute.
     * @param varName
     *   The name of the variable to retrieve the attribute value from.
     * @param attName
     *   The name of the attribute to retrieve.
     * @return
     *   The value of the given attribute or null if it does not exist.
     */
    private String getAttribute(String varName, String attName) throws DataException
    {
        AttributeInfo ai = AttributeInfo.getAttribute(super.getVariableInfo(varName, true).atts, attName);
        // The attribute data is cast to String, so this is meant for text attributes.
        return (ai != null) ? (String)ai.data : null;
    }

    /**
     * Returns the coordinate variable for this dataset.
     * @param varName
     *   The variable whose coordinate variable is retrieved.
     * @param coordsys
     *   The coordystem for which this coordinate variable is defined.
     * @return
     *   The coordinate variable for this dataset.
     */
     private String getCoordinate(String varName, String coordsys) throws DataException
    {
        // The "coordinates" attribute is split on colons, commas and whitespace. Each listed
        // variable is matched by "coordinate_type" first; "quantity" is consulted only when
        // "coordinate_type" is absent. Matching ignores case and the first match wins.
        String coords = getAttribute(varName, "coordinates");
        if (coords == null)
            return null;
        // tokenized string of coordinate variables
        String[] coordVars = StringSupport.split(coords, ":, \t\n\r", 10);
        for (int i = 0; i < coordVars.length; i++)
        {
            String coordsysAtt = getAttribute(coordVars[i], "coordinate_type");
            if (coordsysAtt != null)
            {
                    if (coordsysAtt.equalsIgnoreCase(coordsys))
                        return coordVars[i];  // name of coordinate variable
            }
            else
            {
                coordsysAtt = getAttribute(coordVars[i], "quantity");
                if (coordsysAtt != null)
                {
                    if (coordsysAtt.equalsIgnoreCase(coordsys))
                        return coordVars[i];  // name of coordinate variable
                }
            }
        }

        return null;
    }

    /**
     * Returns the coordinate variable for x.
     * @param varName
     *   The variable that this coordinate is defined.
     * @return
     *   The coordinate variable for x.
     */
    private String getXCoordinate(String varName) throws DataException
    {
        String xCoordinate = getCoordinate(varName, "x");
        return (xCoordinate != null) ? xCoordinate : getCoordinate(varName, "longitude");
    }

    /**
     * Returns the coordinate variable for y.
     * @param varName
     *   The variable that this coordinate is defined.
     * @return
     *   The coordinate variable for y.
     */
    private String getYCoordinate(String varName) throws DataException
    {
        String yCoordinate = getCoordinate(varName, "y");
        return (yCoordinate != null) ? yCoordinate : getCoordinate(varName, "latitude");
    }

    /**
     * Returns the coordinate variable for z.
     * @param varName
     *   The variable that this coordinate is defined.
     * @return
     *   The coordinate variable for z.
     */
    private String getZCoordinate(String varName) throws DataException
    {
        return getCoordinate(varName, "z");
    }

    /**
     * This checks the layer-filtered list, ignoring case. Errors give false.
     */
    public boolean hasVariable(String name)
    {
        try
        {
            String[] vars = getVariableNames();
            for (int i = 0; i < vars.length; i++)
            {
                if (vars[i].equalsIgnoreCase(name))
                    return true;
            }
        }
        catch (DataException e) {}

        return false;
    }
}
