package cmr.lib.plot.primitives;

import cmr.lib.util.ColourTable;

import java.awt.Color;

/**
 * An axis that maps data values to the colours of a colour table over its extent: a value v
 * takes the colour at (v - lower) / (upper - lower), reversed when the axis is inverted.
 */
public class ColourAxis extends PlotAxis {
  private ColourTable table;

  /** The mode is always 0 in this program and selects nothing. */
  public ColourAxis(AxisExtent extent, ColourTable table, int mode, boolean inverted, boolean autoScaling) {
    super(extent, autoScaling);
    this.table = table;
    setInverted(inverted);
  }

  public void setColourTable(ColourTable table) {
    ColourTable old = this.table;
    this.table = table;
    firePropertyChange("colourTable", old, table);
  }

  /** The colour of a value, clamped to the ends of the table; null (no colour) for NaN. */
  public Color getColour(double value) {
    if (Double.isNaN(value)) return null;
    AxisExtent e = getAxisExtent();
    double span = e.getUpper() - e.getLower();
    double f = span == 0 || Double.isNaN(span) ? 0.5 : (value - e.getLower()) / span;
    return table.getColour(f, isInverted());
  }
}
