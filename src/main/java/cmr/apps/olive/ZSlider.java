package cmr.apps.olive;

import cmr.lib.geom.ZArray;
import cmr.lib.util.IntegerSpinner;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

//**********************************************************************************************
// Class ZSlider.java
//
// Collects together the slider and spinner used to control layer selection.      
//**********************************************************************************************
   
/** Collect together the slider and spinner used to control layer selection.
*/ 

public class ZSlider extends JPanel implements javax.swing.event.ChangeListener
{
  private SpaceTimeDataAccessor stda;			// Access to any data in this map panel
  private ZAxis zAxis;

  private JSlider   slider;					// The slider positioned alongside the map
  private IntegerSpinner spinner;				// Numeric entry for layer
  
  /**
   * Holds -1 until the first guessNumberLayers call.
   */
  private int numLayers = -1;					// Number of layers displayed at any one time
  protected java.util.Vector listeners = null;	// Listeners who need to be informed of updates
  
// ===================================== Constructor ==========================================

  /** Create a depth layer panel using the geometry provided.
  */
  public ZSlider(SpaceTimeDataAccessor stda, ZAxis zAxis)
  { super();
    this.stda = stda;
    this.zAxis = zAxis;
    
    int maximumLayer = guessNumberLayers() - 1;
    boolean invert = invertAxis();
    // The initial layer is the surface end: 0 when inverted, otherwise the top index.
    int initialValue = invert ? 0 : maximumLayer;
    
    slider  = new JSlider(JSlider.VERTICAL, 0, maximumLayer, initialValue);
  	slider.setMajorTickSpacing(1);
  	slider.setSnapToTicks(true);
  	slider.setPaintTicks(true);
  	slider.setInverted(invert);
  	if (invert) slider.setToolTipText("Drag slider to set new (depth) layer. Surface is at layer 0.");
  	else        slider.setToolTipText("Drag slider to set new (depth) layer. Surface is at layer " +
  	 maximumLayer + ".");
    
    // The spinner starts at the top index whatever initialValue is; setLayer at the end brings it
    // into line.
    spinner = new IntegerSpinner(maximumLayer, 3,
    	"Enter (depth) layer between 0 and " + maximumLayer + ". Press 'enter' commits the change.");
    spinner.setMinimumValue(0);
    spinner.setMaximumValue(maximumLayer);

// Arrange the slider with the layer control above it

    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints gc = new GridBagConstraints();
    setLayout(layout);

    gc.gridx  = 0; gc.gridy = 0;				// Label on a single line
    gc.fill = GridBagConstraints.HORIZONTAL;
    add(new JLabel("Layer"), gc);

    gc.gridy = 1; gc.weightx = 1.0;
    add(spinner, gc);
    gc.gridy = 2; gc.fill = GridBagConstraints.BOTH;
    gc.weightx = 0.0; gc.weighty = 1.0; gc.gridheight = GridBagConstraints.REMAINDER;
    add(slider, gc);
    
    slider.addChangeListener(this);				// Set up the inter-actions between the widgets
    spinner.addChangeListener(this);
    
	setLayer(initialValue);
  }
  
// ========================================= Methods ==========================================

  public synchronized void setLayer(int layer)
  { int currentMaximumLayer = guessNumberLayers() - 1;
  
  // Adjust the range in the slider if the number of layers has changed

    if (slider.getMaximum() != currentMaximumLayer)
    { slider.setMaximum(currentMaximumLayer);
   	  spinner.setMaximumValue(currentMaximumLayer);
   	  // The tick count changed, so both widgets are laid out again.
   	  slider.revalidate();
   	  spinner.revalidate();
    }
    
    // Only the upper bound is clamped here.
    if (layer >= slider.getMaximum())
    	layer = slider.getMaximum();
  
  // Change the slider position and value

    if (slider.getValue() != layer) slider.setValue(layer);
    // The guard above stops slider.setValue from re-entering here through stateChanged without
    // end.
    spinner.setValue(layer);

    // Fires even while the slider is still adjusting; listeners can check isAdjusting().
    notifyStateChanged();		// Ensure any listeners are notified
  }

  /** Get the currently selected layer for display.
  */
  public int getLayer()
  { return slider.getValue(); }

  /** Find whether the user is currently adjusting the layer.
  */
  public synchronized boolean isAdjusting()
  { return slider.getValueIsAdjusting(); }

  
  public synchronized void stepLayers(int step)
  { int numberLayers = guessNumberLayers();
    int newLayer = slider.getValue() + step;
    
  	while (newLayer < 0) newLayer += numberLayers;
    // Steps wrap around both ends: with 5 layers, 0 stepped by -1 gives 4, and 4 stepped by +1
    // gives 0.
    setLayer(newLayer % numberLayers);
  }
  

// ============== Listeners =========
//
// ZSlider needs to notify any listeners of slider events. The ZSlider have three states:
//
//	1. the layer spinner has changed;
//	2. the slider has changed, the slider might still be adjusting;
//	3. the ZSlider has changed and is ready to be used.
//
// Whenever either the spinner or the slider changes values, the ZSlider must update the display
// and also inform its listeners. The ZSlider itself can only be consistent once the slider has
// settled. This way the listeners can sort through the changes and react in the appropriate manner.
  
  /** Add a listener wanting to be notified of changes in the ZSlider state.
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

   
  /** Inform any listeners registered with this slider that the selected layer has been set.
  */
  protected void notifyStateChanged()
  { java.util.Vector notifyList;
    
    // The list is copied under the lock so listeners run outside it and may add or remove
    // themselves during notification.
    synchronized(this) 
 	{ if (listeners == null) return;
      notifyList = (java.util.Vector)listeners.clone();
	}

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
      setLayer(slider.getValue());
    }
    
    else if (source instanceof IntegerSpinner)
    { IntegerSpinner spinner = (IntegerSpinner)source;
      setLayer(spinner.getValue());
    }
  }

  
// =============================== Calculation of appropriate axis ======================================
//
// Is there a cleverer alternative to this - one based on the actual pointer in the specific case, rather
// than searching throughout the internals.
  
  protected boolean invertAxis()
  { ZArray theZA = ZAxis.findAnyZArray(stda);			// Find any z-array
    if (theZA != null)
    { boolean storedAsDepths = theZA.isStoredAsDepths();
      boolean monotonic = theZA.isZMonotonicallyIncreasing();
      // Inverted when depths increase, or when heights do not increase. With no z-array the slider
      // is not inverted.
      return storedAsDepths?monotonic:!monotonic;
    }
    else return false;
  }

  
  protected int guessNumberLayers()
  { numLayers = 1;
  	ZArray theZA = ZAxis.findAnyZArray(stda);			// Find any z-array
    if (theZA != null) numLayers = theZA.numberLayers();
    return numLayers;
  }
  
}
