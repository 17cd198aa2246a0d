package cmr.apps.olive;

import cmr.lib.coast.CoastUtilities;
import cmr.lib.coast.CoastlineDataLayer;
import cmr.lib.coast.CoastlineReader;
import cmr.lib.coast.SimpleCoastlineReader;
import cmr.lib.containers.VariableInfo;
import cmr.lib.data.AttributeInfo;
import cmr.lib.geom.GeometryUtilities;
import cmr.lib.geom.ZArray;
import cmr.lib.geom.readers.ShapeReader;
import cmr.lib.geom.readers.ShapeReaderDataLayer;
import cmr.lib.plot.PlotPanelGroup;
import cmr.lib.proj.AMG;
import cmr.lib.proj.MapProjection;
import cmr.lib.proj.Mercator;
import cmr.lib.util.BusyEvent;
import cmr.lib.util.BusyListener;
import cmr.lib.util.Draw;
import cmr.lib.util.GUIUtilities;
import cmr.lib.util.Print;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.RepaintManager;
import javax.swing.RootPaneContainer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/**
 * Defines an applet for constructing scientific plots from netCDF files.
 */
public class Olive extends JApplet implements BusyListener, WindowListener, ChangeListener, ActionListener {

  // Class variables        may be referenced by other classes
  protected static boolean checkValidRange = true;     // screen data against the valid_range attribute
  /**
   * Static, so main must set it to false before init runs; the nested plot panel group also reads
   * it when building its File menu.
   */
  public static boolean inApplet = true;
  
  private String dataFile = "";                        // the name of the netCDF file
  private SpaceTimeDataAccessor stda = null;           // the space and time data accessor

  // User options
  protected String defaultPrimaryVariable = null;
  protected String defaultOverlayVariable = null;
  protected String saveAnimation = null;
  protected String worldCoast = null;
  protected String bmTemplate = null;
  
  // Allow user to change projections
  private MapProjection displayProjection = null;
  private String dispProjString = null;
  private MapProjection dataProjection = null;
  private String dataProjString = null;
  
  // Booleans denoting what application components to include/exclude
  private boolean isGeographic = false;
  private boolean validWorldCoast = false;
  
  // All of the graphical user interface components
  private Container rootContentPane = null;        // the content pane of the root pane container (simplifies constructing panels)
  private RootPaneContainer rootPaneContainer = null;  // Root pane container for extracting components (JApplet or JFrame)
  private MapPlotPanel mapPlotPanel = null;
  private TSPlotPanel tsPlotPanel = null;
  private ProfilePlotPanel profPlotPanel = null;
  private DataSelectionPanel selectionPanel = null;
  private SectionPlotPanel secPlotPanel = null;
  private TSAxis timeAxis= null;
  private ZAxis zAxis = null;
  private TimeSlider timeSlider = null;
  private JPanel indexPanel= null;
  private IndexSlider indexSlider = null;
  private JComboBox axisSelector = null;
  private ZSlider zSlider = null;
  private OlivePlotPanelGroup ppg = null;

  private BusyIndicator busyIndicator = null;
  private Animator animator = null;
  
  private JComboBox sliceSelector;
  private JCheckBox prVisible;
  private JComboBox layerSelector;
  private JButton editPRLayer;
  private JButton editPRVar;

  /**
   * Count of busy start events minus finished ones, changed only in busyStatus; the animator runs
   * only while it is zero or less.
   */
  private int busy = 0;
  
  private String host = "";  // The host name supplied when run as an applet.

  /**
   * Creates a new <CODE>Olive</CODE> which uses the applet itself as its root pane container.
   */
  public Olive() {
    rootPaneContainer = this;  // The root pane container to access is the applet itself
  }

  /**
   * Creates a new <CODE>Olive</CODE> which uses the supplied <CODE>RootPaneContainer</CODE>.
   * @param rpc the root pane application can use to access the components it manages
   */
  public Olive(RootPaneContainer rpc) {
    rootPaneContainer = rpc;   // The root pane container to access is that provided
  }

  /** 
   * Prepares the applet to start execution.
   *
   * <OL>
   *   <LI> When running as an applet, set up the data file and determine the host name;</LI>
   *   <LI> Display a startup logo while the data is loaded;</LI>
   *   <LI> Open the data file and set up the plot panels and controls;</LI>
   *   <LI> Add the world coastline if available.</LI>
   * </OL>
   */
  public void init() {
    rootContentPane = rootPaneContainer.getContentPane();     // Extract the content pane from the root pane container

    // Set up files and host names appropriately.
    if (inApplet) {
      // A null DATA_FILE parameter makes setupFile prompt for a file instead.
      // Without a data file there is nothing to set up, and the applet stays empty.
      if (! setupFile(getParameter("DATA_FILE"))) {
        stop();
        return;
      }
      host = getCodeBase().getHost();       // get host name
    }

    try {    // setting up can generate many exceptions

      // Display the startup logo form
      JWindow window = new JWindow();
      window.getContentPane().add(new JLabel(new ImageIcon(GUIUtilities.getImage("olive.gif"))));
      window.pack();                   // have layout manager compute appropriate size

      // Position form ready for display
      Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();  // the screen dimensions
      Dimension size = window.getSize();                // the size of the splash screen 
      window.setLocation((screen.width - size.width) / 2,  (screen.height - size.height) / 2);
      window.invalidate();               // Force revalidation of form contents
      window.setVisible(true);
      window.doLayout();                 // Do the layout

      // Ensure that all components on the startup logo are properly laid out
      window.validate();
      
      // Do the actual set up and loading
      log("Loading '" + dataFile + "' ...");
      // The file must be open before the projection is queried and before setupPane builds panels
      // that read from the accessor.
      stda.open(dataFile);  
      // A projection given through the dataProjection property takes precedence over the one the
      // accessor reports.
      if (dataProjString == null) {
        dataProjection = stda.getProjection();
      }

      // Any data projection, whether from the accessor or the property, makes the data count as
      // geographic.
      isGeographic = stda.isGeographic() || (dataProjection != null);
      // The world coastline is offered only outside an applet, when the named file exists and the
      // data is geographic.
      validWorldCoast = (inApplet) ? false 
        : (worldCoast != null && new File(worldCoast).exists() && isGeographic);
        
      // Must come before addCoastline, which adds to the map panel created here.
      setupPane(stda);
          
      if (validWorldCoast) {
        addCoastline(worldCoast);
      }

      // Set the contents of the root pane container of the applet 
      rootPaneContainer.setContentPane(rootContentPane);

      // Remove the startup logo form and make the root pane container visible
      window.setVisible(false);
      window.dispose();
      
      // Display the root pane container after possible resizing
      if (rootPaneContainer instanceof Frame) 
        ((Frame)rootPaneContainer).setVisible(true);
        
    } catch (Exception ex) {
      GUIUtilities.displayException(ex);
      // Any setup failure ends the process, in applet mode as well.
      System.exit(1);
    }
  }
  
