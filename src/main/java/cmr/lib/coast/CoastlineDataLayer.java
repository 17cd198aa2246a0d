package cmr.lib.coast;

import cmr.lib.plot.primitives.DataLayer;

/**
 * Map layer that draws a coastline.
 */
public class CoastlineDataLayer extends DataLayer {
}
