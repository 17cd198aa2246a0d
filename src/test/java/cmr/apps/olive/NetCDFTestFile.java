package cmr.apps.olive;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFileWriteable;
import ucar.nc2.Variable;

/**
 * Writes a small netCDF-3 file for a test, in the order of a CDL text: {@code String path = new
 * NetCDFTestFile(new File(dir, "a.nc")).dim("time", 0).dim("y", 2).var("time", double.class,
 * "time").att("units", "days since 1990-01-01").var("temp", float.class, "time y").att("missing_value",
 * -999f).global("title", "test").data("time", 0, 1).data("temp", 1, 2, 3, 4).write();}. {@code dim}
 * with length 0 declares the unlimited (record) dimension; {@code var} declares a variable of type
 * double, float, int, short, byte or char over space-separated dimension names ("" for a scalar);
 * {@code att} adds an attribute to the variable declared last and {@code global} one to the file,
 * the value being a String, a boxed number whose class gives the type (-999f, (short) 1, 3) or a
 * primitive array; {@code data} gives a variable's values flattened in dimension order (outermost,
 * i.e. record, first) and converted to its type, the number of records following from their count;
 * {@code write} writes the file and returns its path. Values not given hold the fill value.
 */
public class NetCDFTestFile {
  private final NetcdfFileWriteable nc;
  private final Map<String, double[]> data = new LinkedHashMap<>();
  private String lastVar;

  public NetCDFTestFile(File file) throws Exception {
    nc = NetcdfFileWriteable.createNew(file.getPath(), true);
  }

  public NetCDFTestFile dim(String name, int length) {
    if (length == 0) nc.addUnlimitedDimension(name);
    else nc.addDimension(name, length);
    return this;
  }

  public NetCDFTestFile var(String name, Class<?> type, String dims) {
    nc.addVariable(name, DataType.getType(type), dims);
    lastVar = name;
    return this;
  }

  public NetCDFTestFile att(String name, Object value) {
    nc.addVariableAttribute(lastVar, attribute(name, value));
    return this;
  }

  public NetCDFTestFile global(String name, Object value) {
    nc.addGlobalAttribute(attribute(name, value));
    return this;
  }

  public NetCDFTestFile data(String var, double... values) {
    data.put(var, values);
    return this;
  }

  public String write() throws Exception {
    nc.create();
    for (Map.Entry<String, double[]> e : data.entrySet()) {
      Variable v = nc.findVariable(e.getKey());
      int[] shape = v.getShape();
      if (v.isUnlimited()) {
        shape[0] = e.getValue().length;
        for (int i = 1; i < shape.length; i++) shape[0] /= shape[i];
      }
      Array a = Array.factory(v.getDataType(), shape);
      for (int i = 0; i < e.getValue().length; i++) a.setDouble(i, e.getValue()[i]);
      nc.write(e.getKey(), a);
    }
    nc.close();
    return nc.getLocation();
  }

  private static Attribute attribute(String name, Object value) {
    if (value instanceof String) return new Attribute(name, (String) value);
    if (value instanceof Number) return new Attribute(name, (Number) value);
    return new Attribute(name, Array.factory(value));
  }
}
