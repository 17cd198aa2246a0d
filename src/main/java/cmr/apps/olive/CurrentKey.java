package cmr.apps.olive;

import cmr.lib.geom.GridUtilities;
import cmr.lib.plot.primitives.PlotKey;
import cmr.lib.text.Formatting;
import cmr.lib.util.Draw;
import cmr.lib.util.GUIUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * The CurrentKey is a vertical display of a list of numeric values, each
 * drawn as a reference arrow with its value. On top is the name of the
 * variable, followed by the rows of arrows.
 */
public class CurrentKey extends PlotKey {

  protected String title, units;

  /** Values to display in the key. */
  protected double[] values;

  /** Scales vector representations. */
  protected double arrowScale;

  /** True to use sqrt arrow rendering. */
  protected boolean sqrtArrow;

  /** Minimum required size. */
  protected int minimumSize = 60;

  /** Font for title. */
  protected Font titleFont = GUIUtilities.standardFont(Font.BOLD, 10);

  /** Font for line labels. */
  protected Font labelFont = GUIUtilities.standardFont(Font.PLAIN, 7);

  /** # pixels from title to box border. */
  protected float borderSeparationGap = 3.0f;

  /** # separation pixels between title and first label. */
  protected float titleSeparationGap = 10.0f;

  /** # pixels between arrow rows. */
  protected float arrowSeparationGap = 7.0f;

  private float lastx = 20.0f;

  private float lasty = 20.0f;

  /**
   * Creates a key with the supplied title, units and values.
   */
  public CurrentKey(String title, String units, double[] values, double arrowScale, boolean sqrtArrow) {
    super();

    this.title = title;
    this.units = units;
    // The values are cloned so that later changes to the caller's array do not alter the key.
    this.values = values.clone();
    this.arrowScale = arrowScale;
    this.sqrtArrow = sqrtArrow;

    setToolTipText("'" + title + "' key.");
    setVisible(true);
  }

  public void setArrowScale(double arrowScale) {
    this.arrowScale = arrowScale;

    // The arrow scale affects layout, so the component is revalidated, and the arrows are redrawn.
    revalidate();
    repaint();
  }

  /**
   * Computes and returns Dimensions needed to layout the key.
   * Each side is at least minimumSize pixels.
   */
  public Dimension getPreferredSize() {
    String name = title;
    if (units != null && !units.equals("")) {
      name += " (" + units + ")";
    }

    // Determine max size needed by tick labels...
    FontMetrics fm = getFontMetrics(titleFont);
    FontMetrics fm2 = getFontMetrics(labelFont);

    float tw, th, lh;
    tw = fm.stringWidth(name);
    th = fm.getHeight();
    lh = fm2.getHeight();

    // Arrow rows:
    float w = tw + 2 * borderSeparationGap;
    // One title row plus one row per value. Example: a title height of 13, a label height of 9 and
    // three values give 13 + 6 + 10 + 3 * 16 = 77 pixels.
    float h = 0 + (1 * (th + 2 * borderSeparationGap + titleSeparationGap)) + (values.length * (arrowSeparationGap + lh));
    // Both sides are raised to at least minimumSize, which is 60 pixels by default.
    w = w < minimumSize ? minimumSize : w;
    h = h < minimumSize ? minimumSize : h;

    return new Dimension((int) w, (int) h);
  }

  public synchronized void paint(Graphics gx) {

    super.paint(gx);

    String name = title;
    if (units != null && !units.equals("")) {
      name += " (" + units + ")";
    }

    FontMetrics fm = gx.getFontMetrics(titleFont);
    // Leading is left out here but included in getPreferredSize, so the preferred height leaves
    // some slack.
    float th = fm.getHeight() - fm.getLeading();
    float tw = fm.stringWidth(name);
    Dimension d = getSize();
    float x, y;

    // Vertical spacing between box (title, etc):
    float bsep = borderSeparationGap;

    // White background to give contrast from plot key to plot data:
    gx.setColor(Color.white);
    Draw.rectangle(gx, 0f, 0f, d.width, d.height, true);

    // Black box around key:
    gx.setColor(Color.black);
    // One pixel less in each direction keeps the outline inside the component's bounds.
    Draw.rectangle(gx, 0f, 0f, d.width - 1, d.height - 1, false);

    // Draw Variable Name:
    x = d.width / 2.0f;
    y = bsep + th;
    gx.setFont(titleFont);
    Draw.string(gx, name, x, y, .5f, .0f);

    // Draw values:
    y += titleSeparationGap + arrowSeparationGap;

    gx.setFont(labelFont);
    fm = gx.getFontMetrics(labelFont);
    float rh = fm.getHeight() - fm.getLeading();

    for (int i = 0; i < values.length; i++) {
      // This is integer division, so a width of 100 puts the arrow at x = 33.
      x = d.width / 3;
      if (sqrtArrow) {
        // The x component is the negated value and the y component is zero, so every reference
        // arrow is horizontal.
        GridUtilities.drawSqrtArrow(gx, x, y, -values[i], 0, arrowScale);
      } 
      else {
        GridUtilities.drawArrow(gx, x, y, -values[i], 0, arrowScale);
      }
      // Labels are centred at three quarters of the width, to the right of the arrows.
      x = 3.f * d.width / 4.f;

      Draw.string(gx, Formatting.convert(values[i]), x, y, .5f, .5f);
      y += rh + arrowSeparationGap;
    }

  }

}
