package cmr.lib.containers.readers;

import cmr.lib.containers.DataContainer;
import cmr.lib.containers.DataRecordContainer;
import cmr.lib.containers.VariableInfo;
import cmr.lib.data.AttributeInfo;
import cmr.lib.data.DataException;
import cmr.lib.data.DimensionInfo;
import cmr.lib.data.IndexSet;
import cmr.lib.text.StringSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.iosp.netcdf3.N3iosp;

/**
 * Reader of a netCDF file. The record dimension is the unlimited dimension until a record
 * variable is named; then it is that variable's first dimension. Variables whose first dimension
 * is the record dimension vary with the record, and their descriptions and index sets leave it out.
 */
public class NetCDFReader {
  private NetcdfFile file;
  private Dimension recordDim;
  private Variable recordVar;

  /** Opens a netCDF file, closing any file open before. */
  public void open(String path) throws DataException {
    close();
    try {
      file = NetcdfFile.open(path);
    } catch (Exception e) { // IOException, or an unchecked failure of a format probe
      throw new DataException("Unable to open " + path + " as a netCDF file", e);
    }
    recordDim = file.getUnlimitedDimension();
    recordVar = null;
  }

  /** Closes the file; does nothing when none is open. */
  public void close() throws DataException {
    if (file == null) return;
    try {
      file.close();
    } catch (IOException e) {
      throw new DataException("Unable to close " + file.getLocation(), e);
    } finally {
      file = null;
    }
  }

  /** Makes the named variable the record variable; null means none (the unlimited dimension). */
  public void setRecordVariableName(String name) throws DataException {
    recordVar = name == null ? null : var(name);
    recordDim = recordVar == null ? file.getUnlimitedDimension() : recordVar.getDimension(0);
  }

  /** Length of the record dimension; 1 without one. */
  public int numberRecords() throws DataException {
    return recordDim == null ? 1 : recordDim.getLength();
  }

  public String getRecordVariableName() throws DataException {
    return recordVar == null ? null : recordVar.getShortName();
  }

  public String getRecordVariableUnits() throws DataException {
    return recordVar == null ? null : text(recordVar, "units");
  }

  /** A fresh array of the record variable's values at the given records; null without one. */
  public double[] getRecordVariableValues(IndexSet records) throws DataException {
    if (recordVar == null) return null;
    return (double[]) read(recordVar, new IndexSet[] {records}).get1DJavaArray(double.class);
  }

  public boolean variableChangesWithRecord(String name) throws DataException {
    return recordVarying(var(name));
  }

  /** Always false: a netCDF variable's coordinates do not change with the record. */
  public boolean variableGeometryChangesWithRecord(String name) throws DataException {
    var(name);
    return false;
  }

  /** The variable names in file order. */
  public String[] getVariableNames() throws DataException {
    List<String> names = new ArrayList<>();
    for (Variable v : file.getVariables()) names.add(v.getShortName());
    return names.toArray(new String[0]);
  }

  /** The dimension names in file order. */
  public String[] getDimensionNames() throws DataException {
    List<String> names = new ArrayList<>();
    for (Dimension d : file.getDimensions()) names.add(d.getName());
    return names.toArray(new String[0]);
  }

  /** A fresh description of the named variable; its attributes only when withAttributes. */
  public VariableInfo getVariableInfo(String name, boolean withAttributes) throws DataException {
    Variable v = var(name);
    VariableInfo vi = new VariableInfo();
    vi.name = name;
    String longName = text(v, "long_name"), units = text(v, "units");
    vi.descName = longName != null ? longName : name;
    vi.units = units != null ? units : "";
    vi.isRecordVarying = recordVarying(v);
    List<Dimension> dims = v.getDimensions();
    int skip = vi.isRecordVarying ? 1 : 0;
    vi.dims = new DimensionInfo[dims.size() - skip];
    for (int i = 0; i < vi.dims.length; i++)
      vi.dims[i] = new DimensionInfo(dims.get(i + skip).getName(), dims.get(i + skip).getLength());
    if (withAttributes) vi.atts = attributes(v.getAttributes());
    return vi;
  }

  /** The global attributes in file order. */
  public AttributeInfo[] getAttributeInfo() throws DataException {
    return attributes(file.getGlobalAttributes());
  }

