package cmr.apps.olive;

import cmr.lib.containers.VariableInfo;
import cmr.lib.data.DataException;
import cmr.lib.geom.GeoPoint;
import cmr.lib.geom.ZArray;
import cmr.lib.geom.ZGrid;
import cmr.lib.plot.primitives.AxisExtent;
import cmr.lib.plot.primitives.ColourAxis;
import cmr.lib.plot.primitives.LineAxisView;
import cmr.lib.plot.primitives.PlotAxis;
import cmr.lib.plot.primitives.PlotException;
import cmr.lib.plot.primitives.PlotPanel;
import cmr.lib.plot.primitives.PlotRegion;
import cmr.lib.plot.primitives.StandardAxisView;
import cmr.lib.text.Formatting;
import cmr.lib.util.BusyEvent;
import cmr.lib.util.BusyListener;
import cmr.lib.util.BusySupport;
import cmr.lib.util.ColourTable;
import cmr.lib.util.GUIUtilities;
import cmr.lib.util.Screen;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyVetoException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//===============================================================================
/** provides a section plot of primary and overlay selected vector and scalar
 * parameters.
 */
public class SectionPlotPanel extends PlotPanel implements ChangeListener, BusyListener
{
 ////////////////////////////////////////////////////////////////////////////////
 ///
 /// private members
 ///
 ////////////////////////////////////////////////////////////////////////////////

 private SpaceTimeDataAccessor stda = null;           // file reader
 private Color[] colours = null;
 private ZArray zArray = null;                        // z-extent array

 // data layers
 private SectionDataLayer pSecDataLayer = null;       // primary variable data layers
 private SectionDataLayer oSecDataLayer = null;       // overlay variable data layers

 private PlotRegion sectionPR;                        // primary plot region, has layers below:

 private int record;                                  // data record being plotted
 private boolean isIAxis = true;                      // isIAxis? if true, x-axis is i-axis else x-axis is j-axis
 private int axisIndex = 0;                           // axis index being plotted
 
 // variable selectors for primary and overlay variables
 private VariableSelector primaryVarSelector = null;
 private VariableSelector overlayVarSelector = null;

 private ArrowMarkerDataLayer prLineDL = null;

 // interactive plot panel interface
 private PlotPanelMouseEvents prMouseEvents = null;
 private PlotAxis xaxis = null;
 private ZAxis zAxis = null;
 
 protected BusySupport busySupport = new BusySupport();
 
 //-----------------------------------------------------------------------------
 /**
  * creates a SectionPlotPanel to provide a plot of 
  * primary and overlay variables at a given record.
  */
 public SectionPlotPanel( SpaceTimeDataAccessor stda,
                          VariableSelector primaryVarSelector,
                          VariableSelector overlayVarSelector,
                          ZAxis zAxis,
                          int rec,
                          boolean isIAxis,
                          int axisIndex) throws DataException,PlotException
 {
  super();
  this.stda = stda;
  this.primaryVarSelector = primaryVarSelector;
  this.overlayVarSelector = overlayVarSelector;
  this.zAxis = zAxis;
  this.record = rec;
  this.isIAxis = isIAxis;
  this.axisIndex = axisIndex;
  // Registering with both selectors means any change to the primary or overlay variable rebuilds
  // the region through stateChanged.
  primaryVarSelector.addChangeListener(this);
  overlayVarSelector.addChangeListener(this);

  // The x-axis starts at 0 to 1, and its views are replaced on every updatePlotRegion call, while
  // the z-axis views added below are set only once here.
  xaxis = new PlotAxis(0,1,true);
  sectionPR = new PlotRegion(xaxis, zAxis);
  addPlotRegion(sectionPR);                           // add the profile region

  // set up axis views
  StandardAxisView aView = new StandardAxisView(this, zAxis, 3, 1);
  aView.setTitle("Depth");
  addPlotAxisView(aView, 0);
  LineAxisView lView = new LineAxisView(this, zAxis, 0);
  lView.setOuterBorderGap(3F);
  addPlotAxisView(lView,1);

  // This must come after sectionPR is created, because the listener's constructor attaches itself
  // to that region's drawing component.
  prMouseEvents = new PlotPanelMouseEvents();

  // creates or deletes profile data layers if all the plot objects are defined
  updatePlotRegion();
 }

