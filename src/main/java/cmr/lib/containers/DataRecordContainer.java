package cmr.lib.containers;

import cmr.lib.geom.Geometry;

/**
 * Result of an extraction: one DataContainer per requested record.
 */
public class DataRecordContainer {
  private final DataContainer[] containers;

  /** containers[i] holds record i; the record values and geometries are not kept. */
  public DataRecordContainer(double[] recordValues, DataContainer[] containers,
      Geometry[] geometries) {
    this.containers = containers;
  }

  /** The container of the i-th requested record. */
  public DataContainer getDataContainer(int i) {
    return containers[i];
  }

  public int numberRecords() {
    return containers.length;
  }

  /** Shape of the data of one record. */
  public int[] getDimensions() {
    return containers[0].shape.clone();
  }
}
