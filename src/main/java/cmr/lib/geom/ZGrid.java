package cmr.lib.geom;

/**
 * Layers given by their boundaries (numberLayers() + 1 values); the depths are the layer mid-points.
 */
public class ZGrid extends ZArray {
  private double[] bounds;

  ZGrid(double[] bounds, boolean positiveDown) {
    super(new double[Math.max(bounds.length - 1, 0)], positiveDown);
    this.bounds = bounds;
    for (int k = 0; k < z.length; k++) z[k] = 0.5 * (bounds[k] + bounds[k + 1]);
  }

  public double[] getLayerDepths() {return bounds;}

  public Object clone() {
    ZGrid c = (ZGrid) super.clone();
    c.bounds = bounds.clone();
    return c;
  }
}
