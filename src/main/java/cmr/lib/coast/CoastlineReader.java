package cmr.lib.coast;

import cmr.lib.proj.MapProjection;

import java.io.IOException;
import java.util.List;

/**
 * Reader of a coastline file.
 */
public interface CoastlineReader {
  /** The coastline as line segments, each {x[], y[]}, in the coordinates of getProjection(). */
  List<double[][]> readSegments() throws IOException;

  /** The projection of the segments' coordinates; null for longitude/latitude. */
  MapProjection getProjection();
}
