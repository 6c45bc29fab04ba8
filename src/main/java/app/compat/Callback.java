/*
 * One listener receives controller events, device errors, resets, and report devices being added
 * or removed.
 */
package app.compat;

import app.usb.dualshock.AbstractReportDevice;
import app.usb.dualshock.ControllerState;

public interface Callback {
   void onEvent(int code, ControllerState state);

   void onResult(DeviceError error);

   void onReset();

   void addCallback2(AbstractReportDevice device);

   void removeCallback(AbstractReportDevice device);
}
