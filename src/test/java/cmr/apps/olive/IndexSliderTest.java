package cmr.apps.olive;

import static org.junit.Assert.*;

import cmr.lib.util.IntegerSpinner;

import javax.swing.JTextField;

import org.junit.Test;

public class IndexSliderTest {
  @Test
  public void typedIndexIsClampedAndMovesTheSlider() {
    IndexSlider s = new IndexSlider(0, 5);
    int[] notified = {0};
    s.addChangeListener(e -> notified[0]++);
    JTextField field = (JTextField) ((IntegerSpinner) s.getComponent(0)).getComponent(0);
    field.setText("9");
    field.postActionEvent();
    assertEquals(5, s.getIndex());
    assertEquals("5", field.getText());
    assertTrue(notified[0] > 0);
    // A step from the program wraps round and shows in the spinner without looping back through it.
    s.stepIndex(2);
    assertEquals(1, s.getIndex());
    assertEquals("1", field.getText());
  }

  @Test(timeout = 10000)
  public void timeSliderWithNoRecordsStaysAtRecordZero() {
    // No records, as when the record count fails to read.
    TimeSlider s = new TimeSlider(new COARDSDataAccessor() { public int numberRecords() { return 0; } }, null);
    s.stepRecords(-1);
    s.stepRecords(1);
    assertEquals(0, s.getRecord());
  }
}
