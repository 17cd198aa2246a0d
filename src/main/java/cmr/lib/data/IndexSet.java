package cmr.lib.data;

/**
 * An ordered selection of indexes along one dimension, iterated with reset, hasNext and next.
 */
public abstract class IndexSet {
  /** Number of indexes in the set. */
  public abstract int length();

  /** Moves the cursor before the first index. */
  public abstract void reset();

  public abstract boolean hasNext();

  /** The next index, ascending. */
  public abstract int next();

  public abstract int minimum();

  public abstract int maximum();
}
