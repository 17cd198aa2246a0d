/*
 * Plots a vertical profile of the selected variable against depth: depth runs along the shared z
 * axis and the value along a horizontal axis. Variable and sample point changes rebuild the
 * profile layer through createDataLayer. Time slider changes pass the new record to the existing
 * layer, and z slider changes move the arrow marker to the chosen layer's depth. Each load and
 * paint is bracketed by busy ids 1 and 2, and busy events from the profile layer are relayed to
 * this panel's own listeners. A hint message is drawn whenever no profile layer exists.
 */
package cmr.apps.olive;

import cmr.lib.containers.VariableInfo;
import cmr.lib.data.DataException;
import cmr.lib.geom.GeoPoint;
import cmr.lib.geom.ZArray;
import cmr.lib.geom.ZGrid;
import cmr.lib.plot.primitives.AxisExtent;
import cmr.lib.plot.primitives.LineAxisView;
import cmr.lib.plot.primitives.PlotAxis;
import cmr.lib.plot.primitives.PlotAxisView;
import cmr.lib.plot.primitives.PlotException;
import cmr.lib.plot.primitives.PlotPanel;
import cmr.lib.plot.primitives.PlotRegion;
import cmr.lib.plot.primitives.StandardAxisView;
import cmr.lib.text.Formatting;
import cmr.lib.util.BusyEvent;
import cmr.lib.util.BusyListener;
import cmr.lib.util.BusySupport;
import cmr.lib.util.Draw;
import cmr.lib.util.GUIUtilities;
import cmr.lib.util.Screen;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyVetoException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProfilePlotPanel extends PlotPanel implements ChangeListener, BusyListener, SamplePointListener 
{
  private SpaceTimeDataAccessor stda=null;
  /**
   * Copies of the arrays from the last SamplePointEvent; a profile layer is built only while
   * positions is non-null.
   */
  private GeoPoint positions[]=null;
  private Color colours[]=null;
  /**
   * Depth data for the current variable and record, reloaded by readZArray; it is left unchanged
   * while no variable is selected.
   */
  private ZArray zArray=null;
  private ProfileDataLayer prDataLayer=null;
  private PlotRegion profilePR;
  private int record, layer;

  private VariableSelector varSelector=null;
  private ArrowMarkerDataLayer prLineDL=null;
  private PlotPanelMouseEvents prMouseEvents=null;
  private PlotAxis xaxis;
  private ZAxis zAxis;
  /**
   * Variable last read from the selector; null makes setLayer and createDataLayer return early.
   */
  private VariableInfo vi=null;

  protected BusySupport busySupport=new BusySupport();

  /**
   * setRecord and setLayer run before updatePlotRegion so that the first layer is built with the
   * requested record and layer. prMouseEvents must be created after profilePR, because its
   * constructor registers on the region's drawing component.
   */
  public ProfilePlotPanel(SpaceTimeDataAccessor stda, VariableSelector varSelector, ZAxis zAxis, int record, int layer)
    throws
      DataException,
      PlotException
  {
    super();
    this.stda=stda;
    this.varSelector=varSelector;
    this.zAxis=zAxis;
    this.record=record;
    this.layer=layer;
    varSelector.addChangeListener(this);
    prLineDL=new ArrowMarkerDataLayer(false);
    xaxis=new PlotAxis(0.0,1.0,true);
    profilePR=new PlotRegion(xaxis,zAxis);
    this.addPlotRegion(profilePR);
    profilePR.addDataLayer(prLineDL,false);
    StandardAxisView standardView=new StandardAxisView(this,zAxis,3,1);
    standardView.setTitle("Depth");
    this.addPlotAxisView(standardView,0);
    PlotAxisView lineView=new LineAxisView(this,zAxis,0);
    ((LineAxisView)lineView).setOuterBorderGap(3);
    this.addPlotAxisView(lineView,1);
    prMouseEvents=new PlotPanelMouseEvents();
    this.setRecord(record);
    this.setLayer(layer);
    updatePlotRegion();
  }

  /**
   * Busy id 2 is sent in the finally block, so listeners are released even if getZArray throws.
   */
  protected synchronized void readZArray() {
    vi=varSelector.getVariable();
    if(vi==null) return;
    try {
      this.notifyBusyListeners(this,1);
      zArray=zAxis.getZArray(vi.name, record);
    } finally {
      this.notifyBusyListeners(this,2);
    }
  }

  /**
   * Returns the minimum and maximum depth, using layer depths for a ZGrid. For example, depths {5,
   * -2, 30} give an extent of -2 to 30. A null zArray gives null.
   */
  public static AxisExtent computeExtent(SpaceTimeDataAccessor stda, ZArray zArray) {
    if(zArray==null) return null;
    double allDepths[]=null;
    if(zArray instanceof ZGrid)
      allDepths=((ZGrid)zArray).getLayerDepths();
    else
      allDepths=zArray.getDepths();

    // These defaults survive only for an empty depth array, which gives an extent of 0 to 1.
    double min=0.0, max=1.0;
    boolean first=true;
    for(int i=0; i<allDepths.length; i++) {
      if(first) {
        min=allDepths[i];
        max=allDepths[i];
        first=false;
      } else {
        if(allDepths[i]<min) min=allDepths[i];
        if(allDepths[i]>max) max=allDepths[i];
      }
    }
    return new AxisExtent(min,max);
  }

  public void setVariable(String variable) {
    varSelector.setVariable(variable);
  }

  public void setRecord(int newRecord)
    throws
      DataException,
      PlotException
  {
    // The existing layer is given the new record rather than rebuilt; the z data is re-read first
    // so the marker depths match.
    record=newRecord;
    readZArray();
    if(prDataLayer!=null)
      prDataLayer.setRecord(record);
  }
  /**
   * Keeps the requested layer, also while no variable or z data is loaded, so the marker follows it
   * once they are. The marker is clamped only from above: with 10 layers, a request for 12 marks 9.
   */
  public void setLayer(int newLayer)
    throws
      DataException
  {
    layer=newLayer;
    if(vi==null) return;
    if(zArray==null) return;
    prLineDL.setValue(zArray.getDepths()[(layer<zArray.numberLayers())?layer:zArray.numberLayers()-1]);
  }

  public void addBusyListener(BusyListener busyListener) {
    busySupport.addBusyListener(busyListener);
  }
  public void removeBusyListener(BusyListener busyListener) {
    busySupport.removeBusyListener(busyListener);
  }
  public void notifyBusyListeners(Object object, int id) {
    busySupport.notifyBusyListeners(object,id);
  }
  /**
   * Relays busy events from the profile layer (registered in createDataLayer), with this panel as
   * the source and the same id.
   */
  public void busyStatus(BusyEvent busyEvent) {
    notifyBusyListeners(this,busyEvent.getID());
  }

  /**
   * Rebuilding is skipped while hidden, so becoming visible performs the deferred update.
   */
  public void setVisible(boolean isVisible) {
    try {
      super.setVisible(isVisible);
      if(isVisible)
        updatePlotRegion();
    } catch(Exception ex) {GUIUtilities.displayException(ex);}
  }

  public void stateChanged(ChangeEvent changeEvent) {
    Object source=changeEvent.getSource();
    try {
      if(source instanceof TimeSlider) {
        TimeSlider ts=(TimeSlider)source;
        if(!ts.isAdjusting())
          setRecord(ts.getRecord());
      } else if(source instanceof ZSlider) {
        ZSlider zs=(ZSlider)source;
        // Final slider values, hidden panels and missing z data all go through setLayer, which
        // stores the layer even when it cannot draw.
        if(!zs.isAdjusting() || !isVisible() || zArray==null) {
          setLayer(zs.getLayer());
          return;
        }
        // While dragging, only draw a ghosted marker at the new depth
        if(zs.getLayer()<zArray.numberLayers()) {
          Graphics g=profilePR.getDrawingComponent().getGraphics();
          prLineDL.paintGhosted(g,profilePR,zArray.getDepths()[zs.getLayer()]);
          g.dispose();
        }
      } else if(source instanceof VariableSelector) {
        updatePlotRegion();
      }
    }
    catch(Exception e) {GUIUtilities.displayException(e);}
  }

  /**
   * Re-reads the z data, then returns early while hidden, leaving the old views and layer in
   * place. It then replaces the horizontal axis views, rescales the z axis and rebuilds the
   * profile layer.
   */
  protected void updatePlotRegion()
    throws
      DataException,
      PlotException
  {
    PlotAxisView plotView;
    LineAxisView lineView=null;
    double outerGap=10.0f;
    readZArray();
    if(!isVisible()) return;
    if(vi!=null) {
      plotView=new StandardAxisView(this,xaxis,2,2);
      if(stda.isVector(vi.name)) {
        String componentNames[]=stda.getComponentNames(vi.name);
        // Component 0 and 1 titles come from the component variables' descriptive names; any value
        // other than 0 to 3 leaves the axis untitled.
        switch(varSelector.getVectorComponent()) {
          case 0: ((StandardAxisView)plotView).setTitle(stda.getVariableInfo(componentNames[0],false).descName); break;
          case 1: ((StandardAxisView)plotView).setTitle(stda.getVariableInfo(componentNames[1],false).descName); break;
          case 2: ((StandardAxisView)plotView).setTitle("Magnitude"); break;
          case 3: ((StandardAxisView)plotView).setTitle("Direction"); break;
          default: break;
        }
      } else {
        ((StandardAxisView)plotView).setTitle(vi.descName);
      }
    } else
      plotView=new LineAxisView(this,xaxis,2);

    lineView=new LineAxisView(this,xaxis,3);
    lineView.setOuterBorderGap((float)outerGap);
    // paint holds the same lock, so it never runs while the x axis has no views.
    synchronized (this) {
      this.removePlotAxisViews(xaxis);
      this.addPlotAxisView(lineView,2);
      this.addPlotAxisView(plotView,3);
    }
    try{
      if(zArray!=null) {
        // With a fixed z extent, the axis keeps whatever range was set on it.
        if(zAxis.isAutoScaling()) {
          zAxis.setAxisExtent(computeExtent(stda,zArray));
        }
      }
    } catch (PropertyVetoException e) {
      // this should NOT happen!
    }
    createDataLayer();
    revalidate();
  }

  /**
   * Detaches the layer from z axis changes, the region and the busy relay before dropping it; a
   * null prDataLayer makes paint show the hint.
   */
  protected synchronized void deleteDataLayer() throws DataException, PlotException {
    if(prDataLayer!=null) {
      try {
        this.notifyBusyListeners(this,1);
        zAxis.removePropertyChangeListener(prDataLayer);
        profilePR.removeDataLayer(prDataLayer);
        prDataLayer.removeBusyListener(this);
        prDataLayer=null;
      } finally {
        this.notifyBusyListeners(this,2);
      }
    }
  }

  /**
   * The old layer is always removed, but a new one is built only when a variable is selected, the
   * panel is visible and positions exist.
   */
  protected void createDataLayer() throws DataException, PlotException {
    deleteDataLayer();
    readZArray();
    if(vi==null || !isVisible()) return;
    if(positions!=null) {
      try {
        this.notifyBusyListeners(this,1);
        prDataLayer=new ProfileDataLayer(stda, vi.name, positions, colours, record, varSelector.getVectorComponent(), zAxis);
        zAxis.addPropertyChangeListener(prDataLayer);
        profilePR.addDataLayer(prDataLayer);
        prDataLayer.addBusyListener(this);
      } finally {
        this.notifyBusyListeners(this,2);
      }
    }
    // Reapplies the marker using the freshly read z data.
    setLayer(layer);
  }

  /**
   * Null arrays from the event leave the fields null, so createDataLayer then builds no layer.
   * clone copies only the arrays, not the GeoPoint and Color objects.
   */
  public void samplePointsChanged(SamplePointEvent samplePointEvent) {
    this.positions=null;
    this.colours=null;
    synchronized(this) {
      if(samplePointEvent.getCellLocations()!=null)
        this.positions=samplePointEvent.getCellLocations().clone();
      if(samplePointEvent.getPreferredColours()!=null)
        this.colours=samplePointEvent.getPreferredColours().clone();
    }
    try { createDataLayer(); }
    catch(Exception e) {GUIUtilities.displayException(e);}
  }

  public synchronized void paint(Graphics g) {
    try {
      this.notifyBusyListeners(this,1);
      super.paint(g);
      if(prDataLayer==null) {
        Component dc=getDrawingComponent();
        Rectangle b=dc.getBounds();
        Dimension d=dc.getSize();
        String messages[]={
          "Click data", "source on", "map region", "to show", "profile."
        };
        // The drawing component's bounds translate and clip g2, so the text is positioned within
        // that component.
        Graphics g2=g.create(b.x,b.y,b.width,b.height);
        try {
          g2.setColor(Color.black);
          FontMetrics fm=g2.getFontMetrics();
          // Line height without leading. For example, with d.height 200 and h 12, the five lines
          // start at y=70, and y is advanced before each draw, giving baselines 82, 94, 106, 118
          // and 130.
          float h=fm.getHeight()-fm.getLeading();
          float y=d.height/2-(h*messages.length)/2.0f;
          for(int i=0; i<messages.length; i++) {
            float w=fm.stringWidth(messages[i]);
            y+=h;
            Draw.string(g2,messages[i],d.width/2.0f-w/2.0f, y);
          }
        } finally {
          g2.dispose();
        }
      }
    } finally {
      this.notifyBusyListeners(this,2);
    }
  }

  protected class PlotPanelMouseEvents implements MouseListener, MouseMotionListener {
    public PlotPanelMouseEvents() {
      profilePR.getDrawingComponent().addMouseMotionListener(this);
      profilePR.getDrawingComponent().addMouseListener(this);
    }

    /**
     * Converts the point to logical and then to plot coordinates, where y is depth and x is the
     * value. A layer number is shown only when findLayer returns 0 or more.
     */
    public synchronized void mouseMoved(MouseEvent e) {
      int layer;
      String text="";
      GeoPoint gp=fromScreen(Screen.toLogical(e.getPoint()));
      text+=("Depth: "+Formatting.convert(gp.getY())+"\n");
      if(prDataLayer!=null && (layer=prDataLayer.findLayer(gp.getY()))>=0)
        text+=("Layer: "+layer+"\n");
      VariableInfo varInfo=varSelector.getVariable();
      if(varInfo!=null)
        text+=(varInfo.descName+": "+Formatting.convert(gp.getX()));
      varSelector.getSelectionPanel().setText(text);
    }
    public void mouseDragged(MouseEvent e) {;}
    public void mouseReleased(MouseEvent e) {;}
    public void mouseClicked(MouseEvent e) {;}
    public void mouseEntered(MouseEvent e) {;}
    public synchronized void mouseExited(MouseEvent e) {
      varSelector.getSelectionPanel().setText("");
    }
    /**
     * Acts only for BMDataAccessor sources with a profile layer. Here layer is the panel's current
     * layer field. The clicked box becomes current and the layer is rebuilt.
     */
    public void mousePressed(MouseEvent e) {
      int boxIndex;
      if(stda instanceof BMDataAccessor && prDataLayer!=null) {
        GeoPoint gp=fromScreen(Screen.toLogical(e.getPoint()));
        boxIndex=prDataLayer.findBox(gp.getX(), layer);
        ((BMDataAccessor)stda).getBMRegion().setCurrentBox(boxIndex);
        try {createDataLayer();}
        catch(Exception ex) {GUIUtilities.displayException(ex);}
      }
    }
    public GeoPoint fromScreen(GeoPoint geoPoint) {
      return profilePR.fromScreen(geoPoint);
    }
  }
}
