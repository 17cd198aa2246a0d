/*
 * Draws one time-series line per sample position for a single variable, covering the records the
 * time axis currently shows. readData is the only place the data is filled. It maps the visible
 * time extent to a record range and selects one grid cell or region box per position, plus one
 * layer when the variable has a layer dimension. It then unpacks each value with the variable's
 * scale, offset, valid-range and missing-value attributes, and reduces two-component vectors to
 * one number. Construction, setVariable, setLayer and any PlotAxis property change all end in
 * readData; paint and computeYAxisExtent use the arrays it leaves, while computeXAxisExtent reads
 * the axis times directly.
 */
package cmr.apps.olive;

import cmr.lib.containers.DataComponent;
import cmr.lib.containers.DataComponent1D;
import cmr.lib.containers.DataComponent2D;
import cmr.lib.containers.DataComponent3D;
import cmr.lib.containers.DataContainer;
import cmr.lib.containers.DataRecordContainer;
import cmr.lib.containers.VariableInfo;
import cmr.lib.data.AttributeInfo;
import cmr.lib.data.DataException;
import cmr.lib.data.RangeSet;
import cmr.lib.geom.GeoPoint;
import cmr.lib.geom.GridOutOfBoundsException;
import cmr.lib.plot.primitives.AxisExtent;
import cmr.lib.plot.primitives.ComputableExtents;
import cmr.lib.plot.primitives.DataLayer;
import cmr.lib.plot.primitives.PlotAxis;
import cmr.lib.plot.primitives.PlotException;
import cmr.lib.plot.primitives.PlotRegionGraphics;
import cmr.lib.plot.primitives.PlotUtilities;
import cmr.lib.util.GUIUtilities;

import java.awt.Color;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;