 //-----------------------------------------------------------------------------
 /**
  * read the z-array axis
  */
 protected synchronized void readZArray()
 {
  try
  {
   // Reason 1 sent here is always matched by reason 2 in the finally block, even when a z-array
   // read throws.
   notifyBusyListeners(this,1);
   // Clearing first means variables or a record with no z-array leave it null instead of keeping
   // the previous array. The primary variable's array wins, and the overlay's is used only when
   // the primary gives none.
   zArray = null;

   VariableInfo primaryVar = primaryVarSelector.getVariable();
   if ( primaryVar != null ) zArray = zAxis.getZArray(primaryVar.name,record);

   VariableInfo overlayVar = overlayVarSelector.getVariable();
   if ( zArray == null && overlayVar != null ) zArray = zAxis.getZArray(overlayVar.name,record);
  }
  finally
  {
   notifyBusyListeners(this,2);
  }
 }

 //-----------------------------------------------------------------------------
 /**
  * calculate the axis extent - this equals the minimum and maximum extent of a depth
  * value for all the positions in the region.
  * Calculates one axis array.
  */
 public static AxisExtent computeExtent(SpaceTimeDataAccessor stda,
                                        ZArray zArray)
 {
  if ( zArray == null ) return null;
  double[] depths = null;
  // A ZGrid is measured by its layer depths rather than its plain depths.
  if ( zArray instanceof ZGrid ) depths = ((ZGrid)zArray).getLayerDepths();
  else depths = zArray.getDepths();
  // With no depths the loop never runs and the extent stays 0 to 1. Otherwise it is the minimum
  // and maximum, so depths {5, 2, 9} give 2 to 9.
  double zlow = 0, zhi = 1;
  boolean first = true;
  for ( int i = 0; i < depths.length; i++ )
  {
   if ( first )
   {
    first = false;
    zlow = depths[i]; zhi = depths[i];
   }
   else
   {
    if ( depths[i] < zlow ) zlow = depths[i];
    if ( depths[i] > zhi  ) zhi  = depths[i];
   }
  }
  return new AxisExtent(zlow,zhi);
 }

 //-----------------------------------------------------------------------------
 /**
  * sets the current record number plotted 
  */
 public void setRecord(int rec) throws DataException,PlotException
 {
  // Repeating the current record does nothing, so repeated slider events for one record cause no
  // reread.
  if ( record == rec ) return;
  record = rec;
  // The z-array is reread before the layers move to the new record.
  readZArray();
  if ( pSecDataLayer != null ) pSecDataLayer.setRecord(record);
  if ( oSecDataLayer != null ) oSecDataLayer.setRecord(record);
 }

 //-----------------------------------------------------------------------------
 /**
  * sets the section orientation - either i-axis or j-axis is the plot's x-axis
  * If the orientation is changed, the plot region is updated.
  */
 public void setAxisOrient(boolean isI) throws DataException
 {
  if ( isIAxis == isI ) return;
  isIAxis = isI;
  try
  {
   // Layers are built for one orientation, so a change rebuilds the whole region instead of
   // updating layers in place. A PlotException is shown to the user and not rethrown.
   updatePlotRegion();
  }
  catch (PlotException e)
  {
   GUIUtilities.displayException(e);
  }
 }

 //-----------------------------------------------------------------------------
 /**
  * sets the index of the i or j axis being plotted
  */
 public void setAxisIndex(int index) throws DataException
 {
  if ( axisIndex == index ) return;
  axisIndex = index;
  // Unlike orientation, the index is pushed into the existing layers without rebuilding them.
  if ( pSecDataLayer != null ) pSecDataLayer.setAxisIndex(index);
  if ( oSecDataLayer != null ) oSecDataLayer.setAxisIndex(index);
 }
 
