/*
 * Reads one record and layer of a scalar variable from a space-time data accessor and draws it on
 * a map, either as colour-shaded cells through a colour axis or as contour lines at chosen levels.
 * paint calls readData while requiresRead is set. readData reads the geometry, narrows the index
 * ranges, extracts and unpacks the values into a 2D array and masks cells whose centres are NaN.
 * It then runs computeAutoScale and buildContours. Auto-scaling turns the data's minimum and
 * maximum into a colour extent or contour levels. For polygon patches, contours are traced on an
 * interim grid interpolated from per-polygon values, and getValues and later scaling read that
 * interpolator.
 */
package cmr.apps.olive;

import cmr.apps.olive.pending.PolygonizedRegionToNumericalGrid;
import cmr.lib.containers.Data1D;
import cmr.lib.containers.Data2D;
import cmr.lib.containers.Data3D;
import cmr.lib.containers.DataComponent1D;
import cmr.lib.containers.DataComponent2D;
import cmr.lib.containers.DataComponent3D;
import cmr.lib.containers.DataContainer;
import cmr.lib.data.AttributeInfo;
import cmr.lib.data.DataException;
import cmr.lib.data.RangeSet;
import cmr.lib.geom.Contours;
import cmr.lib.geom.GeoGrid;
import cmr.lib.geom.GeoNumericalGrid;
import cmr.lib.geom.GeoPoint;
import cmr.lib.geom.GeoPolygon;
import cmr.lib.geom.GeoPolygonPatch;
import cmr.lib.geom.GeometryException;
import cmr.lib.geom.GeometryUtilities;
import cmr.lib.geom.GridContour;
import cmr.lib.geom.GridOutOfBoundsException;
import cmr.lib.geom.GridUtilities;
import cmr.lib.math.MathException;
import cmr.lib.plot.primitives.AxisExtent;
import cmr.lib.plot.primitives.ColourAxis;
import cmr.lib.plot.primitives.ColourBarKey;
import cmr.lib.plot.primitives.MapPlotRegionGraphics;
import cmr.lib.plot.primitives.PlotException;
import cmr.lib.plot.primitives.PlotRegionGraphics;
import cmr.lib.plot.primitives.PlotUtilities;
import cmr.lib.proj.MapProjection;
import cmr.lib.util.GUIUtilities;

import java.awt.Color;
import java.awt.Graphics;
import java.beans.PropertyVetoException;
import java.io.Serializable;
import java.lang.reflect.Array;

public class ScalarMapDataLayer extends MapDataLayer implements Serializable {
  /**
   * Property name fired through changes when the colour extent is set; the next two constants
   * serve contour levels and auto-scaling the same way.
   */
  public static final String COLOUR_EXTENT = "grid.scalar.colour.extent";

  public static final String CONTOUR_LEVELS = "grid.scalar.contour.levels";

  public static final String AUTO_SCALING = "grid.scalar.auto.scaling";

  /**
   * Values indexed [i][j]; for one-value-per-polygon data each value sits at data[i][0]. It is
   * null until a read succeeds.
   */
  transient private double[][] data = null;

  /**
   * A non-null axis selects shaded drawing; null selects contour drawing, and buildContours then
   * traces only when clevels is set.
   */
  transient private ColourAxis colourAxis = null;

  transient private double[] clevels = null;

  transient private ColourBarKey colourBar;

  transient private boolean autoScale;

  transient private Contours[] contours = null;

  /**
   * Set only by buildContours for polygon patches; once set, getValues and computeAutoScale read
   * its interpolator instead of data.
   */
  transient private PolygonizedRegionToNumericalGrid pr2ng = null;

  /**
   * Shaded mode: auto-scaling follows the axis's own setting.
   */
  public ScalarMapDataLayer(SpaceTimeDataAccessor stda, String variable,
      ColourAxis axis, MapProjection proj, int record, int layer)
      throws DataException, PlotException {
    super(stda, proj, variable, record, layer);
    this.colourAxis = axis;
    autoScale = axis.isAutoScaling();
    clevels = null;
  }

