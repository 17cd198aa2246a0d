package cmr.apps.olive;

import cmr.lib.util.IntegerSpinner;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Container object for a slider that also inludes a display of the slider 
 * value.  Note: The slider snaps to integral values.
 */
public class IndexSlider extends JPanel implements ChangeListener {
	private TSAxis timeAxis;
	private JSlider slider;
	private IntegerSpinner spinner;
	/**
	 * Highest index; the slider and spinner range over 0..lastIndex.
	 */
	private int lastIndex;
	
	protected Vector listeners=null;
	
	
	public IndexSlider(int start, int end) {
		// Establish a slider and container to hold the value
		 lastIndex = end;
		 slider = new JSlider(JSlider.HORIZONTAL,0, end, start);
		// Turn on painting of ticks.
        slider.setMajorTickSpacing(1);
        // A major tick every 1 with snapping keeps slider values integral.
        slider.setSnapToTicks(true);
        slider.setPaintTicks(true);
        
        spinner = new IntegerSpinner(start,4,"");
        spinner.setMinimumValue(0);
        spinner.setMaximumValue(end);
        GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		this.setLayout(layout);
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.weightx = 0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		this.add(spinner, constraints);
        
		constraints.gridx = 1;
		constraints.weightx = 1;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
	    this.add(slider, constraints);
        
	    // Internal listeners are attached before setIndex(start), so that call may re-enter
	    // stateChanged. No external listeners exist yet.
	    slider.addChangeListener(this);
	    spinner.addChangeListener(this);
	    setIndex(start);
	}

	/**
	 * Dynamically change the last slider value.
	 */
	public void setLastIndex(int end) {
		int index = getIndex();
		lastIndex = end;
		slider.setMaximum(end);
		spinner.setMaximumValue(end);
		
		// Clamps the current index when the range shrinks below it.
		if (index > lastIndex) 
			setIndex(lastIndex);
			
	}
	
	
	/**
	 * Set (reset) the value of the slider and the value reader widget.  
	 * Event notificaton is sent to any registered listeners when the
	 * slider value changes.
	 */
	public synchronized void setIndex(int index) {
		// Restores the maximum if it no longer matches lastIndex.
		if (slider.getMaximum() != lastIndex) {
			slider.setMaximum(lastIndex);
			spinner.setMaximumValue(lastIndex);
		}
		if (slider.getValue() != index) 
			slider.setValue(index);
		
		spinner.setValue(index);
		// Listeners are notified on every call, even when the value did not change.
		notifyStateChanged();
	}
	
	public synchronized int getIndex() {
		return slider.getValue();
	}
	
	public synchronized boolean isAdjusting() {
		return slider.getValueIsAdjusting();
	}
	
	public synchronized void stepIndex(int increment) {
		int numIndexes = lastIndex+1;
		int index = slider.getValue()+increment;
		while (index < 0) index = index+numIndexes;
		setIndex(index%numIndexes);
	}
	
	/**
	 * Add a change listener for change events.
	 */
	 
	public void addChangeListener(ChangeListener L) {
		if (listeners == null) listeners = new Vector();
		listeners.addElement(L);
	}
	
	/**
	 * Remove a change listener.
	 */
	 
	public void removeChangeListener(ChangeListener L) {
		if (listeners == null) return;
		listeners.removeElement(L);
	}
	
	/**
	 * Notify registered listening objects of a change state event on 
	 * Slider.
	 */
	 
	protected void notifyStateChanged() {
		Vector targets;
		synchronized(this) {
			if (listeners == null) return;
			// Copies under the lock so listeners run without holding it and may add or remove
			// listeners.
			targets = 	(Vector) listeners.clone();
		}
		ChangeEvent evt = new ChangeEvent(this);
		for (int i = 0;  i < targets.size(); i++) 
			((ChangeListener) targets.elementAt(i)).stateChanged(evt);
	}
	
	public void stateChanged(ChangeEvent evt) {
		Object source = evt.getSource();
		if (source instanceof JSlider) {
			JSlider slider = (JSlider) source;
			spinner.setValue(slider.getValue());
			// Both branches end in setIndex, which notifies the registered listeners.
			setIndex(slider.getValue());
		} else if (source instanceof IntegerSpinner) {
			setIndex(((IntegerSpinner)source).getValue());
		}
	}
}
