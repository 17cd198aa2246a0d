package cmr.lib.geom;

/**
 * The vertical layers of a grid: one depth (or height) value per layer.
 */
public class ZArray implements Cloneable {
  protected double[] z;
  protected boolean positiveDown;

  /** @param positiveDown true when the values are positive depths, increasing downward */
  public ZArray(double[] z, boolean positiveDown) {
    this.z = z;
    this.positiveDown = positiveDown;
  }

  public int numberLayers() {return z.length;}

  /** One value per layer, in the stored sign convention. */
  public double[] getDepths() {return z;}

  public boolean isStoredAsDepths() {return positiveDown;}

  public boolean isZMonotonicallyIncreasing() {
    return z.length < 2 || z[z.length - 1] > z[0];
  }

  /** A deep copy. */
  public Object clone() {
    try {
      ZArray c = (ZArray) super.clone();
      c.z = z.clone();
      return c;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }
}
