package cmr.apps.olive;

import cmr.lib.containers.VariableInfo;
import cmr.lib.data.DataException;
import cmr.lib.util.GUIUtilities;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel containing two variable selectors, a primary and an overlay 
 * variable, as well as an area for displaying values at a particular
 * region.
 */
public class DataSelectionPanel extends JPanel implements ChangeListener {

  /** The data being selected from. */
  protected SpaceTimeDataAccessor stda = null;

  /** Primary variable selection component. */
  VariableSelector primary = null;

  /** Overlay variable selection component. */
  private VariableSelector overlay = null;

  /** Display area for text output. */
  private JTextArea textArea = null;

  /** Change event listeners. */
  protected Vector listeners = null;

  /**
   * Constructor sets up Swing components for the panel.
   */
  public DataSelectionPanel(SpaceTimeDataAccessor stda) {
    this.stda = stda;

    VariableInfo[] varInfo = getValidDataVariables(stda);

    // Setup widgetry:
    GridBagLayout gbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    setLayout(gbag);

    // The primary variable select component:
    primary = new VariableSelector(stda, this, varInfo, true);
    primary.addChangeListener(this);

    // The overlay  variable select component:
    // Create an anonymous class that just has the preferred and minimum
    // size methods overridden; then all the rest of the code is recycled:
    overlay = new VariableSelector(stda, this, varInfo, false) {
      public Dimension getMinimumSize() {
        return DataSelectionPanel.this.primary.getMinimumSize();
      }

      public Dimension getPreferredSize() {
        return DataSelectionPanel.this.primary.getPreferredSize();
      }
    };
    overlay.addChangeListener(this);

    // Put them on a tabbed panel with descriptive titles:
    JTabbedPane tabPane = new JTabbedPane();
    tabPane.addTab("Primary", null, primary, "Primary display variable (always below the overlay variable)");
    tabPane.addTab("Overlay", null, overlay, "Overlay display variable (always on top of the primary variable)");
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.NORTH;
    add(tabPane, c);

    // Add probed values at a selected point:
    c.gridx = 0;
    c.gridy = 1;
    c.weightx = 0.0;
    // The tab pane gets no vertical weight, so the text area takes all remaining vertical space.
    c.weighty = 1.0;
    c.gridheight = GridBagConstraints.REMAINDER;
    c.fill = GridBagConstraints.BOTH;
    textArea = new JTextArea();
    textArea.setFont(GUIUtilities.standardFont(Font.PLAIN, 10));
    textArea.setLineWrap(true);
    textArea.setToolTipText("Displays values at cursor location in each display regions.");
    add(new JScrollPane(textArea), c);
  }

  //-- PUBLIC METHODS ---------------------------------------------------

  /**
   * Returns a list of VariableInfo objects corresponding to the data 
   * variables that the user can choose from to display.
   */
  public VariableInfo[] getVariables() {
    // The list is rebuilt from the accessor on every call.
    return getValidDataVariables(stda);
  }

  /** 
   * Sets the primary variable. Currently has no effect.
   */
  public void setPrimaryVariable(VariableInfo[] varInfo) {
  }

  /**
   * Gets the primary variable selector.
   */
  public VariableSelector getPrimaryVariable() {
    return primary;
  }

  /** 
   * Sets the overlay variable. Currently has no effect.
   */
  public void setOverlayVariable(VariableInfo[] varInfo) {
  } 

  /**
   * Gets the overlay variable selector.
   */
  public VariableSelector getOverlayVariable() {
    return overlay;
  }

  /**
   * Sets the string displayed in the text output area.
   */
  public void setText(String s) {
    textArea.setText(s);
  }

  //-- LISTENER METHODS --------------------------------------------------
  
  /**
   * A child VariableSelector fired this state change.
   */
  public void stateChanged(ChangeEvent e) {
    // Only events from the child selectors are passed on, and they are re-sent with this panel as
    // the source.
    if (e.getSource() instanceof VariableSelector) {
      notifyStateChanged();
    }
  }

  /** Register the specified change event listener. */
  public void addChangeListener(ChangeListener cl) {
    if (listeners == null) {
      listeners = new Vector();
    }
    // There is no duplicate check, so a listener added twice is notified twice.
    listeners.addElement(cl);
  }

  /** Unregister the specified change event listener. */
  public void removeChangeListener(ChangeListener cl) {
    if (listeners == null) return;
    // Only one occurrence of the listener is removed.
    listeners.removeElement(cl);
  }

  /**
   * Sends a change event to the registered change event listeners.
   */
  protected void notifyStateChanged() {
    Vector lcopy;
    synchronized(this) {
      if (listeners == null) return;
      // The listeners are copied under the lock, so a listener may add or remove listeners while
      // being notified.
      lcopy = (Vector) listeners.clone();
    }

    ChangeEvent e = new ChangeEvent(this);
    for (int i = 0; i < lcopy.size(); i++) {
      ((ChangeListener) lcopy.elementAt(i)).stateChanged(e);
    }
  }

  //-- PRIVATE METHODS --------------------------------------------------

  /**
   * Returns a list of VariableInfo objects corresponding to the valid data 
   * variables, sorted by descriptive name.
   */
  protected VariableInfo[] getValidDataVariables(SpaceTimeDataAccessor stda) {
    // If reading the variable names or info throws a DataException, the error is shown and callers
    // receive an empty list.
    VariableInfo vi[] = null;

    try {
      Vector v = new Vector();

      // Load all data variable names...
      String[] varNames = stda.getVariableNames();
      VariableInfo varInfo = null;

      for (int i = 0; i < varNames.length; i++) {
        // Load variable info, including Attributes. To be a valid variable it
        // cannot have a coordinate_type or cartesian_axis attribute. If it does 
        // then it describes dimensions and is not a variable that can be displayed.
        varInfo = stda.getVariableInfo(varNames[i], true);
        boolean validDataVariable = true;
        // A coordinate_type or cartesian_axis attribute marks the variable as a coordinate rather
        // than a displayable variable.
        for (int j = 0; varInfo.atts != null && j < varInfo.atts.length; j++) {
          if (varInfo.atts[j].name.equals("coordinate_type") 
            || varInfo.atts[j].name.equals("cartesian_axis")) {
            validDataVariable = false;
          }
        }
        if (validDataVariable) {
          // Must have at least two dimensions, unless the accessor is a
          // BMDataAccessor, where one dimension is enough.
          if (varInfo.dims == null) {
            validDataVariable = false;
          }
          else if (stda instanceof BMDataAccessor) {
            // BMDataAccessor variables need only one dimension; all others need at least two.
            validDataVariable = varInfo.dims.length > 0;
          }
          else {
            validDataVariable = varInfo.dims.length >= 2;
          }
        }
        if (validDataVariable) {
          v.addElement(varInfo);
        }
      }

      vi = new VariableInfo[v.size()];
      for (int i = 0; i < v.size(); i++) {
        vi[i] = (VariableInfo) v.elementAt(i);
      }

      // Sort by descriptive name:
      for (int i = 0; i < vi.length; i++) {
        for (int j = i + 1; j < vi.length; j++) {
          // Exchange sort in ascending, case-sensitive order of descName; its cost grows with the
          // square of the number of variables.
          if (vi[i].descName.compareTo(vi[j].descName) > 0) {
            VariableInfo tmpInfo = vi[j];
            vi[j] = vi[i];
            vi[i] = tmpInfo;
          }
        }
      }
    }
    catch (DataException e) {
      GUIUtilities.displayException(e);
      vi = new VariableInfo[0];
    }

    return vi;
  }
    

}