  /**
   * Subclasses may override this to show progress; the base class discards the message.
   */
  protected void log(String message) {
    // Hook for progress messages; does nothing by default.
  }
    
  /* Methods for handling applets (applications are continuous) */

  /** 
   * Stops a browser applet stopping execution.
   *
   * <P> This happens each time another page is loaded.
   *
   * <OL>
   *   <LI>Disable the animator.</LI>
   *   <LI>Suspend the busy indicator.</LI>
   * </OL>
   */
  public void stop() {
    // In both applet and application modes suspend the Animator
    if (animator != null) {
      animator.suspend();
    }
    
    // Shutdown any timers that are running
    if (busyIndicator != null) {
       busyIndicator.suspend();
    }
  }

  /* Setup methods */

  /** 
   * Sets up the plot panels and controls for the applet and links them together
   * so that changes in the controls update the plots.
   */
  public void setupPane(SpaceTimeDataAccessor stda) throws Exception {
    GridBagLayout gb = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();

    // Setup all of the necessary components
    ppg = new OlivePlotPanelGroup(this);       // Set up default arrangement of plots
    // The axes and sliders must exist before the map panel, since it takes the slider's current
    // record and layer.
    timeAxis = new TSAxis(stda, true);         // Determine the time axis to be used
    zAxis = new ZAxis(stda, true);             // Determine the vertical axis to be used
    selectionPanel = new DataSelectionPanel(stda);  // Selector for data to plot
    busyIndicator = new BusyIndicator(this);          // The busy signal indicator
    timeSlider = new TimeSlider(stda, timeAxis);  // Time selector
    zSlider = new ZSlider(stda, zAxis);           // Vertical layer selector 
    mapPlotPanel = new MapPlotPanel(stda, selectionPanel,
      ppg, isGeographic, dataProjection, displayProjection, timeSlider.getRecord(), zSlider.getLayer());     // The concrete map plot
    mapPlotPanel.addBusyListener(this);
    ppg.setTitle(extractTitle(stda));

    // Set the variables to show.
    mapPlotPanel.setPrimaryVariable(defaultPrimaryVariable);
    mapPlotPanel.setOverlayVariable(defaultOverlayVariable);

    // Create the time series panel
    tsPlotPanel = new TSPlotPanel(stda, selectionPanel.getPrimaryVariable(), 
                                  timeAxis, timeSlider.getRecord(), zSlider.getLayer());
    tsPlotPanel.addBusyListener(this);

    // Section components exist only for grid data; secPlotPanel, indexSlider, indexPanel and
    // axisSelector stay null otherwise, so every use of them sits behind the same instanceof test.
    if (stda instanceof GridDataAccessor) {

      // Create the Section panel         
      secPlotPanel = new SectionPlotPanel(stda, selectionPanel.getPrimaryVariable(), selectionPanel.getOverlayVariable(), 
                                   zAxis, timeSlider.getRecord(), true, 0);
      // sectionVisible and the axis handler later reset the last index to numberAxisIndex()-1.
      indexSlider = new IndexSlider(0, secPlotPanel.numberAxisIndex()); 
      secPlotPanel.addBusyListener(this);
      
      // Initially the secPlotPanel is invisible.
      secPlotPanel.setVisible(false);     
      
      // Ensure the mapPlotPanel is up to date.
      mapPlotPanel.updateSectionAxis(true);
      mapPlotPanel.updateSectionIndex(0); 
      mapPlotPanel.setSectionVisible(false);
    }
    
    // Create the Profile panel.
    profPlotPanel = new ProfilePlotPanel(stda, selectionPanel.getPrimaryVariable(), zAxis,
                                         timeSlider.getRecord(), zSlider.getLayer());
    profPlotPanel.addBusyListener(this);

    // Listen to the primary variable selector so that the visible panels follow the
    // selected variable.
    selectionPanel.getPrimaryVariable().addChangeListener(this);
    // Lets the layer slider follow changes in the data selection.
    selectionPanel.addChangeListener(zSlider);

    // Setup the animator; one from an earlier setup is stopped and let go, so it no longer steps
    // the new panes.
    if (animator != null) {
      animator.suspend();
      animator.removeChangeListener(this);
    }
    animator = new Animator(0.1);
    animator.addChangeListener(this);

    // Add necessary change listeners to the various time series and vertical panels.
    mapPlotPanel.addSamplePointListener(tsPlotPanel);
    mapPlotPanel.addSamplePointListener(profPlotPanel);
    timeSlider.addChangeListener(mapPlotPanel);
    timeSlider.addChangeListener(tsPlotPanel);
    timeSlider.addChangeListener(profPlotPanel);
    if (stda instanceof GridDataAccessor) {
      timeSlider.addChangeListener(secPlotPanel);
      indexSlider.addChangeListener(secPlotPanel);
      indexSlider.addChangeListener(mapPlotPanel);
    }
    
    zSlider.addChangeListener(mapPlotPanel);
    zSlider.addChangeListener(tsPlotPanel);
    zSlider.addChangeListener(profPlotPanel);

    // Add all of the components to the container.
    ppg.setLayoutStyle(4);

    // The constraints object is reused for every panel, so any field not set again carries over
    // from the previous add.
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 5.0;
    gbc.weighty = 4.0;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.fill = GridBagConstraints.BOTH;
    ppg.addPlotPanel(mapPlotPanel, gbc);

    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.weightx = 5.0;
    gbc.weighty = 1.0;
    gbc.gridwidth = 5;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.SOUTH;
    gbc.fill = GridBagConstraints.BOTH;
    ppg.addPlotPanel(tsPlotPanel, gbc);

    if (stda instanceof GridDataAccessor) {
      gbc.gridx = 0;
      gbc.gridy = 2;
      gbc.weightx = 5.0;
      gbc.weighty = 2.0;
      gbc.gridwidth = 5;
      gbc.gridheight = 1;
      gbc.anchor = GridBagConstraints.SOUTH;
      gbc.fill = GridBagConstraints.BOTH;
      ppg.addPlotPanel(secPlotPanel, gbc);
    }
    
    // gridwidth goes back to 1 here after the time series and section panels spanned 5 columns.
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.weighty = 4.0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.SOUTH;
    gbc.fill = GridBagConstraints.BOTH;
    ppg.addPlotPanel(profPlotPanel, gbc);

    // These constraints keep the anchor and widths left over from the plot panels above.
    rootContentPane.setLayout(gb);
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    rootContentPane.add(ppg, gbc);

    // Create the panel for the index slider and time slider
    JPanel p3 = new JPanel(new BorderLayout());

    // Index slider and axis option for section plot.
    if (stda instanceof GridDataAccessor) {
      axisSelector = new JComboBox();
      axisSelector.setBackground(Color.white);
      axisSelector.addItem("I axis");
      axisSelector.addItem("J axis");
      axisSelector.setSelectedItem("I axis");
      axisSelector.setActionCommand("axisOrient");
      axisSelector.addActionListener(this);          // parent will handle update events

      indexPanel = new JPanel(new BorderLayout());
      indexPanel.add("West", axisSelector);
      indexPanel.add("Center", indexSlider);
      p3.add("North", indexPanel);
    }
    
    // Add the time slider to the applet and place below the plot panels. 
    p3.add("South", timeSlider);
    gbc.gridx = 0;
    // Moves from row 0 to row 1, placing the sliders directly under the plot group.
    gbc.gridy++;
    gbc.weightx = 0.0;
    gbc.weighty = 0.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    rootContentPane.add(p3, gbc);

    // Add the animator placing next to the time slider.
    gbc.gridx = 1;
    // The animator shares row 1 with the sliders and spans two columns.
    gbc.gridy = 1;
    gbc.gridwidth = 2;
    gbc.gridheight = 1;
    gbc.fill = GridBagConstraints.BOTH;
    rootContentPane.add(animator, gbc);

    // Place status label to the south of the composite panel
    JPanel p4 = new JPanel();
    p4.setLayout(new BorderLayout());
    p4.add("South", ppg.statusLabel);
    gbc.gridx = 0;
    gbc.gridy = 2;
    gbc.weightx = 0.0;
    gbc.weighty = 0.0;
    gbc.gridwidth = 3;
    gbc.gridheight = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    rootContentPane.add(p4, gbc);

    // Add the controls, relating to selecting data, on the east side of the composite panel(s).
    // Collect the other sort of controls and place below the data selectors.
    JPanel p1 = new JPanel(new GridBagLayout());

    // Place the busy indicator in the centre...
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.weightx = 0.0;
    gbc.weighty = 0.0;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.fill = GridBagConstraints.BOTH;

    // Hold the busy signal in a panel of fixed height.
    if (busyIndicator != null) {
      // Fixes the height at 10 pixels whatever the layout offers, matching BusyIndicator's
      // preferred height.
      JPanel p5 = new JPanel() {
        public Dimension getMinimumSize() {
          return new Dimension(super.getMinimumSize().width, 10);
        }
        public Dimension getPreferredSize() {
          return new Dimension(super.getPreferredSize().width, 10);
        }
      };
      p5.setLayout(new BorderLayout());
      p5.add(busyIndicator);
      p1.add(p5, gbc);
    }

    // The Z layer slider on the right hand side.
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 0.0;
    gbc.weighty = 3.0;
    gbc.gridwidth = 1;
    gbc.gridheight = 3;
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.fill = GridBagConstraints.BOTH;
    p1.add(zSlider, gbc);

    // The data selectors below the busy signal
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.weightx = 0.0;
    gbc.weighty = 3.0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.fill = GridBagConstraints.BOTH;
    p1.add(selectionPanel, gbc);

    // Data options panels for plotting time-series, coastlines and varying the dataset.
    JPanel outerControlPanel = new JPanel(new GridBagLayout());
    JPanel controlPanel = new JPanel(new GridBagLayout    ());
    
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 0.0;
    gbc.weighty = 0.0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    
    // File-loading controls are offered only when running as an application.
    if (!inApplet) {
      if (validWorldCoast) {
        // gridx is not reset afterwards, so with this button present every later control also goes
        // in column 1.
        gbc.gridx++;
        JButton loadWorldCoast = new JButton("Load world coast");
        loadWorldCoast.addActionListener(this);
        loadWorldCoast.setActionCommand("load_world_coast");
        controlPanel.add(loadWorldCoast, gbc);
      }
      gbc.gridy++;
      JButton loadCoast = new JButton("Load coast ...");
      loadCoast.addActionListener(this);
      loadCoast.setActionCommand("load_coast");
      controlPanel.add(loadCoast, gbc);
      
      gbc.gridy++;
      JButton clearCoast = new JButton("Clear coast");
      clearCoast.addActionListener(this);
      clearCoast.setActionCommand("clear_coast");
      controlPanel.add(clearCoast, gbc);

      gbc.gridy++;
      JButton loadShape = new JButton("Load shapes");
      loadShape.addActionListener(this);
      loadShape.setActionCommand("load_shape");
      controlPanel.add(loadShape, gbc);
      
      gbc.gridy++;
      JButton clearShape = new JButton("Clear shapes");
      clearShape.addActionListener(this);
      clearShape.setActionCommand("clear_shape");
      controlPanel.add(clearShape, gbc);
    }

    gbc.gridy++;
    sliceSelector = new JComboBox();
    sliceSelector.setBackground(Color.white);
    sliceSelector.addItem("none");
    sliceSelector.addItem("time-series");
    if(stda instanceof GridDataAccessor)
        sliceSelector.addItem("section");
    // Set before the listener is added so it triggers no action event; changeVisibility at the end
    // of setupPane reads this default.
    sliceSelector.setSelectedItem("time-series");
    sliceSelector.setActionCommand("sliceSelector");
    sliceSelector.addActionListener(this);
    controlPanel.add(sliceSelector, gbc);

    gbc.gridy++;
    prVisible = new JCheckBox("Show profile", true);
    prVisible.setActionCommand("profile");
    prVisible.addActionListener(this);
    prVisible.setToolTipText("Show/hide profile display region.");
    controlPanel.add(prVisible, gbc);                           // Southern panel
    
    gbc.gridy++;
    String[] layerTypes = stda.getLayerTypes();
    // A layer selector appears only when there is more than one layer type to choose from.
    if (layerTypes != null && layerTypes.length > 1) {
      gbc.gridy++;
      layerSelector = new JComboBox();
      for(int i=0; i< layerTypes.length; i++)
        layerSelector.addItem(layerTypes[i]);
      // Selected before the listener is registered so the initial choice does not trigger a
      // rebuild.
      layerSelector.setSelectedItem(stda.getDefaultLayerType());
      layerSelector.setActionCommand("layerSelector");
      layerSelector.addActionListener(this);
      controlPanel.add(layerSelector, gbc);
    }
    
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 0.0;
    gbc.weighty = 0.0;
    outerControlPanel.add(controlPanel, gbc);
    
    gbc.gridx = 1;
    gbc.gridy = 2;
    gbc.weightx = 0.0;
    gbc.weighty = 0.0;
    gbc.anchor  = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    p1.add(outerControlPanel, gbc);
    
    // Add to the panel on the rhs.
    gbc.gridx = 2;
    gbc.gridy = 0;
    gbc.weightx = 0.0;
    gbc.weighty = 0.0;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.BOTH;
    // The data selection and control panel takes column 2, to the right of the plots.
    rootContentPane.add(p1, gbc);     
    
    // Set up the initial (default) visible state.
    changeVisibility(selectionPanel.getPrimaryVariable().getVariable());      
  }
   
