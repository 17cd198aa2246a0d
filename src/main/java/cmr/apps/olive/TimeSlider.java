package cmr.apps.olive;

import cmr.lib.util.IntegerSpinner;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

//**********************************************************************************************
// Class TimeSlider.java
//
// Selects across records for a single layer.
//**********************************************************************************************
   
public class TimeSlider extends JPanel implements javax.swing.event.ChangeListener
{
  /**
   * The accessor is only read for the record count, which is re-queried on every change so the
   * range follows the data.
   */
  private SpaceTimeDataAccessor stda;			// Access to any data in this map panel
  private TSAxis timeAxis = null;

  private JSlider   slider;					// The slider positioned alongside the map
  private IntegerSpinner spinner;				// Numeric entry for record
  
  /**
   * Stays null until the first listener is added, so notifyStateChanged returns at once before
   * then.
   */
  protected java.util.Vector listeners = null;	// Listeners who need to be informed of updates
  
// ===================================== Constructor ==========================================

  public TimeSlider(SpaceTimeDataAccessor stda, TSAxis axis)
  { this.stda = stda;
  	this.timeAxis = axis;

    // A failed record count gives 0 records; the maximum is kept at 0, since the JSlider range
    // model rejects a maximum below the initial value 0.
    int maximumRecord = Math.max(numberRecords() - 1, 0);
    int initialValue  = 0; 
    
    slider  = new JSlider(JSlider.HORIZONTAL, 0, maximumRecord, initialValue);
  	slider.setMajorTickSpacing(1);
  	slider.setSnapToTicks(true);
  	slider.setPaintTicks(true);
  	slider.setToolTipText("Drag slider to set new (time) record.");
    
    spinner = new IntegerSpinner(initialValue, 4,
    	"Enter (time) record between 0 and " + maximumRecord + ". Press 'enter' commits the change.");
    spinner.setMinimumValue(0);
    spinner.setMaximumValue(maximumRecord);

// Arrange the slider for the time record control on a single line

    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints gc = new GridBagConstraints();
    setLayout(layout);

    gc.gridx  = 0; gc.gridy = 0;				// Label on a single line
    gc.gridwidth = 1;
    gc.weightx = 0.0; gc.anchor = GridBagConstraints.WEST; gc.fill = GridBagConstraints.HORIZONTAL;
    add(new JLabel("Record"), gc);

    gc.gridx = 1; gc.fill = GridBagConstraints.HORIZONTAL;
    add(spinner, gc);
    gc.gridx = 2; gc.weightx = 1.0; gc.gridwidth = GridBagConstraints.REMAINDER;
    add(slider, gc);
    
    slider.addChangeListener(this);				// Set up the inter-actions between the widgets
    spinner.addChangeListener(this);
    
	// Runs after both widgets are wired so they start in step; no outside listener can be
	// registered yet, so nothing is notified.
	setRecord(initialValue);
  }
  
// ========================================= Methods ==========================================

  // Set this record current.
  
  public synchronized void setRecord(int record)
  { int currentMaximumRecord = Math.max(numberRecords() - 1, 0);
  
  // Adjust the range in the slider if the number of records has changed

    if (slider.getMaximum() != currentMaximumRecord)
    { slider.setMaximum(currentMaximumRecord);
   	  spinner.setMaximumValue(currentMaximumRecord);
    }
    
  // Change the slider position and value

    if (slider.getValue() != record) slider.setValue(record);
    // The guard above ends the feedback loop: slider.setValue fires stateChanged, which re-enters
    // setRecord with the same value and then skips setValue.
    spinner.setValue(record);

    // Fires on every change, including while the slider is still being dragged; listeners can
    // check isAdjusting() to wait for it to settle.
    notifyStateChanged();		// Ensure any listeners are notified
  }

  /** Get the currently selected record for display.
  */
  public synchronized int getRecord()
  { return slider.getValue(); }

  /** Find whether the user is currently adjusting the record.
  */
  public synchronized boolean isAdjusting()
  { return slider.getValueIsAdjusting(); }

  
  public synchronized void stepRecords(int step)
  { int numberRecords = numberRecords();
    // Steps wrap around both ends: with 10 records, 0 stepped by -1 gives 9, and 9 stepped by +1
    // gives 10 % 10 = 0. With no records there is nothing to step to.
    if (numberRecords == 0) return;
    int newRecord = slider.getValue() + step;
    
  	while (newRecord < 0) newRecord = newRecord + numberRecords;
    setRecord(newRecord % numberRecords);
  }
  

// ============== Listeners =========
//
// TimeSlider needs to notify any listeners of slider events. The TimeSlider have three states:
//
//	1. the record spinner has changed;
//	2. the slider has changed, the slider might still be adjusting;
//	3. the TimeSlider has changed and is ready to be used.
//
// Whenever either the spinner or the slider changes values, the TimeSlider must update the display
// and also inform its listeners. The TimeSlider itself can only be consistent once the slider has
// settled. This way the listeners can sort through the changes and react in the appropriate manner.
  
  /** Add a listener wanting to be notified of changes in the TimeSlider state.
  */
  public void addChangeListener(javax.swing.event.ChangeListener l)
  { if (listeners == null) listeners = new java.util.Vector();
    listeners.addElement(l);
  }

  
  /** Remove a listener from the list of those wanting state changes.
  */
  public void removeChangeListener(javax.swing.event.ChangeListener l)
  { if (listeners == null) return;
    listeners.removeElement(l);
  }

   
  /** Inform any listeners registered with this slider that the selected record has been set.
  */
  protected void notifyStateChanged()
  { java.util.Vector notifyList;
    
    // The list is copied under the lock so listeners run outside it and may add or remove
    // themselves during notification.
    synchronized(this) 
 	{ if (listeners == null) return;
      notifyList = (java.util.Vector)listeners.clone();
	}

    // One event object is shared by every listener in this round.
    ChangeEvent e = new javax.swing.event.ChangeEvent(this);
    
    for (int n=0; n<notifyList.size(); n++)		// For each registered listener
    { javax.swing.event.ChangeListener l = (javax.swing.event.ChangeListener)notifyList.elementAt(n);
      l.stateChanged(e);
    }
  }
  

  /** Find out whether the slider or the spinner has changed. This will occur furing adjustment of the
  	slider. Either a change in the position of the slider, or a tabbing out of the spinner widget
  	means that the state has changed and the listeners should be notified.
  	</P>
  */
  public void stateChanged(javax.swing.event.ChangeEvent e)
  { Object source = e.getSource();
  
  // Locate the values from the widget that changed and update the display.
  
    if (source instanceof JSlider)
    { JSlider slider = (JSlider)source;
      spinner.setValue(slider.getValue());
      // The spinner is synced here as well as in setRecord, so the typed value tracks the drag.
      setRecord(slider.getValue());
    }
    
    else if (source instanceof IntegerSpinner)
    { IntegerSpinner spinner = (IntegerSpinner)source;
      setRecord(spinner.getValue());
    }
  }

  
  /**
   * After showing the error this reports zero records, so callers treat a failed read as empty
   * data.
   */
  private int numberRecords()
  { try { return stda.numberRecords(); }
    catch (cmr.lib.data.DataException e)
    { cmr.lib.util.GUIUtilities.displayException(e); }
    return 0;
  }
  
}
