/*
 * Writes a two-box model file and its geometry file into a temporary folder and opens it with
 * BMDataAccessor through the shipped template. It checks the boxes, the layer types, the layer
 * bounds derived from dz and the data read per box and layer. Switching the default layer type
 * changes the layer count and the bounds, which show only after getGeometry is called again.
 * BMParameters is then given faulty geometry files one at a time.
 */
package cmr.apps.olive;

import static org.junit.Assert.*;

import cmr.lib.containers.DataRecordContainer;
import cmr.lib.data.IndexSet;
import cmr.lib.data.RangeSet;
import cmr.lib.geom.GeoPoint;
import cmr.lib.geom.GridOutOfBoundsException;
import cmr.lib.geom.ZGrid;
import cmr.lib.text.param.ParameterException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Box-model files: geometry read through the shipped template, layer types, layers from dz, data per box. */
public class BMDataAccessorTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** The two-box file of the BM layout, temp(t, b, z) = 100 t + 10 b + z, with its geometry file. */
  private String bmFile() throws Exception {
    // The geometry file is the one named by the NetCDF file's geometry attribute; box 1 shares the
    // edge x = 1 with box 0, and the boundary spans both boxes.
    Files.write(new File(tmp.getRoot(), "bm_test.bgm").toPath(), Arrays.asList("# two unit boxes",
        "poly0.label Box0", "poly0.centre 0.5 0.5", "poly0.vertex 0 0", "poly0.vertex 1 0", "poly0.vertex 1 1",
        "poly0.vertex 0 1", "poly1.label Box1", "poly1.centre 1.5 0.5", "poly1.vertex 1 0", "poly1.vertex 2 0",
        "poly1.vertex 2 1", "poly1.vertex 1 1", "boundary 0 0", "boundary 2 0", "boundary 2 1", "boundary 0 1"));
    double[] temp = new double[16];
    // Index n runs over t, b, z with z fastest, so t = n / 8, b = n / 4 % 2 and z = n % 4; for
    // example, n = 13 gives 100 + 10 + 1 = 111.
    for (int n = 0; n < 16; n++) temp[n] = 100 * (n / 8) + 10 * (n / 4 % 2) + n % 4;
    // A size-0 t is the record dimension, filled by two times; wcnz 3 and sednz 1 split z into
    // three water-column levels and one sediment level.
    return new NetCDFTestFile(new File(tmp.getRoot(), "bm_test.nc")).dim("t", 0).dim("b", 2).dim("z", 4)
        .var("t", double.class, "t").att("units", "seconds since 1990-01-01 00:00:00\0")
        .var("nominal_dz", double.class, "z").var("dz", double.class, "t b z")
        .var("temp", double.class, "t b z").var("eta", double.class, "t b")
        .global("geometry", "bm_test.bgm").global("wcnz", 3).global("sednz", 1)
        .data("t", 0, 86400).data("nominal_dz", 10, 5, 2, 0.1)
        .data("dz", 10, 5, 2, 0.1, 20, 5, 2, 0.1, 10, 5, 2, 0.1, 20, 5, 2, 0.1).data("temp", temp)
        .data("eta", 1, 2, 3, 4).write();
  }

  private static double[][] temp(BMDataAccessor da, int layers) throws Exception {
    // Reads record 1 over both boxes and layers 0 to layers - 1, giving component 0 indexed as
    // [box][layer].
    DataRecordContainer drc = da.extractData(new String[] {"temp"}, new RangeSet(1),
        new IndexSet[] {new RangeSet(0, 1, 1), new RangeSet(0, layers - 1, 1)}, false);
    return drc.getDataContainer(0).getDouble2D(0);
  }

  private static double[] bounds(BMPolygonPatch3D region, int box) {
    return ((ZGrid) region.getZArray(box)).getLayerDepths();
  }

  @Test
  public void boxModelFileOpensWithItsBoxesLayersAndData() throws Exception {
    String path = bmFile();
    GridAccessorsTest.assertPicked(BMDataAccessor.class, path);
    BMDataAccessor da = new BMDataAccessor();
    da.setTemplate("src/main/resources/bm.tpl");
    da.open(path);

    BMPolygonPatch3D region = da.getBMRegion();
    assertEquals(2, region.numberBoxes());
    assertArrayEquals(new String[] {"Box0", "Box1"}, region.boxLabels);
    assertEquals(new GeoPoint(1.5, 0.5), region.getCenters()[1]);
    assertEquals(1, region.getBox(new GeoPoint(1.6, 0.2)));
    assertThrows(GridOutOfBoundsException.class, () -> region.getBox(new GeoPoint(2.5, 0.5)));
    assertArrayEquals(new String[] {"Water column", "Sediment"}, da.getLayerTypes());
    // The units attribute ends in a NUL character, which the reported units leave out.
    assertEquals("seconds since 1990-01-01 00:00:00", da.getTimeUnits());

    // Water column: z 0..2; box layers from dz of record 0; 2-D data per box and layer.
    assertEquals(3, da.getVariableInfo("temp", false).dims[1].length);
    assertSame(region, da.getGeometry("temp", new RangeSet(0))[0]);
    assertEquals(2, region.rank());
    // Box 0's water-column dz at record 0 is 10, 5, 2 from the deepest layer up, so the bounds sum
    // from the top down to 0, -2, -7, -17; box 1's deepest dz of 20 gives -27.
    assertArrayEquals(new double[] {-17, -7, -2, 0}, bounds(region, 0), 1e-9);
    assertArrayEquals(new double[] {-27, -7, -2, 0}, bounds(region, 1), 1e-9);
    assertArrayEquals(new double[][] {{100, 101, 102}, {110, 111, 112}}, temp(da, 3));

    // Sediment: z 3 only.
    da.setDefaultLayerType("Sediment");
    assertEquals("Sediment", da.getDefaultLayerType());
    assertEquals(1, da.getVariableInfo("temp", false).dims[1].length);
    // Called for its effect: the region's layers are rebuilt for the sediment before its bounds
    // are read.
    da.getGeometry("temp", new RangeSet(0));
    // The single sediment level's dz of 0.1 gives bounds -0.1 and 0.
    assertArrayEquals(new double[] {-0.1, 0}, bounds(region, 0), 1e-9);
    assertArrayEquals(new double[][] {{103}, {113}}, temp(da, 1));

    // 1-D data (per box only) leaves the patch without layers.
    da.getGeometry("eta", new RangeSet(0));
    assertEquals(1, region.rank());
    assertNull(region.getZArray());
  }

  /**
   * Returns the exception BMParameters throws for these lines, or null when the file is accepted.
   */
  private Exception readGeometry(String... lines) throws Exception {
    File f = tmp.newFile();
    Files.write(f.toPath(), Arrays.asList(lines));
    try {
      new BMParameters("src/main/resources/bm.tpl", f.getPath());
      return null;
    } catch (IOException | ParseException | ParameterException e) {
      return e;
    }
  }

  @Test
  public void faultyGeometryFilesAreRefused() throws Exception {
    assertTrue(readGeometry("poly0.centre 1") instanceof ParseException);
    assertTrue(readGeometry("poly0.centre 1 x") instanceof ParseException);
    assertTrue(readGeometry("box0.label A") instanceof ParseException);
    assertTrue(readGeometry("boundary0.label A") instanceof ParameterException);
    assertTrue(readGeometry("poly A") instanceof ParameterException);
    // Box 1 has a centre and a vertex but no label.
    assertEquals("BM geometry: box No.1: label missing", readGeometry("poly0.label A", "poly0.centre 0 0",
        "poly0.vertex 0 0", "poly1.centre 0 0", "poly1.vertex 0 0", "boundary 0 0").getMessage());
    // A label alone, with no boundary lines, fails on the bounding box.
    assertEquals("Could not find a template for BM bounding box", readGeometry("poly0.label A").getMessage());
    // One labelled box with a centre, a vertex and one boundary point is enough to be accepted.
    assertNull(readGeometry("poly0.label A", "poly0.centre 0 0", "poly0.vertex 0 0", "boundary 0 0"));
    assertEquals("Could not find a template for BM boxes", readGeometry("# empty").getMessage());
    File missing = new File(tmp.getRoot(), "none.bgm");
    assertThrows(IOException.class, () -> new BMParameters("src/main/resources/bm.tpl", missing.getPath()));
  }
}
