/*
 * Shows one map panel of a space-time dataset. A primary variable and an optional overlay variable
 * are drawn as MapDataLayers in a single plot region, along with coastline, shape, sample-point
 * and section marker layers. The constructor builds the region and the layers from the
 * DataSelectionPanel's current choices. After that, stateChanged reacts to the time, depth and
 * index sliders and to variable changes, either updating layers in place or replacing them. The
 * current record and layer are kept in fields so that new layers start at the same time and depth,
 * and the map key text is rebuilt after each change; mouse moves report the values under the
 * cursor, while presses collect sample points that are broadcast to SamplePointListeners.
 */
package cmr.apps.olive;

import cmr.lib.coast.CoastlineDataLayer;
import cmr.lib.containers.VariableInfo;
import cmr.lib.data.DataException;
import cmr.lib.data.RangeSet;
import cmr.lib.geom.GeoGrid;
import cmr.lib.geom.GeoPoint;
import cmr.lib.geom.GeoPolygonPatch;
import cmr.lib.geom.Geometry;
import cmr.lib.geom.ZArray;
import cmr.lib.geom.ZGrid;
import cmr.lib.geom.readers.ShapeReaderDataLayer;
import cmr.lib.plot.PlotPanelGroup;
import cmr.lib.plot.primitives.ColourAxis;
import cmr.lib.plot.primitives.DataLayer;
import cmr.lib.plot.primitives.DataLayerIterator;
import cmr.lib.plot.primitives.GeogPlotRegion;
import cmr.lib.plot.primitives.LineAxisView;
import cmr.lib.plot.primitives.PlotException;
import cmr.lib.plot.primitives.PlotPanel;
import cmr.lib.plot.primitives.PlotRegion;
import cmr.lib.plot.primitives.ProjectionPlotRegion;
import cmr.lib.plot.primitives.StandardAxisView;
import cmr.lib.proj.EastNorth;
import cmr.lib.proj.LatLong;
import cmr.lib.proj.MapProjection;
import cmr.lib.text.DateTime;
import cmr.lib.text.Formatting;
import cmr.lib.text.ISODateFormat;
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
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MapPlotPanel extends PlotPanel implements ChangeListener, BusyListener {

  // PANEL LAYERS
  private static final int PRIMARY_LEVEL = 0;
  /**
   * These are the levels passed to addDataLayer, one value per kind of layer; the point and
   * section marker layers share MARKER_LEVEL.
   */
  private static final int OVERLAY_LEVEL = 100;
  private static final int COASTLINE_LEVEL = 200;
  private static final int SHAPE_LEVEL = 300;
  private static final int MARKER_LEVEL = 400;

  // SAMPLE POINT COLOURS
  private static final Color[] markerColours = new Color[]
  {Color.red, Color.blue, Color.orange, Color.magenta, Color.lightGray, Color.black,  
   Color.cyan, Color.green, Color.yellow, Color.pink, Color.darkGray, Color.white, Color.gray}; 

  // DATALAYERS
  private SpaceTimeDataAccessor stda = null;
  /**
   * Each is null while its selector has no variable, and stateChanged swaps these objects when the
   * chosen variable changes.
   */
  private MapDataLayer primaryDL = null, overlayDL = null;
  private PointMarkerDataLayer spMarkerDL= null;
  /**
   * Created lazily by updateSectionAxis or updateSectionIndex, and only when the primary grid is a
   * GeoGrid.
   */
  private SectionMarkerDataLayer secMarkerDL = null;
  private boolean isGeographic = false;
  private MapProjection displayProjection = null;
  private MapProjection dataProjection = null;
  private MapKey mapKey;

  // GRAPHICS
  private PlotPanelGroup ppg;
  private PlotRegion mapPR;
  /**
   * The current time record and depth layer; every new data layer is created at these values, and
   * the key's time and depth text is formatted from them.
   */
  private int record;
  private int layer;
  /**
   * The vertical axis found from the accessor; while it is null, getDepthString returns an empty
   * string.
   */
  private ZArray zArray;
  private PlotPanelMouseEvents mapMouseEvents = null;
  private DataSelectionPanel selectionPanel = null;

  // SAMPLE POINTS
  private Vector samplePoints = new Vector();
  /**
   * Created on the first addSamplePointListener call; notifySamplePointListeners returns before
   * dispatch while it is still null.
   */
  private transient Vector spListeners = null;

  // BUSY SUPPORT
  protected BusySupport busySupport = new BusySupport();  
  
  /**
   * The fields are assigned first because getZArray, createDataLayer and updateTitles below read
   * stda, record, layer and the projections.
   */
  public MapPlotPanel(SpaceTimeDataAccessor stda, DataSelectionPanel selection, PlotPanelGroup ppg, boolean isGeographic, MapProjection dataProjection, MapProjection displayProjection, int record, int layer) throws DataException, RemoteException, PlotException {
    this.stda = stda;
    selectionPanel = selection;
    this.ppg = ppg;
    this.isGeographic = isGeographic;
    this.displayProjection = displayProjection;
    this.dataProjection = dataProjection;
    this.record = record;
    this.layer = layer;

    zArray = getZArray();

    // Track data change events (i.e. update slider changes)
    selectionPanel.addChangeListener(this);

    // Create a PlotRegion and PlotAxis Views needed
    spMarkerDL = new PointMarkerDataLayer();
    // A geographic panel with a display projection projects its start centre and uses a projected
    // region of fixed width; without a projection it uses a lat/long region.
    if (isGeographic) {
      LatLong ll = new LatLong(144.75, -38.16666);
      if (displayProjection != null) {
        EastNorth xy = new EastNorth();
        double width = 750000.0;
        displayProjection.forward(ll, xy);
        mapPR = new ProjectionPlotRegion(this, displayProjection, xy, width, true, false);
      } else {
        mapPR = new GeogPlotRegion(this, new LatLong(135.0, -25.0), 9.0, false);
      }
      addPlotRegion(mapPR);
    } else { 
      // Unless we are in a geographical projection we will need to create the axis views ourselves
      mapPR = new PlotRegion();
      addPlotRegion(mapPR);
      // Each axis gets a labelled view and a line view, and the four views are added at positions
      // 0 to 3.
      StandardAxisView xView = new StandardAxisView(this, mapPR.getXPlotAxis(), 2, 3);
      LineAxisView xLine = new LineAxisView(this, mapPR.getXPlotAxis(), 2);
      StandardAxisView yView = new StandardAxisView(this, mapPR.getYPlotAxis(), 3, 1);
      LineAxisView yLine = new LineAxisView(this, mapPR.getYPlotAxis(), 0);
      addPlotAxisView(yView, 0);
      addPlotAxisView(yLine, 1);
      addPlotAxisView(xView, 2);
      addPlotAxisView(xLine, 3);
    }
    // Opt for auto-axis-scaling
    try {
      mapPR.getXPlotAxis().setAutoScaling(true);
      mapPR.getYPlotAxis().setAutoScaling(true);
    } catch (PropertyVetoException pve) {}
    // The point marker layer exists from the start, so sample points can be drawn before any
    // section marker is created.
    mapPR.addDataLayer(spMarkerDL, MARKER_LEVEL);

    // createDataLayer returns null when a selector has no variable, so each layer is added to the
    // region only when it exists.
    overlayDL = createDataLayer(selection.getOverlayVariable());
    if (overlayDL != null) {
      mapPR.addDataLayer(overlayDL, OVERLAY_LEVEL);
    }
    primaryDL = createDataLayer(selection.getPrimaryVariable());
    if (primaryDL != null) {
      mapPR.addDataLayer(primaryDL, PRIMARY_LEVEL);
    }

    // Create MapKey for this MapPlot panel
    mapKey = new MapKey( "", "", "");
    mapKey.setDockedLocation(3);
    mapKey.setDocked(true);
    mapPR.getPlotPanel().addPlotKey(mapKey);    
    // The key is docked and attached first so that updateTitles can fill in its title, time and
    // depth text.
    updateTitles();

    // Finally add mouse events that will update the selection panel 
    mapMouseEvents = new PlotPanelMouseEvents();
  }

  public PlotRegion getMapPlotRegion() {
    return mapPR;
  }
  /**
   * Only sets the selector's variable; the layers are rebuilt in stateChanged when a
   * DataSelectionPanel change event arrives.
   */
  public void setPrimaryVariable(String name) {
    selectionPanel.getPrimaryVariable().setVariable(name);
  }
  public void setOverlayVariable(String name) {
    selectionPanel.getOverlayVariable().setVariable(name);
  }
  /**
   * The field is set before updateTitles so the key shows the new record; the helper skips a null
   * overlay or primary layer.
   */
  public void setRecord(int record) throws DataException, RemoteException {
    this.record = record;
    setRecord(record, overlayDL);
    setRecord(record, primaryDL);
    updateTitles();
  }
  public void setLayer(int layer) throws DataException, RemoteException {
    this.layer = layer;
    setLayer(layer, overlayDL);
    setLayer(layer, primaryDL);
    updateTitles();
  }

  /**
   * The panel registers for the layer's busy events and forwards them through busyStatus; any
   * failure to add the layer is ignored.
   */
  public void addCoastlineLayer(CoastlineDataLayer cdl) {
    try {
      cdl.addBusyListener(this);
      mapPR.addDataLayer(cdl, COASTLINE_LEVEL);
    } catch (Exception e) {}
  }

  public void clearCoastlineLayers() {
    try {
      Vector v = new Vector();
      // Matching layers are collected first and removed in a second loop, so the region's layer
      // list is not changed while the iterator walks it; the busy listener is detached from each
      // removed layer.
      for (DataLayerIterator dli = mapPR.getDataLayerIterator(); dli.hasNext();) {
        DataLayer dl = dli.nextDataLayer();
        if (dl instanceof CoastlineDataLayer) v.addElement(dl);
      }
      for (int i = 0; i<v.size(); i++) {
        DataLayer dl = ((DataLayer)v.elementAt(i));
        dl.removeBusyListener(this);
        mapPR.removeDataLayer(dl);
      }
    } catch (Exception e) {} 
  }

  public void addShapeLayer(ShapeReaderDataLayer srdl) {
    try {
      srdl.addBusyListener(this);
      mapPR.addDataLayer(srdl, SHAPE_LEVEL);
    } catch (Exception e) {}
  }

  public void clearShapeLayers() {
    try {
      Vector v = new Vector();
      // Uses the same two-pass removal as clearCoastlineLayers, but for shape layers.
      for (DataLayerIterator dli = mapPR.getDataLayerIterator(); dli.hasNext();) {
        DataLayer dl = dli.nextDataLayer();
        if (dl instanceof ShapeReaderDataLayer) v.addElement(dl);
      }
      for (int i = 0; i<v.size(); i++) {
        DataLayer dl = ((DataLayer)v.elementAt(i));
        dl.removeBusyListener(this);
        mapPR.removeDataLayer(dl);
      }
    } catch (Exception e) {} 
  }

  /**
   * Reads the record's time in the accessor's units, converts it to seconds since the Unix epoch,
   * and removes the zone offset parsed from the units string so the result is formatted as UTC.
   */
  public String getTimeString (int record) {
    String ts = "";
    try {
      double[] t0 = stda.getTimes(new RangeSet(record));
      String units = stda.getTimeUnits();
      
      // Time conversion: Need to have consistent UTC time for display
      ISODateFormat idf = new ISODateFormat();
      double timeZone = idf.getTimeZoneOffset(units);  // in seconds, e.g. 37800 for +10:30
      String refTime = "seconds since 1970-01-01 00:00:00";
      double t = DateTime.convertTime(t0[0], units, refTime , idf);
      // UTC - Use SimpleDateFormat to format the date time converted to UTC
      SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss");
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      // For example, a converted time of 37800 with an offset of 37800 gives 0 seconds, which is
      // formatted as 01 January 1970 00:00:00.
      ts = sdf.format(new Date((long)((t-timeZone) * 1000.0)));

    } catch (Exception e) {}
    // Any failure, such as the record having no time, leaves the string empty.
    return ts;
  }

  public String getDepthString(int layer) {
    if (zArray == null) return "";
    // Clamp the layer to the range of z
    if ( layer >= zArray.numberLayers()) {
      layer = zArray.numberLayers() - 1;
    } else if (layer < 0) {
      layer = 0;
    }
    String ds = "";
    if (zArray instanceof ZGrid) {
      // Here depths are layer boundaries, so layer i spans entries i and i+1. For example,
      // boundaries {0, -5, -10} with layer 1 give -5 and -10, which are swapped and shown as -10
      // to -5 m.
      double[] depthsB = ((ZGrid)zArray).getLayerDepths();
      double depth1 = depthsB[layer];
      double depth2 = depthsB[layer+1];
      double temp = 0;
      if (depth1 > depth2) {
        // Swap around
        temp = depth2;
        depth2 = depth1;
        depth1 = temp;
      }
      // Snap near-zero depths to 0
      if (Math.abs(depth1) < 1E-6) {
        depth1 = 0;
      }
      ds = Formatting.convert(depth1) + " to " + Formatting.convert(depth2) + " m";
    }
    else {
      // Other z arrays give a single depth per layer.
      double[] depths = zArray.getDepths();
      ds = Formatting.convert(depths[layer]) + " m";
    }
    return ds;
  }

  /**
   * When neither selector has a variable, nothing is set, so the key keeps its previous text. For
   * example, a primary Temperature image with an overlay Current in vectors gives the title
   * Temperature (image) and Current (vector).
   */
  public void updateTitles() {
    String title = "";
    VariableSelector primary = selectionPanel.getPrimaryVariable();
    VariableSelector overlay = selectionPanel.getOverlayVariable();
    VariableInfo primVI = primary.getVariable();
    VariableInfo overVI = overlay.getVariable();
    if (primVI != null || overVI != null) {
      if (primVI != null) {
	title += primVI.descName;
	title += " " + (((primary.isVector()) ? "(vector)": "(image)"));
      }
      if (overVI != null) {
	title += ((primVI != null) ? " and " : "") + overVI.descName;
	title += " " + (((overlay.isVector()) ? "(vector)": "(contour)"));
      }
      mapKey.setTitle( title );
      mapKey.setTimeString(getTimeString(record));
      mapKey.setDepthString(getDepthString(layer));
    }
  }

  /**
   * Called after the primary layer is replaced so that an existing section marker uses the new
   * grid; it does nothing when there is no marker or the new geometry is not a GeoGrid.
   */
  public void updateSectionGrid () {
    Geometry geom = primaryDL.getGrid();
    if (geom instanceof GeoGrid && secMarkerDL != null ) {
      secMarkerDL.setGrid((GeoGrid)geom);
    }
  }

  /**
   * Creates, adds and shows the section marker on first use, then passes the axis choice on to it;
   * nothing happens when the primary geometry is not a GeoGrid.
   */
  public void updateSectionAxis(boolean xIsLatAxis) {
    Geometry geom = primaryDL.getGrid();
    if (geom instanceof GeoGrid) {
      if (secMarkerDL == null) {
	secMarkerDL = new SectionMarkerDataLayer((GeoGrid)geom, dataProjection); 
	try {
	  mapPR.addDataLayer(secMarkerDL, MARKER_LEVEL);          
	  secMarkerDL.setVisible(true);
	} catch (Exception e) {}
      }
      secMarkerDL.dynamicAxisUpdate(xIsLatAxis);
    }
  }

  public void updateSectionIndex(int index) {
    Geometry geom = primaryDL.getGrid();
    if (geom instanceof GeoGrid) {
      if (secMarkerDL == null) {
	secMarkerDL = new  SectionMarkerDataLayer((GeoGrid)geom, dataProjection);
	try {
	  mapPR.addDataLayer(secMarkerDL, MARKER_LEVEL);
	  secMarkerDL.setVisible(true);
	} catch (Exception e) {}
      }
    }
    // A primary without a GeoGrid (a vector) has no section, but an existing marker still follows
    // the slider, so its line is at the slider's index once a scalar is primary again.
    if (secMarkerDL != null) secMarkerDL.dynamicIndexUpdate(index);
  }

  public void setSectionVisible(boolean visible) {
    // The marker is made here if the primary grid was not yet read when the section was set up.
    if (secMarkerDL == null) updateSectionAxis(true);
    if (secMarkerDL != null) {
      secMarkerDL.setVisible(visible);
    }
  }

  /**
   * Duplicates are not checked, so a listener added twice is called twice, and removeElement drops
   * only the first match.
   */
  public void addSamplePointListener(SamplePointListener listener) {
    if (spListeners == null) spListeners = new Vector();
    spListeners.addElement(listener);    
  }
  public void removeSamplePointListener(SamplePointListener listener) {
    if (spListeners == null) return;
    spListeners.removeElement(listener);    
  }
  /**
   * Rebuilds the point markers from samplePoints, converts the points to grid indices where the
   * geometry allows it, and sends one event to a snapshot of the listeners. Any failure is shown
   * in a dialog.
   */
  protected void notifySamplePointListeners(int ID) {
    try {
      Geometry geom = primaryDL.getGrid();
      if (!(geom instanceof GeoGrid || geom instanceof GeoPolygonPatch)) {
	throw new DataException ("MapPlotPanel: Unsupported geometry.");
      }
      GeoPoint loc[] = null;
      Color col[] = null;
      // With no points, loc and col stay null; the marker layer and the event both receive the
      // null arrays.
      if (samplePoints.size() != 0) {
      	loc = new GeoPoint[samplePoints.size()];
      	col = new Color[samplePoints.size()];
      	for (int i = 0 ; i < samplePoints.size(); i++) {
          loc[i] = (GeoPoint)samplePoints.elementAt(i);
          // Colours cycle through the 13-entry table, so the fourteenth point (i = 13) gets red
          // again.
          col[i] = markerColours[i % markerColours.length];
        }
      }
      // The markers are set while loc still holds geographic points, because the GeoGrid branch
      // below overwrites the same array with grid indices.
      spMarkerDL.setPointMarkers(loc, col);      

      if (loc != null) {
	if (geom instanceof BMPolygonPatch3D) {
	  BMPolygonPatch3D polyPatch3D = (BMPolygonPatch3D)geom;
	  // Only the most recent point selects the current box.
	  int box = polyPatch3D.XYtoI(loc[samplePoints.size()-1]);
	  polyPatch3D.setCurrentBox(box);
	}
        else if (geom instanceof GeoGrid) {
    	  for (int i=0; i<loc.length; i++) {
    	    // The conversion is done in place, so the event carries grid I/J positions for grids
    	    // and geographic points for other geometries.
    	    loc[i] = ((GeoGrid)geom).XYtoIJ(loc[i]);
          }
        }
      }
      SamplePointEvent spe= new SamplePointEvent(this, ID, geom, loc, col);
      Vector listeners = null;
      // The list is copied under the lock and iterated outside it, so listeners can add or remove
      // themselves during dispatch.
      synchronized(this) {
        if (spListeners == null) return;
        listeners = (Vector) spListeners.clone();
      }
      for (int i=0; i<listeners.size(); i++) {
        SamplePointListener spl = (SamplePointListener) listeners.elementAt(i);
        switch (spe.getID()) {
          case SamplePointEvent.CHANGED:
            spl.samplePointsChanged(spe);
            break;
        }            
      }
    } catch (Exception e) { GUIUtilities.displayException(e);}
  }

  // Listener method implementations.
  public void busyStatus(BusyEvent e) { notifyBusyListeners(this, e.getID()); }

  /**
   * Slider events update the record, layer or section index. A DataSelectionPanel event updates
   * the overlay layer and then the primary layer, either in place or by replacement, then
   * refreshes the z array and titles; any exception is shown to the user.
   */
  public void stateChanged(ChangeEvent e){
    Object o = e.getSource();
    try {
      if (o instanceof TimeSlider) {
        TimeSlider ts = (TimeSlider)o;
        // Records and layers are applied only once the slider stops adjusting, so the layers are
        // not updated for every intermediate position.
        if (! ts.isAdjusting()) {
          setRecord(ts.getRecord());
        }
      }
      else if (o instanceof ZSlider)  {
        ZSlider zs = (ZSlider)o;
        if (! zs.isAdjusting()) {
          setLayer(zs.getLayer());
        }
      }
      else if (o instanceof IndexSlider) {
        IndexSlider is = (IndexSlider)o;
        // The section index follows every change, even while the slider is still moving.
        updateSectionIndex(is.getIndex());
      }
      else if (o instanceof DataSelectionPanel) {
        VariableInfo vi;
        VariableSelector vs = selectionPanel.getOverlayVariable();
	String name = null;
        vi = vs.getVariable();
	if (vi != null) {
	   name = vi.name;
        }
        // When no overlay is selected, the name is null and this takes the replace path, where
        // createDataLayer returns null and the old layer is removed from the region.
        if (overlayDL != null && overlayDL.isVariable(name)) {
          modifyDataLayer(vs, overlayDL);
        } else {
          // Remove last one, add new one 
          MapDataLayer oldDL = overlayDL;
          // deleteDataLayer only detaches listeners and keys; the region's own list is changed by
          // the remove, replace or add that follows.
          deleteDataLayer(vs, overlayDL);        
          overlayDL = createDataLayer(vs);
          if (overlayDL == null){
            if (oldDL != null) {
              mapPR.removeDataLayer(oldDL);
            }
          }
          else if (oldDL != null) {
            mapPR.replaceDataLayer(oldDL, overlayDL);
          } 
          else {
            mapPR.addDataLayer(overlayDL,OVERLAY_LEVEL);
          }
        } 

        vs = selectionPanel.getPrimaryVariable();
        name = vs.getVariable().name;
        if (! primaryDL.isVariable(name)) {
          // Remove last one, add new one
          MapDataLayer oldDL = primaryDL;
          deleteDataLayer(vs, primaryDL);
          primaryDL = createDataLayer(vs);
          if (primaryDL == null){
            if (oldDL != null) {
              mapPR.removeDataLayer(oldDL);
            }
          }
          else if (oldDL != null) {
            mapPR.replaceDataLayer(oldDL, primaryDL);
            // After the primary is replaced, the section marker is pointed at the new grid.
            updateSectionGrid();
          }
          else {
            mapPR.addDataLayer(primaryDL,PRIMARY_LEVEL);
          } 
        }
        else {
          modifyDataLayer(vs, primaryDL);
        }
        // Refreshed before updateTitles, which reads it for the depth string.
        zArray = getZArray();
        updateTitles();
      }
    } catch (Exception ex) {
      // Handle the error
      GUIUtilities.displayException(ex);
    } 
  }

  /**
   * A null layer, or one that is not a MapDataLayer, is left unchanged.
   */
  protected void setRecord(int record, DataLayer dl) throws DataException, RemoteException{
    if (dl == null) return;
    if (dl instanceof MapDataLayer ) {
      MapDataLayer mdl = (MapDataLayer)dl;
      mdl.setRecord(record);
    }
  }

  protected void setLayer(int layer, DataLayer dl) throws DataException, RemoteException{
    if (dl == null) return;
    if (dl instanceof MapDataLayer) {
      MapDataLayer mdl = (MapDataLayer)dl;
      mdl.setLayer(layer);
    }
  }

  /**
   * Builds a scalar layer when the accessor reports the variable as scalar and a vector layer
   * otherwise, adds its key to the panel, and registers listeners; returns null when the selector
   * has no variable.
   */
  protected MapDataLayer createDataLayer(VariableSelector vs) throws DataException, RemoteException, PlotException {
    MapDataLayer mdl = null;
    VariableInfo vi = vs.getVariable();
    if (vi == null) return null;
    if (stda.isScalar(vi.name)) {
      ScalarMapDataLayer smdl = null;
      ColourAxis colourAxis = null;
      if (vs.isContoured()) {
        // Contour levels are passed as null when contour auto-scaling is on.
        smdl = new ScalarMapDataLayer(stda, vi.name, vs.isContourAutoScaling() ? null : vs.getContourLevels(), dataProjection, record, layer);
      } else {
	colourAxis = new ColourAxis(vs.getColourExtent(), new ColourTable(vs.getColourTableName()), 0, vs.isColourInverted(), vs.isColourAutoScaling());
        smdl = new ScalarMapDataLayer(stda, vi.name, colourAxis, dataProjection, record, layer);
        // Only image layers get a colour bar key; contoured layers add no key here.
        mapPR.getPlotPanel().addPlotKey(smdl.getColourBar());
      }
      smdl.addBusyListener(this);
      // The selector listens for property changes and the panel for busy events; deleteDataLayer
      // removes both.
      smdl.addPropertyChangeListener(vs);
      mdl = smdl;
    } else {
      VectorMapDataLayer vmdl;
      vmdl = new VectorMapDataLayer(stda, vi.name, vs.getArrowScale(), vs.getArrowDensity(), dataProjection, record, layer);
      mapPR.getPlotPanel().addPlotKey(vmdl.getCurrentKey());
      vmdl.addBusyListener(this);
      vmdl.addPropertyChangeListener(vs);
      mdl = vmdl;
    }
    return mdl;
  }

  /**
   * Copies the selector's current contour, colour or arrow settings onto the existing layer, then
   * calls validate so the layer uses them.
   */
  protected void modifyDataLayer(VariableSelector vs, MapDataLayer dl) throws DataException, RemoteException, PlotException {
    if (dl instanceof ScalarMapDataLayer) {
      ScalarMapDataLayer smdl = (ScalarMapDataLayer)dl;
      if (vs.isContoured()) {
        smdl.setContourLevels(vs.getContourLevels());
	smdl.setAutoScaling(vs.isContourAutoScaling());
      } else {
        smdl.setColourExtent(vs.getColourExtent());
	smdl.setAutoScaling(vs.isColourAutoScaling());
	ColourAxis colourAxis = smdl.getColourBar().getColourAxis();
	colourAxis.setColourTable(new ColourTable(vs.getColourTableName()));
        colourAxis.setInverted(vs.isColourInverted());	
      }
    } else if (dl instanceof VectorMapDataLayer) {
      VectorMapDataLayer vmdl = (VectorMapDataLayer)dl;
      vmdl.setArrowScale(vs.getArrowScale());
      vmdl.setArrowDensity(vs.getArrowDensity());
    }
    dl.validate();
  }

  /**
   * Detaches the listeners and removes the layer's colour bar or arrow key from the panel;
   * removing the layer from the region is left to the caller.
   */
  protected synchronized void deleteDataLayer(VariableSelector vs, DataLayer dl) throws PlotException {
    if (dl == null) return;
    dl.removeBusyListener(this);
    if (dl instanceof ScalarMapDataLayer) {
      ((ScalarMapDataLayer)dl).removePropertyChangeListener(vs);
      // Remove ColourBar
      if (((ScalarMapDataLayer)dl).getColourBar() != null) {
	mapPR.getPlotPanel().removePlotKey(((ScalarMapDataLayer)dl).getColourBar());
      }
    } else if (dl instanceof VectorMapDataLayer) {
      ((VectorMapDataLayer)dl).removePropertyChangeListener(vs);
      // Remove arrow key
      if (((VectorMapDataLayer)dl).getCurrentKey() != null) {
	mapPR.getPlotPanel().removePlotKey(((VectorMapDataLayer)dl).getCurrentKey());
      }
    }
  }

  protected ZArray getZArray() {
    return ZAxis.findAnyZArray(stda);    
  }

  /**
   * Returns true when the point maps to a grid cell or a polygon box; XYtoI marks an outside point
   * with Integer.MIN_VALUE.
   */
  protected synchronized boolean withinRegion(Geometry geom, GeoPoint gp) throws DataException{
    try {
      if (geom instanceof GeoGrid) {
        return (((GeoGrid)geom).XYtoIJ(gp) != null);
      }
      if (geom instanceof GeoPolygonPatch) {
        return (((GeoPolygonPatch)geom).XYtoI(gp) != Integer.MIN_VALUE);
      }
    } catch (Exception e) {}
    // Reached for any other geometry, and also when a lookup throws, because that exception is
    // swallowed above.
    throw new DataException ("MapPlotPanel: Unsupported geometry.");
  }
  /**
   * Painting is bracketed by busy events 1 and 2, and the second is sent from finally so it goes
   * out even if painting throws.
   */
  synchronized public void paint(Graphics g) {
    try {
      notifyBusyListeners(this, 1);
      super.paint(g);
    } finally {
      notifyBusyListeners(this, 2);
    }    
  }

  synchronized public PlotPanelMouseEvents getMouseEvents() {
    return mapMouseEvents;
  }
  // Mouse handling: shows the values under the cursor and records sample points
  protected class PlotPanelMouseEvents implements MouseListener, MouseMotionListener {

    /**
     * Created last in the constructor because it registers on mapPR's drawing component, which
     * must already exist.
     */
    public PlotPanelMouseEvents() {
      mapPR.getDrawingComponent().addMouseMotionListener(this);
      mapPR.getDrawingComponent().addMouseListener(this);
    }

    /**
     * Builds the coordinate line, the grid or box index line, and the primary and overlay values
     * at that index, then writes the text to the selection panel.
     */
    public synchronized void mouseMoved(MouseEvent e) {
      if (primaryDL == null) return;
      MapDataLayer indexDL = primaryDL;
      String vals = "";
      GeoPoint gp = mapPR.fromScreen(Screen.toLogical(e.getPoint()));
      if (isGeographic) {
        LatLong ll = new LatLong(gp);
        if (displayProjection != null) {
          EastNorth en = new EastNorth(gp);
          // With a display projection, the plot coordinates are eastings and northings and are
          // inverted to lat/long; without one, the point is read as lat/long directly.
          displayProjection.inverse(en, ll);
        }
        vals += "Lat: " + ll.getLatString() + " Long: " + ll.getLongString() + "\n";
      } else {
        vals += "X: " + Formatting.convert(gp.getX()) + " Y: " + Formatting.convert(gp.getY()) + "\n";
      }
      Geometry geom = indexDL.getGrid();
      GeoPoint indexPosition = null;
      if (geom instanceof GeoGrid) {
        // The unvalidated lookup is used so the cursor can report indices wherever the grid gives
        // one.
        indexPosition = ((GeoGrid)geom).unvalidatedXYtoIJ(gp);
        if (indexPosition != null) {
          vals += "I: " + (int) indexPosition.getX() + " ";
          vals += "J: " + (int) indexPosition.getY() + "\n";
        }
      } else if (geom instanceof GeoPolygonPatch) {
        int box = 0;
        try {
          box = ((GeoPolygonPatch)geom).XYtoI(gp);
          if (box != Integer.MIN_VALUE) {
            vals += "BOX "+ box +": " + "("+(int)gp.getX()+", "+(int)gp.getY()+")\n";
            // For polygon patches, the geographic point itself serves as the position used to look
            // up values.
            indexPosition = gp;
          }
        } catch (Exception ex) {}
      }
      // Values are listed only when an index was found and its X coordinate is a number.
      if ( indexPosition != null && !Double.isNaN(indexPosition.getX())) {
        if (primaryDL != null) {
          vals += "PRIMARY:";
          vals += buildGeoPointText(indexDL , indexPosition);
        }
        if (overlayDL != null) {
          vals += (primaryDL != null) ? "\n" : "";
          vals += "OVERLAY:";
          vals += buildGeoPointText(overlayDL , indexPosition);
        }
      }
      selectionPanel.setText(vals);
    }
    private String buildGeoPointText(MapDataLayer dl , GeoPoint gp) {
      String text = "";
      // Names and values are matched by index; a NaN value leaves its name with no number, and a
      // null value array gives an empty string.
      double vals[] = dl.getValues(gp);
      if (vals != null) {
        String names[] = dl.getValueNames();
        for (int i = 0; i < names.length; i++) {
          text += "\n   " + names[i] + ": ";
          if (!Double.isNaN(vals[i])) {
            text += Formatting.convert(vals[i]) + " " + dl.vi.units;
          }
        }
        return text;
      }
      return text;
    }

    private String buildBoxText(MapDataLayer dl , Integer i) {
      return new String();
    }

    /**
     * Dragging repeats the press logic on each move, so without Shift the single sample point
     * follows the cursor.
     */
    public void mouseDragged(MouseEvent e) {
      mousePressed(e);
    }
    public void mouseReleased(MouseEvent e) { }
    public void mouseClicked(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    /**
     * Clears the cursor readout when the mouse leaves the map.
     */
    public synchronized void mouseExited(MouseEvent e) {
      selectionPanel.setText("");
    }
    /**
     * Works only in input mode 0 with a primary layer. A plain press replaces the points, Shift
     * adds one, and a press outside the region or a failed lookup clears them all.
     */
    public void mousePressed(MouseEvent e) {
      if (primaryDL == null) return;
      if (primaryDL instanceof MapDataLayer && ppg.getInputMode() == 0) {
        GeoPoint gp = mapPR.fromScreen(Screen.toLogical(e.getPoint()));
        try {
	  if (withinRegion(primaryDL.getGrid(), gp)) {
	    if ((e.getModifiers() & MouseEvent.SHIFT_MASK) == 0) {
              samplePoints.removeAllElements();
            }
            // A point equal to one already held is not added a second time.
            if (!samplePoints.contains(gp)) {
              samplePoints.addElement(gp);
            }
          } else {
            samplePoints.removeAllElements();
          }
        } catch (DataException dex) {
          samplePoints.removeAllElements();
        }
        // Listeners are notified after every handled press, even when the list was only cleared.
        notifySamplePointListeners(SamplePointEvent.CHANGED);
        zArray = getZArray();
        updateTitles();
      }
    }
  }
}
