package cmr.apps.olive;

import cmr.lib.containers.DataRecordContainer;
import cmr.lib.containers.VariableInfo;
import cmr.lib.containers.readers.NetCDFReader;
import cmr.lib.data.AttributeInfo;
import cmr.lib.data.DataException;
import cmr.lib.data.DimensionInfo;
import cmr.lib.data.IndexSet;
import cmr.lib.geom.Geometry;
import cmr.lib.proj.MapProjection;

/**
 * Data accessor backed by a NetCDFReader. Time is found by variable name alone, and this class
 * supplies no geometry or projection.
 */
public class NetCDFDataAccessor implements SpaceTimeDataAccessor {
    // Reader for the NetCDF file.
    protected NetCDFReader reader = new NetCDFReader();

    // The following methods provide information about the record dimension of the file. These
    // are simple pass-throughs to the NetCDFReader.

    public int numberRecords() throws DataException {

        return reader.numberRecords();
    }

    public String getRecordVariableName() throws DataException {

        return reader.getRecordVariableName();
    }

    public String getRecordVariableUnits() throws DataException {

        return reader.getRecordVariableUnits();
    }

    public double[] getRecordVariableValues(IndexSet indices) throws DataException {

        return reader.getRecordVariableValues(indices);
    }

    // The following methods provide information about the data variables in the file. These
    // are simple pass-throughs to the NetCDFReader.

    public boolean variableChangesWithRecord(String varName) throws DataException {

        return reader.variableChangesWithRecord(varName);
    }

    public boolean variableGeometryChangesWithRecord(String varName) throws DataException {

        return reader.variableGeometryChangesWithRecord(varName);
    }

    public String[] getVariableNames() throws DataException {

        return reader.getVariableNames();
    }

    public String[] getDimensionNames() throws DataException {

        return reader.getDimensionNames();
    }

    public cmr.lib.containers.VariableInfo getVariableInfo(String varName, boolean withAttributes) throws DataException {

        return reader.getVariableInfo(varName, withAttributes);
    }

    public cmr.lib.data.AttributeInfo[] getAttributeInfo() throws DataException {

        return reader.getAttributeInfo();
    }

    public cmr.lib.data.DimensionInfo getDimensionInfo(String varName) throws DataException {

        return reader.getDimensionInfo(varName);
    }

    public boolean isScalar(String varName) throws DataException {

        return reader.isScalar(varName);
    }

    public boolean isVector(String varName) throws DataException {

        // Any variable that is not scalar counts as a vector.
        return !isScalar(varName);
    }

    public DataRecordContainer extractData(String[] varNames, IndexSet recordIndices,
            IndexSet dimIndices[], boolean sqzMe) throws DataException {

        return reader.extractData(varNames, recordIndices, dimIndices, sqzMe);
    }

    // The following methods relating to time are generic and independent of the file type.
    // They are true only when the record dimension represents time.

    public boolean isTimeTheRecordVariable() throws DataException {

        // True when a variable named time or t exists; open makes that variable the record
        // variable.
        return getTimeVariable() != null;
    }

    public void open(String filename) throws DataException {

        reader.open(filename); // open the NetCDF file
        // This must follow reader.open, because getTimeVariable lists the variables of the file
        // just opened. When there is no time variable, null is passed.
        reader.setRecordVariableName(getTimeVariable());
    }

    public void close() throws DataException {

        reader.close();
    }

    public String getTimeVariable() throws DataException {

        String[] varNames = getVariableNames();

        // Matching ignores case, so "TIME" or "T" also qualify. The first match in file order
        // wins.
        for (int i = 0; i < varNames.length; i++)
            if (varNames[i].equalsIgnoreCase("time") || varNames[i].equalsIgnoreCase("t"))
                return varNames[i];

        return null;
    }

    public double[] getTimes(IndexSet recordIndices) throws DataException {

        if (isTimeTheRecordVariable())
            return getRecordVariableValues(recordIndices);
        else
            return null;
    }

    public String getTimeUnits() throws DataException {

        if (isTimeTheRecordVariable())
            return getRecordVariableUnits();
        else
            return null;

    }

    public boolean isTimeVarying(String varName) throws DataException {

        // Without a time variable, no variable is time varying, even if it varies with the record.
        if (getTimeVariable() == null)
            return false;

        return getVariableInfo(varName, false).isRecordVarying;
    }

    // The following methods are generic and independent of the file type.

    public String[] getComponentNames(String varName) throws DataException {

        // Components are not split here: the only component is the variable itself.
        String[] retString = new String[1];

        retString[0] = varName;
        return retString;
    }

    // The following methods relating to the geometry of the data are independent of the file type.

    public boolean isGeometryTimeVarying(String varName) throws DataException {

        return false;
    }

    public Geometry[] getGeometry(String varName, IndexSet recordIndices) throws DataException {

        return null;
    }

    public boolean isGeographic() throws DataException {

        // getProjection returns null here, so this is false unless a subclass supplies a
        // projection.
        return getProjection() != null;
    }

    public MapProjection getProjection() throws DataException {

        return null;
    }

    // The following methods provide defaults for layer types.

    public String[] getLayerTypes() throws DataException {

        String[] layerTypes = new String[1];

        // The list holds just the default layer type, which is an empty string here.
        layerTypes[0] = getDefaultLayerType();

        return layerTypes;
    }

    public String getDefaultLayerType() throws DataException {

        return "";
    }

    public void setDefaultLayerType(String defaultLayerType) throws DataException {

    }

    public String toString() {

        return new String("NetCDFDataAccessor");
    }
}