  public DimensionInfo getDimensionInfo(String dimName) throws DataException {
    Dimension d = file.findDimension(dimName);
    if (d == null) throw new DataException("Unknown dimension " + dimName);
    return new DimensionInfo(d.getName(), d.getLength());
  }

  /** True for every name: a variable has one component (also the CARS "derived", not in the file). */
  public boolean isScalar(String name) throws DataException {
    return true;
  }

  /**
   * One container per index of records with one component per name, in the variable's element
   * type, over the index sets dims (one per non-record dimension). A variable without the record
   * dimension gives the same data for every record. Nothing is squeezed.
   */
  public DataRecordContainer extractData(String[] names, IndexSet records, IndexSet[] dims,
      boolean squeeze) throws DataException {
    int[] shape = new int[dims.length];
    for (int i = 0; i < dims.length; i++) shape[i] = dims[i].length();
    Object[][] data = new Object[records.length()][names.length];
    double[] fills = new double[names.length];
    for (int c = 0; c < names.length; c++) {
      Variable v = var(names[c]);
      fills[c] = fill(v);
      if (recordVarying(v)) {
        IndexSet[] sets = new IndexSet[dims.length + 1];
        sets[0] = records;
        System.arraycopy(dims, 0, sets, 1, dims.length);
        Array a = read(v, sets);
        for (int r = 0; r < data.length; r++) data[r][c] = a.slice(0, r).copyToNDJavaArray();
      } else {
        Object a = read(v, dims).copyToNDJavaArray();
        for (int r = 0; r < data.length; r++) data[r][c] = a;
      }
    }
    DataContainer[] containers = new DataContainer[data.length];
    for (int r = 0; r < data.length; r++) containers[r] = DataContainer.create(data[r], fills, shape);
    return new DataRecordContainer(null, containers, null);
  }

  private Variable var(String name) throws DataException {
    for (Variable v : file.getVariables())
      if (v.getShortName().equals(name)) return v;
    throw new DataException("Unknown variable " + name);
  }

  private boolean recordVarying(Variable v) {
    return recordDim != null && v.getRank() > 0 && v.getDimension(0).equals(recordDim);
  }

  /** Reads the block selected by one index set per dimension (arithmetic sets). */
  private static Array read(Variable v, IndexSet[] sets) throws DataException {
    try {
      List<Range> ranges = new ArrayList<>();
      for (IndexSet s : sets) {
        s.reset();
        int first = s.next(), stride = s.hasNext() ? s.next() - first : 1;
        ranges.add(new Range(first, first + (s.length() - 1) * stride, stride));
      }
      return v.read(ranges);
    } catch (IOException | InvalidRangeException e) {
      throw new DataException("Unable to read " + v.getShortName() + ": " + e.getMessage(), e);
    }
  }

  /** The _FillValue, else the netCDF default fill of the type (NaN for byte and char). */
  private static double fill(Variable v) {
    Attribute a = v.findAttribute("_FillValue");
    if (a != null && !a.isString()) return a.getNumericValue().doubleValue();
    switch (v.getDataType()) {
      case SHORT: return N3iosp.NC_FILL_SHORT;
      case INT: return N3iosp.NC_FILL_INT;
      case FLOAT: return N3iosp.NC_FILL_FLOAT;
      case DOUBLE: return N3iosp.NC_FILL_DOUBLE;
      default: return Double.NaN;
    }
  }

  /** A text attribute without trailing NULs, or null. */
  private static String text(Variable v, String name) {
    Attribute a = v.findAttribute(name);
    return a != null && a.isString() ? StringSupport.removeTailZero(a.getStringValue()) : null;
  }

  /** Text as String, one number as a Number, several as a primitive array. */
  private static AttributeInfo[] attributes(List<Attribute> list) {
    AttributeInfo[] atts = new AttributeInfo[list.size()];
    for (int i = 0; i < atts.length; i++) {
      Attribute a = list.get(i);
      atts[i] = new AttributeInfo(a.getName(), a.isString() ? StringSupport.removeTailZero(a.getStringValue())
          : a.getLength() == 1 ? a.getNumericValue() : a.getValues().copyTo1DJavaArray());
    }
    return atts;
  }
}