  /**
   * Contour mode: null levels switch auto-scaling on, so the first read computes them.
   */
  public ScalarMapDataLayer(SpaceTimeDataAccessor stda, String variable,
      double[] clevels, MapProjection proj, int record, int layer)
      throws DataException, PlotException {
    super(stda, proj, variable, record, layer);
    this.colourAxis = null;
    autoScale = clevels == null;
    this.clevels = clevels;
  }

  public synchronized void paint(Graphics g, PlotRegionGraphics prg) {
    // A failed read is printed and nothing is drawn; requiresRead is cleared only at the end of a
    // successful read, so the next paint tries again.
    if (requiresRead) {
      try {
        readData();
      } catch (Exception e) {
        e.printStackTrace();
        return;
      }
    }
    if (data == null) {
      return;
    }

    // Stays null when the region is not a map region, and the drawing routines receive it as null.
    MapProjection proj = null;
    if (prg instanceof MapPlotRegionGraphics) {
      proj = ((MapPlotRegionGraphics) prg).getProjection();
    }

    g.setColor(Color.black);
    // Geometry that is neither a grid nor a polygon patch draws nothing in shaded mode.
    if (colourAxis != null) {
      if (csg instanceof GeoGrid) {
        GridUtilities.drawShadedGrid(g, prg, colourAxis, proj, ((GeoGrid) csg)
            .getXCoords(), ((GeoGrid) csg).getYCoords(), data);
      } else {
        if (csg instanceof GeoPolygonPatch) {
          GeometryUtilities.drawShadedRegion(g, prg, colourAxis,
              (GeoPolygonPatch) csg, data);
        }
      }
    } else {
      if (clevels != null && contours != null) {
        GridUtilities.drawContours(g, prg, proj, contours);
      }
    }
  }

  public void setVariable(String variable) throws PlotException, DataException {
    // Vector variables are rejected before the superclass switches, and the cached key and
    // contours are cleared so they are rebuilt for the new variable.
    if (variable != null
        && (stda.isVector(variable)) == true) {
      throw new PlotException("Cannot draw vector variable as a coloured image.");
    }
    super.setVariable(variable);
    colourBar = null;
    contours = null;
  }

  /**
   * Returns null before a read. A polygon point outside every polygon, or one the interpolator
   * cannot evaluate, gives {NaN}. Any other accessor casts x and y down to indices, with y as the
   * first index into data.
   */
  public double[] getValues(GeoPoint point) {
    if (data != null) {
      if (stda instanceof BMDataAccessor) {
        if (pr2ng == null) {
          try {
            // Casts csg to a polygon patch whenever the accessor is a BMDataAccessor.
            int I = ((GeoPolygonPatch) csg).XYtoI(point);
            return data[I];
          } catch (GridOutOfBoundsException e) {
            return new double[] { Double.NaN };
          }
        } else {
          try {
            return new double[] { pr2ng.interpolator.calculateValue(
                point.getX(), point.getY()) };
          } catch (MathException e) {
            return new double[] { Double.NaN };
          } catch (GeometryException e) {
            return new double[] { Double.NaN };
          }
        }
      } else {
        return new double[] { data[(int) point.getY()][(int) point.getX()] };
      }
    } else {
      return null;
    }
  }

  public String[] getValueNames() {
    if (vi != null) {
      return new String[] { vi.toString() };
    } else {
      return null;
    }
  }

  public ColourBarKey getColourBar() {
    // Built lazily and only in shaded mode with a variable set; it is cached until setVariable
    // clears it.
    if (colourBar == null && colourAxis != null && vi != null) {
      colourBar = new ColourBarKey(vi.descName, colourAxis, 3);
    }
    return colourBar;
  }

  public void setColourExtent(AxisExtent ext) {
    if (colourAxis != null) {
      AxisExtent old = colourAxis.getAxisExtent();
      // The change is fired before the axis is updated, and a veto from the axis is dropped
      // without notice. Nothing happens in contour mode.
      changes
          .firePropertyChange(ScalarMapDataLayer.COLOUR_EXTENT, old, ext);
      try {
        colourAxis.setAxisExtent(ext);
      } catch (PropertyVetoException e) {
      }
    }
  }

