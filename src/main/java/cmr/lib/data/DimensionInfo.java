package cmr.lib.data;

/**
 * One dimension: its name and length.
 */
public class DimensionInfo {
  public String name;
  public int length;

  public DimensionInfo(String name, int length) {
    this.name = name;
    this.length = length;
  }

  /** One RangeSet per dimension, each covering 0..length-1; an empty array for null. */
  public static IndexSet[] getIndexSets(DimensionInfo[] dims) {
    IndexSet[] sets = new IndexSet[dims == null ? 0 : dims.length];
    for (int i = 0; i < sets.length; i++) sets[i] = new RangeSet(0, dims[i].length - 1);
    return sets;
  }
}