   /** 
   * Selects which of the time series and section panels are visible.
   * Also decides if the profile panel is visible.
   * @param v VariableInfo to allow access to single variable attributes.
   */
  public void changeVisibility(VariableInfo v) { 
    
    // No variable selected so hide the slice and profile panels.
    if(v == null) {
      sliceSelector.setSelectedItem("none");
      tsPlotPanel.setVisible(false);
      sectionVisible(false);
      prVisible.setEnabled(false);
      profPlotPanel.setVisible(false);  
      return;
    }
    
    // Make TSPlotPanel visible if it has two or more points in time and the variable is time-varying.
    try {
      // Assumes every item in the selector is a String.
      if(((String)sliceSelector.getSelectedItem()).equals("none")) {
          sectionVisible(false);
          tsPlotPanel.setVisible(false);
      } else if(((String)sliceSelector.getSelectedItem()).equals("time-series")) {
          sectionVisible(false);
          // A time series needs at least two records and a time-varying variable; e.g. one record
          // hides it even when time-series is chosen.
          if((stda.numberRecords() < 2 || !stda.isTimeVarying(v.name))) {
              tsPlotPanel.setVisible(false);
          } else {
              tsPlotPanel.setVisible(true);
          }
      } else if (((String)sliceSelector.getSelectedItem()).equals("section")) {
          tsPlotPanel.setVisible(false);
          sectionVisible(true);
      }
    } catch (Exception e) {
      // Any failure while querying the accessor falls back to showing neither slice panel.
      sliceSelector.setSelectedItem("none");
      tsPlotPanel.setVisible(false);
      sectionVisible(false);
    }

    // Make the profile panel visible if the variable is 3D.
    ZArray zArray = zAxis.getZArray(v.name, timeSlider.getRecord());
    // A missing z array always hides the profile; a single layer hides it too, except for
    // BMDataAccessor data.
    if(zArray == null || 
      (!(stda instanceof BMDataAccessor) && 
      zArray.numberLayers() == 1)) {
      prVisible.setEnabled(false);
      profPlotPanel.setVisible(false); 
    } else {
      prVisible.setEnabled(true);
      // The profile is shown only if the checkbox is ticked; otherwise its current visibility is
      // left unchanged.
      if(prVisible.isSelected()) profPlotPanel.setVisible(true);          
    }  

    // Tell layout manager to revalidate layout.
    ppg.revalidate();
  }
  
