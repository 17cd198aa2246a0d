package cmr.lib.geom.readers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader of an ESRI shape file (.shp): its points, polylines and polygons (also the Z and M
 * kinds, of which x and y are kept).
 */
public class ShapeReader {
  /** Kinds of a part: the shape type modulo 10. */
  static final int POINT = 1, LINE = 3, POLYGON = 5, MULTIPOINT = 8;
  private final String fileName;

  /** One point, or one ring or line of a shape. */
  static class Part {
    final int kind;
    final double[] x, y;

    Part(int kind, int n) {
      this.kind = kind;
      x = new double[n];
      y = new double[n];
    }
  }

  public ShapeReader(String fileName) {
    this.fileName = fileName;
  }

  /** Reads the file's shapes as parts; null shapes are skipped. */
  List<Part> read() throws IOException {
    ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(fileName)));
    List<Part> parts = new ArrayList<>();
    for (int pos = 100; pos + 12 <= b.limit(); ) {
      int length = b.order(ByteOrder.BIG_ENDIAN).getInt(pos + 4) * 2, c = pos + 8;
      b.order(ByteOrder.LITTLE_ENDIAN);
      int kind = b.getInt(c) % 10;
      if (kind == POINT) {
        Part p = new Part(POINT, 1);
        p.x[0] = b.getDouble(c + 4);
        p.y[0] = b.getDouble(c + 12);
        parts.add(p);
      } else if (kind == MULTIPOINT) {
        for (int k = 0, n = b.getInt(c + 36); k < n; k++) {
          Part p = new Part(POINT, 1);
          p.x[0] = b.getDouble(c + 40 + 16 * k);
          p.y[0] = b.getDouble(c + 48 + 16 * k);
          parts.add(p);
        }
      } else if (kind == LINE || kind == POLYGON) {
        int nParts = b.getInt(c + 36), nPoints = b.getInt(c + 40), xy = c + 44 + 4 * nParts;
        for (int k = 0; k < nParts; k++) {
          int first = b.getInt(c + 44 + 4 * k), end = k + 1 < nParts ? b.getInt(c + 48 + 4 * k) : nPoints;
          Part p = new Part(kind, end - first);
          for (int i = first; i < end; i++) {
            p.x[i - first] = b.getDouble(xy + 16 * i);
            p.y[i - first] = b.getDouble(xy + 16 * i + 8);
          }
          parts.add(p);
        }
      }
      pos = c + length;
    }
    return parts;
  }
}
