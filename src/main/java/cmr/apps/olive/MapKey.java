/*
 * Paints a two-line map key: a title in titleFont, then a label line in labelFont that joins the
 * date with an optional depth. getPreferredSize reserves only height and leaves width at zero for
 * the layout to set. Each setter stores its text and then revalidates and repaints, so the new
 * text is drawn on the next paint.
 */
package cmr.apps.olive;

import cmr.lib.plot.primitives.PlotKey;
import cmr.lib.util.Draw;
import cmr.lib.util.GUIUtilities;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 *  Provides a map key to Olive's MapPlotView.
 *
 */
public class MapKey extends PlotKey
{
 protected Font titleFont     = GUIUtilities.standardFont();
 protected Font labelFont     = GUIUtilities.standardFont();
 protected int  labelSeparationGap     = 2;
 protected String title                = "";
 protected String timeString           = "";
 protected String depthString          = "";

 public MapKey(String plot_title, String date_time, String depth)
 {
  title        = plot_title;
  timeString   = date_time;
  depthString  = depth;
 }

 public Dimension getPreferredSize()
 {
  FontMetrics f_met_title = getFontMetrics(titleFont);
  int title_height        = f_met_title.getHeight();
  FontMetrics f_met_label = getFontMetrics(labelFont);
  int label_height        = f_met_label.getHeight();

  // Worked example: a title height of 15, a label height of 13 and a gap of 2 give 15 + 13 + 6 =
  // 34. paint advances by only two gaps, so one gap's worth of room stays spare.
  int pref_h              = title_height + label_height
                                         + (3 * labelSeparationGap);

  return new Dimension(0,
                       pref_h);
 }

 public void setTitle(String new_title)
 {
  title = new_title;
  revalidate();
  repaint();
 }

 public void setTimeString(String date_time)
 {
  timeString = date_time;
  revalidate();
  repaint();
 }

 public void setDepthString(String depth)
 {
  depthString = depth;
  revalidate();
  repaint();
 }

 public void paint(Graphics g)
 {
  super.paint(g);

  float pos_x = 0;

  FontMetrics f_met = getFontMetrics(titleFont);
  // Each line's y position grows by that font's height plus the gap, so the label is placed below
  // the title.
  float pos_y = f_met.getHeight();
  pos_y += labelSeparationGap;
  g.setFont(titleFont);
  Draw.string(g, title, pos_x, pos_y);

  f_met = getFontMetrics(labelFont);
  pos_y += f_met.getHeight();
  pos_y += labelSeparationGap;
  g.setFont(labelFont);

  String label_s = "Date: " + timeString;

  // An empty depth string drops the depth part, so the label reads "Date: X.".
  if (depthString.length() != 0)
   label_s += ", Depth: " + depthString;

  label_s += ".";
  Draw.string(g, label_s, pos_x, pos_y);
 }
}
