/*
 * Builds small netCDF files with NetCDFTestFile, opens each with a new NetCDFDataAccessor and
 * checks what the accessor reports: the record variable and its times, variable names, dimensions,
 * attributes and the data containers that extractData returns. One test uses a file whose
 * unlimited dimension carries a time variable. Another uses a file whose unlimited dimension has
 * none, then reopens the same accessor on a file with no record dimension. The last lists calls
 * that must fail with DataException.
 */
package cmr.apps.olive;

import static org.junit.Assert.*;

import cmr.lib.containers.Data1D;
import cmr.lib.containers.Data2D;
import cmr.lib.containers.Data3D;
import cmr.lib.containers.DataComponent3D;
import cmr.lib.containers.DataContainer;
import cmr.lib.containers.DataRecordContainer;
import cmr.lib.containers.VariableInfo;
import cmr.lib.data.AttributeInfo;
import cmr.lib.data.DataException;
import cmr.lib.data.DimensionInfo;
import cmr.lib.data.IndexSet;
import cmr.lib.data.RangeSet;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

/** Reading netCDF files through NetCDFDataAccessor, as the program opens and reads them. */
public class NetCDFDataAccessorTest {
  /**
   * The rule gives each test a new folder and deletes it afterwards, so the fixed file names here
   * never meet a file left by another test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private NetCDFTestFile file(String name) throws Exception {
    // Only names a path inside the folder without creating it; the file itself is created by
    // NetCDFTestFile's constructor.
    return new NetCDFTestFile(new File(tmp.getRoot(), name));
  }

  private static NetCDFDataAccessor open(String path) throws DataException {
    // Any DataException from open reaches the caller, which is how the error test sees files that
    // are not netCDF or do not exist.
    NetCDFDataAccessor da = new NetCDFDataAccessor();
    da.open(path);
    return da;
  }

  private static String dims(VariableInfo vi) {
    String s = "";
    // Builds "name=length " per dimension and trims the last space, e.g. "z=2 y=3 x=4"; a variable
    // with no dimensions gives "".
    for (DimensionInfo d : vi.dims) s += d.name + "=" + d.length + " ";
    return s.trim();
  }

  @Test
  public void timeVariableBecomesRecordVariable() throws Exception {
    // temp(t, k, j, i) = 1000 t + 100 k + 10 j + i, missing at (1, 1, 2, 3); h(j, i) = 4 j + i
    double[] temp = new double[48], h = new double[12];
    // Flattened in record-first order, n = 24t + 12k + 4j + i, so n / 24 = t, n / 12 % 2 = k, n /
    // 4 % 3 = j and n % 4 = i; e.g. n = 47 gives 1000 + 100 + 20 + 3 = 1123 before it is
    // overwritten.
    for (int n = 0; n < 48; n++) temp[n] = 1000 * (n / 24) + 100 * (n / 12 % 2) + 10 * (n / 4 % 3) + n % 4;
    for (int n = 0; n < 12; n++) h[n] = n;
    temp[47] = -999;
    // The two time values make two records on the unlimited "time" dimension; h is stored as short
    // and sst gets no data at all.
    NetCDFDataAccessor da = open(file("nda.nc").dim("time", 0).dim("z", 2).dim("y", 3).dim("x", 4)
        .var("h", short.class, "y x").var("time", double.class, "time")
        .att("units", "days since 1990-01-01 00:00:00")
        .var("temp", float.class, "time z y x").att("long_name", "Temperature")
        .att("missing_value", -999f).var("sst", float.class, "time y x")
        .global("title", "test\0").global("n", (short) 2).global("m", 3)
        .global("valid_range", new double[] {1, 2})
        .data("h", h).data("time", 0, 1.5).data("temp", temp).write());

    assertEquals("time", da.getRecordVariableName());
    assertEquals(2, da.numberRecords());
    assertArrayEquals(new double[] {0, 1.5}, da.getTimes(new RangeSet(0, 1)), 0);
    assertEquals("days since 1990-01-01 00:00:00", da.getTimeUnits());
    assertTrue(da.isTimeVarying("temp"));
    assertFalse(da.isTimeVarying("h"));
    // Names come back in the order they were declared.
    assertArrayEquals(new String[] {"h", "time", "temp", "sst"}, da.getVariableNames());

    // The record dimension time is left out of temp's dimensions, units is "" when there is no
    // units attribute, and descName falls back to the variable's name when long_name is missing,
    // as for h.
    VariableInfo vi = da.getVariableInfo("temp", true);
    assertEquals("Temperature", vi.descName);
    assertEquals("", vi.units);
    assertEquals("z=2 y=3 x=4", dims(vi));
    assertEquals(-999f, vi.getAttribute("missing_value").data);
    VariableInfo hi = da.getVariableInfo("h", false);
    assertEquals("h", hi.descName);
    assertEquals("y=3 x=4", dims(hi));
    assertEquals(0, da.getVariableInfo("time", false).dims.length);

    // Global attributes keep their declared order and their types: the NUL-ended title reads as
    // "test", then a Short, an Integer and a double[].
    AttributeInfo[] g = da.getAttributeInfo();
    assertEquals("test", g[0].data);
    assertEquals(Short.valueOf((short) 2), g[1].data);
    assertEquals(3, g[2].data);
    assertArrayEquals(new double[] {1, 2}, (double[]) g[3].data, 0);

    // Layer 1, rows 0 and 2, columns 1..3 of both records; the sets are reused as callers do.
    IndexSet[] sets = {new RangeSet(1), new RangeSet(0, 2, 2), new RangeSet(1, 3)};
    for (int pass = 0; pass < 2; pass++) {
      // Records 0 to 1 of layer 1, rows 0 and 2 and columns 1 to 3 give dimensions {1, 2, 3}; in
      // record 0, row index 1 is j = 2, so 0 + 100 + 20 + i gives 121, 122 and 123.
      DataRecordContainer drc = da.extractData(new String[] {"temp"}, new RangeSet(0, 1), sets, false);
      assertEquals(2, drc.numberRecords());
      assertArrayEquals(new int[] {1, 2, 3}, drc.getDimensions());
      assertArrayEquals(new double[] {121, 122, 123}, drc.getDataContainer(0).getDouble3D(0)[0][1], 0);
      DataContainer dc = drc.getDataContainer(1);
      assertTrue(dc instanceof Data3D);
      assertTrue(dc.getComponent(0).getData() instanceof float[][][]);
      DataComponent3D c = (DataComponent3D) dc.getComponent(0);
      // Passing ±Double.MAX_VALUE as the valid range lets every raw value through.
      double max = Double.MAX_VALUE;
      assertArrayEquals(new double[] {1101, 1102, 1103}, c.getDouble(1, 0, -max, max, -999)[0][0], 0);
      // Record 1 row j = 2 holds 1121, 1122 and -999, and -999 matches the missing value and
      // becomes NaN. In the next check 2 and 1 are the scale and offset: 2 × 1121 + 1 = 2243,
      // while 1122 lies above 1121.5 and -999 below 0, so both are NaN.
      assertArrayEquals(new double[] {1121, 1122, Double.NaN}, c.getDouble(1, 0, -max, max, -999)[0][1], 0);
      // Scale and offset apply to raw values inside the valid range.
      assertArrayEquals(new double[] {2243, Double.NaN, Double.NaN}, c.getDouble(2, 1, 0, 1121.5, Double.NaN)[0][1], 0);
    }
    // A variable without the record dimension ignores the record; unwritten data is NaN.
    DataContainer hc = da.extractData(new String[] {"h"}, new RangeSet(1),
        DimensionInfo.getIndexSets(hi.dims), false).getDataContainer(0);
    // Asking for record 1 still returns h's single 3 x 4 plane as Data2D, keeping the short type;
    // row 1 holds 4j + i = 4 to 7.
    assertTrue(hc instanceof Data2D);
    assertArrayEquals(new short[] {4, 5, 6, 7}, ((short[][]) hc.getComponent(0).getData())[1]);
    assertTrue(Double.isNaN(da.extractData(new String[] {"sst"}, new RangeSet(1),
        new IndexSet[] {new RangeSet(2), new RangeSet(3)}, false).getDataContainer(0).getDouble2D(0)[0][0]));
    da.close();
  }

  @Test
  public void fileWithoutTimeVariable() throws Exception {
    // Six values over y = 2 make 6 / 2 = 3 records on the unlimited "rec" dimension.
    NetCDFDataAccessor da = open(file("notime.nc").dim("rec", 0).dim("y", 2)
        .var("s", short.class, "rec y").data("s", 1, 2, 3, 4, 5, 6).write());
    // With no time variable, every time accessor gives null rather than throwing.
    assertNull(da.getTimeVariable());
    assertNull(da.getRecordVariableName());
    assertNull(da.getTimes(new RangeSet(0)));
    assertNull(da.getTimeUnits());
    // The unlimited dimension stays the record dimension, but nothing varies in time.
    assertEquals(3, da.numberRecords());
    assertTrue(da.variableChangesWithRecord("s"));
    assertFalse(da.isTimeVarying("s"));
    assertEquals("y=2", dims(da.getVariableInfo("s", false)));
    // Record index 1 of the extracted pair is file record 2, whose flattened values at positions 4
    // and 5 are 5 and 6; without the record dimension one y axis is left, hence Data1D.
    DataContainer dc = da.extractData(new String[] {"s"}, new RangeSet(1, 2),
        new IndexSet[] {new RangeSet(0, 1)}, false).getDataContainer(1);
    assertTrue(dc instanceof Data1D);
    assertArrayEquals(new double[] {5, 6}, dc.getDouble1D(0), 0);
    da.close();
    // A second close must not throw, and the same accessor object is then opened on another file.
    da.close();

    // Reopened on a file without a record dimension: one record.
    da.open(file("fixed.nc").dim("y", 2).var("h", double.class, "y").data("h", 1, 2).write());
    assertEquals(1, da.numberRecords());
    // A file with no global attributes gives an empty array, not null.
    assertEquals(0, da.getAttributeInfo().length);
    assertArrayEquals(new double[] {1, 2}, da.extractData(new String[] {"h"}, new RangeSet(0),
        new IndexSet[] {new RangeSet(0, 1)}, false).getDataContainer(0).getDouble1D(0), 0);
  }

  @Test
  public void errorsAreDataExceptions() throws Exception {
    // Closing an accessor that was never opened must not throw.
    new NetCDFDataAccessor().close();
    NetCDFDataAccessor da = open(file("e.nc").dim("y", 2).var("h", float.class, "y").write());
    File text = tmp.newFile("proxy.properties");
    // A text file that is not netCDF, used to check that open refuses it.
    Files.writeString(text.toPath(), "nfiles=1\ntitle=CARS test\n");
    // Each call must throw DataException: a name differing only in case from h, an unknown
    // variable, an unknown dimension, a file that is not netCDF and a file that does not exist.
    for (ThrowingRunnable r : new ThrowingRunnable[] {
        () -> da.getVariableInfo("H", false),
        () -> da.extractData(new String[] {"nope"}, new RangeSet(0), new IndexSet[] {new RangeSet(0)}, false),
        () -> da.getDimensionInfo("x"),
        () -> open(text.getPath()),
        () -> open(new File(tmp.getRoot(), "missing.nc").getPath())})
      assertThrows(DataException.class, r);
  }
}