  public AxisExtent getColourExtent() {
    return (colourAxis != null ? colourAxis.getAxisExtent() : null);
  }

  public void setAutoScaling(boolean flag) {
    Boolean old = new Boolean(this.autoScale);
    Boolean tf = new Boolean(flag);
    // The event fires before the flag changes; recomputing at once rescales from current data when
    // switched on, and leaves the existing levels or extent when switched off.
    changes.firePropertyChange(
        ScalarMapDataLayer.AUTO_SCALING, old, tf);
    this.autoScale = flag;
    computeAutoScale();
  }

  public boolean isAutoScaling() {
    return autoScale;
  }

  public void setContourLevels(double[] levels) {
    // Only real changes fire an event and retrace contours.
    if (contoursChanged(levels)) {
      double[] oldVal = clevels;
      clevels = levels;
      changes.firePropertyChange(
          ScalarMapDataLayer.CONTOUR_LEVELS, oldVal, clevels);
      buildContours();
    }
  }

  /**
   * Same reference (including both null) gives false; exactly one null, different lengths, or any
   * pair more than 1e-6 apart gives true. For example {0, 1} against {0, 1.0000005} gives false.
   */
  private boolean contoursChanged(double[] levels) {
    if (levels == clevels) {
      return false;
    } else if (levels == null && clevels != null) {
      return true;
    } else if (levels != null && clevels == null) {
      return true;
    } else {
      if (clevels.length == levels.length) {
        for (int i = 0; i < levels.length; i++) {
          if (Math.abs(levels[i] - clevels[i]) > 1.0e-6) {
            return true;
          }
        }
        return false;
      } else {
        return true;
      }
    }
  }

  public double[] getContourLevels() {
    return clevels;
  }

  public void computeAutoScale() {
    if (autoScale && data != null) {
      // NaN values are skipped, so they never widen the range.
      double max = -Double.MAX_VALUE, min = Double.MAX_VALUE;

      if (pr2ng == null) {
        int nx = data.length;
        int ny = data[0].length;
        for (int i = 0; i < nx; i++) {
          for (int j = 0; j < ny; j++) {
            if (Double.isNaN(data[i][j]) == false) {
              if (data[i][j] < min) {
                min = data[i][j];
              }
              if (data[i][j] > max) {
                max = data[i][j];
              }
            }
          }
        }
      } else {
        double[] vals = pr2ng.interpolator.getFunctionValues();
        double val;
        for (int i = 0; i < vals.length; i++) {
          val = vals[i];
          if (Double.isNaN(val) == false) {
            if (val < min) {
              min = val;
            }
            if (val > max) {
              max = val;
            }
          }
        }
      }
      // sort out case where max and min are the same: half the value's size either side, or 0.5
      // either side of a constant 0
      if (min >= max) {
        double tmp = max;
        double half = (tmp == 0) ? 0.5 : 0.50 * Math.abs(tmp);
        min = tmp - half;
        max = tmp + half;
      }

      if (colourAxis == null) {
        // Levels start at the step multiple at or below min and stop before the multiple at or
        // above max. If the step came out as 2 with min 1 and max 9: init = 0, num = (10 - 0) / 2
        // = 5, giving levels 0, 2, 4, 6, 8.
        double step = computeContourStep(min, max);
        double init = Math.floor(min / step) * step;
        int num = (int) ((Math.ceil(max / step) * step - init) / step);
        if (num <= 0) {
          num = 1;
        }
        double values[] = new double[num];
        for (int i = 0; i < num; i++) {
          values[i] = init + i * step;
        }
        // When these levels differ, setContourLevels also retraces the contours.
        setContourLevels(values);
      } else {
        setColourExtent(PlotUtilities.roundExtent(new AxisExtent(min, max)));
      }
    }
  }