 /**
  * add a busy listener to this plot panel
  */
 public void addBusyListener(BusyListener l)
 {
  busySupport.addBusyListener(l);
 }

 /**
  * remove a busy listener to this plot panel
  */
 public void removeBusyListener(BusyListener l)
 {
  busySupport.removeBusyListener(l);
 }

 /**
  * notify all busy listeners
  */
 public void notifyBusyListeners(Object source, int reason)
 {
  busySupport.notifyBusyListeners(source,reason);
 }

 /**
  * handle busy events from the data layers etc...
  */
 public void busyStatus(BusyEvent e)
 {
  // Layer busy events are rebroadcast with this panel as the source, keeping the event ID.
  notifyBusyListeners(this,e.getID());
 }

 //-----------------------------------------------------------------------------
 /**
  * sets the plot panel to the visible or invisible state.
  * When set to visible, the plot region is updated.
  * Notifies all data layers of the new visibility.
  */
 public void setVisible(boolean vis)
 {
  try
  {
   // super.setVisible must come first, because updatePlotRegion returns early while isVisible() is
   // false and would leave the plot unbuilt.
   super.setVisible(vis);
   if ( pSecDataLayer != null ) pSecDataLayer.setVisible(vis);
   if ( oSecDataLayer != null ) oSecDataLayer.setVisible(vis);
   if ( vis ) { updatePlotRegion(); }
  }
  catch (Exception e)
  {
   GUIUtilities.displayException(e);
  }
 }

 //-----------------------------------------------------------------------------
 /**
  * listen for any change in the user parameters
  */
 public void stateChanged(ChangeEvent e)
 {
  Object src = e.getSource();
  try
  {
   if ( src instanceof TimeSlider )
   {
    TimeSlider slider = (TimeSlider)src;
    // A record is applied only once the slider stops adjusting, so dragging does not reread data
    // at each step.
    if (! slider.isAdjusting() ) setRecord(slider.getRecord());
   }
   else if ( src instanceof IndexSlider )
   {
    IndexSlider slider = (IndexSlider)src;
    // Index changes are applied only while the panel is visible and the slider has settled.
    if (! slider.isAdjusting() && isVisible() ) setAxisIndex(slider.getIndex());
   }
   else if ( src instanceof VariableSelector )
   {
    // Any variable selection change rebuilds the axis views and the data layers.
    updatePlotRegion();
   }
  }
  catch (Exception e1)
  {
   GUIUtilities.displayException(e1);
  }
 }

 //-----------------------------------------------------------------------------
 /**
  * returns the number of points along the currrent axis
  */
 public int numberAxisIndex()
 {
  // The primary layer decides the count, and the overlay is used only when there is no primary. 0
  // means no layers exist.
  if ( pSecDataLayer != null ) return pSecDataLayer.numberAxisIndex();
  else if ( oSecDataLayer != null ) return oSecDataLayer.numberAxisIndex();
  return 0;
 }

 //-----------------------------------------------------------------------------
 /**
  * rebuilds the x-axis views, rescales the z-axis and recreates the data layers.
  */
 protected void updatePlotRegion() throws DataException,PlotException
 {
  // The z-array is read before the visibility check, so it follows the current record and
  // variables even while hidden.
  readZArray();

  // if the plot panel is not visible, do not update plots etc
  if ( ! isVisible() ) return;

  // delete and create the axis views
  StandardAxisView xAxisView = new StandardAxisView(this, xaxis, 2, 3);
  xAxisView.setOuterBorderGap(0);  // no borders around the x-axis
  xAxisView.setInnerBorderGap(0);
  LineAxisView lView2 = new LineAxisView(this, xaxis, 2);
  lView2.setOuterBorderGap(0);
  lView2.setInnerBorderGap(0);
  // The x-axis views are swapped under the panel lock, which paint also holds, so a repaint never
  // sees them half replaced.
  synchronized( this )
  {
   removePlotAxisViews(xaxis);
   addPlotAxisView(lView2,3);
   addPlotAxisView(xAxisView,2);      
  }

  try
  {
   // The z-axis is rescaled only when it is auto-scaling, so a user-set extent is kept. A vetoed
   // extent is ignored.
   if ( zArray != null && zAxis.isAutoScaling() )
   {
    zAxis.setAxisExtent(computeExtent(stda,zArray));
   }
  }
  catch (PropertyVetoException e) {}

  // create the data layers for this section
  createDataLayers();
  revalidate();
 }

