package cmr.lib.util;

import java.util.EventListener;

/**
 * Receives the busy events of components that start and finish lengthy tasks.
 */
public interface BusyListener extends EventListener {
  void busyStatus(BusyEvent e);
}
