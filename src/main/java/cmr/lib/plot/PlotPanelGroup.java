package cmr.lib.plot;

import cmr.lib.geom.GeoPoint;
import cmr.lib.plot.primitives.MapPlotRegionGraphics;
import cmr.lib.plot.primitives.PlotPanel;
import cmr.lib.plot.primitives.PlotRegion;
import cmr.lib.plot.primitives.TimeAxis;
import cmr.lib.proj.EastNorth;
import cmr.lib.proj.LatLong;
import cmr.lib.proj.MapProjection;
import cmr.lib.text.Formatting;
import cmr.lib.util.GUIUtilities;
import cmr.lib.util.Screen;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

/**
 * The container that arranges the plot panels of the application window: a title, a menu bar
 * when createMenuBar gives one, and the drawing pane holding the panels, placed with the
 * caller's GridBag constraints (layout style 4). The File menu also comes up on a right-click
 * in the plots; its "print" command prints the drawing pane. Input mode 0 is sample-point mode.
 * While the mouse moves over a plot, setStatusLabel gets the position under it.
 */
public class PlotPanelGroup extends JPanel implements ActionListener {
  private final JLabel titleLabel = new JLabel(" ", SwingConstants.CENTER);
  private final JPanel drawingPane = new JPanel(new GridBagLayout());

  public PlotPanelGroup() {
    super(new BorderLayout());
    JPanel top = new JPanel(new BorderLayout());
    JMenuBar bar = createMenuBar();
    if (bar != null) top.add(bar, BorderLayout.NORTH);
    top.add(titleLabel, BorderLayout.SOUTH);
    add(top, BorderLayout.NORTH);
    add(drawingPane, BorderLayout.CENTER);
  }

  /** Shows status text (the position under the mouse); the base group has no status line, so subclasses show it. */
  public void setStatusLabel(String text) {}

  /** The menu bar of the group: the File menu. */
  protected JMenuBar createMenuBar() {
    JMenuBar bar = new JMenuBar();
    bar.add(createFileMenu());
    return bar;
  }

  /** The File menu, with "Print ...". */
  protected JMenu createFileMenu() {
    JMenu menu = new JMenu("File");
    JMenuItem print = menu.add("Print ...");
    print.setActionCommand("print");
    print.addActionListener(this);
    return menu;
  }

  /** Handles the "print" command. */
  public void actionPerformed(ActionEvent e) {
    if ("print".equals(e.getActionCommand())) print();
  }

  /** Prints the drawing pane, scaled to fit the page, through the print dialog. */
  private void print() {
    PrinterJob job = PrinterJob.getPrinterJob();
    job.setPrintable(new Printable() {
      public int print(Graphics g, PageFormat pf, int page) {
        if (page > 0) return NO_SUCH_PAGE;
        Graphics2D g2 = (Graphics2D) g;
        g2.translate(pf.getImageableX(), pf.getImageableY());
        double s = Math.min(1, Math.min(pf.getImageableWidth() / drawingPane.getWidth(), pf.getImageableHeight() / drawingPane.getHeight()));
        g2.scale(s, s);
        drawingPane.printAll(g2);
        return PAGE_EXISTS;
      }
    });
    try {
      if (!job.printDialog()) return;
      setStatusLabel("Printing ...");
      job.print();
    } catch (Exception ex) {
      GUIUtilities.displayException(ex);
    } finally {
      setStatusLabel("");
    }
  }

  public void setTitle(String title) {
    titleLabel.setText(title == null || title.length() == 0 ? " " : title);
  }

  /** Only style 4 is offered: the caller places each panel with its own GridBag constraints. */
  public void setLayoutStyle(int style) {}

  /**
   * Adds a panel to the drawing pane; a right-click in its plot brings up the File menu, and
   * the status line shows the position under the mouse.
   */
  public void addPlotPanel(final PlotPanel panel, GridBagConstraints c) {
    drawingPane.add(panel, c);
    MouseAdapter mouse = new MouseAdapter() {
      public void mousePressed(MouseEvent e) {popup(e);}
      public void mouseReleased(MouseEvent e) {popup(e);}
      public void mouseMoved(MouseEvent e) {setStatusLabel(position(panel.region(), e));}
      public void mouseExited(MouseEvent e) {setStatusLabel("");}
    };
    panel.getDrawingComponent().addMouseListener(mouse);
    panel.getDrawingComponent().addMouseMotionListener(mouse);
  }

  /** The region position under the mouse: latitude/longitude on a map, the UTC date on a time axis. */
  private static String position(PlotRegion r, MouseEvent e) {
    GeoPoint p = r.fromScreen(Screen.toLogical(e.getPoint()));
    if (r instanceof MapPlotRegionGraphics) {
      LatLong ll = new LatLong(p);
      MapProjection proj = ((MapPlotRegionGraphics) r).getProjection();
      if (proj != null) proj.inverse(new EastNorth(p), ll);
      return "Lat: " + ll.getLatString() + "  Long: " + ll.getLongString();
    }
    String x = Formatting.convert(p.getX());
    if (r.getXPlotAxis() instanceof TimeAxis) {
      SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
      f.setTimeZone(TimeZone.getTimeZone("UTC"));
      x = f.format(new Date((long) ((p.getX() - ((TimeAxis) r.getXPlotAxis()).getTimeZoneOffset()) * 1000)));
    }
    return "x: " + x + "  y: " + Formatting.convert(p.getY());
  }

  private void popup(MouseEvent e) {
    if (!e.isPopupTrigger()) return;
    JMenu file = createFileMenu();
    JPopupMenu menu = new JPopupMenu(file.getText());
    for (Component item : file.getMenuComponents()) menu.add(item);
    menu.show(e.getComponent(), e.getX(), e.getY());
  }

  public Component getDrawingPane() {return drawingPane;}

  /** The mouse input mode: 0 (the only one) is sample-point mode. */
  public int getInputMode() {return 0;}
}