 //-----------------------------------------------------------------------------
 /**
  * sync delete all data layers on the section plot region
  */
 protected synchronized void deleteDataLayers() throws DataException,PlotException
 {
  try
  {
   notifyBusyListeners(this,1);
   // Each layer is detached from the region and its busy listener unhooked before the reference is
   // dropped, so removed layers no longer report through busyStatus.
   if ( pSecDataLayer != null )
   {
    sectionPR.removeDataLayer(pSecDataLayer);
    pSecDataLayer.removeBusyListener(this);
    pSecDataLayer = null;
   }
   if ( oSecDataLayer != null )
   {
    sectionPR.removeDataLayer(oSecDataLayer);
    oSecDataLayer.removeBusyListener(this);
    oSecDataLayer = null;
   }
  }
  finally
  {
   notifyBusyListeners(this,2);
  }
 }

 //-----------------------------------------------------------------------------
 /**
  * creates data layers on the section plot region
  */
 protected void createDataLayers() throws DataException,PlotException
 {
  try
  {
   notifyBusyListeners(this,1);
   // Old layers are always removed first, so a hidden panel ends with no layers and a rebuild
   // never stacks new layers on old ones.
   deleteDataLayers();
   readZArray();
   // if the plot panel is not visible, do not update plots etc
   if ( ! isVisible() ) return;
  
   // A new colour axis is made on every rebuild from the primary selector's colour settings.
   ColourAxis colourAxis = new ColourAxis(primaryVarSelector.getColourExtent(),
                                    new ColourTable(primaryVarSelector.getColourTableName()),
                                    0,
                                    primaryVarSelector.isColourInverted(),
                                    primaryVarSelector.isColourAutoScaling());
   // update the primary data layer
   pSecDataLayer = new SectionDataLayer(stda, 
                                        primaryVarSelector.getVariable().name,
                                        zAxis,
                                        colourAxis,
                                        record,
                                        isIAxis,
                                        axisIndex);
   sectionPR.addDataLayer(pSecDataLayer);
   // Hooking this panel as busy listener makes layer work appear in the panel's own busy events.
   pSecDataLayer.addBusyListener(this);
   pSecDataLayer.setAxisIndex(axisIndex);
  
   // add the contoured surface
   VariableInfo overlayVar = overlayVarSelector.getVariable();
   // The overlay layer exists only when an overlay variable is chosen and contouring is on.
   // Otherwise oSecDataLayer stays null after deleteDataLayers.
   if ( overlayVar != null )
   {
    // create the overlay data layer
    if ( overlayVarSelector.isContoured() )
    {
     // Contour levels are passed as null when contour auto-scaling is on.
     oSecDataLayer = new SectionDataLayer(stda, 
                                          overlayVar.name,
                                          zAxis,
                                          overlayVarSelector.isContourAutoScaling() ? null : 
                                                                                      overlayVarSelector.getContourLevels(),
                                                                                      record,
                                                                                      isIAxis,
                                                                                      axisIndex);
     sectionPR.addDataLayer(oSecDataLayer);
     oSecDataLayer.addBusyListener(this);
     // set the same axis index as the pSecDataLayer
     oSecDataLayer.setAxisIndex(axisIndex);
    }
   }
  }
  finally
  {
   notifyBusyListeners(this,2);
  }
 }

