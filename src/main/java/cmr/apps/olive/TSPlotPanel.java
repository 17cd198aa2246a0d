/*
 * Builds a time-series plot: a time axis and a y axis share one plot region holding a record
 * marker and, once sample positions arrive, a TSDataLayer for the selected variable. Slider,
 * variable-selector and sample-point events funnel into setRecord, setLayer, updatePlotRegion or
 * createDataLayer, which rebuild the y axis views and replace the data layer. Busy start (1) and
 * end (2) codes from the panel and its data layer reach the panel's own busy listeners. Moving the
 * mouse over the region shows the time, record and value under the cursor.
 */
package cmr.apps.olive;

import cmr.lib.containers.VariableInfo;
import cmr.lib.data.DataException;
import cmr.lib.geom.GeoPoint;
import cmr.lib.plot.primitives.LineAxisView;
import cmr.lib.plot.primitives.PlotAxis;
import cmr.lib.plot.primitives.PlotAxisView;
import cmr.lib.plot.primitives.PlotException;
import cmr.lib.plot.primitives.PlotPanel;
import cmr.lib.plot.primitives.PlotRegion;
import cmr.lib.plot.primitives.StandardAxisView;
import cmr.lib.plot.primitives.TimeSeriesAxisView;
import cmr.lib.plot.primitives.TimeSeriesPlotRegion;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TSPlotPanel extends PlotPanel implements ChangeListener, BusyListener, SamplePointListener
	{
	//--------------------------------------------------------------------------------------
	static SimpleDateFormat df=new SimpleDateFormat("dd MMMM yyyy HH:mm:ss");
	static {df.setTimeZone(TimeZone.getTimeZone("UTC"));}
	
	//--------------------------------------------------------------------------------------
	private SpaceTimeDataAccessor stda=null;

	//--------------------------------------------------------------------------------------
	private GeoPoint[] positions=null;
	/**
	 * Paired by index with positions; both come from the latest sample-point event.
	 */
	private Color[] colours=null;
	/**
	 * Refreshed from timeAxis by readTimes before each use as an index target.
	 */
	private double[] times=null;
	private TSDataLayer tsDataLayer=null;
	private PlotRegion tsPR;
	private int record;
	private int layer;
	private VariableSelector varSelector=null;
	/**
	 * Vertical marker at the current record's time.
	 */
	private ArrowMarkerDataLayer tsLineDL=null;
	private PlotPanelMouseEvents tsMouseEvents=null;
	private TSAxis timeAxis=null;
	/**
	 * Value axis of the region; updatePlotRegion swaps its views.
	 */
	private PlotAxis yaxis=null;
	
	//--------------------------------------------------------------------------------------
	protected BusySupport busySupport=new BusySupport();

	//--------------------------------------------------------------------------------------
	public TSPlotPanel(SpaceTimeDataAccessor stda, VariableSelector varSelector, TSAxis timeAxis, int startRecord, int layer)
			throws DataException,PlotException
		{
		super();
		this.stda=stda;
		this.varSelector=varSelector;
		this.timeAxis=timeAxis;
		this.layer=layer;

		// Variable changes reach stateChanged through this registration.
		varSelector.addChangeListener(this);
		tsLineDL = new ArrowMarkerDataLayer(true);
		yaxis=new PlotAxis(0,1,true);

		// Make sure I have my times defined.
		readTimes();
		
		// Make sure my time axis has a reasonable extent ..
		try {timeAxis.setAxisExtent(times[0],times[times.length-1]);}
		catch (PropertyVetoException e){}

		// times must be read before the extent is set; a veto of that extent is ignored and the
		// region is built regardless.
		tsPR=new TimeSeriesPlotRegion(timeAxis,yaxis);
		addPlotRegion(tsPR);
		// The marker is added before any data layer exists, so it shows even without a series.
		tsPR.addDataLayer(tsLineDL,false);
		// Time axis views take slots 2 and 3; slots 0 and 1 are for the y axis views
		// updatePlotRegion installs.
		addPlotAxisView(new TimeSeriesAxisView(this,timeAxis,3),2);
		addPlotAxisView(new LineAxisView(this,timeAxis,2),3);
		
		// Must follow tsPR's creation, since this listener's constructor registers on tsPR's
		// drawing component.
		tsMouseEvents=new PlotPanelMouseEvents();
		// Y axis views and data layer are skipped while the panel is hidden; setVisible(true)
		// builds them later.
		updatePlotRegion();
		
		// Places the record marker on the plot.
		setRecord(startRecord);
		}
	//--------------------------------------------------------------------------------------
	protected void readTimes()
		{
		try
			{
			notifyBusyListeners(this,1);
			times=timeAxis.getTimes();
			}
		finally
			{
			notifyBusyListeners(this,2);
			}
		}
		
	//--------------------------------------------------------------------------------------
	public void setVariable(String variable)
		{
		// No rebuild happens here; stateChanged rebuilds when the selector it listens to reports a
		// change.
		varSelector.setVariable(variable);
		}

	//--------------------------------------------------------------------------------------
	public void setRecord(int record) throws DataException
		{
		// Times are refreshed first; record must lie in 0..times.length-1.
		readTimes();
		this.record=record;
		tsLineDL.setValue(times[record]);
		}

	//--------------------------------------------------------------------------------------
	public void setLayer(int layer) throws DataException, PlotException
		{
		// Kept so the next layer built by createDataLayer starts on it too.
		this.layer=layer;
		if (tsDataLayer!=null)
			tsDataLayer.setLayer(this.layer);
		}

	//--------------------------------------------------------------------------------------
	// Implements  'busy' support
	public void addBusyListener(BusyListener listener)
		{
		busySupport.addBusyListener(listener);
		}
		
	//--------------------------------------------------------------------------------------
	public void removeBusyListener(BusyListener listener)
		{
		busySupport.removeBusyListener(listener);
		}
		
	//--------------------------------------------------------------------------------------
	public void notifyBusyListeners(Object source,int code)
		{
		busySupport.notifyBusyListeners(source,code);
		}
		
	//--------------------------------------------------------------------------------------
	// Listens to busy events from my DataLayer object and passes them on to my own
	// listeners so that other components know when I am busy.
	public void busyStatus(BusyEvent event)
		{
		// Republished with this panel as source, so outside listeners see one busy component.
		notifyBusyListeners(this,event.getID());
		}

	//--------------------------------------------------------------------------------------
	public void setVisible(boolean flag)
		{
		try
			{
			super.setVisible(flag);
			// updatePlotRegion and createDataLayer do nothing while hidden, so becoming visible
			// rebuilds them. A failure is shown.
			if (flag) updatePlotRegion();
			}
		catch (Exception e)
			{
			GUIUtilities.displayException(e);
			}
		}
		
	//--------------------------------------------------------------------------------------
	public void stateChanged(ChangeEvent e)
		{
		Object source=e.getSource();

		try
			{	
			if (source instanceof TimeSlider)
				{
				TimeSlider ts=(TimeSlider)source;
				// While dragging, only a ghosted marker is painted straight onto the drawing
				// component, with no record change per step; on release, or when hidden, setRecord
				// moves the real marker.
				if (ts.isAdjusting() && isVisible())
					{
					Graphics g=tsPR.getDrawingComponent().getGraphics();
					tsLineDL.paintGhosted(g,tsPR,times[ts.getRecord()]);
					// Graphics obtained from getGraphics must be disposed after use.
					g.dispose();
					}
				else
					setRecord(ts.getRecord());
				}
			else if (source instanceof ZSlider)
				{
				ZSlider zs=(ZSlider)source;
				// Waits for the slider to settle, since each layer change rereads data for every
				// position.
				if (!zs.isAdjusting()) setLayer(zs.getLayer());
				}
			else if (source instanceof VariableSelector)
				updatePlotRegion();
			}
		catch (Exception ex)
			{
			GUIUtilities.displayException(ex);
			}
		}

	//--------------------------------------------------------------------------------------
	protected void updatePlotRegion() throws DataException,PlotException
		{
		readTimes();

		StandardAxisView sav=null;
		PlotAxisView pav=null;

		VariableInfo var=varSelector.getVariable();
		// times are refreshed even when hidden, but the axis views and data layer are not.
		if (!isVisible()) return;
		
		if (var !=null)
			{
			sav=new StandardAxisView(this,yaxis,3,1);

			if (stda.isVector(var.name))
				{
				String[] compNames=stda.getComponentNames(var.name);
				// Titles follow TSDataLayer's vectComponent codes: 0 and 1 name a component
				// variable, 2 magnitude, 3 direction.
				switch (varSelector.getVectorComponent())
					{
					case 0:
						sav.setTitle(stda.getVariableInfo(compNames[0],false).descName);
						break;

					case 1:
						sav.setTitle(stda.getVariableInfo(compNames[1],false).descName);
						break;

					case 2:
						sav.setTitle("Magnitude");
						break;

					case 3:
						sav.setTitle("Direction");
						break;
					}
				}
			else
				sav.setTitle(var.descName);
			pav=sav;
			}
		else
			{
			// With no variable the y axis gets only a plain line view.
			pav=new LineAxisView(this,yaxis,1);
			}
		
		LineAxisView lav=new LineAxisView(this,yaxis,0);
	
		// The y axis views are swapped under the panel lock, so the synchronized paint never sees
		// a half-replaced set.
		synchronized(this)
			{
			removePlotAxisViews(yaxis);
			addPlotAxisView(pav,0);
			addPlotAxisView(lav,1);
			}
		// Rebuilt after each axis change, so the series matches the current variable and vector
		// component.
		createDataLayer();
		revalidate();
		}
		
	//--------------------------------------------------------------------------------------
	protected synchronized void deleteDataLayer() throws DataException,PlotException
		{
		if (tsDataLayer!=null)
			{
			try
				{
				notifyBusyListeners(this,1);
				// Detached from the time axis first, so axis changes no longer reread a layer
				// being discarded.
				timeAxis.removePropertyChangeListener(tsDataLayer);
				tsPR.removeDataLayer(tsDataLayer);
				tsDataLayer.removeBusyListener(this);
				tsDataLayer=null;
				}
			finally
				{
				notifyBusyListeners(this,2);
				}
			}
		}
	
	//--------------------------------------------------------------------------------------
	protected void createDataLayer() throws DataException, PlotException
		{
		// The old layer goes before the early returns, so a null variable or hidden panel leaves
		// no series and paint shows the prompt.
		deleteDataLayer();
		VariableInfo var=varSelector.getVariable();
		
		if (var==null) return;
		if (!isVisible()) return;
		
		// Without positions no layer is built yet.
		if (positions!=null)
			{
			readTimes();

			try
				{
				notifyBusyListeners(this,1);

				// Thrown inside the try so the finally still ends the busy state; callers display
				// it.
				if (!stda.isTimeVarying(var.name))
					throw new PlotException("Unable to show time-series of '"+var.descName+"' since it is not time varying");

				// The constructor reads data at once; its own busy events are not forwarded, as
				// this panel subscribes only afterwards, but the surrounding 1/2 pair covers the
				// read.
				tsDataLayer=new TSDataLayer(stda,var.name,positions,colours,
												layer,varSelector.getVectorComponent(),
												timeAxis);
			
				tsPR.addDataLayer(tsDataLayer);	
				// Makes the layer reread whenever the time axis properties change.
				timeAxis.addPropertyChangeListener(tsDataLayer);
				tsDataLayer.addBusyListener(this);
				}
			finally
				{
				notifyBusyListeners(this,2);
				}
			}
		}

	//--------------------------------------------------------------------------------------
	public void samplePointsChanged(SamplePointEvent event)
		{
		// Cleared before copying, so an event without locations leaves positions null and no layer
		// is built.
		positions=null;
		colours=null;
		
		synchronized(this)
			{
			if (event.getCellLocations()!=null)
				positions=event.getCellLocations().clone();
				
			if (event.getPreferredColours()!=null)
				colours=event.getPreferredColours().clone();
			}
		
		try
			{
			createDataLayer();
			}
		catch (Exception e)
			{
			GUIUtilities.displayException(e);
			}
		}
	//--------------------------------------------------------------------------------------
	// Needed to display placemarker string when there is no time series yet.
	public synchronized void paint(Graphics g)
		{
		try
			{
			notifyBusyListeners(this,1);
			super.paint(g);
			if (tsDataLayer==null)
				{
				Component comp=getDrawingComponent();
				
				Rectangle rect=comp.getBounds();
				Dimension dim=comp.getSize();
				String[] strArray={"Click data source on map","region to show time-series."};
				// Translated and clipped to the drawing component's bounds, so the text centres in
				// the plot area rather than the whole panel.
				Graphics g2=g.create(rect.x,rect.y,rect.width,rect.height);
				try
					{
					g2.setColor(Color.black);
					FontMetrics fm=g2.getFontMetrics();
					// Line height without leading; y starts h*n/2 above centre and each line adds
					// h before drawing. E.g. height 200, h 12, two lines: start 88, baselines 100
					// and 112.
					float h=fm.getHeight()-fm.getLeading();
					float y = dim.height/2 - h * strArray.length/2;
					float wd;
					for (int i = 0; i < strArray.length; i++)
						{
						wd=fm.stringWidth(strArray[i]);
						y += h;
						float x = dim.width/2.0F - wd/2.0F;
						Draw.string(g2,strArray[i], x, y);
						}
				}
				finally
					{
					g2.dispose();
					}	
				}
			}
		finally
			{
			notifyBusyListeners(this,2);
			}
		}

	//--------------------------------------------------------------------------------------
	protected class PlotPanelMouseEvents implements MouseListener,MouseMotionListener
		{
		public PlotPanelMouseEvents()
			{
			tsPR.getDrawingComponent().addMouseMotionListener(this);
			tsPR.getDrawingComponent().addMouseListener(this);
			}
			
		//------------------------------------------------------------------------
		public synchronized void mouseMoved(MouseEvent evt)
			{
			String str="";
			GeoPoint point=tsPR.fromScreen(Screen.toLogical(evt.getPoint()));
			// The x value in seconds, minus the zone offset and times 1000, becomes Date
			// milliseconds; e.g. x 3600 with offset 0 shows 01 January 1970 01:00:00.
			double tzo=timeAxis.getTimeZoneOffset();
			
			str+="Time: "+df.format(new Date((long)((point.getX()-tzo)*1000)))+"\n";

			if (tsDataLayer!=null)
				{
				int record=tsDataLayer.findRecord(point.getX());
				// A cursor before the first record time gets no record line.
				if (record>=0) str+="Record: "+record+"\n";
				}
			
			VariableInfo vi=varSelector.getVariable();
			if (vi!=null) 
				str+=vi.toString()+": "+Formatting.convert(point.getY());
			
			// One field per line; the text stays until mouseExited clears it.
			varSelector.getSelectionPanel().setText(str);
			}
			
		//------------------------------------------------------------------------
		public void mouseDragged(MouseEvent evt)
			{
			}
		
		//------------------------------------------------------------------------
		public void mouseReleased(MouseEvent evt){}
		public void mouseClicked(MouseEvent evt){}
		
		//------------------------------------------------------------------------
		public synchronized void mouseEntered(MouseEvent evt)
			{
			}
		
		//------------------------------------------------------------------------
		public void mouseExited(MouseEvent evt)
			{
			varSelector.getSelectionPanel().setText("");
			}
		//------------------------------------------------------------------------
		public void mousePressed(MouseEvent e){}
		}
	//--------------------------------------------------------------------------------------
	}
