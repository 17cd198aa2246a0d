/*
 * Writes minimal shape files byte by byte in a temporary folder, reads them back through
 * GeometryUtilities.getShapeReader, and checks each part's kind and coordinates for points,
 * polylines and polygons, plus that a text file named .shp gets no reader.
 */
package cmr.lib.geom.readers;

import static org.junit.Assert.*;

import cmr.lib.geom.GeometryUtilities;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ESRI shape files of points, polylines and polygons, as Olive.loadShapeData opens them. */
public class ShapeReaderTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes a shape file of one type whose records are given as parts of x, y pairs (a point
   * record has one part of one pair); the bounding boxes are left zero.
   */
  private String shp(String name, int type, double[][]... records) throws Exception {
    // The buffer size bounds how many records a test may write.
    ByteBuffer b = ByteBuffer.allocate(1000);
    // File code 9994 is big-endian at offset 0; version, type and records follow in little-endian.
    b.putInt(9994).position(32);
    b.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(type).position(100);
    for (int r = 0; r < records.length; r++) {
      int start = b.position(), points = 0;
      // Skips the record number and length, which are written big-endian once the record size is
      // known.
      b.position(start + 8).putInt(type);
      if (type == 1) {
        b.putDouble(records[r][0][0]).putDouble(records[r][0][1]);
      } else {
        // Skips the 32-byte bounding box and leaves the total point count zero until it is patched
        // below.
        b.position(b.position() + 32).putInt(records[r].length).putInt(0);
        for (double[] part : records[r]) {
          // Each part starts at the running point total, so parts of 3 and 2 points start at 0 and
          // 3.
          b.putInt(points);
          points += part.length / 2;
        }
        for (double[] part : records[r]) for (double v : part) b.putDouble(v);
        // Offset 48 is after the 8-byte header, type, 32-byte box and part count.
        b.putInt(start + 48, points);
      }
      // Content length excludes the 8-byte header and counts 16-bit words: a point record of 20
      // bytes gives 10.
      b.order(ByteOrder.BIG_ENDIAN).putInt(start, r + 1).putInt(start + 4, (b.position() - start - 8) / 2).order(ByteOrder.LITTLE_ENDIAN);
    }
    // File length at offset 24 is also in 16-bit words.
    b.order(ByteOrder.BIG_ENDIAN).putInt(24, b.position() / 2);
    File f = tmp.newFile(name);
    Files.write(f.toPath(), java.util.Arrays.copyOf(b.array(), b.position()));
    return f.getPath();
  }

  private static List<ShapeReader.Part> read(String path) throws Exception {
    return GeometryUtilities.getShapeReader(path).read();
  }

  @Test
  public void pointsPolylinesAndPolygonsAreReadPartByPart() throws Exception {
    List<ShapeReader.Part> points = read(shp("p.shp", 1, new double[][] {{144, -38}}, new double[][] {{145, -39}}));
    assertEquals(2, points.size());
    assertEquals(ShapeReader.POINT, points.get(1).kind);
    assertArrayEquals(new double[] {145}, points.get(1).x, 0);
    assertArrayEquals(new double[] {-39}, points.get(1).y, 0);

    List<ShapeReader.Part> lines = read(shp("l.shp", 3, new double[][] {{140, -37, 141, -38, 142, -37}, {143, -40, 144, -39}}));
    assertEquals(2, lines.size());
    assertEquals(ShapeReader.LINE, lines.get(0).kind);
    assertArrayEquals(new double[] {140, 141, 142}, lines.get(0).x, 0);
    assertArrayEquals(new double[] {-40, -39}, lines.get(1).y, 0);

    List<ShapeReader.Part> rings = read(shp("a.shp", 5, new double[][] {{0, 0, 1, 0, 1, 1, 0, 0}}));
    assertEquals(ShapeReader.POLYGON, rings.get(0).kind);
    // The closing vertex is kept, giving four y values.
    assertArrayEquals(new double[] {0, 0, 1, 0}, rings.get(0).y, 0);

    File notShape = tmp.newFile("coast.shp");
    Files.writeString(notShape.toPath(), "144 -38\n");
    assertNull(GeometryUtilities.getShapeReader(notShape.getPath()));
  }
}