 //-----------------------------------------------------------------------------
 /**
  * draw the panel on the screen to reflect the current user parameters
  */
 synchronized public void paint(Graphics g)
 {
  try
  {
   // Painting holds the panel lock, the same one taken by readZArray and deleteDataLayers, so
   // drawing never overlaps layer removal or a z-array read.
   notifyBusyListeners(this,1);   
   super.paint(g);
  }
  finally
  {
   notifyBusyListeners(this,2);   
  }
 }

 //-----------------------------------------------------------------------------
 ///
 /// mouse adapter defined locally (nested class) to handle mouse events for the plot panel
 ///
 //-----------------------------------------------------------------------------
 protected class PlotPanelMouseEvents implements MouseListener, MouseMotionListener 
 {
  //---------------------------------------------------------------------------
  /**
   * construct and start listening for mouse events
   */
  public PlotPanelMouseEvents()
  {
   sectionPR.getDrawingComponent().addMouseMotionListener(this);
   sectionPR.getDrawingComponent().addMouseListener(this);
  }
  
  //---------------------------------------------------------------------------
  /** called when the mouse is moved across the section plot region when no button is pressed.
   * Calls fromScreen() on the section plot region to convert from screen units to user (logical) units.
   */
  synchronized public void mouseMoved(MouseEvent e)
  {
   String buffer = "";
   // The mouse point goes to logical screen units first, then through the section region into plot
   // units, where y is the depth.
   GeoPoint p = Screen.toLogical(e.getPoint());    // relative to panel bounds
   GeoPoint pos = fromScreen(p);                // relative to panel bounds
   buffer += "Depth: "+Formatting.convert(pos.getY())+"\n";
   // The x position is truncated to an integer index, so 12.7 shows as 12.
   if ( primaryVarSelector.getVariable() != null ) buffer += "Axis index: "+(int)pos.getX()+"\n";
   double val;
   if ( pSecDataLayer != null )
   {
    val = pSecDataLayer.getValue(pos);
    // NaN from a layer means no value at that point, so its block is left out.
    if (! Double.isNaN(val) )
    {
     buffer += "PRIMARY:\n";
     buffer += "   "+pSecDataLayer.getValueName()+": "+Formatting.convert(val)+"\n";
    }
   }
   if ( oSecDataLayer != null )
   {
    val = oSecDataLayer.getValue(pos);
    if (! Double.isNaN(val) )
    {
     buffer += "OVERLAY:\n";
     buffer += "   "+oSecDataLayer.getValueName()+": "+Formatting.convert(val);
    }
   }
   // The readout goes to the primary selector's selection panel, which mouseExited clears.
   primaryVarSelector.getSelectionPanel().setText(buffer);
  }
  
  //---------------------------------------------------------------------------
  /**
   * not used
   */
  public void mouseDragged(MouseEvent e) {}

  //---------------------------------------------------------------------------
  /**
   * not used
   */
  public void mouseReleased(MouseEvent e) {}

  //---------------------------------------------------------------------------
  /**
   * not used
   */
  public void mouseClicked(MouseEvent e) {}
  
  //---------------------------------------------------------------------------
  /**
   * not used
   */
  public void mouseEntered(MouseEvent e) {}
  
  //---------------------------------------------------------------------------
  /** 
   * called when the cursor is exited from the screen.
   * clears the position text.
   */
  synchronized public void mouseExited(MouseEvent e)
  {
   primaryVarSelector.getSelectionPanel().setText("");
  }
  
  //---------------------------------------------------------------------------
  /**
   * not used
   */
  public void mousePressed(MouseEvent e) {}
    
  //---------------------------------------------------------------------------
  /** calls fromScreen() on the section plot region to convert 
   * a screen coordinate to a logical coordinate
   */
  public GeoPoint fromScreen(GeoPoint p)
  {
   return sectionPR.fromScreen(p);
  }            
 }
}
