package cmr.lib.plot.primitives;

/**
 * Walks the data layers of a region in drawing order.
 */
public interface DataLayerIterator {
  boolean hasNext();
  DataLayer nextDataLayer();
}
