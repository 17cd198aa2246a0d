package cmr.lib.plot.primitives;

/**
 * A data layer that reports the x and y extents of its data, for axis autoscaling; null means
 * no extent is available yet.
 */
public interface ComputableExtents {
  AxisExtent computeXAxisExtent();
  AxisExtent computeYAxisExtent();
}
