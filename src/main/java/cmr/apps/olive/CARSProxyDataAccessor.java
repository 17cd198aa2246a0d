package cmr.apps.olive;

import cmr.lib.containers.DataRecordContainer;
import cmr.lib.containers.VariableInfo;
import cmr.lib.data.AttributeInfo;
import cmr.lib.data.DataException;
import cmr.lib.data.DimensionInfo;
import cmr.lib.data.IndexSet;
import cmr.lib.geom.GeoGrid3D;
import cmr.lib.geom.Geometry;
import cmr.lib.proj.MapProjection;
import cmr.lib.util.Assert;
import cmr.lib.util.TypedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The CARSProxyDataAccessor class provides access to CARS data.
 */
public class CARSProxyDataAccessor implements GridDataAccessor
{
    /** The files contained in this proxy. */
    private CARSFile[] files;

    /** The title of this proxy. */
    private String title = "";

    /** The CARS grid that represents all CARS variables. */
    private GeoGrid3D xyzGrid = null;

    /** The current variable being accessed. */
    private String currentVar;

    /** The data accessor of the current variable. */
    private CARSDataAccessor currentDA;

    /**
     * Returns true if the given filename represents CARS data.
     * @param filename
     *   The filename of the file to check.
     * @return
     *   True if the given filename represents CARS data.
     */
    public static boolean isValidType(String filename)
    {
        // A file qualifies only when it is under 10240 bytes, loads as properties and declares a
        // positive "nfiles". Any exception, including a missing file or key, gives false.
        boolean valid = false;

        try
        {
            //Assume CARS metadata file will be smaller than 10K.
            if ((new File(filename)).length() < 10240)
            {
                TypedProperties tp = new TypedProperties();
                FileInputStream in = new FileInputStream(filename);
                try { tp.load(in); } finally { in.close(); }
                if (tp.getInteger("nfiles") > 0)
                    valid = true;
            }
        }

        //Any problem, assume we can't read it.
        catch (Exception e)
        {
        }

        return valid;
    }

    /**
     * Opens the CARS data access with the given name.
     * @param filename
     *   The name of the file to open.
     */
    public void open(String filename) throws DataException
    {
        try
        {
            TypedProperties tp = new TypedProperties();
            FileInputStream in = new FileInputStream(filename);
            try { tp.load(in); } finally { in.close(); }

            // The entries are read as file0.*, file1.*, ... up to nfiles-1; for example, nfiles=2
            // reads file0.name through file1.filename. When nfiles is not positive, nothing is
            // changed, so files, title and the current variable keep their previous values.
            int nfiles = tp.getInteger("nfiles");
            if (nfiles > 0)
            {
                files = new CARSFile[nfiles];

                for (int i = 0; i < nfiles; i++)
                {
                    files[i] = new CARSFile();
                    files[i].name = tp.getString("file" + i + ".name");
                    files[i].long_name = tp.getString("file" + i + ".long_name");
                    files[i].units = tp.getString("file" + i + ".units");
                    files[i].filename = tp.getString("file" + i + ".filename");
                }

                title = tp.getString("title");

                // Close any accessor and drop the grid of a previous open, so the new files are read.
                if (currentDA != null)
                {
                    try { currentDA.close(); }
                    catch (Exception e) {}
                }
                currentDA = null;
                xyzGrid = null;
                // The first listed variable becomes current, so the record and dimension queries
                // that go through getDA() have a file to open.
                currentVar = files[0].name;
            }
        }
        catch (IOException ioe)
        {
            // Only I/O errors are wrapped here; other exceptions from the property lookups
            // propagate unchanged.
            throw new DataException("I/O error reading the CARS proxy data file: " + filename, ioe);
        }
    }

    /**
     * Closes the CARS data access.
     */
    public void close() throws DataException
    {
        // After close, files is null, so open must be called again before anything that walks the
        // file list.
        files = null;
        if (currentDA != null)
        {
            // Errors from closing the underlying accessor are ignored, so the state is always
            // reset.
            try { currentDA.close(); }
            catch (Exception e) {}
            currentDA = null;
        }
        currentVar = null;
    }

    /**
     * Returns the number of records in the data.
     * All of the CARS variables have the same number of records (or time steps)
     * so we defer the request to one of the underlying files.
     * @return
     *   The number of records in the data.
     */
    public int numberRecords() throws DataException
    {
        // Record queries are answered by the accessor of whichever variable was used last, since
        // they are taken to be the same for all files.
        return getDA().numberRecords();
    }

