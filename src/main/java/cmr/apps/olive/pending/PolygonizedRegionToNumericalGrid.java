package cmr.apps.olive.pending;

import Jama.LUDecomposition;
import Jama.Matrix;

import cmr.lib.geom.GeoNumericalGrid;
import cmr.lib.geom.GeoPoint;
import cmr.lib.geom.GeoPolygon;
import cmr.lib.geom.GeoPolygonPatch;
import cmr.lib.geom.GeometryException;
import cmr.lib.geom.GridOutOfBoundsException;
import cmr.lib.math.MathException;

/**
 * Interpolates a polygonized region to a numerical grid.
 *
 */
public class PolygonizedRegionToNumericalGrid {
  protected GeoPolygonPatch polygonPatch = null;
  protected GeoNumericalGrid grid = null;
  public Interpolator2D interpolator = null;
  protected double[] functionValues = null;
  protected double[][] values = null;
  protected double[][] polyX = null;
  protected double[][] polyY = null;
  protected double[] innerX = null;
  protected double[] innerY = null;

  /**
   * Interpolates an irregular polygonized region to a regular numerical grid.
   *
   * @param polygonPatch the polygonized region, containing a set of 'n' polygons.
   * @param grid a new regular grid.
   * @param functionValues an array of 'n' values, each assigned to one polygon.
   */
  public PolygonizedRegionToNumericalGrid(GeoPolygonPatch polygonPatch, GeoNumericalGrid grid, double[] functionValues) throws MathException {
    double[][] x = grid.getXCoords();
    double[][] y = grid.getYCoords();

    // Remove polygons without inner points.
    GeoPolygonPatch pp = new GeoPolygonPatch(polygonPatch);
    int nPolygons = pp.numberPolygons();
	int[] innerCount = new int[nPolygons];
    for(int i=0; i<x.length; i++) {
      for(int j=0; j<x[i].length; j++) {
        try { 
		  // XYtoI gives the index of the polygon that contains the grid point. A point outside
		  // every polygon throws and is not counted.
		  int index = pp.XYtoI(x[i][j], y[i][j]);
  		  innerCount[index]++;
        } catch (GridOutOfBoundsException e) {
		  ;
	    }
      }
    }
	// Removes from the highest index down, so the lower indices stay valid. functionValues shrinks
	// in step, so value i keeps matching polygon i.
	for(int i=nPolygons-1; i>=0; i--) {
      if(innerCount[i] == 0) {
	    System.out.println("Removed polygon " + i);
	    pp.removePolygon(i);
        functionValues = removeElement(functionValues, i);
	  }
    }

	// Calculate for every point in the grid, in which polygon it is.
    this.polygonPatch = pp;
    this.grid = grid;
    this.functionValues = functionValues;
    // Counts again on the reduced patch, because removal shifted the polygon indices.
    nPolygons = this.polygonPatch.numberPolygons();
	innerCount = new int[nPolygons];
	polyX = new double[nPolygons][];
	polyY = new double[nPolygons][];
	
	values = new double[x.length][];
	int[][] index = new int[x.length][];
    for(int i=0; i<x.length; i++) {
      values[i] = new double[x[i].length];
	  index[i] = new int[x[i].length];
      for(int j=0; j<x[i].length; j++) {
        try { 
		  index[i][j] = this.polygonPatch.XYtoI(x[i][j], y[i][j]);
  		  innerCount[index[i][j]]++;
        } catch (GridOutOfBoundsException e) {
		  // Marks a grid point that lies outside all polygons; it is skipped when the per-polygon
		  // point lists are filled.
		  index[i][j] = Integer.MIN_VALUE;
	    }
      }
    }

    // The first pass sized the arrays; this pass fills them, so polyX[i] holds exactly the grid
    // points inside polygon i.
    int[] fill = new int[nPolygons];
    for(int i=0; i<nPolygons; i++) {
	  polyX[i] = new double[innerCount[i]];
	  polyY[i] = new double[innerCount[i]];
    }
	for(int i=0; i<x.length; i++) {
      for(int j=0; j<x[i].length; j++) {
        int ii = index[i][j];
        if(ii == Integer.MIN_VALUE) continue;
        polyX[ii][fill[ii]] = x[i][j];
        polyY[ii][fill[ii]] = y[i][j];
        fill[ii]++;
      }
    }

    innerX = new double[nPolygons];
    innerY = new double[nPolygons];
    for(int i=0; i<nPolygons; i++) {
      // One point per polygon becomes an interpolation node, so fewer than three remaining
      // polygons makes the interpolator throw.
      GeoPoint p = this.polygonPatch.ItoXY(i);
	  innerX[i] = p.getX();
	  innerY[i] = p.getY();
    }

    interpolator = new Interpolator2DNN(innerX, innerY);
  }

  /**
   * Returns the interpolated numerical grid.
   */
  public double[][] getValues() {
    return values;
  }

