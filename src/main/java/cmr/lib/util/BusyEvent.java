package cmr.lib.util;

import java.util.EventObject;

/**
 * Tells busy listeners that a source started (id 1) or finished (id 2) a lengthy task.
 */
public class BusyEvent extends EventObject {
  protected int id;

  public BusyEvent(Object source, int id) {
    super(source);
    this.id = id;
  }

  public int getID() {return id;}
}
