package cmr.lib.geom;

/**
 * Common supertype of every geometry: grids, 3-D grids and polygon patches.
 */
public abstract class Geometry {
}