  /**
   * Does the interpolation itself.
   *
   * @param solveWeights if true, solves the mutual weights of the polygons so that the mean interpolated value in each polygon matches its function value; otherwise the function values are interpolated directly.
   */
  public void convert(boolean solveWeights) throws MathException, GeometryException {
    int nPolygons = polygonPatch.numberPolygons();

	// weights[j][i] is the mean interpolated value over polygon j when node i is 1 and all others
	// are 0. Solving weights * s = functionValues gives node values whose interpolated mean in
	// each polygon equals its function value.
	if(solveWeights) {
	  double[][] weights = new double[nPolygons][nPolygons];

      if(interpolator instanceof Interpolator2DNN) {
        Interpolator2DNN inter = (Interpolator2DNN) interpolator;

        // Store the natural neighbour coordinates of every point.
        int[][] n = new int[nPolygons][];
        double[][][] val = new double[nPolygons][][];
        int[][][] ver = new int[nPolygons][][];
        for(int i=0; i<nPolygons; i++) {
          n[i] = new int[polyX[i].length];
          val[i] = new double[polyX[i].length][];
          ver[i] = new int[polyX[i].length][];
          for(int j=0; j<polyX[i].length; j++) {
            // The coordinates depend only on the point and the nodes, not on f, so each is
            // computed once and reused for every unit vector below.
            inter.nnc.calculate(polyX[i][j], polyY[i][j]);
            n[i][j] = inter.nnc.n;
            val[i][j] = new double[inter.nnc.n];
            // Copies only the first n entries, so the stored sets do not share arrays with nnc.
            System.arraycopy(inter.nnc.values, 0, val[i][j], 0, inter.nnc.n);
            ver[i][j] = new int[inter.nnc.n];
            System.arraycopy(inter.nnc.vertices, 0, ver[i][j], 0, inter.nnc.n);
          }
        }

        for(int i=0; i<nPolygons; i++) {
		  double[] f = new double[nPolygons];
		  f[i] = 1.0;
          interpolator.setFunctionValues(f);
		  for(int j=0; j<nPolygons; j++) {
		    double v = 0.0;
			double div = polyX[j].length;
		    for(int k=0; k<polyX[j].length; k++) {
              // Use the stored natural neighbours coordinates for faster calculation.
              inter.nnc.n = n[j][k];
              inter.nnc.values = val[j][k];
              inter.nnc.vertices = ver[j][k];
              double vTemp = inter.calculateValue(polyX[j][k], polyY[j][k], false);
			  // NaN points drop out of the mean. If every point is NaN, div reaches 0 and the mean
			  // stays 0.
			  if(Double.isNaN(vTemp)) div--;
			  else v += vTemp;
			}
			if(div != 0) v /= div;
			weights[j][i] = v;
		  }
		}

      } else {
        for(int i=0; i<nPolygons; i++) {
		  double[] f = new double[nPolygons];
		  f[i] = 1.0;
          interpolator.setFunctionValues(f);
		  for(int j=0; j<nPolygons; j++) {
		    double v = 0.0;
			double div = polyX[j].length;
		    for(int k=0; k<polyX[j].length; k++) {
			  double vTemp = interpolator.calculateValue(polyX[j][k], polyY[j][k]);
			  if(Double.isNaN(vTemp)) div--;
			  else v += vTemp;
			}
			if(div != 0) v /= div;
			weights[j][i] = v;
		  }
		}
      }
      
      double[][] a = new double[nPolygons][1];
      for(int i=0; i<nPolygons; i++) a[i][0] = functionValues[i];
      Matrix amat = new Matrix(weights);
      Matrix bmat = new Matrix(a);
	  LUDecomposition lu = new LUDecomposition(amat);
	  // Jama throws if the weight matrix is singular.
	  Matrix xmat = lu.solve(bmat);
      double[] solution = new double[nPolygons];
	  for(int i=0; i<nPolygons; i++) solution[i] = xmat.get(i, 0);
	  interpolator.setFunctionValues(solution);

    } else {
      interpolator.setFunctionValues(functionValues);
    }

    double[][] x = grid.getXCoords();
    double[][] y = grid.getYCoords();
    for(int i=0; i<x.length; i++) {
      for(int j=0; j<x[i].length; j++) {
        // Every grid point is interpolated, including points outside all polygons, and the result
        // can be NaN.
        values[i][j] = interpolator.calculateValue(x[i][j], y[i][j]);
      }
    }
  }

  /**
   * Creates a numerical grid based on the limits of a vectorial polygon and the given dimensions.
   *
   * @param polygon a zero depth polygon.
   * @param nX number of points in the grid in the X axis. Must be >=2.
   * @param nY number of points in the grid in the Y axis. Must be >=2.
   */
  public static GeoNumericalGrid createNumericalGrid(GeoPolygon polygon, int nX, int nY) {
    double xMin = polygon.getExtent().getMinX();
    double xMax = polygon.getExtent().getMaxX();
    double yMin = polygon.getExtent().getMinY();
    double yMax = polygon.getExtent().getMaxY();

    // For example, xMin 0, xMax 10 and nX 5 give a spacing of 2.5, so x runs 0, 2.5, …, 10. nX or
    // nY below 2 breaks the division.
    double distX = (xMax - xMin)/(nX - 1);
    double distY = (yMax - yMin)/(nY - 1);

    // Rows run along the Y axis, columns along the X axis.
    double[][] x = new double[nY][nX];
    double[][] y = new double[nY][nX];
    for(int i=0; i<nX; i++) {
      for(int j=0; j<nY; j++) {
        x[j][i] = xMin + i*distX;
        y[j][i] = yMin + j*distY;
      }
    }

    return new GeoNumericalGrid(x, y);
  }

  private double[] removeElement(double[] list, int item) {
    // An out-of-range index returns the same array unchanged.
    if(item < 0 || item >= list.length) return list;
    double[] temp = new double[list.length-1];
    System.arraycopy(list, 0, temp, 0, item);
    // Shifts the tail left by one. For example, with length 5 and item 2, elements 3..4 move to
    // 2..3.
    System.arraycopy(list, item+1, temp, item, list.length-item-1);
    return temp;
  }
}
