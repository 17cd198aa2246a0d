/*
 * Callback for objects told when sample points change.
 */
package cmr.apps.olive;

import java.util.EventListener;

public interface SamplePointListener extends EventListener {
  public void samplePointsChanged(SamplePointEvent samplePointEvent);
}
