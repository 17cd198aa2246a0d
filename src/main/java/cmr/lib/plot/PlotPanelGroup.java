package cmr.lib.plot;

import javax.swing.JPanel;

/**
 * The container that arranges the plot panels of the application window.
 */
public class PlotPanelGroup extends JPanel {
  private int inputMode = 0;

  /** The mouse input mode: 0 (the default) is sample-point mode. */
  public int getInputMode() {return inputMode;}
}
