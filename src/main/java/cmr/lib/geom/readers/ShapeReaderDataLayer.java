package cmr.lib.geom.readers;

import cmr.lib.plot.primitives.DataLayer;

/**
 * Map layer that draws the shapes of a shape file.
 */
public class ShapeReaderDataLayer extends DataLayer {
}