  public double computeContourStep(double min, double max) {
    // Nine levels means eight intervals; getFloor then rounds the raw interval.
    int nCont = 9;
    return PlotUtilities.getFloor((max - min) / (nCont - 1));
  }

  public String toString() {
    return new StringBuffer().append("ScalarMapDataLayer(").append(
        getVariable()).append(")").toString();
  }

  // Data read methods below

  public synchronized void readData() throws DataException {
    // With no variable selected nothing is read and requiresRead stays as it was.
    if (vi == null) {
      return;
    }
    readGeometry();

    try {
      // Busy state 1 marks the start; the finally block sends 2 even when extraction throws.
      notifyBusyListeners(this, 1);

      // Every dimension starts with its full index range and is narrowed below.
      RangeSet[] rngs = new RangeSet[vi.dims.length];
      for (int i = 0; i < rngs.length; i++) {
        rngs[i] = new RangeSet(0, vi.dims[i].length - 1);
      }

      double missingValue = Double.NaN;
      double validMin = -Double.MAX_VALUE;
      double validMax = Double.MAX_VALUE;
      double scaleFactor = 1.0;
      double addOffset = 0.0;

      if (csg instanceof GeoGrid) {
        // On a rank-3 grid the first dimension is the layer axis. Layer is clamped into it and
        // written back to the field, e.g. 7 against indices 0..4 becomes 4.
        if (rngs.length == 3) {
          if (layer < rngs[0].minimum()) {
            layer = rngs[0].minimum();
          }
          if (layer > rngs[0].maximum()) {
            layer = rngs[0].maximum();
          }
          rngs[0] = new RangeSet(layer);
        }
      } else if (csg instanceof GeoPolygonPatch) {
        // A variable of rank 1 (one value per polygon) forces layer 0 before any z dimension is
        // clamped. The rank is the variable's own: the patch is shared by every variable.
        if (vi.dims.length == 1) { // data orientated
          layer = 0;
        }

        // Any dimension named z, in any letter case, is clamped and fixed to the layer the same
        // way.
        for (int i = 0; i < rngs.length; i++) {
          if (vi.dims[i].name.equalsIgnoreCase("z")) {
            if (layer < rngs[i].minimum()) {
              layer = rngs[i].minimum();
            }
            if (layer > rngs[i].maximum()) {
              layer = rngs[i].maximum();
            }
            rngs[i] = new RangeSet(layer);
          }
        }
      }

      DataContainer comp = stda.extractData(new String[] { vi.name },
          new RangeSet(record), rngs, false).getDataContainer(0);

      AttributeInfo ai_vr = null;
      // valid_range is consulted only when the global flag is on; otherwise validMin and validMax
      // stay at the widest doubles.
      if (Olive.checkValidRange == true) {
        ai_vr = vi.getAttribute("valid_range");
      }
      AttributeInfo ai_mr = vi.getAttribute("missing_value");
      AttributeInfo ai_sf = vi.getAttribute("scale_factor");
      AttributeInfo ai_ao = vi.getAttribute("add_offset");

      // Only an array-valued valid_range counts, its first two elements giving the minimum and
      // maximum.
      if (ai_vr != null && ai_vr.data.getClass().isArray()) {
        validMin = Array.getDouble(ai_vr.data, 0);
        validMax = Array.getDouble(ai_vr.data, 1);
      }
      if (ai_mr != null) {
        missingValue = ((Number) ai_mr.data).doubleValue();
      }
      if (ai_sf != null) {
        scaleFactor = ((Number) ai_sf.data).doubleValue();
      }
      if (ai_ao != null) {
        addOffset = ((Number) ai_ao.data).doubleValue();
      }

      // Cleared so that a container of any other rank leaves data null, which paint treats as
      // nothing to draw.
      data = null;
      if (comp instanceof Data2D) {
        data = ((DataComponent2D) comp.getComponent(0)).getDouble(scaleFactor,
            addOffset, validMin, validMax, missingValue);
      } else if (comp instanceof Data3D) {
        // Only the first slice along the leading index is kept.
        data = ((DataComponent3D) comp.getComponent(0)).getDouble(scaleFactor,
            addOffset, validMin, validMax, missingValue)[0];
      } else if (comp instanceof Data1D) {
        double[] ds = ((DataComponent1D) comp.getComponent(0)).getDouble(
            scaleFactor, addOffset, validMin, validMax, missingValue);
        // One-dimensional values become an n-by-1 column, the form getValues and buildContours
        // read through data[i][0].
        data = new double[ds.length][1];
        for (int i = 0; i < ds.length; i++) {
          data[i][0] = ds[i];
        }
      }

      // this block is for grid cell centered data to prevent
      // extrapolated areas showing
      if (csg instanceof GeoGrid) {
        // The centre arrays are read with the same shape as data.
        double[][] lons = ((GeoGrid) csg).getXCentres();
        double[][] lats = ((GeoGrid) csg).getYCentres();
        for (int i = 0; i < lons.length; i++) {
          for (int j = 0; j < lons[0].length; j++) {
            if (Double.isNaN(lons[i][j]) || Double.isNaN(lats[i][j])) {
              data[i][j] = Double.NaN;
            }
          }
        }
      }

      requiresRead = false;
      // Levels are saved before auto-scaling. If scaling changed them, setContourLevels has
      // already traced contours, so tracing here happens only without auto-scaling or when the
      // levels stayed the same.
      double[] oldVals = clevels;
      computeAutoScale();
      if (!autoScale || !contoursChanged(oldVals)) {
        buildContours();
      }
      // Data-layer listeners hear only of reads that got this far without an exception.
      notifyDataLayerListeners(1);
    } finally {
      notifyBusyListeners(this, 2);
    }
  }

