package cmr.apps.olive;

import cmr.lib.util.DoubleSpinner;
import cmr.lib.util.GUIUtilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A control panel for animating or "playing" certain functions.
 */
public class Animator extends JPanel implements ActionListener, ChangeListener {
    protected JToggleButton forwards;
    protected JToggleButton backwards;
    protected JToggleButton stop;
    protected JComboBox selector;
    protected DoubleSpinner spinner;
    /**
     * Created on the first addChangeListener call; while it is null, notifyStateChanged returns
     * without building an event.
     */
    protected Vector listeners = null;
    /**
     * True only while a timer tick is notifying listeners, so a resume() call made from a listener
     * during that tick does not restart the timer.
     */
    protected boolean updateInProgress = false;
    protected Timer timer;

    /**
     * Creates an Animator control with the given delay (in seconds).
     */
    public Animator(double seconds) {
        // Create the timer.
        timer = new Timer((int)(seconds*1000), this);
        // Create each button.
        stop = new JToggleButton(GUIUtilities.getImageIcon("pause.gif",
          "Pause"), true);
        // The pause button starts selected and the timer is not started here, so nothing animates
        // until a direction button is pressed.
        stop.addActionListener(this);
        stop.setActionCommand("stop");
        stop.setMargin(new Insets(0, 0, 0, 0));
        stop.setToolTipText("Suspend the animation");
        backwards = new JToggleButton(GUIUtilities.getImageIcon("left.gif",
          "Play backwards"));
        backwards.addActionListener(this);
        backwards.setActionCommand("backwards");
        backwards.setMargin(new Insets(0, 0, 0, 0));
        backwards.setToolTipText("Play the animation backwards.");
        forwards = new JToggleButton(GUIUtilities.getImageIcon("right.gif",
          "Play forwards"));
        forwards.addActionListener(this);
        forwards.setActionCommand("forwards");
        forwards.setMargin(new Insets(0, 0, 0, 0));
        forwards.setToolTipText("Play the animation forwards.");
        // Create the axis selector.
        selector = new JComboBox();
        selector.addItem("Record");
        selector.addItem("Layer");
        selector.setToolTipText("Selects whether to animate along records"+
          " or layers.");
        // Create the spinner.
        spinner = new DoubleSpinner(seconds, 3, "Enter minimum delay (in"+
          " seconds) between animation frames. Press 'enter' commits the"+
          " change.");
        // Zero is allowed. stateChanged turns seconds into milliseconds and casts to int, so a
        // value near the 1e8 upper bound saturates at Integer.MAX_VALUE milliseconds.
        spinner.setMinimumValue(0.0);
        spinner.setMaximumValue(1e8);
        spinner.addChangeListener(this);
        // Add the components to this container.
        GridBagLayout grid = new GridBagLayout();
        GridBagConstraints gc = new GridBagConstraints();
        setLayout(grid);
        gc.gridx = 0;
        gc.gridy = 0;
        // Only the spinner gets horizontal weight, so it takes any extra width while the selector
        // and buttons keep their preferred size.
        gc.weightx = 1.0;
        gc.weighty = 1.0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        add(spinner, gc);
        gc.gridx++;
        gc.weightx = 0.0;
        gc.weighty = 0.0;
        add(selector, gc);
        gc.gridx++;
        add(backwards, gc);
        gc.gridx++;
        add(stop, gc);
        gc.gridx++;
        add(forwards, gc);
    }
    /**
     * Returns whether or not the animator is running.
     */
    public boolean animating() {
        return forwards.isSelected() || backwards.isSelected();
    }
    /**
     * Returns the currently selected axis.
     */
    public String getAxisName() { return (String)selector.getSelectedItem(); }
    /**
     * Returns either -1, 0, or 1 reflecting the amount the main
     * control should alter the selected index.
     */
    public int getStep() {
        int retval = 0;
        if( animating() ) {
            // actionPerformed keeps at most one direction selected, so when animating and forwards
            // is not selected, the step is backwards.
            if( forwards.isSelected() ) retval = 1;
            else retval = -1;
        }
        return retval;
    }
    /**
     * Suspend the animation by stopping the timer.
     */
    public void suspend() {
        timer.stop();
    }
    /**
     * Resume the animation. Use only if the animator was
     * not previously stopped by the user.
     */
    public void resume() {
        if( !updateInProgress ) timer.restart();
    }
    /**
     * Updates the timer delay when the spinner value changes.
     */
    public void stateChanged(ChangeEvent e) {
        Object obj = e.getSource();
        int delay = -1;
        if( obj instanceof DoubleSpinner ) {
            // Seconds are truncated to whole milliseconds: 0.25 gives 250 and 0.0004 gives 0. The
            // initial delay is set as well, so the next restart waits the new delay before its
            // first tick.
            delay = (int)(1000*((DoubleSpinner)obj).getValue());
            timer.setDelay(delay);
            timer.setInitialDelay(delay);
        }
    }
    /**
     * Implements the ActionListener functionality.
     */
    public void actionPerformed(ActionEvent event) {
        // First, see if it is a timer code.
        if( event.getSource() instanceof Timer ) {
            // A tick that arrives after pause was chosen is dropped rather than advancing a frame.
            if( animating() ) {
                // The lock is held while listeners run, and the flag is cleared only after every
                // listener has returned.
                synchronized(this) {
                    updateInProgress = true;
                    notifyStateChanged();
                    updateInProgress = false;
                }
            }
        }
        else {
            // Check the command.
            String cmd = event.getActionCommand();
            // Each direction clears the other direction and pause, then restarts the timer, so the
            // first step comes one full delay after the click.
            if( cmd.equals("forwards") ) {
                forwards.setSelected(true);
                backwards.setSelected(false);
                stop.setSelected(!forwards.isSelected());
                if( forwards.isSelected() ) resume();
            }
            else if( cmd.equals("backwards") ) {
                backwards.setSelected(true);
                forwards.setSelected(false);
                stop.setSelected(!backwards.isSelected());
                if( backwards.isSelected() ) resume();
            }
            else if( cmd.equals("stop") ) {
                // A click on the already selected pause button toggles it off before this listener
                // runs, so it is forced back on here.
                forwards.setSelected(false);
                backwards.setSelected(false);
                stop.setSelected(true);
            }
            // Pause is the only command that leaves pause selected, so the timer is stopped only
            // on pause. An unknown command changes no button.
            if( stop.isSelected() ) suspend();
        }
    }
    /**
     * Allows other listeners to be notified of this control's state change.
     */
    public void addChangeListener(ChangeListener ls) {
        if(listeners==null) listeners = new Vector();
        listeners.addElement(ls);
    }
    /**
     * Remove an already present listener from notification requests.
     */
    public void removeChangeListener(ChangeListener ls) {
        if(listeners==null) return;
        listeners.removeElement(ls);
    }
    /**
     * Notifies all change listeners.
     */
    protected void notifyStateChanged() {
        Vector v;
        synchronized(this) {
            if(listeners==null) return;
            // The list is copied under the lock, so a listener may add or remove listeners during
            // notification without affecting this loop.
            v = (Vector)listeners.clone();
        }
        ChangeEvent e = new ChangeEvent(this);
        for(int i=0; i<v.size(); i++) {
            ChangeListener ls = (ChangeListener)v.elementAt(i);
            ls.stateChanged(e);
        }
    }
}
