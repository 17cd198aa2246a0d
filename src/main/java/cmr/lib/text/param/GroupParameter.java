package cmr.lib.text.param;

import java.util.Vector;

/**
 * A parameter holding a table of numbers: one row per line of its key, a fixed number of columns.
 */
public class GroupParameter extends Parameter {
  final int columns;
  final Vector<double[]> rows = new Vector<>();

  GroupParameter(String key, String description, int columns) {
    super(key, description);
    this.columns = columns;
  }

  public int numberRows() {return rows.size();}

  public double doubleValue(int row, int column) {return rows.elementAt(row)[column];}

  Parameter create() {return new GroupParameter(key, description, columns);}
}