  /**
   * Access to the plot panel group.
   */
  public PlotPanelGroup getPlotPanelGroup() {
    return ppg;
  }
  
  /**
   * Access to the map plot panel.
   */
  public MapPlotPanel getMapPlotPanel() {
    return mapPlotPanel;
  }

  /**
   * Sets visibility to the section panel and toggles certain components of it.
   */
  public void sectionVisible(boolean s) {
    // Does nothing for non-grid data, where the section components were never created.
    if(stda instanceof GridDataAccessor) {
      secPlotPanel.setVisible(s);
      // The last index is the count minus one; e.g. 50 indices give a range of 0 to 49. A variable
      // with no section (0 indices) keeps the range at 0. It is counted once the panel is shown,
      // which rebuilds its layers for the chosen variable.
      indexSlider.setLastIndex(Math.max(secPlotPanel.numberAxisIndex()-1, 0));
      mapPlotPanel.setSectionVisible(s);
      indexPanel.setVisible(s);
    }
  }

  /*  Event handling routines */

   /**
    * Process incoming changeEvents.
    */
  public void stateChanged(ChangeEvent e) {
    Object source = e.getSource();
    if (source instanceof Animator) {
      // Animator events are handled one at a time so stepping a slider and writing its frame are
      // not interleaved with another step.
      synchronized(this) {            // let one thread through and block others until this finishes
        String type = "";             // The parameter type -"time" or "depth".
        int position = 0;             // The time or layer index.

        // determine which component generated the event and act gobally.
        if(animator.getAxisName().equals("Record")) {
          timeSlider.stepRecords(animator.getStep());  // handle time change
          type = "time";
          position = timeSlider.getRecord();
        } else if(animator.getAxisName().equals("Layer")) {
          zSlider.stepLayers(animator.getStep());      // handle vertical change
          type = "depth";
          position = zSlider.getLayer();
        }

        // If writing animation to disk write current graphics context to a GIF.
        if (!inApplet && saveAnimation != null) {
            DecimalFormat df = new DecimalFormat();
            df.applyPattern("000000");
            // Pads the index to at least six digits, e.g. type "time" at record 42 gives
            // "time000042.gif"; larger indices keep all their digits.
            String fileName = type +df.format(position)+".gif";
    
            // If the file already exists then it must have been written in the previous run,
            // so it is not written again.
            File saveFile = new File(fileName);
            // An existing file with the same name is kept whatever produced it, so a rerun writes
            // only the missing frames.
            if (!saveFile.exists()) {
              System.out.println("Writing frame ... " + fileName);
              try {
                Component drawPane = ppg.getDrawingPane();
                Dimension size = drawPane.getSize();
                // createImage gives null when the pane is not displayable; the resulting exception
                // is reported by the catch below, before any file is made.
                Image image = drawPane.createImage(size.width, size.height);
                drawPane.paint(image.getGraphics());
                
                FileOutputStream f = new FileOutputStream(fileName);
                GifWriter gw = new GifWriter();
                gw.write(image, size.width, size.height, f);
                  
                f.close();
              } catch (Exception ie) {
                // A frame that failed part way is not kept, so a rerun writes it again.
                saveFile.delete();
                GUIUtilities.displayException(ie);
              }
            } else {
              System.out.println("The frame " + fileName + " has already been written.");
            }
        }
      }
    } else if (source instanceof VariableSelector) {
      VariableSelector vs =(VariableSelector)source;
      changeVisibility(vs.getVariable());    
    }  
  }