    /**
     * Returns the name of the variable that indexes records in the data set.
     * @return
     *   The name of the variable that indexes records in the data set.
     */
    public String getRecordVariableName() throws DataException
    {
        return getDA().getRecordVariableName();
    }

    /**
     * Returns the units of the variable that indexes records in the data set.
     * All of the CARS variables have the same record variable (or time step)
     * so we defer the request to one of the underlying files.
     * @return
     *   The units of the variable that indexes records in the data set.
     */
    public String getRecordVariableUnits() throws DataException
    {
        return getDA().getRecordVariableUnits();
    }

    /**
     * Returns an array of values from the record variable.
     * @param recordIndexSet
     *   The indicies of the data to obtain.
     * @return
     *   An array of values from the record variable.
     */
    public double[] getRecordVariableValues(IndexSet recordIndexSet) throws DataException
    {
        return getDA().getRecordVariableValues(recordIndexSet);
    }

    /**
     * Returns true if the specific variable changes as the record variable changes.
     * @param varName
     *   The name of the variable to verify.
     */
    public boolean variableChangesWithRecord(String varName) throws DataException
    {
        // Every CARS variable is reported as a time-varying scalar on a geometry that does not
        // change with the record.
        return true;
    }

    /**
     * Returns true if the spatial locations of the specific variable change as the record variable changes.
     * @param varName
     *   The name of the variable to verify.
     */
    public boolean variableGeometryChangesWithRecord(String varName) throws DataException
    {
        return false;
    }

