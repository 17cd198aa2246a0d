package cmr.apps.olive;

import static org.junit.Assert.*;

import cmr.lib.util.DoubleSpinner;
import cmr.lib.util.GUIUtilities;

import javax.swing.JTextField;

import org.junit.Test;

public class AnimatorTest {
  @Test
  public void shippedImagesLoadAndTheDelaySpinnerSetsTheTimer() {
    // As Olive.main does: the image folder is missing, so the images come from the jar.
    GUIUtilities.imageURLBase = "file:/nonexistent/olive_user/images/";
    assertNotNull(GUIUtilities.getImage("olive.gif"));
    Animator a = new Animator(0.1);
    assertNotNull(a.forwards.getIcon());
    assertNotNull(a.backwards.getIcon());
    assertNotNull(a.stop.getIcon());
    assertEquals(100, a.timer.getDelay());

    JTextField field = (JTextField) ((DoubleSpinner) a.spinner).getComponent(0);
    field.setText("0.25");
    field.postActionEvent();
    assertEquals(250, a.timer.getDelay());
    // Text that is no number is refused; a negative delay is clamped to the minimum 0.
    field.setText("fast");
    field.postActionEvent();
    assertEquals("0.25", field.getText());
    field.setText("-3");
    field.postActionEvent();
    assertEquals(0, a.timer.getDelay());
  }
}