  /**
   * Receives messages when various components become busy.
   */
  public void busyStatus(BusyEvent b) {
    // If there is no busy indicator then return immediately.
    if (busyIndicator == null) return;

    // Increment or decrement the current busy status depending on the event ID.
    if (b.getID() == 1)
      busy++;
    else
      busy--;

    // While there are some busy components keep the animator suspended and the busy
    // indicator resumed, otherwise the reverse.
    if (busy > 0) {
      // While any component is busy the animator stays paused and the indicator shows, so each
      // start event needs a matching finish before animation resumes.
      animator.suspend();
      busyIndicator.resume();
    } else {
      busyIndicator.suspend();
      // Reached when the count drops to zero or below.
      animator.resume();
    }
  }

  /**
   * Responds to the buttons and selectors of the control panels.
   */
  public void actionPerformed(ActionEvent e) {
    String command = e.getActionCommand();

    // The two panels are exclusive: at most one of the time series and section panels is visible.
    if (command.equals("sliceSelector")) {
      // Toggle visiblity of section panel and time series panel.
        tsPlotPanel.setVisible(((String)sliceSelector.getSelectedItem()).equals("time-series"));
        sectionVisible(((String)sliceSelector.getSelectedItem()).equals("section"));
        ppg.revalidate();
    } else if (command.equals("axisOrient")) {
      try {      // inform section plot panel of change and determine limits of its slider
        boolean orient = ((String)axisSelector.getSelectedItem()).equals("I axis");
        secPlotPanel.setAxisOrient(orient);
        // The range is recomputed before the index is applied because the new axis may have a
        // different number of indices.
        indexSlider.setLastIndex(Math.max(secPlotPanel.numberAxisIndex()-1, 0));
        secPlotPanel.setAxisIndex(indexSlider.getIndex());
        mapPlotPanel.updateSectionAxis(orient);
      } catch (Exception ex) {
        GUIUtilities.displayException(ex);
      }
    } else if (command.equals("profile")) {
      // Toggle visiblity of profile panel.
        profPlotPanel.setVisible(prVisible.isSelected());
        ppg.revalidate(); 
    } else if(command.equals("layerSelector")) {
      String layerType = (String)layerSelector.getSelectedItem();
      try {
        // Nothing is rebuilt when the chosen layer type is already the accessor's default.
        if(!stda.getDefaultLayerType().equals(layerType)) {
          stda.setDefaultLayerType(layerType);
          
          // As the underlying dataset changes things that are dependent on it must be reset,
          // so for this accessor the entire interface is rebuilt.
          if (stda instanceof CMRDataAccessor) {
            // For this accessor every component is discarded and recreated, including the sliders,
            // so their previous positions are not carried over.
            rootContentPane.removeAll();
            setupPane(stda);

            // Set the contents of the root pane container of the applet 
            rootPaneContainer.setContentPane(rootContentPane);
          } else {

            // If a variable is selected then reset the variable to ensure changes have effect.
            VariableInfo v = selectionPanel.getPrimaryVariable().getVariable();
            if(v != null) { 
              // Setting the same variable name again makes the panels reload it under the new
              // layer type.
              selectionPanel.getPrimaryVariable().setVariable(v.name);
            }
            
            v = selectionPanel.getOverlayVariable().getVariable();
            if (v != null) {
              selectionPanel.getOverlayVariable().setVariable(v.name);
            }
                        
            // Ensure all plots update as depth layer slider recalculates underlying variable. 
            zSlider.setLayer(zSlider.getLayer());
          }
        }
      } catch (Exception ee) {
        GUIUtilities.displayException(ee);
      }

      ppg.revalidate();
    } else if (command.equals("load_world_coast")) {
      addCoastline(worldCoast);
    } else if(command.equals("load_coast")) {
      loadCoastline();
    } else if(command.equals("clear_coast")) {
      mapPlotPanel.clearCoastlineLayers();
    } else if(command.equals("load_shape")) {
      loadShapeData();
    } else if (command.equals("clear_shape")) {
      mapPlotPanel.clearShapeLayers();
    }

    // Asks for a collection after every command, including unrecognised ones.
    System.gc();
  }

