package cmr.apps.olive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cmr.lib.geom.GeoPoint;
import cmr.lib.plot.primitives.ColourAxis;
import cmr.lib.plot.primitives.ColourBarKey;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The map panel of a COARDS grid file (2 records, 2 depths, 3 latitudes, 4 longitudes), built
 * and linked to its sliders as Olive.setupPane does, painted into images.
 */
public class MapPlotPanelTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private Panes panes;
  private MapPlotPanel map;

  /** temp rises with the cell number 4j + i in record 0 layer 0 and record 1 layer 1, and falls in the others. */
  private static double temp(int t, int k, int j, int i) {
    return (t + k) % 2 == 0 ? 4 * j + i : 11 - 4 * j - i;
  }

  @Before
  public void setUp() throws Exception {
    double[] temp = new double[48], u = new double[48], sst = new double[24];
    for (int n = 0; n < 48; n++) {
      temp[n] = temp(n / 24, n / 12 % 2, n / 4 % 3, n % 4);
      u[n] = 1;
      if (n < 24) sst[n] = n % 4;
    }
    String file = new NetCDFTestFile(tmp.newFile("coards.nc")).dim("time", 0).dim("depth", 2).dim("lat", 3).dim("lon", 4)
      .var("time", double.class, "time").att("units", "days since 1990-01-01 00:00:00")
      .var("depth", double.class, "depth").att("positive", "down")
      .var("lat", double.class, "lat").var("lon", double.class, "lon")
      .var("temp", float.class, "time depth lat lon").att("long_name", "Temperature")
      .var("u", float.class, "time depth lat lon").var("v", float.class, "time depth lat lon")
      .var("sst", float.class, "time lat lon").global("Conventions", "COARDS")
      .data("time", 0, 1).data("depth", 5, 50).data("lat", -40, -39, -38).data("lon", 140, 141, 142, 143)
      .data("temp", temp).data("u", u).data("v", new double[48]).data("sst", sst).write();
    assertTrue(COARDSDataAccessor.isValidType(file));
    SpaceTimeDataAccessor stda = new COARDSDataAccessor();
    stda.open(file);
    build(stda);
  }

  /** The panels of temp, as Olive.setupPane makes them. */
  private void build(SpaceTimeDataAccessor stda) throws Exception {
    panes = new Panes(stda, "temp", null);
    map = panes.map;
  }

  private BufferedImage paint() {
    return Panes.paint(map);
  }

  private int[] at(double lon, double lat) {
    return panes.at(lon, lat);
  }

  private int rgb(BufferedImage img, double lon, double lat) {
    int[] p = at(lon, lat);
    return img.getRGB(p[0], p[1]) & 0xffffff;
  }

  private <T> List<T> components(Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component c : map.getComponents()) if (type.isInstance(c)) found.add(type.cast(c));
    return found;
  }

  /** Whether the image holds a pixel within 8 of the colour in each channel inside the component's bounds. */
  private static boolean holds(BufferedImage img, Component c, Color colour) {
    for (int y = c.getY(); y < c.getY() + c.getHeight(); y++) {
      for (int x = c.getX(); x < c.getX() + c.getWidth(); x++) {
        Color p = new Color(img.getRGB(x, y));
        if (Math.abs(p.getRed() - colour.getRed()) + Math.abs(p.getGreen() - colour.getGreen())
            + Math.abs(p.getBlue() - colour.getBlue()) <= 8) return true;
      }
    }
    return false;
  }

  @Test
  public void primaryVariableIsShadedCellByCellWithAColourBar() {
    List<Integer> busy = new ArrayList<>();
    map.addBusyListener(e -> busy.add(e.getID()));
    BufferedImage img = paint();
    assertEquals(1, (int) busy.get(0));
    assertEquals(2, (int) busy.get(busy.size() - 1));

    List<ColourBarKey> bars = components(ColourBarKey.class);
    assertEquals(1, bars.size());
    ColourAxis axis = bars.get(0).getColourAxis();
    for (int j = 0; j < 3; j++) {
      for (int i = 0; i < 4; i++) {
        assertEquals(axis.getColour(temp(0, 0, j, i)).getRGB() & 0xffffff, rgb(img, 140 + i, -40 + j));
      }
    }
    // Cell edges lie half way between the data points.
    assertEquals(rgb(img, 140, -40), rgb(img, 140.4, -39.6));
    assertEquals(rgb(img, 141, -40), rgb(img, 140.6, -40));
    // The bar shows both ends of the autoscaled axis.
    assertTrue(holds(img, bars.get(0), axis.getColour(axis.getAxisExtent().getLower())));
    assertTrue(holds(img, bars.get(0), axis.getColour(axis.getAxisExtent().getUpper())));

    // "reverse" in the Primary tab turns the colour table round.
    int low = rgb(img, 140, -40);
    for (JCheckBox box : find(panes.selection.getPrimaryVariable(), JCheckBox.class)) {
      if (box.getText().equals("reverse")) box.doClick(0);
    }
    img = paint();
    assertNotEquals(low, rgb(img, 140, -40));
    assertEquals(axis.getColour(0).getRGB() & 0xffffff, rgb(img, 140, -40));
  }

  private static <T> List<T> find(Container c, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component k : c.getComponents()) {
      if (type.isInstance(k)) found.add(type.cast(k));
      if (k instanceof Container) found.addAll(find((Container) k, type));
    }
    return found;
  }

  private static boolean black(BufferedImage img, int x, int y) {
    return (img.getRGB(x, y) & 0xffffff) == 0;
  }

  @Test
  public void vectorOverlayDrawsArrowsAndScalarOverlayContours() throws Exception {
    BufferedImage img = paint();
    int[] c = at(141, -39);
    assertTrue(!black(img, c[0] + 8, c[1]));

    map.setOverlayVariable("current");
    assertEquals(1, components(CurrentKey.class).size());
    img = paint();
    // u = 1, v = 0: each arrow runs east from its data point.
    assertTrue(black(img, c[0] + 8, c[1]));
    assertTrue(!black(img, c[0] - 8, c[1]));
    // A vector has no section (its east component alone is not shown as "current").
    assertEquals(0, new SectionDataLayer(panes.stda, "current", panes.zAxis, (double[]) null, 0, true, 0).numberAxisIndex());

    map.setOverlayVariable("sst");
    assertEquals(0, components(CurrentKey.class).size());
    img = paint();
    // sst is the column number: with auto scaling on (the selector's default) the levels 0.2, 0.4, ...
    // cross the rows as north-south lines.
    int[] l = at(140.2, -39.5);
    assertTrue(black(img, l[0] - 1, l[1]) || black(img, l[0], l[1]) || black(img, l[0] + 1, l[1]));
    assertTrue(!black(img, c[0] + 8, c[1]));

    // v is 0 everywhere: auto scaling still gives a range of levels.
    map.setOverlayVariable("v");
    paint();
    double[] flat = panes.selection.getOverlayVariable().getContourLevels();
    assertTrue(flat.length > 1 && flat[0] < 0 && flat[flat.length - 1] > 0);

    // A range with a fractional step keeps its end level, and what the field is rewritten with decodes the same.
    VariableSelector.ContourPanel levels = find(panes.selection.getOverlayVariable(), VariableSelector.ContourPanel.class).get(0);
    double[] decoded = levels.decodeContourLevels("34:0.2:34.6");
    assertEquals(4, decoded.length);
    assertEquals(34.6, decoded[3], 1e-9);
    assertEquals("34:0.2:34.6", levels.encodeContourLevels(decoded));
    assertArrayEquals(decoded, levels.decodeContourLevels(levels.encodeContourLevels(decoded)), 1e-9);

    // A range whose step does not rise is refused with a message (closed here) instead of looping.
    FutureTask<double[]> zeroStep = new FutureTask<>(() -> levels.decodeContourLevels("0:0:10"));
    new Thread(zeroStep).start();
    for (int wait = 0; wait < 200 && !zeroStep.isDone(); wait++) {
      for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) SwingUtilities.invokeLater(w::dispose);
      Thread.sleep(50);
    }
    assertNull(zeroStep.get(1, TimeUnit.SECONDS));
  }

  @Test
  public void recordAndLayerSlidersChangeTheMap() {
    int first = rgb(paint(), 140, -40);
    panes.timeSlider.setRecord(1);
    int second = rgb(paint(), 140, -40);
    assertNotEquals(first, second);
    panes.zSlider.setLayer(1);
    assertEquals(first, rgb(paint(), 140, -40));
  }

  private void press(int[] p, int modifiers) {
    panes.press(p, modifiers);
  }

  @Test
  public void clicksInSampleModeSendSamplePoints() {
    List<SamplePointEvent> events = new ArrayList<>();
    map.addSamplePointListener(events::add);
    paint();
    press(at(141.2, -39.3), 0);
    press(at(142.6, -38.1), InputEvent.SHIFT_MASK);
    assertEquals(2, events.size());
    GeoPoint[] cells = events.get(1).getCellLocations();
    assertEquals(2, cells.length);
    // Positions go out as fractional grid indexes (x = I, y = J).
    assertEquals(1.7, cells[0].getX(), 0.05);
    assertEquals(1.2, cells[0].getY(), 0.05);
    assertEquals(3.1, cells[1].getX(), 0.05);
    assertEquals(2.4, cells[1].getY(), 0.05);
    assertEquals(Color.blue, events.get(1).getPreferredColours()[1]);
    BufferedImage img = paint();
    assertEquals(Color.red.getRGB() & 0xffffff, rgb(img, 141.2, -39.3));
    assertEquals(Color.blue.getRGB() & 0xffffff, rgb(img, 142.6, -38.1));

    // A click off the grid clears the points.
    press(new int[] {map.getDrawingComponent().getX() + 2, map.getDrawingComponent().getY() + 2}, 0);
    assertNull(events.get(2).getCellLocations());
    assertNotEquals(Color.red.getRGB() & 0xffffff, rgb(paint(), 141.2, -39.3));
  }

  @Test
  public void boxModelBoxesAreShaded() throws Exception {
    String file = Panes.boxModel(tmp.newFolder());
    assertTrue(BMDataAccessor.isValidType(file));
    build(Panes.openBM(file));
    BufferedImage img = paint();
    ColourAxis axis = components(ColourBarKey.class).get(0).getColourAxis();
    assertEquals(axis.getColour(1).getRGB() & 0xffffff, rgb(img, 500, 500));
    assertEquals(axis.getColour(5).getRGB() & 0xffffff, rgb(img, 1500, 500));
    assertNotEquals(rgb(img, 500, 500), rgb(img, 1500, 500));

    // dz at layer 2 is read there again after a per-box variable (eta) has used the shared boxes.
    ScalarMapDataLayer dz = new ScalarMapDataLayer(panes.stda, "dz", axis, null, 0, 2);
    dz.readData();
    double layer2 = dz.getValues(new GeoPoint(500, 500))[0];
    new ScalarMapDataLayer(panes.stda, "eta", axis, null, 0, 0).readData();
    dz.setRecord(1);
    dz.readData();
    assertEquals(layer2, dz.getValues(new GeoPoint(500, 500))[0], 0);
  }
}
