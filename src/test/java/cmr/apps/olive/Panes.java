package cmr.apps.olive;

import cmr.lib.geom.GeoPoint;
import cmr.lib.plot.PlotPanelGroup;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

/**
 * The plot panels and controls of an open file, built and linked as Olive.setupPane builds them
 * (the section panel and index slider for grid data only, the section hidden), at fixed sizes,
 * with helpers that paint a panel into an image and press the mouse in a drawing area.
 */
class Panes {
  final SpaceTimeDataAccessor stda;
  final DataSelectionPanel selection;
  final TSAxis timeAxis;
  final ZAxis zAxis;
  final TimeSlider timeSlider;
  final ZSlider zSlider;
  final MapPlotPanel map;
  final TSPlotPanel ts;
  final ProfilePlotPanel prof;
  SectionPlotPanel sec;
  IndexSlider indexSlider;

  Panes(SpaceTimeDataAccessor stda, String primary, String overlay) throws Exception {
    this.stda = stda;
    timeAxis = new TSAxis(stda, true);
    zAxis = new ZAxis(stda, true);
    selection = new DataSelectionPanel(stda);
    timeSlider = new TimeSlider(stda, timeAxis);
    zSlider = new ZSlider(stda, zAxis);
    map = new MapPlotPanel(stda, selection, new PlotPanelGroup(), stda.isGeographic(), null, null,
                           timeSlider.getRecord(), zSlider.getLayer());
    map.setPrimaryVariable(primary);
    map.setOverlayVariable(overlay);
    ts = new TSPlotPanel(stda, selection.getPrimaryVariable(), timeAxis, timeSlider.getRecord(), zSlider.getLayer());
    if (stda instanceof GridDataAccessor) {
      sec = new SectionPlotPanel(stda, selection.getPrimaryVariable(), selection.getOverlayVariable(), zAxis,
                                 timeSlider.getRecord(), true, 0);
      indexSlider = new IndexSlider(0, sec.numberAxisIndex());
      sec.setVisible(false);
      map.updateSectionAxis(true);
      map.updateSectionIndex(0);
      map.setSectionVisible(false);
      sec.setSize(500, 300);
    }
    prof = new ProfilePlotPanel(stda, selection.getPrimaryVariable(), zAxis, timeSlider.getRecord(), zSlider.getLayer());
    selection.addChangeListener(zSlider);
    map.addSamplePointListener(ts);
    map.addSamplePointListener(prof);
    timeSlider.addChangeListener(map);
    timeSlider.addChangeListener(ts);
    timeSlider.addChangeListener(prof);
    if (sec != null) {
      timeSlider.addChangeListener(sec);
      indexSlider.addChangeListener(sec);
      indexSlider.addChangeListener(map);
    }
    zSlider.addChangeListener(map);
    zSlider.addChangeListener(ts);
    zSlider.addChangeListener(prof);
    if (sec != null) {
      // changeVisibility at the end of setupPane hides the section as Olive.sectionVisible does.
      indexSlider.setLastIndex(sec.numberAxisIndex() - 1);
      map.setSectionVisible(false);
    }
    map.setSize(400, 400);
    ts.setSize(500, 200);
    prof.setSize(200, 400);
  }

  /** Writes bm.bgm into dir: box 0 is the square 0..1000, box 1 the square 1000..2000 east of it. */
  static void twoBoxes(File dir) throws Exception {
    Files.write(new File(dir, "bm.bgm").toPath(), String.join("\n",
      "poly0.label Box0", "poly0.centre 500 500", "poly0.vertex 0 0", "poly0.vertex 1000 0", "poly0.vertex 1000 1000", "poly0.vertex 0 1000",
      "poly1.label Box1", "poly1.centre 1500 500", "poly1.vertex 1000 0", "poly1.vertex 2000 0", "poly1.vertex 2000 1000", "poly1.vertex 1000 1000",
      "boundary 0 0", "boundary 2000 0", "boundary 2000 1000", "boundary 0 1000", "").getBytes());
  }

  /** Writes bm.nc (geometry twoBoxes, 3 water and 1 sediment layers, 2 records) into dir: temp is 1 in box 0, 5 in box 1. */
  static String boxModel(File dir) throws Exception {
    twoBoxes(dir);
    double[] dz = new double[16], temp = new double[16];
    for (int n = 0; n < 16; n++) {
      dz[n] = new double[] {10, 5, 2, 0.1}[n % 4];
      temp[n] = n / 4 % 2 == 0 ? 1 : 5;
    }
    return new NetCDFTestFile(new File(dir, "bm.nc")).dim("t", 0).dim("b", 2).dim("z", 4)
      .var("t", double.class, "t").att("units", "seconds since 1990-01-01 00:00:00")
      .var("nominal_dz", double.class, "z").var("dz", double.class, "t b z").var("temp", double.class, "t b z")
      .var("eta", double.class, "t b").global("geometry", "bm.bgm").global("wcnz", 3).global("sednz", 1)
      .data("t", 0, 86400).data("eta", 0, 1, 0, 1).data("nominal_dz", 10, 5, 2, 0.1).data("dz", dz).data("temp", temp).write();
  }

  /** A box-model accessor opened on the file, with the shipped template. */
  static BMDataAccessor openBM(String file) throws Exception {
    BMDataAccessor stda = new BMDataAccessor();
    stda.setTemplate(new File(Panes.class.getResource("/bm.tpl").toURI()).getPath());
    stda.open(file);
    return stda;
  }

  /** Paints the component, at its size, into a new image. */
  static BufferedImage paint(Component c) {
    BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    c.paint(g);
    g.dispose();
    return img;
  }

  /** The map panel pixel of a map position (longitude, latitude). */
  int[] at(double lon, double lat) {
    Component c = map.getDrawingComponent();
    GeoPoint s = map.getMapPlotRegion().toScreen(new GeoPoint(lon, lat));
    return new int[] {c.getX() + (int) Math.round(s.getX()), c.getY() + (int) Math.round(s.getY())};
  }

  /** Presses the mouse at a pixel of the drawing area c (x, y in c), as the mouse listeners on it get it. */
  static void press(Component c, int x, int y, int modifiers) {
    MouseEvent e = new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, modifiers, x, y, 1, false);
    for (MouseListener l : c.getMouseListeners()) l.mousePressed(e);
  }

  /** Presses the mouse at a map panel pixel. */
  void press(int[] p, int modifiers) {
    Component c = map.getDrawingComponent();
    press(c, p[0] - c.getX(), p[1] - c.getY(), modifiers);
  }
}
