package cmr.apps.olive;

import static org.junit.Assert.*;

import cmr.lib.containers.DataContainer;
import cmr.lib.data.DataException;
import cmr.lib.data.DimensionInfo;
import cmr.lib.data.RangeSet;
import cmr.lib.geom.GeoGrid;
import cmr.lib.geom.GeoGrid3D;
import cmr.lib.geom.ZArray;
import cmr.lib.proj.AMG;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each grid accessor recognises its file layout, opens it, lists its variables, gives its geometry and reads its data. */
public class GridAccessorsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** The accessors in the order Olive.setupFile tries them. */
  private static final List<Class<?>> ORDER = List.of(MecoDataAccessor.class, MOM4DataAccessor.class,
      EEZDataAccessor.class, COMDataAccessor.class, BMDataAccessor.class, COARDSDataAccessor.class, CARSProxyDataAccessor.class,
      CARSDataAccessor.class, CMRDataAccessor.class);

  /** Walks ORDER: every accessor before expected refuses the file, and expected accepts it. */
  static void assertPicked(Class<?> expected, String path) throws Exception {
    for (Class<?> c : ORDER) {
      boolean valid = (Boolean) c.getMethod("isValidType", String.class).invoke(null, path);
      assertEquals(c.getSimpleName(), c == expected, valid);
      if (valid) return;
    }
    fail(expected.getSimpleName() + " is not tried");
  }

  /** Checks that Olive would pick da's class for the file, then opens it with da. */
  private static <T extends SpaceTimeDataAccessor> T pick(T da, String path) throws Exception {
    assertPicked(da.getClass(), path);
    da.open(path);
    return da;
  }

  private NetCDFTestFile file(String name) throws Exception {
    return new NetCDFTestFile(new File(tmp.getRoot(), name));
  }

  private static double[] ramp(int n, double start, double step) {
    double[] r = new double[n];
    for (int k = 0; k < n; k++) r[k] = start + k * step;
    return r;
  }

  private static void assertNames(String expected, SpaceTimeDataAccessor da) throws DataException {
    assertEquals(expected, String.join(" ", da.getVariableNames()));
  }

  /**
   * The geometry of var: a grid of e1 x e2 nodes whose last node is at (x, y), with the given
   * layer depths (none for a 2-D grid).
   */
  private static GeoGrid assertGrid(SpaceTimeDataAccessor da, String var, int e1, int e2, double x, double y,
      double... depths) throws DataException {
    GeoGrid g = (GeoGrid) da.getGeometry(var, new RangeSet(0))[0];
    assertEquals(e1, g.getE1());
    assertEquals(e2, g.getE2());
    assertEquals(x, g.getXCoords()[e2 - 1][e1 - 1], 1e-9);
    assertEquals(y, g.getYCoords()[e2 - 1][e1 - 1], 1e-9);
    assertEquals(depths.length > 0, g instanceof GeoGrid3D);
    if (depths.length > 0) assertArrayEquals(depths, ((GeoGrid3D) g).getZArray().getDepths(), 1e-9);
    return g;
  }

  /** Component c of var at record rec and indexes idx ([k] j i), read over the whole grid as the map layers do. */
  private static double value(SpaceTimeDataAccessor da, String var, int c, int rec, int... idx) throws DataException {
    DataContainer dc = da.extractData(new String[] {var}, new RangeSet(rec),
        DimensionInfo.getIndexSets(da.getVariableInfo(var, false).dims), false).getDataContainer(0);
    return idx.length == 2 ? dc.getDouble2D(c)[idx[0]][idx[1]] : dc.getDouble3D(c)[idx[0]][idx[1]][idx[2]];
  }

  /**
   * The CMR layout: 2 records, 2 layers (z -10, -2) of 3 x 4 cells at x = 140 + i + 0.5 j,
   * y = -40 + j, in longitude/latitude or, with a projection, in x/y; temp = 24 rec + 12 k + 4 j + i.
   */
  private NetCDFTestFile cmr(String name, String projection) throws Exception {
    double[] x = new double[12], y = new double[12];
    for (int n = 0; n < 12; n++) {
      x[n] = 140 + n % 4 + 0.5 * (n / 4);
      y[n] = -40 + n / 4;
    }
    NetCDFTestFile f = file(name).dim("record", 0).dim("k_centre", 2).dim("j_centre", 3).dim("i_centre", 4)
        .var("t", double.class, "record").att("units", "days since 1990-01-01 00:00:00 +10")
        .att("coordinate_type", "time")
        .var("x_centre", double.class, "j_centre i_centre").att("coordinate_type", projection == null ? "longitude" : "x");
    if (projection != null) f.att("projection", projection);
    return f.var("y_centre", double.class, "j_centre i_centre").att("coordinate_type", projection == null ? "latitude" : "y")
        .var("z_centre", double.class, "k_centre").att("coordinate_type", "z").att("positive", "up")
        .var("eta", float.class, "record j_centre i_centre").att("coordinates", "t, x_centre, y_centre")
        .var("temp", float.class, "record k_centre j_centre i_centre").att("long_name", "Temperature")
        .att("coordinates", "t, x_centre, y_centre, z_centre")
        .data("t", 0, 1).data("x_centre", x).data("y_centre", y).data("z_centre", -10, -2).data("temp", ramp(48, 0, 1));
  }

  /** Adds 2-D CMR variables, each (record, j, i) = 12 rec + 4 j + i + start. */
  private static NetCDFTestFile vars2D(NetCDFTestFile f, String names) {
    double start = 0;
    for (String v : names.split(" ")) {
      f.var(v, float.class, "record j_centre i_centre").att("coordinates", "t x_centre y_centre").data(v, ramp(24, start, 1));
      start += 100;
    }
    return f;
  }

  @Test
  public void cmrWaterColumnAndSediment() throws Exception {
    // Sediment depths: NaN in the first two columns, then 0.05 and 0.15 m.
    double[] zSed = new double[24];
    for (int n = 0; n < 24; n++) zSed[n] = n % 12 < 2 ? Double.NaN : n < 12 ? 0.05 : 0.15;
    String path = cmr("cmr.nc", null).dim("k_sed", 2)
        .var("z_sed", double.class, "k_sed j_centre i_centre").att("coordinate_type", "z").att("positive", "down")
        .var("tracer_sed", float.class, "record k_sed j_centre i_centre")
        .att("coordinates", "t:x_centre:y_centre:z_sed").data("z_sed", zSed).write();
    int open = new File("/proc/self/fd").list().length;
    CMRDataAccessor da = pick(new CMRDataAccessor(), path);
    // The type checks that refuse the file (COM, BM, COARDS, the CARS proxy and CARS) close it again.
    assertEquals(open + 1, new File("/proc/self/fd").list().length);
    assertArrayEquals(new String[] {"Water column", "Sediment"}, da.getLayerTypes());
    assertNames("t x_centre y_centre z_centre eta temp", da);
    assertTrue(da.isGeographic());
    assertNull(da.getProjection());
    assertGrid(da, "eta", 4, 3, 144, -38);
    ZArray z = ((GeoGrid3D) assertGrid(da, "temp", 4, 3, 144, -38, -10, -2)).getZArray();
    assertFalse(z.isStoredAsDepths());
    assertEquals(24 + 12 + 8 + 3, value(da, "temp", 0, 1, 1, 2, 3), 0);

    da.setDefaultLayerType("Sediment");
    assertNames("t x_centre y_centre z_centre eta z_sed tracer_sed", da);
    assertTrue(((GeoGrid3D) assertGrid(da, "tracer_sed", 4, 3, 144, -38, 0.05, 0.15)).getZArray().isStoredAsDepths());
    da.close();

    // The sediment layer chosen before the names are first asked for.
    da = new CMRDataAccessor();
    da.open(path);
    da.setDefaultLayerType("Sediment");
    assertNames("t x_centre y_centre z_centre eta z_sed tracer_sed", da);
    da.close();

    // Reopened on another file with sediment data, it starts again with that file's water column.
    da.open(vars2D(cmr("cmr2.nc", null), "salt oxygen_sed").write());
    assertNames("t x_centre y_centre z_centre eta temp salt", da);
    assertGrid(da, "temp", 4, 3, 144, -38, -10, -2);
    da.close();
  }

  @Test
  public void eez() throws Exception {
    EEZDataAccessor da = pick(new EEZDataAccessor(),
        vars2D(cmr("eez.nc", "amg 55"), "u v").global("Conventions", "CMR/EEZ").write());
    assertNames("t x_centre y_centre z_centre eta temp u v wind", da);
    assertEquals("Wind", da.getVariableInfo("wind", true).descName);
    assertTrue(da.getProjection() instanceof AMG);
    assertGrid(da, "wind", 4, 3, 144, -38);
    assertEquals(100 + 12 + 4 + 1, value(da, "wind", 1, 1, 1, 1), 0);
    da.close();
  }

  @Test
  public void meco() throws Exception {
    // A sediment variable makes CMR cache its filtered names, which the vectors must not join twice.
    MecoDataAccessor da = pick(new MecoDataAccessor(), vars2D(cmr("meco.nc", null),
        "u v uav vav bottom_u bottom_v wind_u wind_v tracer_sed").global("Conventions", "cmr/timeseries").write());
    String names = "t x_centre y_centre z_centre eta temp u v uav vav bottom_u bottom_v wind_u wind_v"
        + " current avg_current bottom_current wind";
    assertNames(names, da);
    assertNames(names, da);
    assertEquals("Currents Depth averaged currents Near bottom currents Wind stress",
        String.join(" ", da.getVariableInfo("current", false).descName, da.getVariableInfo("avg_current", false).descName,
            da.getVariableInfo("bottom_current", false).descName, da.getVariableInfo("wind", false).descName));
    assertTrue(da.isVector("current"));
    assertGrid(da, "bottom_current", 4, 3, 144, -38);
    assertEquals(700 + 4 * 2 + 3, value(da, "wind", 1, 0, 2, 3), 0);
    da.close();
  }

  @Test
  public void mom4WithGridSpec() throws Exception {
    file("grid_spec_acom4.nc").dim("grid_y_T", 3).dim("grid_x_T", 4).dim("grid_y_C", 3).dim("grid_x_C", 4)
        .var("geolon_t", double.class, "grid_y_T grid_x_T").var("geolat_t", double.class, "grid_y_T grid_x_T")
        .var("geolon_c", double.class, "grid_y_C grid_x_C").var("geolat_c", double.class, "grid_y_C grid_x_C")
        .data("geolon_t", ramp(12, 140, 0.25)).data("geolat_t", ramp(12, -40, 0.25))
        .data("geolon_c", -179.5, -179.25, -179, -178.75, 179.25, 179.5, 179.75, 180, 178.25, 178.5, 178.75, 179)
        .data("geolat_c", ramp(12, -39.5, 0.25)).write();
    MOM4DataAccessor da = pick(new MOM4DataAccessor(), file("mom4.nc").dim("time", 0).dim("zt", 2).dim("zw", 2)
        .dim("yt", 3).dim("xt", 4).dim("yu", 3).dim("xu", 4)
        .var("time", double.class, "time").att("units", "days since 1990-01-01")
        .var("zt", double.class, "zt").var("zw", double.class, "zw")
        .var("temp", float.class, "time zt yt xt").var("u", float.class, "time zt yu xu")
        .var("v", float.class, "time zt yu xu").var("wt", float.class, "time zw yt xt")
        .var("eta_t", float.class, "time yt xt").global("MPP_IO_VERSION", "test")
        .data("time", 0, 1).data("zt", 5, 50).data("zw", 10, 100).data("v", ramp(48, 0, 1)).write());
    assertNames("time zt zw temp u v wt eta_t current", da);
    assertGrid(da, "temp", 4, 3, 142.75, -37.25, 5, 50);
    // The corner grid's columns cross the date line going west: 179 in the last row unwraps to -181.
    assertGrid(da, "current", 4, 3, -181, -36.75, 5, 50);
    assertGrid(da, "wt", 4, 3, 142.75, -37.25, 10, 100);
    assertGrid(da, "eta_t", 4, 3, 142.75, -37.25);
    assertEquals(24 + 12 + 8 + 3, value(da, "current", 1, 1, 1, 2, 3), 0);
    da.close();

    // A file of 2-D fields only, with no depth levels, beside the same grid spec.
    da = pick(new MOM4DataAccessor(), file("mom4_2d.nc").dim("time", 0).dim("yt", 3).dim("xt", 4)
        .var("time", double.class, "time").var("eta_t", float.class, "time yt xt").global("MPP_IO_VERSION", "test")
        .data("time", 0).write());
    assertGrid(da, "eta_t", 4, 3, 142.75, -37.25);
    da.close();
  }

  /** The COARDS layout, with the record variable and dimension named time (or relyr for COM). */
  private NetCDFTestFile coards(String name, String time) throws Exception {
    return file(name).dim(time, 0).dim("depth", 2).dim("lat", 3).dim("lon", 4)
        .var(time, double.class, time).var("depth", double.class, "depth").att("positive", "down")
        .var("lat", double.class, "lat").var("lon", double.class, "lon")
        .var("temp", float.class, time + " depth lat lon").att("long_name", "Temperature")
        .var("u", float.class, time + " depth lat lon").var("v", float.class, time + " depth lat lon")
        .data("depth", 5, 50).data("lat", -40, -39, -38).data("lon", 140, 141, 142, 143).data("v", ramp(48, 0, 1));
  }

  @Test
  public void com() throws Exception {
    COMDataAccessor da = pick(new COMDataAccessor(), coards("com.nc", "relyr")
        .var("smfzon", float.class, "relyr lat lon").var("smfmer", float.class, "relyr lat lon")
        .data("relyr", 1996.0, 1997.5).data("smfmer", ramp(24, 0, 1)).write());
    assertNames("relyr depth lat lon temp u v smfzon smfmer current wind_stress", da);
    // 1996-01-01, a leap year's first day, is 3 * 365 days after 1993-01-01 (727929), and
    // 1997-01-01 366 days after that; the series gives each record the day it gives alone.
    assertArrayEquals(new double[] {729024, 729572.5}, da.getTimes(new RangeSet(0, 1)), 1e-9);
    assertArrayEquals(new double[] {729572.5}, da.getTimes(new RangeSet(1)), 1e-9);
    assertEquals("Wind stress", da.getVariableInfo("wind_stress", false).descName);
    assertGrid(da, "wind_stress", 4, 3, 143, -38);
    assertGrid(da, "current", 4, 3, 143, -38, 5, 50);
    assertEquals(12 + 8 + 3, value(da, "wind_stress", 1, 1, 2, 3), 0);
    da.close();
  }

  @Test
  public void coards() throws Exception {
    COARDSDataAccessor da = pick(new COARDSDataAccessor(), coards("coards.nc", "time")
        .var("sst", float.class, "time lat lon").global("Conventions", "COARDS").data("time", 0, 1).write());
    assertNames("time depth lat lon temp u v sst current", da);
    assertEquals("Currents", da.getVariableInfo("current", false).descName);
    assertGrid(da, "current", 4, 3, 143, -38, 5, 50);
    assertGrid(da, "sst", 4, 3, 143, -38);
    assertNull(da.getGeometry("depth", new RangeSet(0)));
    assertEquals(24 + 12 + 8 + 3, value(da, "current", 1, 1, 1, 2, 3), 0);
    da.close();
  }

  @Test
  public void momIsLeftToCoardsButReadsItsStaggeredGrid() throws Exception {
    NetCDFTestFile f = file("mom.nc").dim("time", 0);
    for (String d : "Depth_t Depth_w Latitude_t Longitude_t Latitude_u Longitude_u".split(" ")) {
      f.dim(d, d.startsWith("Depth") ? 2 : d.startsWith("Lat") ? 3 : 4).var(d, double.class, d);
    }
    String path = f.var("time", double.class, "time").var("temp", float.class, "time Depth_t Latitude_t Longitude_t")
        .var("u", float.class, "time Depth_t Latitude_u Longitude_u").var("v", float.class, "time Depth_t Latitude_u Longitude_u")
        .var("w", float.class, "time Depth_w Latitude_t Longitude_t").var("eta", float.class, "time Latitude_t Longitude_t")
        .global("Conventions", "COARDS").data("time", 0, 1).data("Depth_t", 5, 50).data("Depth_w", 10, 100)
        .data("Latitude_t", -40, -39, -38).data("Longitude_t", 140, 141, 142, 143)
        .data("Latitude_u", -39.5, -38.5, -37.5).data("Longitude_u", 140.5, 141.5, 142.5, 143.5)
        .data("u", ramp(48, 0, 1)).write();
    assertPicked(COARDSDataAccessor.class, path);
    assertTrue(MOMDataAccessor.isValidType(path));
    MOMDataAccessor da = new MOMDataAccessor();
    da.open(path);
    assertNames("Depth_t Depth_w Latitude_t Longitude_t Latitude_u Longitude_u time temp u v w eta current", da);
    assertGrid(da, "temp", 4, 3, 143, -38, 5, 50);
    assertGrid(da, "current", 4, 3, 143.5, -37.5, 5, 50);
    assertGrid(da, "w", 4, 3, 143, -38, 10, 100);
    assertGrid(da, "eta", 4, 3, 143, -38);
    assertEquals(24 + 12 + 8 + 3, value(da, "current", 0, 1, 1, 2, 3), 0);
    da.close();
  }

  /**
   * The CARS layout: mean = 10 + 0.001 n (n = 12 k + 4 j + i over 3 depths), an_cos = 1 and the
   * other harmonics 0 over the 2 time-fit depths.
   */
  private String carsFile(String name, double west) throws Exception {
    double[] ones = new double[24];
    Arrays.fill(ones, 1000);
    return file(name).dim("depth", 3).dim("depth_timefit", 2).dim("lat", 3).dim("lon", 4)
        .var("an_cos", short.class, "depth_timefit lat lon").att("scale_factor", 0.001f).att("missing_value", (short) -32767)
        .var("an_sin", short.class, "depth_timefit lat lon").var("sa_cos", short.class, "depth_timefit lat lon")
        .var("sa_sin", short.class, "depth_timefit lat lon")
        .var("lon", float.class, "lon").var("lat", float.class, "lat").var("depth", float.class, "depth")
        .var("mean", short.class, "depth lat lon").att("scale_factor", 0.001f).att("add_offset", 10f)
        .att("missing_value", (short) -32767)
        .data("an_cos", ones).data("an_sin", new double[24]).data("sa_cos", new double[24]).data("sa_sin", new double[24])
        .data("lon", ramp(4, west, 1)).data("lat", -40, -39, -38).data("depth", 0, 10, 20).data("mean", ramp(36, 0, 1))
        .write();
  }

  /** Checks the derived CARS field of week 13 (day 91) read through da under the name var. */
  private static void assertDerived(SpaceTimeDataAccessor da, String var) throws DataException {
    assertArrayEquals(new double[] {91}, da.getTimes(new RangeSet(13)), 0);
    assertGrid(da, var, 4, 3, 143, -38, 0, 10, 20);
    double annual = Math.cos(2 * Math.PI * 91 / 366);
    assertEquals(10 + 0.001f * 23 + 0.001f * 1000 * annual, value(da, var, 0, 13, 1, 2, 3), 1e-6);
    // Below the time-fit depths the mean stands alone.
    assertEquals(10 + 0.001f * 35, value(da, var, 0, 13, 2, 2, 3), 1e-6);
  }

  @Test
  public void cars() throws Exception {
    CARSDataAccessor da = pick(new CARSDataAccessor(), carsFile("cars.nc", 140));
    assertNames("derived mean", da);
    assertEquals(53, da.numberRecords());
    assertDerived(da, "derived");
    da.close();
  }

  /** Writes a proxy of one variable, temperature, whose data are in the given file. */
  private static void writeProxy(File proxy, Object filename) throws Exception {
    Files.writeString(proxy.toPath(), "nfiles=1\ntitle=CARS test\nfile0.name=temperature\n"
        + "file0.long_name=Temperature\nfile0.units=degC\nfile0.filename=" + filename + "\n");
  }

  @Test
  public void carsProxy() throws Exception {
    File proxy = tmp.newFile("cars.properties");
    writeProxy(proxy, carsFile("cars.nc", 140));
    CARSProxyDataAccessor da = pick(new CARSProxyDataAccessor(), proxy.getPath());
    assertNames("temperature", da);
    assertEquals("Temperature", da.getVariableInfo("TEMPERATURE", false).descName);
    assertDerived(da, "temperature");

    // Reopened on another proxy, it places that proxy's grid.
    writeProxy(proxy, carsFile("cars2.nc", 150));
    da.open(proxy.getPath());
    assertGrid(da, "temperature", 4, 3, 153, -38, 0, 10, 20);
    da.close();

    // A variable file that is gone gives a data error, again on the next call.
    writeProxy(proxy, new File(tmp.getRoot(), "gone.nc"));
    da.open(proxy.getPath());
    assertThrows(DataException.class, da::numberRecords);
    assertThrows(DataException.class, da::numberRecords);
  }
}
