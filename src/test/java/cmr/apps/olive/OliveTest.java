/*
 * Runs the program much as a user does and inspects its live Swing components, found by walking
 * every window that Window.getWindows returns. Most tests create Olive on a JFrame and call
 * setupFile, set the frame size and call init; others start it through Olive.main or
 * AppletHost.main, or in a child JVM. Olive.inApplet is a static flag, so each test sets it before
 * creating the program, because its value would otherwise carry over from an earlier test in the
 * same JVM. Tests that need a display skip themselves when headless; the version banner is checked
 * before that assumption, so it runs on every machine. Each test disposes its windows in finally
 * so later searches do not find them.
 */
package cmr.apps.olive;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import cmr.apps.olive.stubs.AppletHost;
import cmr.lib.coast.CoastlineDataLayer;
import cmr.lib.plot.primitives.DataLayerIterator;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program started as Olive.main starts it, under a display (skipped without one), on a
 * COARDS file of 2 records of 3 x 4 cells: the window and its map, the status line, the File
 * menu of the plots, coastlines, and the animation frames written with -DsaveAnimation; the version
 * banner and the messages for files that cannot be opened; the applet mode; the layer type selector
 * and "Show profile" of a box-model window; the section index once another variable is chosen,
 * and the map's section line after a trip through a vector.
 */
public class OliveTest {
  /**
   * A new folder for each test; the child JVM of the animation test also writes its frames and log
   * into one.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private String file() throws Exception {
    double[] sst = new double[24];
    // n % 12 gives each cell 4j + i in both records, so the two records hold the same 0 to 11.
    for (int n = 0; n < 24; n++) sst[n] = n % 12;
    return new NetCDFTestFile(tmp.newFile("sst.nc")).dim("time", 0).dim("lat", 3).dim("lon", 4)
        .var("time", double.class, "time").att("units", "days since 1990-01-01 00:00:00")
        .var("lat", double.class, "lat").var("lon", double.class, "lon").var("sst", float.class, "time lat lon")
        .global("Conventions", "COARDS").data("time", 0, 1).data("lat", -40, -39, -38).data("lon", 140, 141, 142, 143)
        .data("sst", sst).write();
  }

  /** The visible components of type c in every window. */
  private static <T> List<T> find(Class<T> c) {
    List<T> found = new ArrayList<>();
    for (Window w : Window.getWindows()) find(w, c, found);
    return found;
  }

  private static <T> void find(Component parent, Class<T> c, List<T> found) {
    // isShowing leaves out components of hidden or disposed windows, which getWindows still
    // returns.
    if (c.isInstance(parent) && parent.isShowing()) found.add(c.cast(parent));
    if (parent instanceof Container) for (Component child : ((Container) parent).getComponents()) find(child, c, found);
  }

  /** Runs setupFile on another thread and returns the message of the dialog it shows, closing it. */
  private static String refusal(Olive olive, String file) throws Exception {
    // setupFile waits until its dialog is closed, so it runs on its own thread while this thread
    // finds the dialog and closes it.
    FutureTask<Boolean> setup = new FutureTask<>(() -> olive.setupFile(file));
    new Thread(setup).start();
    while (find(JOptionPane.class).isEmpty()) Thread.sleep(50);
    JOptionPane pane = find(JOptionPane.class).get(0);
    // The dialog is disposed on the event thread, and invokeAndWait returns only after that is
    // done.
    SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
    // A refused file makes setupFile return false; the get is bounded at 10 seconds so a hang
    // fails the test.
    assertFalse(setup.get(10, TimeUnit.SECONDS));
    // The pane still holds its message after its window is gone.
    return (String) pane.getMessage();
  }

  private static int coastlines(MapPlotPanel map) {
    int n = 0;
    for (DataLayerIterator it = map.getMapPlotRegion().getDataLayerIterator(); it.hasNext();) {
      if (it.nextDataLayer() instanceof CoastlineDataLayer) n++;
    }
    return n;
  }

