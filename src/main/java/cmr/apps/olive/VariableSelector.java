package cmr.apps.olive;

import cmr.lib.containers.VariableInfo;
import cmr.lib.plot.primitives.AxisExtent;
import cmr.lib.text.Formatting;
import cmr.lib.text.StringSupport;
import cmr.lib.util.ColourTable;
import cmr.lib.util.GUIUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** This class is used to allow users to select the variables to be
 *  displayed on the map. The primary VariableSelector shows colour
 *  image settings for a scalar variable. A secondary VariableSelector
 *  offers a "None" choice and shows contour settings, for a variable
 *  that is drawn on top of the primary one.
 *
 *  Below the variable combo box are tabs: one for setting up the display
 *  of map data, and (for the primary selector only) one for setting up
 *  the display of time-series and profiles. The options shown on the
 *  tabs depend on whether the selected variable is a scalar or a vector.
 */
public class VariableSelector extends JPanel implements ActionListener,
					     PropertyChangeListener {
  /** Voice defining the east component of a vector field */
  static public final int EAST_COMPONENT = 0;
  /** Voice defining the north component of a vector field */
  static public final int NORTH_COMPONENT = 1;
  /** Voice defining the magnitude of a vector field */
  static public final int MAGNITUDE = 2;
  /** Voice defining the direction of a vector field */
  static public final int DIRECTION = 3;

  /** Selection panel this selector belongs to */
  private DataSelectionPanel selPanel = null;
  /** Combo box to select one of the netcdf variables. */
  private JComboBox variableList = null;
  /** Settings for display type of variable */
  private JTabbedPane tabPane = new JTabbedPane(JTabbedPane.TOP);
  /** Panel for drawing grid attributes */
  private MapTab mapTab = null;
  /** Panel for drawing time-series/profile properties */
  private TimeSeriesTab tsTab = null;
  /** SpaceTimeDataAccessor instance (for accessing data from file). */
  private SpaceTimeDataAccessor stda = null;
  /** List of valid variables */
  private VariableInfo[] validVars = null;
  /** Listeners of state changes */
  private Vector listeners = null;
  /** Flag indicating that this is the primary data selector */
  private boolean isPrimary = true;

  /** Construct data selector panel from given space-time data accessor,
      selection panel, and selection of variables that can potentially
      be shown. */
  public VariableSelector(SpaceTimeDataAccessor stda, DataSelectionPanel selPanel,
			  VariableInfo[] validVars, boolean isPrimary) {
    // save away the space-time data accessor (data interface)
    this.stda = stda;
    this.selPanel = selPanel;
    this.validVars = validVars;
    this.isPrimary = isPrimary;
    // define the variable name
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    setLayout(gbl);
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weighty = 0.0;
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    // A fixed preferred width of 150 and a minimum width of 100 keep long variable names from
    // widening the panel; the height comes from the look and feel.
    variableList = new JComboBox() {
	public Dimension getPreferredSize() {
	  Dimension pd = super.getPreferredSize();
	  return new Dimension(150, pd.height);
	}
	public Dimension getMinimumSize() {
	  Dimension md = super.getMinimumSize();
	  return new Dimension(100, md.height);
	}
      };
    variableList.setBackground(Color.white);
    // check to see if this is the primary selector, if not then
    // add the option "none" as the first option - this allows for
    // users to just focus on one variable without having to
    // select another variable to overlay on top of that one
    if (!isPrimary) {
      variableList.addItem("None");
    }
    for (int i = 0; i < validVars.length; i++) {
      variableList.addItem(validVars[i].descName);
    }
    if (isPrimary) {
      variableList.setToolTipText("Select primary variable to display.");
    } else {
      variableList.setToolTipText("Select a variable to display on " +
				  "top of the primary.");
    }
    // The listener is registered only after the items are added, so filling the list cannot reach
    // updateTabs before mapTab exists.
    variableList.addActionListener(this);
    variableList.setActionCommand("variables");
    variableList.setMaximumRowCount(30);
    add(variableList, gbc);
    mapTab = null;
    tsTab = null;
    // MapTab reads isPrimary in its constructor, and updateSettings reads the selection through
    // getVariable, so the fields and the list must be set up before this point.
    mapTab = new MapTab(this);
    mapTab.updateSettings();
    // the time series tab is only created for the primary selector
    if (isPrimary) {
      tsTab = new TimeSeriesTab(this);
      tsTab.updateSettings();
    }
    gbc.gridy = 1;
    gbc.weighty = 1.0;
    gbc.gridheight = GridBagConstraints.REMAINDER;
    gbc.fill = GridBagConstraints.BOTH;
    add(tabPane, gbc);
    // Adds the tabs for the initial selection; none are added when nothing is selected.
    updateTabs();
  }

  /** Set the variable name as given. */
  public void setVariable(String varName) {
    if (varName == null) {
      variableList.setSelectedIndex(0);
      return;
    }
    // The secondary list starts with "None" at index 0, so variable i sits at combo index i+1
    // there; the primary has no such entry and uses index i. A null name selects index 0, which is
    // the first variable for the primary and "None" for the secondary. If no variable matches by
    // internal or descriptive name, the selection is left as it was.
    int offset = (isPrimary ? 0 : 1);
    for (int i = 0; i < validVars.length; i++) {
      VariableInfo v = validVars[i];
      if (v.name.equals(varName) || v.descName.equals(varName)) {
	variableList.setSelectedIndex(i+offset);
	return;
      }
    }
  }

  /** Return the currently selected variable. */
  public VariableInfo getVariable() {
    int offset = (isPrimary ? 0 : 1);
    // Subtracting the same offset maps "None" to -1. An empty primary list also gives -1, since
    // getSelectedIndex returns -1 when nothing is selected. Both cases yield null, which the rest
    // of the class treats as "no variable".
    int index = variableList.getSelectedIndex()-offset;
    if (index < 0) return null;
    return validVars[index];
  }

  /** Return the selection panel for this particular data selection. */
  public DataSelectionPanel getSelectionPanel() { return selPanel; }

  /** Public handling of any actions. */
  public void actionPerformed(ActionEvent ae) {
    updateTabs();
    notifyStateChanged();
  }

  /** Return true if the variable is scalar, space. */
  public boolean isScalar() {
    return !isVector();
  }

  /** Return true if the variable is vector space. */
  public boolean isVector() {
    VariableInfo v = getVariable();
    if (v == null) return false;
    // A failure to look up the variable is shown to the user, and the variable is then treated as
    // scalar.
    try {
      return stda.isVector(v.name);
    } catch (Exception e) {
      GUIUtilities.displayException(e);
    }
    return false;
  }

  /** Return the current contouring state. */
  public boolean isContoured() {
    // Vector variables are never contoured, whatever scalarContoured holds.
    return !isVector() && mapTab.scalarContoured;
  }

  /** Return true if auto-scaling is enabled. */
  public boolean isColourAutoScaling() {
    // Colour and contour auto scaling share the single scalarAutoScale flag, so toggling it in
    // either panel changes both. Vectors always report false.
    if (isVector()) return false;
    return mapTab.scalarAutoScale;
  }

  /** Return the current colour scale extent. */
  public AxisExtent getColourExtent() {
    return new AxisExtent(mapTab.colourLower, mapTab.colourUpper);
  }

  /** Return current colour table display flag state. */
  public boolean isColourInverted() {
    return mapTab.colourInverted;
  }

  /** Return the current colour table. */
  public String getColourTableName() {
    return mapTab.colourTableName;
  }

  /** Return true if auto-scaling of contour levels is on. */
  public boolean isContourAutoScaling() {
    if (isVector()) return false;
    return mapTab.scalarAutoScale;
  }

  /** Return the current contour levels. */
  public double[] getContourLevels() {
    return mapTab.clevels;
  }

  /** Return the current value for the arrow scale. */
  public double getArrowScale() {
    return mapTab.arrowScale;
  }

  /** Return the current value for the arrow density. */
  public double getArrowDensity() {
    return mapTab.arrowDensity;
  }

  /** Return the current vector component to display in the time/profile plot. */
  public int getVectorComponent() {
    // Only the primary selector has a time-series tab, so the secondary always reports MAGNITUDE.
    if (tsTab == null) return MAGNITUDE;
    return tsTab.vectComponent;
  }

  /** Property state listener. */
  public void propertyChange(PropertyChangeEvent pce) {
    // Property names other than the five below are ignored. Each new value must have the type it
    // is cast to: AxisExtent, double[], Boolean or Double.
    String pName = pce.getPropertyName();
    if (pName.equals("grid.scalar.colour.extent")) {
      AxisExtent ae = (AxisExtent) pce.getNewValue();
      mapTab.colourLower = ae.getLower();
      mapTab.colourUpper = ae.getUpper();
      updateTabs();
    } else if (pName.equals("grid.scalar.contour.levels")) {
      mapTab.clevels = (double[]) pce.getNewValue();
      updateTabs();
    } else if (pName.equals("grid.scalar.auto.scaling")) {
      mapTab.scalarAutoScale = ((Boolean) pce.getNewValue()).booleanValue();
      updateTabs();
    } else if (pName.equals("grid.vector.arrow.scale")) {
      mapTab.arrowScale = ((Double) pce.getNewValue()).doubleValue();
      updateTabs();
    } else if (pName.equals("grid.vector.arrow.density")) {
      mapTab.arrowDensity = ((Double) pce.getNewValue()).doubleValue();
      updateTabs();
    }
  }

  /** Code to handle state change listeners. */
  public void addChangeListener(ChangeListener cl) {
    if (listeners == null) listeners = new Vector();
    listeners.addElement(cl);
  }

  /** Code to handle state change listeners. */
  public void removeChangeListener(ChangeListener cl) {
    if (listeners == null) return;
    listeners.removeElement(cl);
  }

  /** Update the change listeners. */
  protected void notifyStateChanged() {
    // The copy is taken under the lock so that a listener may add or remove listeners from
    // stateChanged without disturbing this pass. Such changes take effect from the next
    // notification.
    Vector<ChangeListener> tl = null;
    synchronized (this) {
      if (listeners == null) return;
      tl = (Vector<ChangeListener>) listeners.clone();
    }
    ChangeEvent ce = new ChangeEvent(this);
    for (int i = 0; i < tl.size(); i++)
      tl.elementAt(i).stateChanged(ce);
  }

  /** Method called to add/remove display pane of widget. */
  protected synchronized void updateTabs() {
    // With no variable ("None" or an empty list), both tabs are removed. Tabs are looked up by
    // title, so these titles must match the ones used in addTab.
    VariableInfo vi = getVariable();
    if (vi == null) {
      if (tabPane.indexOfTab("Map") >= 0)
	tabPane.remove(mapTab);
      if (tabPane.indexOfTab("Time/Prof.") >= 0)
	tabPane.remove(tsTab);
    } else {
      // check if the map tab is there or not
      if (tabPane.indexOfTab("Map") < 0)
	tabPane.addTab("Map", mapTab);
      // check if the time series pane is visible or not
      if (isPrimary && tabPane.indexOfTab("Time/Prof.") < 0)
	tabPane.addTab("Time/Prof.", tsTab);
      mapTab.updateSettings();
      if (tsTab != null)
	tsTab.updateSettings();
    }
  }

  /** Panel class for setting up grid-display properties. */
  static public class MapTab extends JPanel {
    /** Current scalar limits on colour axis. */
    public double colourLower = -1.0,
      colourUpper = 1.0;
    /** Current scalar colour table display flag. */
    public boolean colourInverted = false;
    /** Current name of scalar colour table. */
    public String colourTableName = "Purple to Red";
    /** Flag indicating that the scalar scale is auto-scaled. */
    public boolean scalarAutoScale = true;
    /** Flag indicating that the scalar is to be contoured. */
    public boolean scalarContoured = false;
    /** Current contour levels for scalars. */
    public double[] clevels = new double[] {colourLower, colourUpper};
    /** Current scale of arrows */
    public double arrowScale = 30.0;
    /** Arrow density */
    public double arrowDensity = 20.0;
    /** Last variable info. used to define instance wrt. */
    private VariableInfo lastVi = null;
    /** Last panel constructed. */
    private JPanel lastPanel = null;
    /** Reference back to the variable selector for this panel. */
    private final VariableSelector selector;
    /** Construct map tab instance wrt. the given variable selector. */
    public MapTab(VariableSelector selector) {
      this.selector = selector;
      setToolTipText("Map display properties.");
      setLayout(new GridBagLayout());
      lastVi = null;
      // default setting for scalar contouring
      scalarContoured = !selector.isPrimary;
    }
    /** Code to update tab wrt. new settings. */
    public void updateSettings() {
      VariableInfo vi = selector.getVariable();
      if (vi == null) {
	setBorder(null);
	removeAll();
	return;
      }
      // This is the number of dimensions shown in the border title. For example, a variable with
      // two dims gives "2D colour image", and a null dims array gives "0D".
      int dim = (vi.dims != null ? vi.dims.length : 0);
      // The panel is refreshed in place only for the same VariableInfo object, compared by
      // reference. Any other selection rebuilds it.
      if ((vi == lastVi) && (lastPanel != null)) {
	if (lastPanel instanceof ColourImagePanel) {
	  ColourImagePanel cip = (ColourImagePanel) lastPanel;
	  cip.updateSettings();
	} else if (lastPanel instanceof ContourPanel) {
	  ContourPanel cp = (ContourPanel) lastPanel;
	  cp.updateSettings();
	} else if (lastPanel instanceof VectorPanel) {
	  VectorPanel vp = (VectorPanel) lastPanel;
	  vp.updateSettings();
	}
      } else {
	removeAll();
	// Primary scalars get a colour image panel, secondary scalars get a contour panel, and vectors
	// get a vector panel in either selector.
	if (selector.isScalar()) {
	  if (selector.isPrimary) {
	    setBorder(BorderFactory.
		      createTitledBorder(dim+"D colour image"));
	    lastPanel = new ColourImagePanel(selector);
	  } else {
	    setBorder(BorderFactory.
		      createTitledBorder(dim+"D contours"));
	    lastPanel = new ContourPanel(selector);
	  }
	} else {
	  setBorder(BorderFactory.
		    createTitledBorder(dim+"D vector"));
	  lastPanel = new VectorPanel(selector);
	}
	add(lastPanel, new GridBagConstraints());
      }
      revalidate();
      lastVi = vi;
    }
  }
  
  /** Colour image panel. */
  static protected class ColourImagePanel extends JPanel
    implements ActionListener {
      /** Text fields for editing the lower/upper extent of the data */
      private JTextField lowerTF = null, upperTF = null;
      /** Auto-scaling check box */
      private JCheckBox autoScale = null;
      /** Colour table selection box. */
      private JComboBox ctCB = null;
      /** Current scalar colour table display flag. */
      private JCheckBox inverted = null;
      /** Reference back to the variable selector for this panel. */
      private final VariableSelector selector;
      public ColourImagePanel(VariableSelector selector) {
	this.selector = selector;
	GridBagConstraints gbc = new GridBagConstraints();
	setLayout(new GridBagLayout());
	gbc.anchor = GridBagConstraints.NORTH;
	// lower text box
	gbc.gridx = 0;
	gbc.gridy = 0;
	add(new JLabel("Lower"), gbc);
	gbc.gridy = 1;
	add(new JLabel("Upper"), gbc);
	// text fields
	gbc.fill = GridBagConstraints.BOTH;
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	gbc.gridx = 1;
	gbc.gridy = 0;
	gbc.weightx = 1.0;
	lowerTF = new JTextField(Formatting.convert(selector.mapTab.colourLower),
				 7);
	lowerTF.setActionCommand("colour_lower");
	lowerTF.addActionListener(this);
	add(lowerTF, gbc);
	gbc.gridy = 1;
	upperTF = new JTextField(Formatting.convert(selector.mapTab.colourUpper),
				 7);
	upperTF.setActionCommand("colour_upper");
	upperTF.addActionListener(this);
	add(upperTF, gbc);
	gbc.weightx = 0.0;
	// auto-scale
	gbc.gridy = 2;
	autoScale = new JCheckBox("auto scaling",
					  selector.mapTab.scalarAutoScale);
	autoScale.setActionCommand("auto_scale");
	autoScale.addActionListener(this);
	autoScale.setToolTipText("Enable/disable auto-scaling");
	add(autoScale, gbc);
	// colour table panel with a colour table selection box
	// and an inversion check box
	JPanel ctPane = new JPanel(new GridBagLayout());
	ctPane.setBorder(BorderFactory.
			 createTitledBorder("Colour table"));
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.gridwidth = 2;
	gbc.weightx = 1.0;
	gbc.weighty = 1.0;
	// make the colour table choice box
	ctCB = new JComboBox();
	String[] ctNames = ColourTable.getColourTableNames();
	// A null list of table names leaves the box empty.
	for (int i = 0; (ctNames != null) && (i < ctNames.length); i++)
	  ctCB.addItem(ctNames[i]);
	// The initial selection is made before the listener is attached, so building the panel does
	// not report a change.
	ctCB.setSelectedItem(selector.mapTab.colourTableName);
	ctCB.setActionCommand("colour_tables");
	ctCB.addActionListener(this);
	ctCB.setToolTipText("Select a colour table.");
	ctPane.add(ctCB, gbc);
	gbc.gridx = 0;
	gbc.gridwidth = 1;
	gbc.weightx = 1.0;
	gbc.gridy = 1;
	// option buttons for colour scale definition
	inverted = new JCheckBox("reverse",
				       selector.mapTab.colourInverted);
	inverted.setActionCommand("colour_inverted");
	inverted.addActionListener(this);
	inverted.setToolTipText("Reverse the colour table.");
	ctPane.add(inverted, gbc);
	gbc.gridx = 0;
	gbc.gridy = 3;
	gbc.gridwidth = 2;
	add(ctPane, gbc);
      }
      /** Code to update tab wrt. new settings. */
      public void updateSettings() {
	lowerTF.setText(Formatting.convert(selector.mapTab.colourLower));
	upperTF.setText(Formatting.convert(selector.mapTab.colourUpper));
	// Check boxes and text fields fire no ActionEvent when set from code, so refreshing them from
	// mapTab does not loop back into actionPerformed.
	autoScale.setSelected(selector.mapTab.scalarAutoScale);
	ctCB.setSelectedItem(selector.mapTab.colourTableName);
	inverted.setSelected(selector.mapTab.colourInverted);
      }
      /** Public handling of any actions. */
      public void actionPerformed(ActionEvent ae) {
	String comm = ae.getActionCommand();
	if (comm.equals("colour_lower") ||
	    comm.equals("colour_upper")) {
	  try {
	    // Pressing Enter in either field reads both fields. If the upper value fails to parse,
	    // colourLower has already been changed, but auto scaling stays as it was and listeners are
	    // not notified.
	    selector.mapTab.colourLower =
	      Double.valueOf(lowerTF.getText()).doubleValue();
	    selector.mapTab.colourUpper =
	      Double.valueOf(upperTF.getText()).doubleValue();
	    // Entering explicit limits switches auto scaling off, both in the check box and in the
	    // shared flag, so the typed limits are the ones used.
	    autoScale.setSelected(false);
	    selector.mapTab.scalarAutoScale = false;
	    selector.notifyStateChanged();
	  } catch (Exception re) {
	    GUIUtilities.displayException(re);
	  }
	} else if (comm.equals("auto_scale")) {
	  selector.mapTab.scalarAutoScale = autoScale.isSelected();
	  selector.notifyStateChanged();
	} else if (comm.equals("colour_tables")) {
	  selector.mapTab.colourTableName = (String) ctCB.getSelectedItem();
	  selector.notifyStateChanged();
	} else if (comm.equals("colour_inverted")) {
	  selector.mapTab.colourInverted = inverted.isSelected();
	  selector.notifyStateChanged();
	}
      }
    }

  /** Contour specification panel. */
  static public class ContourPanel extends JPanel
    implements ActionListener {
      /** Contour levels text label. */
      private JTextField contourLevels = null;
      /** Auto-scaling check box */
      private JCheckBox autoScale = null;
      /** Reference back to the variable selector for this panel. */
      private final VariableSelector selector;
      /** Construct contouring panel wrt. the selector's current levels. */
      public ContourPanel(VariableSelector selector) {
	this.selector = selector;
	GridBagLayout gbl = new GridBagLayout();
	GridBagConstraints gbc = new GridBagConstraints();
	setLayout(gbl);
	gbc.anchor = GridBagConstraints.NORTH;
	// first column with labels
	gbc.gridx = 0;
	gbc.gridy = 0;
	add(new JLabel("Levels"), gbc);
	// text fields
	gbc.fill = GridBagConstraints.BOTH;
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	gbc.gridx = 1;
	gbc.gridy = 0;
	gbc.weightx = 1.0;
	contourLevels =
	  new JTextField(encodeContourLevels(selector.mapTab.clevels), 7);
	contourLevels.setActionCommand("contour_levels");
	contourLevels.addActionListener(this);
	add(contourLevels, gbc);
	gbc.weightx = 0.0;
	// auto-scale
	gbc.gridy = 1;
	autoScale = new JCheckBox("auto scaling",
					  selector.mapTab.scalarAutoScale);
	autoScale.setActionCommand("auto_scale");
	autoScale.addActionListener(this);
	autoScale.setToolTipText("Enable/disable auto-scaling");
	add(autoScale, gbc);
      }
      /** Code to update tab wrt. new settings. */
      public void updateSettings() {
	contourLevels.
	  setText(encodeContourLevels(selector.mapTab.clevels));
	autoScale.setSelected(selector.mapTab.scalarAutoScale);
      }
      /** Public handling of any actions. */
      public void actionPerformed(ActionEvent ae) {
	String comm = ae.getActionCommand();
	if (comm.equals("contour_levels")) {
	  try {
	    // decodeContourLevels reports its own errors and returns null rather than throwing. Bad
	    // input therefore changes nothing.
	    double[] levels = decodeContourLevels(contourLevels.getText());
	    if (levels == null) return;
	    selector.mapTab.clevels = levels;
	    autoScale.setSelected(false);
	    selector.mapTab.scalarAutoScale = false;
	    selector.notifyStateChanged();
	  } catch (Exception re) {
	    GUIUtilities.displayException(re);
	  }
	} else if (comm.equals("auto_scale")) {
	  selector.mapTab.scalarAutoScale = autoScale.isSelected();
	  selector.notifyStateChanged();
	}
      }
      /** Encode contour levels wrt. a string format. This involves replacing
	  areas with equal steps between contours into the format:
	     s:d:l
	  where s is the start of a region with equal steps, d is the
	  size of the step, l is the last contour level. If a start
	  level is not a start of an equal step region, then we just
	  use that level. For example:
	     0,5,10,20,30,40,50,80
	  becomes
	     0:5:10,20:10:50,80 */
      public String encodeContourLevels(double[] l) {
	String str = "";
	// A null or empty array encodes as the empty string.
	if (l != null) {
	  int start = 0;
	  boolean found = false;
	  while (start < l.length) {
	    // find the length of a number range with equal steps,
	    // search starting from the current start (if it is
	    // empty, then it is just a single contour level and
	    // we print out only a single element from the list
	    // of contour levels).
	    int end = findEqualSteps(l, start);
	    // add on a comma spacer (if appropriate)
	    if (found) str += ",";
	    found = true;
	    // check to see if we've found any equal step size
	    if (end < start) {
	      str += Formatting.convert(l[start]);
	      start++;
	    } else {
	      // This is the average step over the run. For example, levels 20,30,40,50 from index 3 to
	      // 6 give (50-20)/(6-3) = 10, written "20:10:50". Steps that only agree within 1e-4 are
	      // written as this average.
	      double step = (l[end]-l[start])/(end-start);
	      str += Formatting.convert(l[start])+":"+
		Formatting.convert(step)+":"+
		Formatting.convert(l[end]);
	      start = end+1;
	    }
	  }
	}
	return str;
      }
      /** Decode contour levels from the given string. This can be either
	  a single level (parsable into a numeric) or ranges of values
	  separable by commas (where each element of range described
	  contour extents are given by the pattern: a:d:b, where:
	    a -> start of range
	       d -> step size
	       b -> last contour value
	  Cumulative ranges are included together. */
      public double[] decodeContourLevels(String str) {
	// This returns null both for an empty result and when any part fails to parse. The message is
	// shown here and the exception is not passed on. Example: "0:5:10,20:10:50,80" gives
	// 0,5,10,20,30,40,50,80.
	double[] clevels = null;
	try {
	  // split the intervals according to ",", each part is
	  // either a range of values or it is a single value
	  String[] part = StringSupport.split(str, ",", 100);
	  Vector tv = new Vector();
	  for (int i = 0; i < part.length; i++) {
	    // check to see if this is a range
	    String[] s = StringSupport.split(part[i], ":", 3);
	    if ((s != null) && (s.length == 3)) {
	      double start = Double.valueOf(s[0]).doubleValue();
	      double step = Double.valueOf(s[1]).doubleValue();
	      double end = Double.valueOf(s[2]).doubleValue();
	      // A step that does not rise never reaches the end, so it is refused like a bad number.
	      if (!(step > 0)) throw new NumberFormatException("step " + s[1]);
	      // the start level is always included
	      double l = start;
	      // The start level is added even when it already exceeds the end, so "5:1:3" yields the
	      // single level 5. Each level is the start plus a whole number of steps, and the loop stops
	      // at the first one above the end by more than rounding (a millionth of a step).
	      int n = 0;
	      do {
		tv.addElement(new Double(l));
		l = start + (++n)*step;
	      } while (l <= end + 1e-6*Math.abs(step));
	    } else {
	      // just make a single level
	      double l = Double.valueOf(part[i]).doubleValue();
	      tv.addElement(new Double(l));
	    }
	  }
	  // transfer the information
	  if (tv.size() > 0) {
	    clevels = new double[tv.size()];
	    for (int i = 0; i < tv.size(); i++)
	      clevels[i] = ((Double) tv.elementAt(i)).doubleValue();
	  }
	} catch (Exception e) {
	  GUIUtilities.
	    displayMessage("Contour levels ("+str+") incorrectly specified");
	}
	return clevels;
      }
      /** Find the end of a run of at least two equal steps beginning
	  from start. Return the end index, or -1 if there is none. */
      protected int findEqualSteps(double[] l, int start) {
	// A run needs at least three levels, which means two equal steps. For example, {0,5,10} from
	// index 0 returns 2, while {0,5} or {0,5,11} return -1, so those levels are written singly.
	if (start + 1 >= l.length) return -1;
	// compute the current size of the step between the start levels,
	// if the step size doesn't change from that size, then we keep
	// scanning upwards until we find the end point. The end point
	// is then returned
	double size = l[start+1]-l[start];
	int end = start + 1;
	while (end < l.length - 1) {
	  double nsize = l[end+1]-l[end];
	  // Steps count as equal when they differ by less than 1e-4 in absolute terms, whatever the
	  // size of the levels.
	  if (Math.abs(nsize-size) < 1e-4) end++;
	  else break;
	}
	if ((end - start) > 1) return end;
	return -1;
      }
    }

  /** Vector panel. */
  static public class VectorPanel extends JPanel
    implements ActionListener {
      /** Text fields for editing the arrow scale. */
      private JTextField scaleTF = null;
      /** Text fields for editing the arrow density. */
      private JTextField densityTF = null;
      /** Reference back to the variable selector for this panel. */
      private final VariableSelector selector;
      public VectorPanel(VariableSelector selector) {
	this.selector = selector;
	GridBagLayout gbl = new GridBagLayout();
	GridBagConstraints gbc = new GridBagConstraints();
	setLayout(gbl);
	// scale text box
	gbc.anchor = GridBagConstraints.NORTH;
	gbc.gridx = 0;
	gbc.gridy = 0;
	add(new JLabel("Arrow scale"), gbc);
	gbc.gridy = 1;
	add(new JLabel("Arrow density"), gbc);
	// text fields
	gbc.fill = GridBagConstraints.BOTH;
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	gbc.gridx = 1;
	gbc.gridy = 0;
	gbc.weightx = 1.0;
	scaleTF = new JTextField(Formatting.convert(selector.mapTab.arrowScale), 3);
	scaleTF.setActionCommand("arrow_scale");
	scaleTF.addActionListener(this);
	add(scaleTF, gbc);
	gbc.gridy = 1;
	densityTF =
	  new JTextField(Formatting.convert(selector.mapTab.arrowDensity), 3);
	densityTF.setActionCommand("arrow_density");
	densityTF.addActionListener(this);
	add(densityTF, gbc);
      }
      /** Code to update tab wrt. new settings. */
      public void updateSettings() {
	scaleTF.setText(Formatting.convert(selector.mapTab.arrowScale));
	densityTF.setText(Formatting.convert(selector.mapTab.arrowDensity));
      }
      /** Public handling of any actions. */
      public void actionPerformed(ActionEvent ae) {
	String comm = ae.getActionCommand();
	try {
	  if (comm.equals("arrow_scale")) {
	    // Values are stored as parsed. A parse failure leaves the stored value unchanged and is
	    // shown to the user.
	    selector.mapTab.arrowScale =
	      Double.valueOf(scaleTF.getText()).doubleValue();
	    selector.notifyStateChanged();
	  } else if (comm.equals("arrow_density")) {
	    selector.mapTab.arrowDensity =
	      Double.valueOf(densityTF.getText()).doubleValue();
	    selector.notifyStateChanged();
	  }
	} catch (Exception re) {
	  GUIUtilities.displayException(re);
	}
      }
    }
   
  /** Panel for setting up time-series and/or profile properties. */
  static public class TimeSeriesTab extends JPanel {
    /** Current vector component for display */
    public int vectComponent = MAGNITUDE;
    /** Last variable info. used to define instance wrt. */
    private VariableInfo lastVi = null;
    /** Last panel constructed. */
    private TimeSeriesPanel lastPanel = null;
    /** Reference back to the variable selector for this panel. */
    private final VariableSelector selector;
    /** Construct time-series tab instance wrt. the given variable selector. */
    public TimeSeriesTab(VariableSelector selector) {
      this.selector = selector;
      setToolTipText("Time-series and/or Profile display properties.");
      setLayout(new GridBagLayout());
    }
    /** Code to update tab wrt. new settings. */
    public void updateSettings() {
      VariableInfo vi = selector.getVariable();
      if (vi == null) {
	setBorder(null);
	removeAll();
	return;
      }
      int dim = (vi.dims != null ? vi.dims.length : 0);
      if ((vi == lastVi) && (lastPanel != null)) {
	lastPanel.updateSettings();
      } else {
	GridBagConstraints gbc = new GridBagConstraints();
	removeAll();
	if (selector.isScalar()) {
	  lastPanel = new TimeSeriesPanel(selector, false);
	  setBorder(BorderFactory.
		    createTitledBorder(dim+"D scalar"));
	} else {
	  lastPanel = new TimeSeriesPanel(selector, true);
	  setBorder(BorderFactory.
		    createTitledBorder(dim+"D vector"));
	}
	add(lastPanel, gbc);
      }
      revalidate();
    }
  }

  /** Time series panel. */
  static public class TimeSeriesPanel extends JPanel
    implements ActionListener {
      /** Flag indicating this contains a vector field */
      private boolean isVector = false;
      /** Button for displaying the east component of a vector field */
      private JRadioButton eastRB = null;
      /** Button for displaying the north component of a vector field */
      private JRadioButton northRB = null;
      /** Button for displaying the magnitude of a vector field */
      private JRadioButton magRB = null;
      /** Button for displaying the direction of a vector field */
      private JRadioButton dirRB = null;
      /** Reference back to the variable selector for this panel. */
      private final VariableSelector selector;
      public TimeSeriesPanel(VariableSelector selector, boolean isVector) {
	this.selector = selector;
	GridBagLayout gbl = new GridBagLayout();
	GridBagConstraints gbc = new GridBagConstraints();
	setLayout(gbl);
	this.isVector = isVector;
	// Scalar variables get an empty panel; only vectors have component choices. The buttons read
	// selector.tsTab, which exists only for the primary and is assigned before its updateSettings
	// builds this panel.
	if (isVector) {
	  ButtonGroup bg = new ButtonGroup();
	  JPanel pane = new JPanel(new GridLayout(4, 1));
	  // setup the vector component buttons
	  eastRB = new JRadioButton("East component",
						selector.tsTab.vectComponent == EAST_COMPONENT);
	  eastRB.setActionCommand("east");
	  eastRB.addActionListener(this);
	  eastRB.setToolTipText("Display easterly component of vector.");
	  bg.add(eastRB);
	  pane.add(eastRB);
	  northRB = new JRadioButton("North component",
						 selector.tsTab.vectComponent == NORTH_COMPONENT);
	  northRB.setActionCommand("north");
	  northRB.addActionListener(this);
	  northRB.setToolTipText("Display northerly component of vector.");
	  bg.add(northRB);
	  pane.add(northRB);
	  magRB = new JRadioButton("Magnitude",
						selector.tsTab.vectComponent == MAGNITUDE);
	  magRB.setActionCommand("magnitude");
	  magRB.addActionListener(this);
	  magRB.setToolTipText("Display speed/magnitude.");
	  bg.add(magRB);
	  pane.add(magRB);
	  dirRB = new JRadioButton("Direction",
						selector.tsTab.vectComponent == DIRECTION);
	  dirRB.setActionCommand("direction");
	  dirRB.addActionListener(this);
	  dirRB.setToolTipText("Display north relative direction.");
	  bg.add(dirRB);
	  pane.add(dirRB);
	  gbc.weightx = 0.0;
	  gbc.gridy = 0;
	  add(pane, gbc);
	}
      }
      /** Code to update tab wrt. new settings. */
      public void updateSettings() {
	if (isVector) {
	  eastRB.setSelected(selector.tsTab.vectComponent == EAST_COMPONENT);
	  northRB.setSelected(selector.tsTab.vectComponent == NORTH_COMPONENT);
	  magRB.setSelected(selector.tsTab.vectComponent == MAGNITUDE);
	  dirRB.setSelected(selector.tsTab.vectComponent == DIRECTION);
	}
      }
      /** Public handling of any actions. */
      public void actionPerformed(ActionEvent ae) {
	String comm = ae.getActionCommand();
	if (comm.equals("east")) {
	  // The handler acts only when the button ends up selected.
	  if (eastRB.isSelected()) {
	    selector.tsTab.vectComponent = EAST_COMPONENT;
	    northRB.setSelected(false);
	    magRB.setSelected(false);
	    dirRB.setSelected(false);
	    repaint();
	    selector.notifyStateChanged();
	  }
	} else if (comm.equals("north")) {
	  if (northRB.isSelected()) {
	    selector.tsTab.vectComponent = NORTH_COMPONENT;
	    eastRB.setSelected(false);
	    magRB.setSelected(false);
	    dirRB.setSelected(false);
	    repaint();
	    selector.notifyStateChanged();
	  }
	} else if (comm.equals("magnitude")) {
	  if (magRB.isSelected()) {
	    selector.tsTab.vectComponent = MAGNITUDE;
	    eastRB.setSelected(false);
	    northRB.setSelected(false);
	    dirRB.setSelected(false);
	    repaint();
	    selector.notifyStateChanged();
	  }
	} else if (comm.equals("direction")) {
	  if (dirRB.isSelected()) {
	    selector.tsTab.vectComponent = DIRECTION;
	    eastRB.setSelected(false);
	    northRB.setSelected(false);
	    magRB.setSelected(false);
	    repaint();
	    selector.notifyStateChanged();
	  }
	}
      }
    }
}