  /**
   * Load the overlay coastline from a file.
   */
  public void loadCoastline() {
    String message = "Select a coastline file.";
    File file = GUIUtilities.selectFileForOpening(
        message, new String[] { "cst", "coast" }, "Coastline files");

    // A null file means the dialog was cancelled.
    if (file != null && file.exists()) {
      addCoastline(file.getPath());
    }
  }
  
  /**
   * Adds the named coastline file to the map panel so its displayed.
   */
  public void addCoastline(String coastlineFileName) {        
    CoastlineReader coaster = null;  // reader for coastline information

    try {    // access the coastline database
      // Returns null when the file type is not recognised.
      coaster = CoastUtilities.getCoastlineReader(coastlineFileName);
            
      if (coaster != null) {     // existing coastline database so use it

        // Only this reader type takes the data projection, which may be null.
        if (coaster instanceof SimpleCoastlineReader) {
          ((SimpleCoastlineReader)coaster).setProjection(dataProjection);
        }
        
        CoastlineDataLayer cdl = new CoastlineDataLayer(coaster, true, true);
        mapPlotPanel.addCoastlineLayer(cdl);
      } else       // unrecognised file type
        GUIUtilities.displayMessage("Unknown coastline file type.");
    } catch (Exception ex) {
      GUIUtilities.displayException(ex);
    }
  }
  
  protected void loadShapeData() {
    String message = "Select a shape file.";
    File file = GUIUtilities.selectFileForOpening(
        message, new String[] { "sff", "shp" }, "Shape file");

    if (file != null && file.exists()) {
      // A null reader means the file was not recognised and nothing is added.
      ShapeReader reader = GeometryUtilities.getShapeReader(file.getPath());
      if (reader != null) {
        ShapeReaderDataLayer shapeLayer = new ShapeReaderDataLayer(reader);
        mapPlotPanel.addShapeLayer(shapeLayer);
      }
    }
  }

  public void windowOpened(WindowEvent we) {

  }

  public void windowClosing(WindowEvent we) {
    // Suspends the timers before ending the process, which closing the frame always does.
    stop();
    System.exit(0);
  }

  public void windowClosed(WindowEvent we) {

  }

  public void windowIconified(WindowEvent we) {

  }

  public void windowDeiconified(WindowEvent we) {

  }

  public void windowActivated(WindowEvent we) {

  }

  public void windowDeactivated(WindowEvent we) {

  }

