/*
 * A ServiceConnection that also receives the typed UsbService binder.
 */
package com.bellarex.nativegamepad;

import android.content.ServiceConnection;

public interface UsbServiceConnection extends ServiceConnection {
    void onBinderConnected(UsbService.UsbServiceBinder binder);
}