public class TSDataLayer extends DataLayer implements ComputableExtents, PropertyChangeListener, Serializable
	{
	//--------------------------------------------------------------------------------------
	
	// The data accessor and the data read from it are not serialized.
	private transient SpaceTimeDataAccessor stda=null;	
	/**
	 * Times of the records read, one per column of data, so data[i][j] is plotted at dataTimes[j].
	 */
	private transient double[] dataTimes=null;	
	/**
	 * One row per position, in the order of positions; null until a read completes.
	 */
	private transient double[][] data=null;
	
	// Describes the variable being plotted
	private VariableInfo vi;
	
	private GeoPoint[] positions;
	/**
	 * colours[i] draws row i, so colours needs at least as many entries as positions.
	 */
	private Color[] colours;
	/**
	 * Requested layer index; readData clamps it into the variable's layer range and stores the
	 * clamped value back here.
	 */
	private int layer;
	private TSAxis timeAxis=null;
	/**
	 * Value a two-component variable yields: 0 first component, 1 second, 2 magnitude, 3 direction
	 * in degrees.
	 */
	private int vectComponent=2;
		
	//--------------------------------------------------------------------------------------
	public TSDataLayer(SpaceTimeDataAccessor stda,String name, GeoPoint[] positions,
					   Color[] colours, int layer, int vectComponent, TSAxis timeAxis)
				throws DataException,PlotException
		{
		super();
		this.stda=stda;
		
		this.positions=null;
		this.colours=null;
		
		// The arrays are cloned, so later changes to the caller's arrays do not move the plotted
		// positions or change their colours.
		if (positions!=null) this.positions=positions.clone();
		if (colours!=null) this.colours=colours.clone();
		
		this.timeAxis=timeAxis;
		this.vectComponent=vectComponent;
		this.layer=layer;
		// setVariable reads the data at once and shows its failures through GUIUtilities instead
		// of throwing, so the layer is still built, with data left null.
		setVariable(name);
		}
	
	//--------------------------------------------------------------------------------------
	public void paint(Graphics g, PlotRegionGraphics prg)
		{
		// readData nulls both arrays at its start, so a failed read leaves nothing to draw.
		if (data==null) return;
		if (dataTimes==null) return;
		Color origColor=g.getColor();
		for (int i=0;i<data.length;i++)
			{
			g.setColor(colours[i]);
			prg.drawPolyline(g,dataTimes,data[i],dataTimes.length);
			}
		g.setColor(origColor);
		}

	//--------------------------------------------------------------------------------------
	public AxisExtent computeXAxisExtent()
		{
		double xmin=0;
		double xmax=0;
		boolean flag=true;
		
		// Uses every time the axis knows, not only the records read, so the x extent spans the
		// whole series.
		double[] times=timeAxis.getTimes();
		if (times==null) return(null);
		
		for (int i=0;i<times.length;i++)
			{
			// The first finite time seeds both bounds; an empty or all-NaN array returns null.
			if (Double.isNaN(times[i]) || Double.isInfinite(times[i]))continue;
			xmin=times[i];
			xmax=times[i];
			flag=false;
			break;
			}
		if (flag==true) return(null);
		
		// NaN compares false both ways and cannot move the bounds; e.g. {NaN,10,5,20} seeds 10 and
		// ends as 5..20.
		for (int i=1;i<times.length;i++)
			{
			if (times[i]<xmin) xmin=times[i];
			if (times[i]>xmax) xmax=times[i];
			}
			
		return(new AxisExtent(xmin,xmax));
		}
		
	//--------------------------------------------------------------------------------------
	public AxisExtent computeYAxisExtent()
		{
		double ymin=-0.5;
		double ymax=0.5;
		boolean flag=true;
		boolean init=true;
		
		if (data==null) return(null);
		
		for (int i=0;i<data.length;i++)
			{
			// Every row has dataTimes.length entries, so data[0].length bounds each row.
			for (int j=0;j<data[0].length;j++)
				{
				if (Double.isNaN(data[i][j]) || Double.isInfinite(data[i][j])) continue;
				if (init) 
					{
					ymin=data[i][j];
					ymax=data[i][j];
					init=false;
					}
				else
					{
					if (data[i][j]<ymin) ymin=data[i][j];
					if (data[i][j]>ymax) ymax=data[i][j];
					}
				flag=false;
				}
			}
		// With no finite value in any row, null is returned rather than the -0.5..0.5 defaults.
		if (flag==true) return(null);
		
		// E.g. rows {NaN,3} and {-1,7} give -1..7 before PlotUtilities.roundExtent rounds it.
		return(PlotUtilities.roundExtent(new AxisExtent(ymin,ymax)));
		}
		
	//--------------------------------------------------------------------------------------
	// Implements PropertyChangeListener
	public void propertyChange(PropertyChangeEvent evt)
		{
		// Only a PlotAxis source triggers a reread, so the record range follows changes to the
		// time axis.
		if (evt.getSource() instanceof PlotAxis)
			{
			try
				{
				// Codes 1 and 2 bracket the work; the finally block sends 2 even when the read
				// fails.
				notifyBusyListeners(this,1);
				readData();
				}
			catch (Exception e)
				{
				GUIUtilities.displayException(e);
				}
			finally
				{
				notifyBusyListeners(this,2);
				}
			}
		}
		
	//--------------------------------------------------------------------------------------
	public void setLayer(int layer) throws PlotException,DataException
		{
		try
			{
			notifyBusyListeners(this,1);
			// The new value is clamped inside readData, not here.
			this.layer=layer;
			readData();
			}
		catch (Exception e)
			{
			GUIUtilities.displayException(e);
			}
		finally
			{
			notifyBusyListeners(this,2);
			}
		}

	//--------------------------------------------------------------------------------------
	public void setVariable(String name) throws PlotException,DataException
		{
		try
			{
			notifyBusyListeners(this,1);
			// vi must be set before readData, which uses its dims, name and attributes.
			vi=stda.getVariableInfo(name,true);
			readData();
			}
		catch (Exception e)
			{
			GUIUtilities.displayException(e);
			}
		finally
			{
			notifyBusyListeners(this,2);
			}
		}
		
	//--------------------------------------------------------------------------------------
	public int findRecord(double time)
		{
		double[] times=timeAxis.getTimes();
		// Assumes ascending times: returns i with times[i] <= time < times[i+1], the last index at
		// or past the final time, and -1 before the first time or with no times. E.g. {0,10,20}
		// gives 1 for 15, 2 for 25 and -1 for -5.
		if (times==null) return(-1);
		
		if (time< times[0]) return(-1);
		if (time>=times[times.length-1]) return(times.length-1);
		
		for (int i=0;i<times.length-1;i++)
			{
			if (time<times[i+1]) return(i);
			}

		// This shouldn't happen
		return(-1);
		}
	//--------------------------------------------------------------------------------------
	protected synchronized void readData() throws PlotException,DataException
		{
		// Some defaults
		double validMin=-1*Double.MAX_VALUE;
		double validMax=Double.MAX_VALUE;
		double missingValue=Double.NaN;
		// Scale 1 and offset 0 leave raw values unchanged when those attributes are absent.
		double scaleFactor=1;
		double addOffset=0;
		// Index of the first horizontal (J) range; shifted by one when a layer dimension comes first
		int ijOffset=0;

		// Cleared first, so paint and computeYAxisExtent see nothing while a read runs or after
		// one throws.
		data=null;
		dataTimes=null;

		// Get all the times that I know about
		double[] times=timeAxis.getTimes();

		// Get the times currently in view
		AxisExtent timeExtent=timeAxis.getAxisExtent();

		// Obtain the record range required
		int startTimeIndex=findRecord(timeExtent.getLower())-1;	// One extra record before the view
		// E.g. times {0,10,20,30,40} with view 12..25: findRecord gives 1 and 2, so records 0..3
		// are read.
		if (startTimeIndex<0) startTimeIndex=0;

		int stopTimeIndex=findRecord(timeExtent.getUpper())+1;	// One extra record after the view
		// A view ending before the first time gives findRecord -1, so stop becomes 0.
		if (stopTimeIndex>=times.length) stopTimeIndex=times.length-1;

		// Obtain the required I/J and K indices for the data
		RangeSet[] rs=new RangeSet[vi.dims.length];
		// Each dimension starts at its full range; the layer and position selections below narrow
		// it.
		for (int j=0;j<rs.length;j++) rs[j]=new RangeSet(0,vi.dims[j].length-1);

		int dim=3;
		int K=0;
		// Outside BMDataAccessor a layered variable has three dims with the layer at index 0; for
		// BMDataAccessor it has two with the layer at index 1.
		if (stda instanceof BMDataAccessor) {dim=2;K=1;}

		if (rs.length==dim)
			{
			// E.g. layer 12 on a 0..9 range reads layer 9.
			if (layer<rs[K].minimum()) layer=rs[K].minimum();
			if (layer>rs[K].maximum()) layer=rs[K].maximum();
			rs[K]=new RangeSet(layer);
			// Moves the Y and X selections of grid accessors past the layer dimension.
			ijOffset=1;
			}

		dataTimes=new double[stopTimeIndex-startTimeIndex+1];
		for (int i=0,time=startTimeIndex;i<dataTimes.length;i++,time++)
			dataTimes[i]=times[time];


		AttributeInfo validRangeAI=null;
		AttributeInfo missingValueAI=null;
		AttributeInfo scaleFactorAI=null;
		AttributeInfo addOffsetAI=null;


		// Without Olive.checkValidRange the full double range counts as valid.
		if (Olive.checkValidRange)
			{
			validRangeAI=vi.getAttribute("valid_range");
			}
		missingValueAI =vi.getAttribute("missing_value");
		scaleFactorAI=vi.getAttribute("scale_factor");
		addOffsetAI=vi.getAttribute("add_offset");

		// Only an array value is used, element 0 as minimum and element 1 as maximum.
		if (validRangeAI!=null && validRangeAI.data.getClass().isArray())
			{
			validMin=Array.getDouble(validRangeAI.data,0);
			validMax=Array.getDouble(validRangeAI.data,1);
			}
	
		// These attributes must hold a Number, or the cast fails and the read aborts.
		if (missingValueAI!=null) missingValue=((Number)missingValueAI.data).doubleValue();
		if (scaleFactorAI!=null) scaleFactor=((Number)scaleFactorAI.data).doubleValue();
		if (addOffsetAI!=null) addOffset=((Number)addOffsetAI.data).doubleValue();

		// A position outside the BM region is skipped, and its row is NaN, so no line is drawn.
		// The rows are filled locally and kept only once every position is read, so a read that
		// fails partway leaves data null.
		double[][] data=new double[positions.length][dataTimes.length];
		for (int posn=0;posn<positions.length;posn++)
			{
			if (stda instanceof GridDataAccessor)
				{	
				// Positions are truncated to int indices, Y before X.
				rs[ijOffset]=new RangeSet((int)positions[posn].getY());
				rs[ijOffset+1]=new RangeSet((int)positions[posn].getX());
				}
			else if (stda instanceof BMDataAccessor)
				{
				try{rs[0]=new RangeSet(((BMDataAccessor)stda).getBMRegion().getBox(positions[posn]));}
				catch (GridOutOfBoundsException e)
					{
					Arrays.fill(data[posn],Double.NaN);
					continue;
					}
				}

			// One extraction per position covers every record from startTimeIndex to
			// stopTimeIndex.
			DataRecordContainer drc=stda.extractData(new String[] {vi.name},new RangeSet(startTimeIndex,stopTimeIndex),rs,false);

			double u = 0;
			double v = 0;
			// time counts from startTimeIndex, matching the columns of dataTimes.
			for (int time=0;time<drc.numberRecords();time++)
				{
				DataContainer dc=drc.getDataContainer(time);

				if (dc.numberComponents()==1)
					{
					DataComponent dataComponent=dc.getComponent(0);
					switch (dc.rank())
						{
						case 1:   
							// getDouble applies scale, offset, valid range and missing value; the
							// first element is taken as the record's value.
							u=((DataComponent1D)dataComponent).getDouble(scaleFactor,addOffset,validMin,validMax,missingValue)[0];                      
							break;

						case 2: 
							u=((DataComponent2D)dataComponent).getDouble(scaleFactor,addOffset,validMin,validMax,missingValue)[0][0];                        
							break;

						case 3: 
							u=((DataComponent3D)dataComponent).getDouble(scaleFactor,addOffset,validMin,validMax,missingValue)[0][0][0];                        
							break;
						}
					data[posn][time]=u;
					}
				else
					{
					DataComponent ucomp=dc.getComponent(0);
					DataComponent vcomp=dc.getComponent(1);
					switch (dc.rank())
						{
						case 2:   
							u=((DataComponent2D)ucomp).getDouble(scaleFactor,addOffset,validMin,validMax,missingValue)[0][0];                      
							v=((DataComponent2D)vcomp).getDouble(scaleFactor,addOffset,validMin,validMax,missingValue)[0][0];                        
							break;

						case 3: 
							u=((DataComponent3D)ucomp).getDouble(scaleFactor,addOffset,validMin,validMax,missingValue)[0][0][0];                        
							v=((DataComponent3D)vcomp).getDouble(scaleFactor,addOffset,validMin,validMax,missingValue)[0][0][0];
							break;
						}

					// E.g. u=3, v=4 gives 3, 4, 5 or about 216.9 for choices 0 to 3.
					switch (vectComponent)
						{
						case 0: data[posn][time]=u;
							break;

						case 1: data[posn][time]=v;
							break;

						case 2: data[posn][time]=Math.sqrt(u*u+v*v);
							break;

						case 3:
							// Convert to degrees
							data[posn][time]=(Math.atan2(u,v)*180.0/Math.PI+180.0);
							break;
						}
					}
				}
			}
		this.data=data;
		// Listeners are told only after the new rows are in place.
		notifyDataLayerListeners(1);
		}
	//--------------------------------------------------------------------------------------
	}