  public boolean setupFile(String file) {

      // With no name supplied the user is asked to choose a file.
      if(file == null)  {
        // Ask the user for a data file.
        String message = "Select a netCDF file.";
          File f = GUIUtilities.selectFileForOpening(message, 
          new String[]{ "nc", "cdf" }, "NetCDF files");
          
          if(f != null) {     // file selected
            file = f.getPath();
          }
      }
      
      // Still null means the user cancelled the dialog.
      if (file == null) return false;

      // Set the current file and projection details   
      dataFile = file;
      // Default display projection; some accessor branches below replace it, and main may override
      // it afterwards with the displayProjection property.
      displayProjection = new Mercator(120.0);
      
    // When running locally check that the data file exists.
    if (!inApplet) {
      if (!new File(dataFile).exists()) {
        GUIUtilities.displayMessage("Unable to locate the file '" + dataFile + "'.");
        return false;
      }
    }

    // Check that the file is of an appropriate type.
    // Identify file type to create appropriate SpaceTimeDataAccessor and present
    // data selections to the user.
    if (MecoDataAccessor.isValidType(dataFile)) {
      // The tests run in this order and the first accessor accepting the file wins, so reordering
      // them can change which accessor opens a file that more than one accepts.
      stda = new MecoDataAccessor();                 // set accessor

    } else if(MOM4DataAccessor.isValidType(dataFile)) {
      stda = new MOM4DataAccessor();                 // set accessor

    } else if(EEZDataAccessor.isValidType(dataFile)) {
      stda = new EEZDataAccessor();

    } else if (COMDataAccessor.isValidType(dataFile)) {
      stda = new COMDataAccessor();
      // COM data is displayed without a display projection.
      displayProjection = null;
      
    } else if (BMDataAccessor.isValidType(dataFile)) {
      // The template comes from the bmTemplate system property and is null when that property is
      // not set.
      displayProjection = new AMG(55);
      stda = new BMDataAccessor();    
      ((BMDataAccessor) stda).setTemplate(System.getProperty("bmTemplate"));
    
    } else if(COARDSDataAccessor.isValidType(dataFile)) {
      stda = new COARDSDataAccessor();                 // set accessor

    } else if(CARSProxyDataAccessor.isValidType(dataFile)) {
      stda = new CARSProxyDataAccessor();

    } else if(CARSDataAccessor.isValidType(dataFile)) {
      stda = new CARSDataAccessor();
      
    } else if (CMRDataAccessor.isValidType(dataFile)) {
      stda = new CMRDataAccessor();                  // set accessor
    } else {
      GUIUtilities.displayMessage("Unsupported file type.");
      return false;
    }
    
    return true;
  }
  
  protected String extractTitle(SpaceTimeDataAccessor accessor) {
    try {
      AttributeInfo[] attributes = accessor.getAttributeInfo();
      String title = "";
      
      for (int i = 0; attributes != null && i < attributes.length; i++) {
        // The last matching attribute in attribute order wins, whether it is paramhead or title;
        // with neither present the title is empty.
        if (attributes[i].name.equals("paramhead")) title = (String)attributes[i].data;
        if (attributes[i].name.equals("title")) title = (String)attributes[i].data;
      }
      return title;
    } catch (Exception e) {
      // A non-String attribute value fails the cast and lands here, giving an empty title.
      e.printStackTrace();
      GUIUtilities.displayException(e);
      return "";
    }
  }
    
