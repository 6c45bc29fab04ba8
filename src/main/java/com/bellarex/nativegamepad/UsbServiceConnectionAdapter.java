/*
 * Narrows onServiceConnected to UsbServiceBinder and forwards it to onBinderConnected; any other
 * binder is ignored, and onServiceDisconnected is left to subclasses.
 */
package com.bellarex.nativegamepad;

import android.content.ComponentName;
import android.os.IBinder;

public abstract class UsbServiceConnectionAdapter implements UsbServiceConnection {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder service) {
        if (service instanceof UsbService.UsbServiceBinder) {
            onBinderConnected((UsbService.UsbServiceBinder) service);
        }
    }
}
