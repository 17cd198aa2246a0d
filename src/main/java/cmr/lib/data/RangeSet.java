/*
 * Yields the indexes start, start+stride, ... up to end, one per next() call, from a cursor that
 * reset() returns to start.
 */
package cmr.lib.data;

/**
 * The indexes start, start+stride, ... up to and including end.
 */
public class RangeSet extends IndexSet {
  private final int start, end, stride;
  private int cursor;

  /** The single index {@code index}. */
  public RangeSet(int index) {
    this(index, index, 1);
  }

  /** The indexes first..last inclusive. */
  public RangeSet(int first, int last) {
    this(first, last, 1);
  }

  public RangeSet(int start, int end, int stride) {
    this.start = start;
    this.end = end;
    this.stride = stride;
    reset();
  }

  public int start() {return start;}
  public int end() {return end;}
  public int stride() {return stride;}

  public int length() {
    // Integer division drops a partial step: start 2, end 9, stride 3 gives 7/3+1 = 3 indexes,
    // namely 2, 5 and 8.
    return (end - start) / stride + 1;
  }

  public void reset() {
    cursor = start;
  }

  public boolean hasNext() {
    return cursor <= end;
  }

  public int next() {
    cursor += stride;
    return cursor - stride;
  }

  public int minimum() {
    return start;
  }

  public int maximum() {
    // The last index reached, 8 in that example, which can lie below end.
    return start + (length() - 1) * stride;
  }
}