  public static void main(String argv[]) throws Exception {
    // Print the version and credits if the system property -Dversion is set
    if (System.getProperty("version") != null) {
       // Prints the banner and exits with status 1 without starting the interface.
       System.out.println("OLIVE 3.004 - Online Interactive Visualisation");
       System.out.println("   Copyright (C) 1997-2003, Example Research Org, All rights reserved.");
       System.out.println("   CMRlib version 3.000");
       System.exit(1);
    }
    
    // Create the frame for the applet and pass it to the applet constructor
    Olive.inApplet = false;
    
    GUIUtilities.imageURLBase = "file:/home/olive_user/pub_web/images/";
    
    JFrame frame = new JFrame("Online Interactive Visualisation (OLIVE) - Version 3.004");
    Olive olive = new Olive(frame);
    // Chooses the file and accessor before the frame is sized or shown; failure or cancelling
    // exits with status 1.
    if (!olive.setupFile((argv.length > 0) ? argv[0] : null)) System.exit(1);
          
    frame.addWindowListener(olive);       // terminate program when frame closes
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    String width = System.getProperty("width");
    String height = System.getProperty("height");
    if (width != null && height != null) {
      // Non-numeric values throw NumberFormatException out of main.
      int w = (new Integer(width)).intValue();
      int h = (new Integer(height)).intValue();    
      // Centres the frame: e.g. width 800 on a 1920 pixel wide screen gives x = 960 - 400 = 560.
      frame.setLocation(screen.width/2 - w/2, screen.height/2 - h/2);             // ... and location to match
      frame.setSize(w, h);               // size frame as appropriate
    } else {
      frame.setLocation(0, 0);             // ... and location to match
      frame.setSize(screen.width, screen.height);               // size frame as appropriate
    }

    // Pass any other command line information to allow default initilisation
    // Primary variable.
    olive.defaultPrimaryVariable = System.getProperty("primary");
        
    // Overlay variable.
    olive.defaultOverlayVariable = System.getProperty("overlay");
    
    // Writing animation to disk. 
    olive.saveAnimation = System.getProperty("saveAnimation");
    
    // Do not screen data against any valid ranges.
    if (System.getProperty("disableValidRangeCheck") != null) {
      // Static, so it applies to every panel that checks it.
      Olive.checkValidRange = false;
    }

    // Disable off-screen drawing buffers.
    if (System.getProperty("disableDoubleBuffering") != null) {
      RepaintManager.currentManager(frame).setDoubleBufferingEnabled(false);
    }

    // Support for changing display and data projections.
    olive.dispProjString = System.getProperty("displayProjection");
    // Must be read before init, since setupPane passes displayProjection to the map panel; it
    // overrides the default chosen by setupFile.
    if (olive.dispProjString != null) 
      olive.displayProjection = MapProjection.getProjection(olive.dispProjString);
    
    olive.dataProjString = System.getProperty("dataProjection");
    // A non-null value here makes init keep this projection rather than the accessor's.
    if (olive.dataProjString != null) 
      olive.dataProjection = MapProjection.getProjection(olive.dataProjString);
      
    // World coastline support  
    olive.worldCoast = System.getProperty("worldCoast");
    
    try {                                 // initialise the applet
      olive.init();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Draws a red label in the top-right corner while any component reports itself busy, and a blank
   * area otherwise.
   */
  protected static class BusyIndicator extends JComponent {

    final String label;
    boolean suspended;

    private final Olive olive;

    public BusyIndicator(Olive olive) {
      this.olive = olive;
      label = "*** BUSY ***";
      // Starts hidden until the first busy event arrives.
      suspended = true;
      setFont(GUIUtilities.standardFont(Font.PLAIN, 7));
    }

    public synchronized void suspend() {
      suspended = true;
      // Paints directly so the change shows at once; getGraphics is null while the component is
      // not displayable, and the graphics taken is disposed after use.
      Graphics g = getGraphics();
      if (g != null) { paint(g); g.dispose(); }
    }

    public synchronized void resume() {
      suspended = false;
      Graphics g = getGraphics();
      if (g != null) { paint(g); g.dispose(); }
    }

    public Dimension getPreferredSize() {
      return new Dimension(super.getPreferredSize().width, 10);
    }

    /**
     * Skipping the usual background clear avoids flashing, since paint fills the background
     * itself.
     */
    public void update(Graphics g) { }    // don't clear since that causes flashing

    public synchronized void paint(Graphics g) {
      super.paint(g);
      Dimension dim = getSize();
      g.setColor(getBackground());
      Draw.rectangle(g, 0, 0, dim.width, dim.height, true);

      if (!suspended) {
        FontMetrics fm = g.getFontMetrics();
        g.setColor(Color.red);
        float w = fm.stringWidth(label);
        float h = fm.getHeight() - fm.getLeading();
        // Right-aligns the label: e.g. a 200 pixel wide component and 60 pixel label give x = 140,
        // with the baseline at the font height less leading.
        Draw.string(g, label, dim.width - w, h);
      }
    }
  }
  
  // Used to select files by file extension.
  protected static class NetCDFFileFilter extends FileFilter {
    private String[] extensions;
    private final Olive olive;

    protected NetCDFFileFilter(Olive olive) {
      this.olive = olive;
      extensions = new String[] {"dat", "nc", "cdf"};
    }
           
    // Accept files matching the file extension.
    public boolean accept(File f) {
      // Directories are always accepted so the user can navigate into them.
      if (f.isDirectory()) {
        return true;
      }
      
      String name = f.getName();
      
      int dot = name.lastIndexOf('.');
      // Requires a dot that is neither first nor last, so ".nc" and "data." are rejected; the
      // extension is compared in lower case, so "a.NC" passes.
      if (dot > 0 && dot < name.length() - 1) {
        String ext = name.substring(dot + 1).toLowerCase();
        for (int i = 0; i < this.extensions.length; i++) {
          if (this.extensions[i].equals(ext)) {
            return true;
          }
        }
        return false;
      } 
      return false;
    }

    public String getDescription() {
      return "NetCDF files (*.nc,*.cdf,*.dat)";
    }
  }
  
  // Olive's custom extension of PlotPanelGroup with its own file menu and status label.
  protected static class OlivePlotPanelGroup extends PlotPanelGroup {
      public JLabel statusLabel;
      private final Olive olive;

      protected OlivePlotPanelGroup(Olive olive) {
        this.olive = olive;
        this.statusLabel = new JLabel(" ");
      }
      
      public void setStatusLabel(String name) {
        // A single space keeps the label at text height when there is no status.
        name = (name == null || name.length() == 0) ? " " : name;
        if(statusLabel != null) 
          statusLabel.setText(name);
      }
      
      protected JMenuBar createMenuBar() {
        // Returning null leaves the group without a menu bar of its own.
        return null;
      }
      
      protected JMenu createFileMenu() {
        JMenu menu = new JMenu("File");
        menu.setMnemonic('F');

        // Opening files is offered only when running as an application.
        if (!Olive.inApplet) {
          JMenuItem open = menu.add(new JMenuItem("Open ..."));
          open.setMnemonic('O');
          open.setActionCommand("open");
          open.addActionListener(this);
        }
        
        if (Print.allowPrinting()) {
          JMenuItem print = menu.add(new JMenuItem("Print ..."));
          print.setMnemonic('P');
          print.setActionCommand("print");
          print.addActionListener(this);
        }
        
        return menu;
      }

      // Handles GUI events from the menu items, delegating to super class if necessary.
      public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("open")) {
          JFileChooser chooser = new JFileChooser(new File(System.getProperty("user.dir")));
          NetCDFFileFilter filter = new NetCDFFileFilter(this.olive);
          chooser.addChoosableFileFilter(filter);
          chooser.setFileFilter(filter);
          chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
          
          chooser.setDialogTitle("Select a data file.");
          
          if (chooser.showDialog(this, "OK") == JFileChooser.APPROVE_OPTION) {
                File file = chooser.getSelectedFile();
                if (file != null && file.exists()) {
                  reopen(file.getAbsolutePath());
                } else 
                  GUIUtilities.displayMessage("Error opening file.");
          }
          
        } else 
          super.actionPerformed(e);
      }
      
      // Opening a new dataset is not supported.
      protected void reopen(String dataFile) {
        // Every confirmed file choice ends here with a message; the current dataset stays loaded.
        GUIUtilities.displayMessage("Sorry: Loading of new files is not currently supported.");
      }
  }
}
