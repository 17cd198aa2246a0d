package cmr.lib.util;

import java.util.Vector;

/**
 * Keeps busy listeners and sends each of them a BusyEvent on notification.
 */
public class BusySupport {
  protected Vector<BusyListener> listeners = new Vector<BusyListener>();

  public BusySupport() {}

  public void addBusyListener(BusyListener l) {
    listeners.addElement(l);
  }

  public void removeBusyListener(BusyListener l) {
    listeners.removeElement(l);
  }

  /** Sends new BusyEvent(source, id) to a copy of the listener list, so listeners may unregister. */
  public void notifyBusyListeners(Object source, int id) {
    BusyEvent e = new BusyEvent(source, id);
    for (Object l : listeners.toArray()) ((BusyListener) l).busyStatus(e);
  }
}