    /**
     * Returns the names of the variables available in the CARS data.
     * @return
     *   The names of the variables available in the CARS data.
     */
    public String[] getVariableNames() throws DataException
    {
        // Names are returned in the order they are listed in the proxy file.
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++)
            names[i] = files[i].name;
        return names;
    }

    public String[] getDimensionNames() throws DataException
    {
        return getDA().getDimensionNames();
    }

    public VariableInfo getVariableInfo(String varName, boolean getAttributes) throws DataException
    {
        // The lookup ignores case. An unknown name returns null without opening any file.
        CARSFile cf = findFile(varName);
        if (cf == null)
            return null;

        // Each CARS file holds its data under the variable "derived". The returned info is renamed
        // with the proxy file's name, long name and units, so callers never see "derived".
        VariableInfo vi = getDA(varName).getVariableInfo("derived", getAttributes);
        if (vi == null)
            return null;
        if (vi != null)
        {
            vi.name = cf.name;
            vi.descName = cf.long_name;
            vi.units = cf.units;
        }
        return vi;
    }

    public AttributeInfo[] getAttributeInfo() throws DataException
    {
        // Title is the only attribute exposed. It is "" until a proxy file with a title has been
        // opened.
        AttributeInfo[] ai = new AttributeInfo[1];
        ai[0] = new AttributeInfo("title", title);
        return ai;
    }

    public DimensionInfo getDimensionInfo(String dimName) throws DataException
    {
        return getDA().getDimensionInfo(dimName);
    }

    /**
     * Returns true if the given variable is a scalar type.
     * @return
     *   True if the given variable is a scalar type.
     */
    public boolean isScalar(String varname) throws DataException
    {
        return true;
    }

    /**
     * Returns true if the given variable is a vector type.
     * @return
     *   True if the given variable is a vector type.
     */
    public boolean isVector(String varname) throws DataException
    {
        return false;
    }

    /**
     * Extracts the data associated with the given variables according to the given index sets.
     * @param varnames
     *    The variables for which the data are extracted.
     * @param mergedRecordIndexSet
     *    The union of the requested time steps for all of the requested variables.
     * @param mergedCoordIndexSets
     *    The union of the requested index sets associated with each coordinate axis.
     * @param getAttributes
     *   An indicator whether the attributes should be returned too.
     * @return
     *    The extracted data for each of the given variables.
     */
    public DataRecordContainer extractData(String[] varnames, IndexSet mergedRecordIndexSet,
                                           IndexSet[] mergedCoordIndexSets, boolean getAttributes) throws DataException
    {
        // Only one variable per call is supported. The request is redirected to "derived" in that
        // variable's file.
        Assert.that(varnames.length == 1);
        return getDA(varnames[0]).extractData(new String[] {"derived"},
                                              mergedRecordIndexSet, mergedCoordIndexSets, getAttributes);
    }

    /**
     * Returns true if all of the variables considered temporal vary with respect to time.
     * If a variable is not temporal, it is ignored.
     * @return
     *   True if all of the variables considered temporal vary with respect to time.
     */
    public boolean isTimeTheRecordVariable() throws DataException
    {
        return getDA().isTimeTheRecordVariable();
    }

    /**
     * Returns the variable that vary with respect to time.
     * @return
     *   The variable that varies with respect to time.
     */
    public String getTimeVariable() throws DataException
    {
        return getDA().getTimeVariable();
    }

    public double[] getTimes(IndexSet indexSet) throws DataException
    {
        // Times are returned only when time is the record variable; otherwise the result is null.
        if (isTimeTheRecordVariable())
            return getRecordVariableValues(indexSet);
        return null;
    }

    public String getTimeUnits() throws DataException
    {
        if (isTimeTheRecordVariable())
            return getRecordVariableUnits();
        return null;
    }

    public boolean isTimeVarying(String varName) throws DataException
    {
        return true;
    }

    public String[] getComponentNames(String varname) throws DataException
    {
        return new String[] {varname};
    }

    public boolean isGeometryTimeVarying(String varName) throws DataException
    {
        return false;
    }

    public Geometry[] getGeometry(String varname, IndexSet requestedDataSubset) throws DataException
    {
        // The 3-D grid is taken from the first file whose "derived" variable has 3 dimensions. It
        // is built from the subset given on that first call and kept once found, for all
        // variables, until the next open.
        for (int i = 0; xyzGrid == null && i < files.length; i++)
        {
            if (getDA(files[i].name).getVariableInfo("derived", false).dims.length == 3)
                xyzGrid = (GeoGrid3D)getDA(files[i].name).getGeometry("derived", requestedDataSubset)[0];
        }

        // A 2-D variable gets the horizontal part of the shared 3-D grid, or its own grid when no
        // file is 3-D, and a 3-D variable gets the whole grid. Any other rank gives null.
        switch (getVariableInfo(varname, false).dims.length)
        {
        case 2: return (xyzGrid == null) ? getDA(varname).getGeometry("derived", requestedDataSubset)
                                         : new Geometry[] {xyzGrid.getGrid()};
        case 3: return new Geometry[] {xyzGrid};
        }
        return null;
    }

    public boolean isGeographic() throws DataException
    {
        return true;
    }

    public MapProjection getProjection() throws DataException
    {
        return null;
    }

    public String[] getLayerTypes() throws DataException
    {
        return new String[] {getDefaultLayerType()};
    }

    public String getDefaultLayerType() throws DataException
    {
        // CARS data has a single unnamed layer type, so setting it has no effect.
        return "";
    }

    public void setDefaultLayerType(String layerType) throws DataException
    {
    }

    /**
     * Returns a string summary of the data accessor.
     * @return
     *   A string summary of the data accessor.
     */
    public String toString()
    {
        return new String("CARSProxyDataAccessor");
    }

    //
    // Private methods and classes
    //

    private CARSFile findFile(String varname)
    {
        // The match ignores case and the first match wins.
        for (int i = 0; i < files.length; i++)
            if (files[i].name.equalsIgnoreCase(varname))
                return files[i];
        return null;
    }

    private final CARSDataAccessor getDA() throws DataException
    {
        return getDA(currentVar);
    }

    /**
     * Only one underlying file is open at a time. Asking for a different variable (ignoring case)
     * closes the previous accessor and makes that variable current. When no variable is current,
     * the argument is not adopted.
     */
    private final CARSDataAccessor getDA(String varname) throws DataException
    {
        if (currentVar != null && !varname.equalsIgnoreCase(currentVar))
        {
            if (currentDA != null)
            {
                try { currentDA.close(); }
                catch (Exception e) {}
                currentDA = null;
            }
            currentVar = varname;
        }
        // The same variable reuses its open accessor rather than reopening the file.
        if (currentDA != null)
            return currentDA;
        try
        {
            // Open errors and a missing file list are thrown as a DataException, and an accessor
            // that failed to open is not kept.
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].name.equalsIgnoreCase(currentVar))
                {
                    currentDA = new CARSDataAccessor();
                    currentDA.open(files[i].filename);
                    return currentDA;
                }
            }
        }
        catch (Exception e)
        {
            currentDA = null;
            throw new DataException("Unable to open the CARS data of " + currentVar, e);
        }
        // Null when no file matches the current variable.
        return null;
    }

    /**
     * Description of one CARS variable and the file holding its data.
     */
    public class CARSFile
    {
        /** The name of the variable. */
        public String name;

        /** The long name of the variable. */
        public String long_name;

        /** The units */
        public String units;

        /** The filename. */
        public String filename;
    }
}
