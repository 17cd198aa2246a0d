/*
 * Reads a coastline file as plain longitude/latitude and then again with an AMG zone 55 data
 * projection. It checks that the projected points match AMG's forward transform of the file's
 * values. Painting the projected segments onto a Mercator map through the recording graphics must
 * place every point back at its file longitude and latitude. A file ending in .txt gets no reader.
 */
package cmr.lib.coast;

import static org.junit.Assert.*;

import cmr.lib.geom.GeoExtent;
import cmr.lib.geom.GeoPoint;
import cmr.lib.plot.primitives.MapPlotRegionGraphics;
import cmr.lib.proj.AMG;
import cmr.lib.proj.MapProjection;
import cmr.lib.proj.Mercator;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Coastline files as Olive.addCoastline reads them: plain or projected by the data projection, drawn on a Mercator map. */
public class CoastlineTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Map region graphics in a display projection that record the lines drawn, in region coordinates. */
  static class Recorder implements MapPlotRegionGraphics {
    final MapProjection projection;
    /**
     * One entry per point, in drawing order; the segment boundaries are not kept.
     */
    final List<double[]> lines = new ArrayList<>();

    Recorder(MapProjection projection) {
      this.projection = projection;
    }

    public MapProjection getProjection() {return projection;}
    /**
     * Identity, so the recorded coordinates are in the display projection's region coordinates,
     * not pixels.
     */
    public GeoPoint toScreen(GeoPoint p) {return p;}
    public GeoExtent getExtent() {return null;}
    public Dimension getSize() {return new Dimension(100, 100);}

    public void drawPolyline(Graphics g, double[] x, double[] y, int n) {
      for (int k = 0; k < n; k++) lines.add(new double[] {x[k], y[k]});
    }

    /** Each point drawn, as longitude/latitude. */
    double[][] lonLat() {
      double[][] ll = new double[2][lines.size()];
      for (int k = 0; k < lines.size(); k++) {
        ll[0][k] = lines.get(k)[0];
        ll[1][k] = lines.get(k)[1];
      }
      // Converts the recorded points back to longitude/latitude in place through the display
      // projection.
      projection.inverse(ll[0], ll[1], lines.size(), ll[0], ll[1]);
      return ll;
    }
  }

  @Test
  public void segmentsAreReadPlainOrInTheDataProjectionAndDrawnAtTheirLongitudeLatitude() throws Exception {
    File file = tmp.newFile("bass.cst");
    // The file has a leading comment line and a blank line that ends the first segment. It also
    // mixes space and comma separators and pads one line with spaces.
    Files.writeString(file.toPath(), "# two segments\n144 -38\n145,-38.5\n\n146 -39\n 146.5  -39.5 \n147 -40\n");
    CoastlineReader reader = CoastUtilities.getCoastlineReader(file.getPath());
    List<double[][]> s = reader.readSegments();
    assertEquals(2, s.size());
    assertArrayEquals(new double[] {144, 145}, s.get(0)[0], 0);
    assertArrayEquals(new double[] {-39, -39.5, -40}, s.get(1)[1], 0);

    AMG amg = new AMG(55);
    ((SimpleCoastlineReader) reader).setProjection(amg);
    double[] x = {146, 146.5, 147}, y = {-39, -39.5, -40};
    // Computes the expected values by projecting the second segment's points in place.
    amg.forward(x, y, 3, x, y);
    s = reader.readSegments();
    assertArrayEquals(x, s.get(1)[0], 1e-6);
    assertArrayEquals(y, s.get(1)[1], 1e-6);

    // Drawn on a Mercator map, the projected coast lies at the longitudes/latitudes of the file.
    Recorder map = new Recorder(new Mercator(120));
    // The image only supplies a Graphics object; the Recorder captures what gets drawn.
    new CoastlineDataLayer(reader, true, true).paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics(), map);
    double[][] ll = map.lonLat();
    // Both segments come out in file order, so the layer undoes the data projection before
    // applying Mercator.
    assertArrayEquals(new double[] {144, 145, 146, 146.5, 147}, ll[0], 1e-6);
    assertArrayEquals(new double[] {-38, -38.5, -39, -39.5, -40}, ll[1], 1e-6);

    assertNull(CoastUtilities.getCoastlineReader(tmp.newFile("bass.txt").getPath()));
  }
}
