package cmr.apps.olive;

import cmr.lib.containers.DataComponent1D;
import cmr.lib.containers.DataComponent2D;
import cmr.lib.containers.DataComponent3D;
import cmr.lib.containers.DataContainer;
import cmr.lib.containers.VariableInfo;
import cmr.lib.data.AttributeInfo;
import cmr.lib.data.DataException;
import cmr.lib.data.RangeSet;
import cmr.lib.geom.GeoPoint;
import cmr.lib.geom.GridOutOfBoundsException;
import cmr.lib.geom.ZArray;
import cmr.lib.geom.ZGrid;
import cmr.lib.plot.primitives.AxisExtent;
import cmr.lib.plot.primitives.ComputableExtents;
import cmr.lib.plot.primitives.DataLayer;
import cmr.lib.plot.primitives.PlotAxis;
import cmr.lib.plot.primitives.PlotException;
import cmr.lib.plot.primitives.PlotRegionGraphics;
import cmr.lib.plot.primitives.PlotUtilities;
import cmr.lib.util.Draw;
import cmr.lib.util.GUIUtilities;

import java.awt.Color;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * This DataLayer draws the actual profiles.
 *
 */
 
public class ProfileDataLayer extends DataLayer implements ComputableExtents, PropertyChangeListener,
    Serializable {

  /**
   * These are transient and rebuilt by readData; data holds one row per position, with one value
   * per plotted layer.
   */
  private transient SpaceTimeDataAccessor stda = null;
  private transient double[] dataDepths = null;  // Offsets used for data.
  private transient double[][] data = null;
  private transient boolean drawAsLayers = false;
  private transient int firstZ = 0;  // Layer of the first column of data.

  private VariableInfo vi;
  private GeoPoint[] positions;
  private Color[] colours;
  private int record;
  private ZAxis zAxis = null;
  /**
   * 0 is the first component, 1 the second, 2 the speed and 3 the angle in degrees. It is used
   * only for two-component variables.
   */
  private int vectComponent = 2;  // speed

/*----------------------------------------------------------------------------------------------*/

  public ProfileDataLayer(SpaceTimeDataAccessor stda, String varName, GeoPoint[] pos, Color[] col, int record,
       int vectComponent, ZAxis zAxis) throws DataException, PlotException {

    this.stda = stda;
    positions = null;
    colours = null;

    if (pos != null)
      positions = pos.clone();

    if (col != null)
      colours = col.clone();

    this.record = record;
    this.zAxis = zAxis;
    this.vectComponent = vectComponent;
    // setVariable reads data, so all fields above must be set before this call.
    setVariable(varName);
  }

/*----------------------------------------------------------------------------------------------*/

  public synchronized void paint(Graphics g, PlotRegionGraphics plotRegion) {

    if (data == null)
      return;

    if (dataDepths == null)
      return;

    Color savedColor = g.getColor();

    // ZGrid data is drawn as steps, with each value held constant between the top and bottom
    // boundary of its layer.
    if (drawAsLayers) {

      for (int k = 0; k < data.length; k++) {

        g.setColor(colours[k]);

        // Calculate two vectors for drawing the profile. To get the extra lengths in each
        // vector correctly, we need to set the length to total length first.

        int length = data[k].length * 2;
        // With 3 values v0..v2 and 4 boundaries d0..d3, the points are (v0,d0) (v0,d1) (v1,d1)
        // (v1,d2) (v2,d2) (v2,d3), which is 6 points.
        double[] x = new double[length];
        double[] y = new double[length];

        // Put the first point. Then add points at intermediate depths.

        x[0] = data[k][0];
        y[0] = dataDepths[0];
      
        for (int k2 = 0; k2 < data[k].length - 1; k2++) {
          x[k2 * 2 + 1] = data[k][k2];
          y[k2 * 2 + 1] = dataDepths[k2 + 1];
        
          x[k2 * 2 + 2] = data[k][k2 + 1];
          y[k2 * 2 + 2] = dataDepths[k2 + 1];
        }

        // Put the last point.

        x[length - 1] = data[k][data[k].length - 1];
        y[length - 1] = dataDepths[dataDepths.length - 1];

        if (x.length > 1)  // A single point is drawn as a small circle.
          plotRegion.drawPolyline(g, x, y, x.length);
        else {
          GeoPoint pt = plotRegion.toScreen(new GeoPoint(x[0], y[0]));
          Draw.oval(g, pt.getX() - 1, pt.getY() - 1, 3, 3, false);
        }
      }
    }
    else {
      for (int count = 0; count < data.length; count++) {
        g.setColor(colours[count]);
        // In point mode, data rows and dataDepths have the same length, numberLayers.
        plotRegion.drawPolyline(g, data[count], dataDepths, dataDepths.length);
      }
    }

    g.setColor(savedColor);
    return;
  }

/*----------------------------------------------------------------------------------------------*/

  public AxisExtent computeXAxisExtent() {

    double min = -0.5;
    double max = 0.5;
    boolean gotValues = false;
    boolean firstValue = true;

    if (data == null)
      return null;

    // NaN and infinite values (missing or out of range after conversion) are skipped. All rows
    // have the same length, so data[0].length bounds every row.
    for (int row = 0; row < data.length; row++)
      for (int col = 0; col < data[0].length; col++)
        if (!Double.isNaN(data[row][col]) && !Double.isInfinite(data[row][col])) {
          if (firstValue) {              
            min = data[row][col];
            max = data[row][col];
            gotValues = true;
            firstValue = false;
          }
          else {
            if (data[row][col] < min)
              min = data[row][col];

            if (data[row][col] > max)
              max = data[row][col];
          }
        }

    // With no finite value, there is no extent.
    if (!gotValues)
      return null;
    else
      return PlotUtilities.roundExtent(new AxisExtent(min, max));
  }

/*----------------------------------------------------------------------------------------------*/

  public AxisExtent computeYAxisExtent() {

    return ProfilePlotPanel.computeExtent(stda, getZArray());
  }

/*----------------------------------------------------------------------------------------------*/

  public void propertyChange(PropertyChangeEvent evt) {

    // Only axis changes trigger a reread. Read errors are displayed rather than thrown, and busy
    // stop (2) is always sent.
    if (evt.getSource() instanceof PlotAxis) {
      try {
        notifyBusyListeners(this, 1);  // busy start
        readData();
      }
      catch (Exception ee) {
        GUIUtilities.displayException(ee);
      }
      finally {
        notifyBusyListeners(this, 2);  // busy stop
      }
    }
  }

/*----------------------------------------------------------------------------------------------*/

  /**
   * Convenience routine for getting the zArray for this plot.
   */

  protected ZArray getZArray() {

    return zAxis.getZArray(vi.name, record);
  }

/*----------------------------------------------------------------------------------------------*/

  public void setRecord(int record) throws PlotException, DataException {

    // Busy start is 1 and stop is 2. The finally block sends stop even when the read throws.
    try {
      notifyBusyListeners(this, 1);
      this.record = record;
      readData();
    }
    finally {
      notifyBusyListeners(this, 2);
    }

    return;
  }

/*----------------------------------------------------------------------------------------------*/

  public void setVariable(String varName) throws PlotException, DataException {

    try {
      notifyBusyListeners(this, 1);
      vi = stda.getVariableInfo(varName, true);
      readData();
    }
    finally {
      notifyBusyListeners(this, 2);
    }

    return;
  }

/*----------------------------------------------------------------------------------------------*/

  /**
   * Finds the layer number corresponding to a particular depth value. This uses the ZArray
   * depths. If the depth lies outside the depths, or the ZArray depth array is null, this
   * returns -1.
   */

  public int findLayer(double y) {

    double[] depths = getZArray().getDepths();

    if (depths == null) {
      return -1;
    }

    // Linear search; depths may be decreasing or increasing.

    int first = 0;
    int last = depths.length-1;

    // Depths may run either way. For [0,10,20,30]: y=15 gives 1, y=-5 gives -1, and y at or past
    // 30 gives 3. For [30,20,10,0]: y=15 gives 1 and y=35 gives -1.
    if (depths[first] > depths[last]) {
      if (y > depths[first])
        return -1;
      else if (y <= depths[last])
        return last;
      else
        for (int k = first; k < last; k++) {
          if (y > depths[k+1])
            return k;
        }
    }
    else {
      if (y < depths[first])
        return -1;
      else if (y >= depths[last])
        return last;
      else
        for (int k = first; k < last; k++) {
          if (y < depths[k+1])
            return k;
        }
    }
    // This is reached, for example, when y is NaN, since every comparison is then false.
    return -1;
  }

/*----------------------------------------------------------------------------------------------*/

  public int findBox(double x, int layer) {

    // Only BM data picks a box; other accessors, and a variable with no profile read, get
    // Integer.MIN_VALUE. layer is a layer number;
    // the columns of data start at firstZ, and a layer outside them uses the nearest column.
    if (!(stda instanceof BMDataAccessor) || data == null)
      return Integer.MIN_VALUE;

    double minDiff = Double.MAX_VALUE;
    int bestPosition = Integer.MIN_VALUE;
    int col = Math.min(Math.max(layer - firstZ, 0), data[0].length - 1);

    for (int row = 0; row < positions.length; row++) {
      // The strict less-than keeps the earlier row on ties. With no positions, the result is
      // Integer.MIN_VALUE. The result is the box of the position; a position outside the grid
      // has NaN values and is never chosen.
      if (Math.abs(data[row][col] - x) < minDiff) {
        minDiff = Math.abs(data[row][col] - x);
        try {
          bestPosition = ((BMDataAccessor) stda).getBMRegion().getBox(positions[row]);
        }
        catch (GridOutOfBoundsException ee) {}
      }
    }

    return bestPosition;
  }

/*----------------------------------------------------------------------------------------------*/

  /**
   * This reads data for this plot, based on the current sub-region.
   */

  protected synchronized void readData() throws PlotException, DataException {

    // These are defaults when attributes are absent: no range limit, NaN for missing, and identity
    // scaling.
    double validMin = - Double.MAX_VALUE;  // CF conventions
    double validMax = Double.MAX_VALUE;
    double missing = Double.NaN;
    double scaleFactor = 1.0;
    double addOffset = 0.0;
    int dim0 = 0;

    // Data is cleared first, so any early return below leaves paint drawing nothing.
    data = null;
    dataDepths = null;

    ZArray zArray = getZArray();
    AxisExtent ext = zAxis.getAxisExtent();

    if (zArray == null)
      return;

    // Get layer indices to plot. First find correct layers that enclose the actual chosen
    // limits. Then widen that range by 1 on each side, if possible.

    firstZ = findLayer(ext.getLower());
    int lastZ = findLayer(ext.getUpper());

    // Swapped because with decreasing depths the lower extent can map to a later layer.
    if (lastZ < firstZ) {
      int tmp = firstZ;
      firstZ = lastZ;
      lastZ = tmp;
    }

    // Widen by one layer each side and clamp. For example, with 10 layers, extents in layers 3 and
    // 5 read 2..6, and -1 (outside) becomes 0.
    firstZ--;
    lastZ++;

    firstZ = (firstZ >= 0) ? firstZ : 0;
    lastZ = (lastZ < zArray.numberLayers()) ? lastZ : zArray.numberLayers()-1;

    // Set up index sets. The ranges for all vector components are the same, so we set up dummy
    // ranges here, then change them in the loop, if necessary.

    RangeSet[] indices = new RangeSet[vi.dims.length];

    for (int dim = 0; dim < indices.length; dim++)
      indices[dim] = new RangeSet(0, vi.dims[dim].length-1);

    // We have to check the dimension of the file, which may be stationary BM, or a more typical
    // NETCDF file.
    
    if (stda instanceof BMDataAccessor) {
      // BM variables are either (box, layer) or box only. Any other rank leaves data null.
      if (indices.length == 2)
        indices[1] = new RangeSet(firstZ, lastZ);
      else if (indices.length != 1)
        return;
    }
    else {
      // Other files must be (layer, y, x). dim0 moves to 1 so that y and x land on dims 1 and 2.
      if (indices.length == 3) {
        indices[0] = new RangeSet(firstZ, lastZ);
        dim0++;
      }
      else
        return;
    }

    // Set up depth offsets. If the ZArray is a ZGrid, then we're using boxes, otherwise we're
    // dealing with simple points.

    int numberLayers = lastZ - firstZ + 1;

    // A ZGrid gives numberLayers+1 layer boundaries starting at firstZ. Plain depths give one
    // depth per layer.
    if (zArray instanceof ZGrid) {
      dataDepths = new double[numberLayers + 1];
      double[] layerDepths = ((ZGrid) zArray).getLayerDepths();

      for (int count = 0, k = firstZ; count < dataDepths.length; count++, k++)
        dataDepths[count] = layerDepths[k];  
      
      drawAsLayers = true;
    }
    else {
      dataDepths = new double[numberLayers];
      double[] depths = zArray.getDepths();

      for (int count = 0, k = firstZ; count < dataDepths.length; count++, k++)
        dataDepths[count] = depths[k];  
      
      drawAsLayers = false;
    }

    // Get the attributes.

    AttributeInfo missingVa = vi.getAttribute("missing_value");
    AttributeInfo factorVa = vi.getAttribute("scale_factor");
    AttributeInfo offsetVa = vi.getAttribute("add_offset");
    AttributeInfo validRange = null;

    if (Olive.checkValidRange)
      validRange = vi.getAttribute("valid_range");

    // Only the first two elements are used, as minimum and maximum, and only when the attribute is
    // an array.
    if (validRange != null) {
      if (validRange.data.getClass().isArray()) {
        validMin = Array.getDouble(validRange.data, 0);
        validMax = Array.getDouble(validRange.data, 1);
      }
    }

    // These attributes must be numeric scalars, otherwise the cast throws ClassCastException.
    if (missingVa != null)
      missing = ((Number) missingVa.data).doubleValue();

    if (factorVa != null)
      scaleFactor = ((Number) factorVa.data).doubleValue();

    if (offsetVa != null)
      addOffset = ((Number) offsetVa.data).doubleValue();

    // Now, do the read.

    data = new double[positions.length][numberLayers];

    for (int k = 0; k < positions.length; k++) {
    
      if (stda instanceof BMDataAccessor) {
        try {
          indices[0] = new RangeSet(((BMDataAccessor) stda).getBMRegion().getBox(positions[k]));
        }
        catch (GridOutOfBoundsException ee) {
          // Position outside the grid: it has no box, so its profile is missing.
          Arrays.fill(data[k], Double.NaN);
          continue;
        }
      }
      else {
        // Positions are truncated to integer grid indices: Y selects the row and X the column. For
        // example, 3.9 becomes 3.
        indices[dim0] = new RangeSet((int) positions[k].getY());
        indices[dim0+1] = new RangeSet((int) positions[k].getX());
      }
    
      // Only the current record is read. Squeezing is off, so the rank keeps every dimension.
      DataContainer container = stda.extractData(new String[] { vi.name },
            new RangeSet(record), indices, false).getDataContainer(0);
      int rank = container.rank();

      DataComponent1D comp1D1 = null;
      DataComponent2D comp2D1 = null;
      DataComponent2D comp2D2 = null;

      double[] dData = new double[numberLayers];
      double[] dData2 = new double[numberLayers];

      if (container.numberComponents() == 1) {
        switch (rank) {
        // A BM box-only variable yields one value, and other accessors store nothing for rank 1.
        case 1:
          if (stda instanceof BMDataAccessor) {
            comp1D1 = (DataComponent1D) container.getComponent(0);
            double[] dData1 =
                comp1D1.getDouble(scaleFactor, addOffset, validMin, validMax, missing);

            data[k][0] = dData1[0];
          }
          break;
        
        case 2:
          if (stda instanceof BMDataAccessor) {
            for (int k2 = 0; k2 < data[0].length; k2++) {
              comp2D1 = (DataComponent2D) container.getComponent(0);
              data[k][k2] =
                  comp2D1.getDouble(scaleFactor, addOffset, validMin, validMax, missing)[0][k2];
            }
          }
          else {
            comp2D1 = (DataComponent2D) container.getComponent(0);
  
            double[][] dData1 =
                comp2D1.getDouble(scaleFactor, addOffset, validMin, validMax, missing);
            // Only the first value is taken; the other layers stay 0.
            data[k][0] = dData1[0][0];
          }
          break;

        case 3:
          DataComponent3D comp3D = (DataComponent3D) container.getComponent(0);
          double[][][] dData1 =
              comp3D.getDouble(scaleFactor, addOffset, validMin, validMax, missing);

          // Layer k2 is read at the single selected y and x.
          for (int k2 = 0; k2 < data[0].length; k2++)
            data[k][k2] = dData1[k2][0][0];

          break;
        }
      }
      else {
        switch (rank) {
        case 2:
          comp2D1 = (DataComponent2D) container.getComponent(0);
          comp2D2 = (DataComponent2D) container.getComponent(1);
          
          double[] dTmp1 = comp2D1.getDouble(scaleFactor, addOffset, validMin, validMax,
              missing)[0];

          double[] dTmp2 = comp2D2.getDouble(scaleFactor, addOffset, validMin, validMax,
              missing)[0];

          // For rank 2, only the first element of each component is used, and the rest stay 0.
          dData[0] = dTmp1[0]; 
          dData2[0] = dTmp2[0]; 
          break;

        case 3:
          DataComponent3D comp3D1 = (DataComponent3D) container.getComponent(0);
          DataComponent3D comp3D2 = (DataComponent3D) container.getComponent(1);
        
          double[][][] dData3D1 =
              comp3D1.getDouble(scaleFactor, addOffset, validMin, validMax, missing);
          double[][][] dData3D2 =
              comp3D2.getDouble(scaleFactor, addOffset, validMin, validMax, missing);

          for (int k2 = 0; k2 < numberLayers; k2++) {
            dData[k2] = dData3D1[k2][0][0];
            dData2[k2] = dData3D2[k2][0][0];
          }
          break;
        }

        switch (vectComponent) {
        case 0:  // first component
          System.arraycopy(dData, 0, data[k], 0, dData.length);
          break;

        case 1:  // second component
          System.arraycopy(dData2, 0, data[k], 0, dData2.length);
          break;

        case 2:  // speed
          for (int k2 = 0; k2 < dData.length; k2++) {
            // For example, components 3 and 4 give a speed of 5.
            data[k][k2] = Math.sqrt((dData[k2] * dData[k2]) + (dData2[k2] * dData2[k2]));
          }
          break;

        case 3:  // angle in degrees
          for (int k2 = 0; k2 < dData.length; k2++) {
            // atan2(first, second) is converted to degrees and shifted by 180 into 0..360. For
            // example, (0,1) gives 180 and (1,0) gives 270.
            data[k][k2] = Math.atan2(dData[k2], dData2[k2]) * 180/Math.PI + 180;
          }
          break;

        }
      }
    }

    // Listeners are told new data is ready. This is skipped on the early returns above.
    notifyDataLayerListeners(1);
    return;
  }

/*----------------------------------------------------------------------------------------------*/

}

/*--------------------------------------------------------------------------------------------------*/