  /** The index of the section line on the map, read from its marker layer. */
  private static int markerIndex(MapPlotPanel map) throws Exception {
    for (DataLayerIterator it = map.getMapPlotRegion().getDataLayerIterator(); it.hasNext();) {
      Object layer = it.nextDataLayer();
      if (layer instanceof SectionMarkerDataLayer) {
        // The field is private, so it is read by reflection; renaming it breaks this helper.
        Field axisIndex = SectionMarkerDataLayer.class.getDeclaredField("axisIndex");
        axisIndex.setAccessible(true);
        return axisIndex.getInt(layer);
      }
    }
    // Fails the calling test when no section marker layer is on the map.
    throw new AssertionError("no section line on the map");
  }

  @Test
  public void theWindowShowsTheMapWithItsStatusLineFileMenuAndCoastlines() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    Olive.inApplet = false;
    JFrame frame = new JFrame();
    Olive olive = new Olive(frame);
    // setupFile must accept the file before init builds the window around it.
    assertTrue(olive.setupFile(file()));
    frame.setSize(900, 700);
    olive.init();
    try {
      MapPlotPanel map = olive.getMapPlotPanel();
      Component canvas = map.getMapPlotRegion().getDrawingComponent();
      BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
      // The canvas is painted into an image on the event thread; TYPE_INT_RGB has no alpha, so an
      // unshaded area reads as pure white.
      SwingUtilities.invokeAndWait(() -> canvas.paint(image.getGraphics()));
      assertTrue(map.isShowing());
      // The map centre lies in the shaded sst cells.
      assertNotEquals(0xffffff, image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xffffff);

      int x = canvas.getWidth() / 2, y = canvas.getHeight() / 2;
      SwingUtilities.invokeAndWait(() -> {
        // The move updates the status line with the pointer's position; the press with button 3
        // and the popup-trigger flag set opens the File menu. The regex then needs a latitude in
        // the 30s south and a longitude in the 140s east, as the centre lies within lat -40 to -38
        // and lon 140 to 143.
        canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
        canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true,
            MouseEvent.BUTTON3));
      });
      assertTrue(((Olive.OlivePlotPanelGroup) olive.getPlotPanelGroup()).statusLabel.getText().matches("Lat: 3\\d\\.\\d+S  Long: 14\\d\\.\\d+E"));
      List<String> items = new ArrayList<>();
      // Each showing popup is read and then hidden; every child is cast to JMenuItem, so any other
      // kind of menu component would throw here.
      for (JPopupMenu menu : find(JPopupMenu.class)) {
        for (Component item : menu.getComponents()) items.add(((JMenuItem) item).getText());
        menu.setVisible(false);
      }
      assertEquals(List.of("Open ...", "Print ..."), items);

      File coast = tmp.newFile("bass.coast");
      // Two points, one per line, as longitude then latitude.
      Files.writeString(coast.toPath(), "141 -39\n142 -38.5\n");
      olive.addCoastline(coast.getPath());
      assertEquals(1, coastlines(map));
      // The "clear_coast" command removes every coastline layer added.
      olive.actionPerformed(new ActionEvent(this, 0, "clear_coast"));
      assertEquals(0, coastlines(map));

      // sst has no depth, so its section has no indices; the index slider stays at 0.
      SwingUtilities.invokeAndWait(() -> olive.sectionVisible(true));
      assertEquals(0, find(IndexSlider.class).get(0).getIndex());
    } finally {
      frame.dispose();
    }
  }

  @Test
  public void theSectionIndexTakesOnceAScalarWithDepthIsChosenInPlaceOfTheStartingVector() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    Olive.inApplet = false;
    // temp[n] = n, and the same array fills u and v.
    double[] temp = new double[48];
    for (int n = 0; n < 48; n++) temp[n] = n;
    String file = new NetCDFTestFile(tmp.newFile("currents.nc")).dim("time", 0).dim("depth", 2).dim("lat", 3).dim("lon", 4)
        .var("time", double.class, "time").att("units", "days since 1990-01-01 00:00:00")
        .var("depth", double.class, "depth").att("positive", "down").var("lat", double.class, "lat").var("lon", double.class, "lon")
        .var("temp", float.class, "time depth lat lon").att("long_name", "Temperature")
        .var("u", float.class, "time depth lat lon").var("v", float.class, "time depth lat lon").global("Conventions", "COARDS")
        .data("time", 0, 1).data("depth", 5, 50).data("lat", -40, -39, -38).data("lon", 140, 141, 142, 143)
        .data("temp", temp).data("u", temp).data("v", temp).write();
    JFrame frame = new JFrame();
    Olive olive = new Olive(frame);
    assertTrue(olive.setupFile(file));
    frame.setSize(900, 700);
    olive.init();
    try {
      // The program opens on the vector, so the variable combo is the one showing "Currents"; the
      // slice combo is the one whose third item is "section".
      JComboBox<?> variables = find(JComboBox.class).stream().filter(c -> "Currents".equals(c.getSelectedItem())).findFirst().get();
      JComboBox<?> slices = find(JComboBox.class).stream().filter(c -> "section".equals(c.getItemAt(2))).findFirst().get();
      SwingUtilities.invokeAndWait(() -> variables.setSelectedItem("Temperature"));
      SwingUtilities.invokeAndWait(() -> slices.setSelectedItem("section"));
      // The I axis runs along the 4 longitudes.
      IndexSlider index = find(IndexSlider.class).get(0);
      // Index 3 is the last of the 4 longitudes, 0 to 3.
      SwingUtilities.invokeAndWait(() -> index.setIndex(3));
      assertEquals(3, index.getIndex());
      // A trip through the vector, which has no section, brings the index to 0, and the map's
      // section line follows it.
      SwingUtilities.invokeAndWait(() -> variables.setSelectedItem("Currents"));
      SwingUtilities.invokeAndWait(() -> variables.setSelectedItem("Temperature"));
      assertEquals(0, index.getIndex());
      assertEquals(0, markerIndex(find(MapPlotPanel.class).get(0)));
    } finally {
      frame.dispose();
    }
  }

  /**
   * Run in a child JVM by the test below, in the folder the frames go to: starts the program as
   * the user does, plays the animation forwards and ends once the frame of record 0 (the second
   * one, after the wrap from record 1) is written.
   */
  public static void main(String[] args) throws Exception {
    Olive.main(args);
    // Olive is found among the windows' listeners; if no window lists it, olive stays null.
    Olive olive = null;
    for (Window w : Window.getWindows()) {
      for (Object l : w.getWindowListeners()) if (l instanceof Olive) olive = (Olive) l;
    }
    // The Animator is found among showing components, and its forwards button is clicked on the
    // event thread.
    Animator animator = find(Animator.class).get(0);
    SwingUtilities.invokeAndWait(animator.forwards::doClick);
    while (!new File("time000000.gif").exists()) Thread.sleep(100);
    // The frame is written while the program holds its own lock.
    synchronized (olive) {
      // Taking the lock first makes exit wait until the program releases it, so time000000.gif is
      // not cut off while it is written.
      System.exit(0);
    }
  }

  @Test
  public void playingWithSaveAnimationWritesEachFrameAsAGif() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    File dir = tmp.newFolder();
    // The child runs with the same java and class path, saveAnimation on and a 600 x 450 window,
    // with dir as its working folder so the frames land there, and its output goes to the log
    // file.
    Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "-DsaveAnimation=1", "-Dwidth=600", "-Dheight=450",
        OliveTest.class.getName(), file()).directory(dir).redirectErrorStream(true)
        .redirectOutput(new File(dir, "log")).start();
    // After 120 seconds the child is killed; destroyForcibly does nothing if it has already ended.
    boolean ended = p.waitFor(120, TimeUnit.SECONDS);
    p.destroyForcibly();
    // The log is the failure message, so a crash in the child shows its output.
    assertTrue(Files.readString(dir.toPath().resolve("log")), ended && p.exitValue() == 0);
    for (String frame : new String[] {"time000001.gif", "time000000.gif"}) {
      BufferedImage image = ImageIO.read(new File(dir, frame));
      // Each frame must be a readable image larger than 300 x 200.
      assertTrue(image.getWidth() > 300 && image.getHeight() > 200);
    }
  }

  @Test
  public void versionBannerAndFilesThatCannotBeOpened() throws Exception {
    // With -Dversion the program prints a three-line banner and exits with status 1, and needs no
    // display.
    Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dversion",
        "-cp", System.getProperty("java.class.path"), Olive.class.getName()).redirectErrorStream(true).start();
    // readAllBytes returns only when the child closes its output.
    String banner = new String(p.getInputStream().readAllBytes());
    assertEquals(1, p.waitFor());
    assertEquals(3, banner.lines().count());
    assertTrue(banner.startsWith("OLIVE 3.004 - Online Interactive Visualisation"));

    assumeFalse(GraphicsEnvironment.isHeadless());
    Olive.inApplet = false;
    Olive olive = new Olive(new JFrame());
    assertEquals("Unable to locate the file 'missing.nc'.", refusal(olive, "missing.nc"));
    // A valid netCDF file with one variable and no global attributes, which the program refuses.
    String other = new NetCDFTestFile(tmp.newFile("other.nc")).dim("n", 2).var("a", double.class, "n").write();
    assertEquals("Unsupported file type.", refusal(olive, other));
  }

  @Test
  public void theAppletHostRunsTheProgramWithoutFileLoading() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    Olive.inApplet = true;
    // With inApplet set, no window offers a button that starts with "Load".
    AppletHost.main(new String[] {file()});
    try {
      assertEquals(1, find(MapPlotPanel.class).size());
      assertTrue(find(JButton.class).stream().noneMatch(b -> b.getText().startsWith("Load")));
    } finally {
      // AppletHost makes its own windows, so every window is disposed here.
      for (Window w : Window.getWindows()) w.dispose();
    }
  }

  @Test
  public void aBoxModelWindowSwitchesLayerTypeAndShowsOrHidesTheProfile() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    Olive.inApplet = false;
    // The box-model template is set as a system property and cleared in finally so that later
    // tests do not see it.
    System.setProperty("bmTemplate", "src/main/resources/bm.tpl");
    JFrame frame = new JFrame();
    Olive olive = new Olive(frame);
    assertTrue(olive.setupFile(Panes.boxModel(tmp.getRoot())));
    frame.setSize(900, 700);
    olive.init();
    try {
      MapPlotPanel map = olive.getMapPlotPanel();
      // Layer 0 of the water column spans -17 to -7 m; after "Sediment" is chosen, layer 0 spans
      // -0.1 to 0 m.
      assertEquals("-17 to -7 m", map.getDepthString(0));
      JComboBox<?> types = find(JComboBox.class).stream().filter(c -> "Sediment".equals(c.getItemAt(1))).findFirst().get();
      SwingUtilities.invokeAndWait(() -> types.setSelectedItem("Sediment"));
      assertEquals("-0.1 to 0 m", map.getDepthString(0));

      JCheckBox profile = find(JCheckBox.class).stream().filter(c -> c.getText().equals("Show profile")).findFirst().get();
      // One profile panel is showing at first; after the click it is hidden, so the showing-only
      // search finds none.
      assertEquals(1, find(ProfilePlotPanel.class).size());
      SwingUtilities.invokeAndWait(profile::doClick);
      assertEquals(0, find(ProfilePlotPanel.class).size());
    } finally {
      System.clearProperty("bmTemplate");
      frame.dispose();
    }
  }
}
