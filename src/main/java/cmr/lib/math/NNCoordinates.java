package cmr.lib.math;

import java.util.List;

import org.tinfour.common.IQuadEdge;
import org.tinfour.common.Vertex;
import org.tinfour.interpolation.NaturalNeighborInterpolator;
import org.tinfour.standard.IncrementalTin;

/**
 * Natural-neighbour (Sibson) coordinates of a point among fixed scattered nodes, over their Delaunay
 * triangulation. After {@link #calculate}, the point's value is the sum of {@code values[i] * f[vertices[i]]}
 * for i below n; n is 0 outside the convex hull of the nodes (and on its edge).
 */
public class NNCoordinates {
  /** Number of natural neighbours of the last point. */
  public int n;
  /** Their weights, summing to 1. */
  public double[] values;
  /** Their indexes into the node arrays. */
  public int[] vertices;

  private NaturalNeighborInterpolator nni;

  public NNCoordinates() {
  }

  /** Sets the nodes (x[k], y[k]) and triangulates them. */
  public void setGrid(double[] x, double[] y) throws MathException {
    IncrementalTin tin = new IncrementalTin();
    for (int k = 0; k < x.length; k++) tin.add(new Vertex(x[k], y[k], 0, k));
    if (!tin.isBootstrapped()) throw new MathException("NNCoordinates: fewer than three points not in a line");
    nni = new NaturalNeighborInterpolator(tin);
  }

  /** Computes the natural-neighbour coordinates of (x, y) into n, values and vertices. */
  public void calculate(double x, double y) {
    List<IQuadEdge> envelope = nni.getBowyerWatsonEnvelope(x, y);
    n = envelope.size();
    // A single edge means the point is a node: its own weight is 1.
    values = n == 1 ? new double[] {1} : n == 0 ? new double[0] : nni.getBarycentricCoordinates(envelope, x, y);
    vertices = new int[n];
    for (int i = 0; i < n; i++) {
      vertices[i] = envelope.get(i).getA().getIndex();
      if (Double.isNaN(values[i])) n = 0;
    }
  }
}
