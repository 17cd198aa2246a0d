package cmr.lib.plot.primitives;

/**
 * A checked error raised while building or drawing a plot.
 */
public class PlotException extends Exception {

  public PlotException(String message) {
    super(message);
  }
}
