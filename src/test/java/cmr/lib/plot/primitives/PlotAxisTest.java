package cmr.lib.plot.primitives;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Axis rules the layers' autoscale-and-reread cycle rests on.
 */
public class PlotAxisTest {

  @Test
  public void equalExtentsFireNothingAndExtentsRoundToNiceSteps() throws Exception {
    PlotAxis axis = new PlotAxis(0, 1, true);
    List<Object> events = new ArrayList<>();
    axis.addPropertyChangeListener(e -> events.add(e.getSource()));
    axis.setAxisExtent(2, 3);
    axis.setAxisExtent(new AxisExtent(2, 3));
    assertEquals(List.of(axis), events);

    assertEquals(5, PlotUtilities.getFloor(5.5), 0);
    assertEquals(0.2, PlotUtilities.getFloor(0.47), 1e-12);
    assertEquals(new AxisExtent(0, 12), PlotUtilities.roundExtent(new AxisExtent(0.3, 11)));
    AxisExtent single = PlotUtilities.roundExtent(new AxisExtent(47, 47));
    assertEquals(true, single.getLower() < 47 && single.getUpper() > 47);
  }
}
