package cmr.apps.olive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cmr.lib.geom.GeoPoint;
import cmr.lib.plot.primitives.AxisExtent;
import cmr.lib.plot.primitives.ColourAxis;
import cmr.lib.plot.primitives.PlotPanel;
import cmr.lib.plot.primitives.PlotUtilities;
import cmr.lib.util.ColourTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The time-series, profile and section panels, built and linked as Olive.setupPane does, fed by
 * clicks on the map and driven by the sliders and Olive's slice actions, painted into images. The
 * grid file has 4 daily records, depths 10, 20 and 40, 3 latitudes and 4 longitudes, and
 * temp = 8k + 2j + i + t.
 */
public class SlicePanelsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private static final double[] DEPTHS = {10, 20, 40};

  private Panes grid() throws Exception {
    return grid(DEPTHS);
  }

  /** The grid file with the given depths (temp = 8k + 2j + i + t). */
  private Panes grid(double... depths) throws Exception {
    int nk = depths.length;
    double[] temp = new double[48 * nk];
    for (int n = 0; n < temp.length; n++) temp[n] = 8 * (n / 12 % nk) + 2 * (n / 4 % 3) + n % 4 + n / (12 * nk);
    String file = new NetCDFTestFile(tmp.newFile()).dim("time", 0).dim("depth", nk).dim("lat", 3).dim("lon", 4)
      .var("time", double.class, "time").att("units", "days since 1990-01-01 00:00:00")
      .var("depth", double.class, "depth").att("positive", "down")
      .var("lat", double.class, "lat").var("lon", double.class, "lon")
      .var("temp", float.class, "time depth lat lon").var("sst", float.class, "time lat lon").global("Conventions", "COARDS")
      .data("time", 0, 1, 2, 3).data("depth", depths).data("lat", -40, -39, -38).data("lon", 140, 141, 142, 143)
      .data("temp", temp).write();
    SpaceTimeDataAccessor stda = new COARDSDataAccessor();
    stda.open(file);
    return new Panes(stda, "temp", null);
  }

  /** Sample points in cells (i 1, j 1) in red and (i 2, j 2) in blue, clicked on the map. */
  private static void samplePoints(Panes p) {
    Panes.paint(p.map);
    p.press(p.at(141.2, -38.8), 0);
    p.press(p.at(142.2, -37.8), InputEvent.SHIFT_MASK);
  }

  /** The pixel of v along n pixels showing lo..hi. */
  private static int px(double v, double lo, double hi, int n) {
    return (int) Math.round((v - lo) / (hi - lo) * (n - 1));
  }

  private static int px(double v, AxisExtent e, int n) {
    return px(v, e.getLower(), e.getUpper(), n);
  }

  /** Whether a pixel within 1 of (x, y) in the drawing area c has the colour. */
  private static boolean near(BufferedImage img, Component c, int x, int y, Color colour) {
    for (int v = y - 1; v <= y + 1; v++) {
      for (int u = x - 1; u <= x + 1; u++) {
        if (u >= 0 && v >= 0 && u < c.getWidth() && v < c.getHeight()
            && img.getRGB(c.getX() + u, c.getY() + v) == colour.getRGB()) return true;
      }
    }
    return false;
  }

  @Test
  public void timeSeriesDrawsEachSamplePointOverAllRecordsWithTheRecordMarker() throws Exception {
    Panes p = grid();
    p.timeSlider.setRecord(1);
    samplePoints(p);
    BufferedImage img = Panes.paint(p.ts);
    Component c = p.ts.getDrawingComponent();
    double[] times = p.timeAxis.getTimes();
    AxisExtent t = p.timeAxis.getAxisExtent(), y = PlotUtilities.roundExtent(new AxisExtent(3, 9));
    for (int r = 0; r < 4; r++) {
      int x = px(times[r], t, c.getWidth());
      // Layer 0: 3 + t at the red point, 6 + t at the blue one.
      assertTrue(near(img, c, x, c.getHeight() - 1 - px(3 + r, y, c.getHeight()), Color.red));
      assertTrue(near(img, c, x, c.getHeight() - 1 - px(6 + r, y, c.getHeight()), Color.blue));
    }
    int x1 = px(times[1], t, c.getWidth()), x2 = px(times[2], t, c.getWidth());
    assertTrue(near(img, c, x1, 4, Color.red));
    assertFalse(near(img, c, x2, 4, Color.red));

    p.timeSlider.setRecord(2);
    img = Panes.paint(p.ts);
    assertTrue(near(img, c, x2, 4, Color.red));
    assertFalse(near(img, c, x1, 4, Color.red));
  }

  @Test
  public void profileDrawsEachSamplePointAgainstDepthWithTheLayerMarker() throws Exception {
    Panes p = grid();
    samplePoints(p);
    BufferedImage img = Panes.paint(p.prof);
    Component c = p.prof.getDrawingComponent();
    int w = c.getWidth(), h = c.getHeight();
    AxisExtent z = p.zAxis.getAxisExtent(), x = PlotUtilities.roundExtent(new AxisExtent(3, 22));
    assertEquals(new AxisExtent(10, 40), z);
    for (int k = 0; k < 3; k++) {
      // Depth grows downward; record 0: 8k + 3 at the red point, 8k + 6 at the blue one.
      assertTrue(near(img, c, px(8 * k + 3, x, w), px(DEPTHS[k], z, h), Color.red));
      assertTrue(near(img, c, px(8 * k + 6, x, w), px(DEPTHS[k], z, h), Color.blue));
    }
    // The layer marker (layer 0 at the surface) moves with the depth slider.
    assertTrue(near(img, c, w - 3, 1, Color.red));
    p.zSlider.setLayer(1);
    img = Panes.paint(p.prof);
    assertTrue(near(img, c, w - 3, px(20, z, h), Color.red));
    assertFalse(near(img, c, w - 3, 1, Color.red));
    // A layer chosen while sst (no depths) is shown is marked once temp is back.
    p.selection.getPrimaryVariable().setVariable("sst");
    p.zSlider.setLayer(2);
    p.selection.getPrimaryVariable().setVariable("temp");
    assertTrue(near(Panes.paint(p.prof), c, w - 3, px(40, z, h) - 1, Color.red));

    // The marker layers read back from their serialized form take listeners.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new ObjectOutputStream(bytes).writeObject(new Object[] {new ArrowMarkerDataLayer(false), new PointMarkerDataLayer()});
    Object[] read = (Object[]) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    ((ArrowMarkerDataLayer) read[0]).addPropertyChangeListener(e -> {});
    ((PointMarkerDataLayer) read[1]).addVetoableChangeListener(e -> {});
  }

  /** Whether the map shows its own cell colour all around a map position (no section line there). */
  private static boolean plain(Panes p, BufferedImage img, double lon, double lat) {
    int[] q = p.at(lon, lat);
    for (int v = -1; v <= 1; v++) {
      for (int u = -1; u <= 1; u++) {
        if (img.getRGB(q[0] + u, q[1] + v) != img.getRGB(q[0] + 4, q[1] + 4)) return false;
      }
    }
    return true;
  }

  /** Checks that each cell (k, along) of the painted section shows the colour of its value on the auto-scaled axis. */
  private static void assertShaded(Panes p, int along, int fixed, double lo, double hi) {
    BufferedImage img = Panes.paint(p.sec);
    Component c = p.sec.getDrawingComponent();
    ColourTable table = new ColourTable(p.selection.getPrimaryVariable().getColourTableName());
    ColourAxis colours = new ColourAxis(PlotUtilities.roundExtent(new AxisExtent(lo, hi)), table, 0, false, true);
    AxisExtent z = p.zAxis.getAxisExtent();
    double[] depths = p.zAxis.getZArray("temp", 0).getDepths();
    for (int k = 0; k < depths.length; k++) {
      for (int n = 0; n < along; n++) {
        double v = 8 * k + (along == 3 ? 2 * n + fixed : 2 * fixed + n);
        int x = c.getX() + px(n + 0.5, 0, along, c.getWidth()), y = c.getY() + px(depths[k], z, c.getHeight());
        assertEquals(colours.getColour(v).getRGB(), img.getRGB(x, y));
      }
    }
  }

  @Test
  public void sectionAlongEachAxisIsShadedAndContouredWithItsLineOnTheMap() throws Exception {
    Panes p = grid();
    BufferedImage map = Panes.paint(p.map);
    assertTrue(plain(p, map, 140, -39.2));

    // "section" in the slice selector, as Olive.sectionVisible shows it, then the index slider at 1.
    p.indexSlider.setLastIndex(p.sec.numberAxisIndex() - 1);
    p.sec.setVisible(true);
    p.map.setSectionVisible(true);
    assertFalse(plain(p, Panes.paint(p.map), 140, -39.2));
    p.indexSlider.setIndex(1);
    // I axis: i = 1 fixed, the section runs along j; temp = 8k + 2j + 1.
    assertShaded(p, 3, 1, 1, 21);
    map = Panes.paint(p.map);
    assertTrue(plain(p, map, 140, -39.2));
    assertFalse(plain(p, map, 141, -39.2));
    assertTrue(plain(p, map, 141.8, -38));

    // "J axis" in the axis selector, as Olive's axisOrient action sets it, then the index slider at 2.
    p.sec.setAxisOrient(false);
    p.indexSlider.setLastIndex(p.sec.numberAxisIndex() - 1);
    p.sec.setAxisIndex(p.indexSlider.getIndex());
    p.map.updateSectionAxis(false);
    p.indexSlider.setIndex(2);
    assertShaded(p, 4, 2, 4, 23);
    map = Panes.paint(p.map);
    assertTrue(plain(p, map, 141, -39.2));
    assertFalse(plain(p, map, 141.8, -38));

    // A contoured overlay: levels 4, 6 ... 22 of temp = 8k + 4 + i; level 8 crosses x = 0.5 at depth 15.
    Component c = p.sec.getDrawingComponent();
    AxisExtent z = p.zAxis.getAxisExtent();
    int x = px(0.5, 0, 4, c.getWidth()), y = px(15, z, c.getHeight());
    assertFalse(near(Panes.paint(p.sec), c, x, y, Color.black));
    p.selection.getOverlayVariable().setVariable("temp");
    assertTrue(near(Panes.paint(p.sec), c, x, y, Color.black));

    // Auto-scaled contour levels follow the record: 4, 6 ... 22 in record 0, 6, 8 ... 24 in record 3.
    SectionDataLayer contours = new SectionDataLayer(p.stda, "temp", p.zAxis, (double[]) null, 0, false, 2);
    contours.readData();
    assertEquals(4, contours.getContourLevels()[0], 0);
    contours.setRecord(3);
    contours.readData();
    assertEquals(6, contours.getContourLevels()[0], 0);

    // A single depth is shaded around it.
    Panes one = grid(5);
    one.indexSlider.setLastIndex(one.sec.numberAxisIndex() - 1);
    one.sec.setVisible(true);
    one.indexSlider.setIndex(1);
    assertShaded(one, 3, 1, 1, 5);
  }

  @Test
  public void clickOnABoxModelProfileSelectsItsBox() throws Exception {
    // Box 0 is 2 deep with its lower three of four water-column layers empty, box 1 is 18 deep;
    // temp = 10 b + z, in both records.
    File dir = tmp.getRoot();
    Panes.twoBoxes(dir);
    double[] dz = {0, 0, 0, 2, 0.1, 10, 5, 2, 1, 0.1, 0, 0, 0, 2, 0.1, 10, 5, 2, 1, 0.1}, temp = new double[20];
    for (int n = 0; n < 20; n++) temp[n] = 10 * (n / 5 % 2) + n % 5;
    String file = new NetCDFTestFile(new File(dir, "bm.nc")).dim("t", 0).dim("b", 2).dim("z", 5)
      .var("t", double.class, "t").att("units", "seconds since 1990-01-01 00:00:00")
      .var("nominal_dz", double.class, "z").var("dz", double.class, "t b z").var("temp", double.class, "t b z")
      .global("geometry", "bm.bgm").global("wcnz", 4).global("sednz", 1)
      .data("t", 0, 1).data("nominal_dz", 10, 5, 2, 1, 0.1).data("dz", dz).data("temp", temp).write();
    Panes p = new Panes(Panes.openBM(file), "temp", null);
    BMPolygonPatch3D boxes = ((BMDataAccessor) p.stda).getBMRegion();
    Panes.paint(p.map);

    // A point in box 1 makes it current: its profile runs down to the bottom layer (-18 to -8).
    p.press(p.at(1500, 500), 0);
    assertEquals(1, boxes.getCurrentBox());
    BufferedImage img = Panes.paint(p.prof);
    Component c = p.prof.getDrawingComponent();
    int y = px(-13, p.zAxis.getAxisExtent(), c.getHeight());
    boolean drawn = false;
    for (int x = 0; x < c.getWidth(); x++) drawn |= near(img, c, x, y, Color.red);
    assertTrue(drawn);

    // A second point in shallow box 0 makes that current, so only layers 1 to 3 are read. At the
    // top layer the right edge of the plot is nearest box 1's profile (the first point).
    p.press(p.at(500, 500), InputEvent.SHIFT_MASK);
    assertEquals(0, boxes.getCurrentBox());
    p.zSlider.setLayer(3);
    Panes.press(c, c.getWidth() - 1, c.getHeight() / 2, 0);
    assertEquals(1, boxes.getCurrentBox());

    // A sample point outside every box (green) has no profile and no time series.
    SamplePointEvent outside = new SamplePointEvent(p.map, 1, boxes,
        new GeoPoint[] {new GeoPoint(1500, 500), new GeoPoint(3000, 500)}, new Color[] {Color.blue, Color.green});
    p.prof.samplePointsChanged(outside);
    p.ts.samplePointsChanged(outside);
    for (PlotPanel panel : new PlotPanel[] {p.prof, p.ts}) {
      img = Panes.paint(panel);
      c = panel.getDrawingComponent();
      for (int x = 0; x < c.getWidth(); x++) {
        for (y = 0; y < c.getHeight(); y++) assertFalse(near(img, c, x, y, Color.green));
      }
    }
  }
}
