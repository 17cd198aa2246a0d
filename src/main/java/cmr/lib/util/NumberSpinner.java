package cmr.lib.util;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A number entry field: the user commits a value with Enter, by leaving the field or (when there is
 * a step) with the arrow buttons; the value is clamped to [minimum, maximum] and change listeners are
 * told. Values set by the program are shown without notification.
 */
abstract class NumberSpinner extends JPanel {
  protected JTextField field;
  protected double value, minimum = -Double.MAX_VALUE, maximum = Double.MAX_VALUE;
  protected Vector<ChangeListener> listeners = new Vector<ChangeListener>();

  /** A step of 0 gives a field without arrow buttons. */
  NumberSpinner(double initialValue, int columns, String toolTip, final double step) {
    super(new BorderLayout());
    value = initialValue;
    field = new JTextField(format(value), columns);
    field.setHorizontalAlignment(JTextField.RIGHT);
    if (toolTip != null && toolTip.length() > 0) field.setToolTipText(toolTip);
    field.addActionListener(e -> commit(parse(field.getText())));
    field.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {commit(parse(field.getText()));}
    });
    add(field, BorderLayout.CENTER);
    if (step > 0) {
      JPanel arrows = new JPanel(new GridLayout(2, 1));
      BasicArrowButton up = new BasicArrowButton(SwingConstants.NORTH);
      BasicArrowButton down = new BasicArrowButton(SwingConstants.SOUTH);
      up.addActionListener(e -> commit(value + step));
      down.addActionListener(e -> commit(value - step));
      arrows.add(up);
      arrows.add(down);
      add(arrows, BorderLayout.EAST);
    }
  }

  /** The text shown for a value. */
  abstract String format(double v);

  public void addChangeListener(ChangeListener l) {
    listeners.addElement(l);
  }

  /** Shows the value; listeners are not told. */
  void set(double v) {
    value = v;
    field.setText(format(v));
  }

  /** Takes a user's value (NaN for text that is no number, which restores the shown value). */
  private void commit(double v) {
    double old = value;
    set(Double.isNaN(v) ? old : Math.max(minimum, Math.min(maximum, v)));
    if (value == old) return;
    ChangeEvent e = new ChangeEvent(this);
    for (Object l : listeners.toArray()) ((ChangeListener) l).stateChanged(e);
  }

  private static double parse(String s) {
    try {
      return Double.parseDouble(s.trim());
    } catch (NumberFormatException e) {
      return Double.NaN;
    }
  }
}