  // //// Contours methods below /////////////////

  private void buildContours() {
    // Cleared first so that every path that does not trace leaves no stale contours; shaded mode
    // never holds any.
    contours = null;
    if (colourAxis == null && clevels != null) {
      if (csg instanceof GeoGrid) {
        // Grid contours are traced over cell centres.
        contours = GridContour.trace(((GeoGrid) csg).getXCentres(),
            ((GeoGrid) csg).getYCentres(), data, clevels, true);
      } else if (csg instanceof GeoPolygonPatch) {
        // build an interim grid
        GeoPolygon poly = ((BMDataAccessor) stda).getBMRegion().boundBox;
        GeoPolygonPatch gpp = (GeoPolygonPatch) csg;
        gpp.numberPolygons();
        // The polygon values are resampled onto a 50 by 50 grid of that box.
        int gridSize = 50;
        int nx = gridSize, ny = gridSize;

        GeoNumericalGrid ggrid = PolygonizedRegionToNumericalGrid
            .createNumericalGrid(poly, nx, ny);
        // One value per polygon, taken from the first column of data.
        double[] val = new double[data.length];
        for (int i = 0; i < data.length; i++) {
          val[i] = data[i][0];
        }
        try {
          pr2ng = new PolygonizedRegionToNumericalGrid(((GeoPolygonPatch) csg),
              ggrid, val);
          pr2ng.convert(true);
          // Corner arrays are one larger in each direction than the centre grid; centreToCorner
          // fills them.
          double[][] xCor = new double[nx + 1][ny + 1];
          double[][] yCor = new double[nx + 1][ny + 1];
          GridUtilities.centreToCorner(ggrid.getXCoords(), ggrid.getYCoords(),
              xCor, yCor);
          GeoNumericalGrid gg_corners = new GeoNumericalGrid(xCor, yCor);
          // Rescales from the interpolated values now that pr2ng is set; if the levels change,
          // setContourLevels reruns this method before the trace below reads clevels.
          computeAutoScale();

          contours = GridContour.trace(gg_corners.getXCentres(), gg_corners
              .getYCentres(), pr2ng.getValues(), clevels, true);
        } catch (Exception e) {
          // Any failure is shown to the user and no contours are kept.
          GUIUtilities.displayException(e);
          contours = null;
        }
      } else {
        contours = null;
      }
    } else {
      contours = null;
    }
  }
}
