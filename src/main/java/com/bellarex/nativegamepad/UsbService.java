/*
 * A bound service that finds supported USB controllers, obtains USB permission for them, opens
 * them as report devices and relays their callbacks to one client listener. A client binds,
 * receives the binder and calls attach, which stores the listener and player index, registers a
 * receiver for attach and permission broadcasts, then tries every device already plugged in.
 * connectDevice identifies the model by vendor and product id and either requests permission, with
 * the answer arriving as a broadcast, or opens the connection and builds the device with this
 * service as its Callback. onCreate must run before attach, since attach does nothing while
 * usbManager is null.
 */
package com.bellarex.nativegamepad;

import app.compat.ApiHelper;
import app.compat.Callback;
import app.compat.DeviceError;
import app.usb.dualshock.AbstractReportDevice;
import app.usb.dualshock.ControllerState;
import app.usb.dualshock.ControllerType;
import app.usb.dualshock.DeviceModel;
import app.usb.dualshock.DualSenseUsbDevice;
import app.usb.dualshock.DualShockDevice;
import app.usb.dualshock.NativeUsbDevice;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;

public class UsbService extends Service implements Callback {
    /**
     * Holds devices passed to addCallback2 and drops those passed to removeCallback; the raw
     * elements are cast back to AbstractReportDevice when onDestroy closes them.
     */
    public final ArrayList listeners = new ArrayList<>();
    public final UsbPermissionReceiver receiver = new UsbPermissionReceiver();
    public final UsbServiceBinder binder = new UsbServiceBinder();

    public UsbManager usbManager;

    /**
     * The single client callback set by attach; every Callback method forwards to it only when it
     * is non-null.
     */
    public Callback listener;

    /**
     * Set once the receiver is registered; attach returns early while it is true, so a second
     * attach neither replaces the listener nor registers twice, and onDestroy unregisters and
     * closes devices only when it is true.
     */
    public boolean registered;

    /**
     * platform, dualSenseFlag and playerIndex are read into each new device's constructor; attach
     * overwrites platform with XBOX and dualSenseFlag with false before any device is built.
     */
    public ControllerType platform = ControllerType.PLAYSTATION;
    /**
     * Static and pre-incremented per built device, so ids start at 1 and keep rising across
     * service instances in one process.
     */
    public static int deviceCounter;
    public boolean dualSenseFlag;
    public int playerIndex;


    @Override
    public final void addCallback2(AbstractReportDevice device) {
        listeners.add(device);

        if (listener != null) {
            listener.addCallback2(device);
        }
    }

    @Override
    public final void removeCallback(AbstractReportDevice device) {
        listeners.remove(device);

        if (listener != null) {
            listener.removeCallback(device);
        }
    }

    @Override
    public final void onEvent(int id, ControllerState controllerState) {
        if (listener != null) {
            listener.onEvent(id, controllerState);
        }
    }

    @Override
    public final void onResult(DeviceError code) {
        if (listener != null) {
            listener.onResult(code);
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public final void onCreate() {
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
    }

    @Override
    public final void onDestroy() {
        if (registered) {
            unregisterReceiver(receiver);

            // Cleared before closing devices so that callbacks fired during close are not
            // forwarded to the departing client.
            listener = null;

            // Iterating a copy keeps the loop valid even if listeners changes while the devices
            // close.
            for (Object obj : new ArrayList<>(listeners)) {
                AbstractReportDevice device = (AbstractReportDevice) obj;
                device.close();
            }
        }
    }

    @Override
    public final void onReset() {
        if (listener != null) {
            listener.onReset();
        }
    }

    // Maps the USB vendor/product ids to the supported controller models.
    public static DeviceModel identifyDevice(UsbDevice device) {
        // Example: vendor 1356 with product 3302 or 3570 gives DUALSENSE, vendor 1356 with product
        // 2508 gives DUALSHOCK, and any pair not listed stays UNKNOWN.
        int vendorId = device.getVendorId();
        int productId = device.getProductId();
        DeviceModel result = DeviceModel.UNKNOWN;

        if ((vendorId == 1356 && productId == 2508) ||
                (vendorId == 1356 && productId == 1476) ||
                (device.getVendorId() == 1103 && device.getProductId() == 53262)) {
            result = DeviceModel.DUALSHOCK;
        }

        if (vendorId == 1356 && (productId == 3302 || productId == 3570)) {
            result = DeviceModel.DUALSENSE;
        }
        return result;
    }

    /**
     * Silently does nothing when usbManager is null or the device is not a known model; otherwise
     * it either opens the device or asks for permission.
     */
    public static void connectDevice(UsbService usbService, UsbDevice usbDevice) {
        if (usbService.usbManager != null) {
            DeviceModel deviceModel = identifyDevice(usbDevice);

            if (!DeviceModel.UNKNOWN.equals(deviceModel)) {
                if (usbService.usbManager.hasPermission(usbDevice)) {
                    UsbDeviceConnection usbDeviceConnection = usbService.usbManager.openDevice(usbDevice);

                    if (usbDeviceConnection != null) {
                        DeviceModel model = identifyDevice(usbDevice);
                        if (!DeviceModel.UNKNOWN.equals(model)) {
                            NativeUsbDevice nativeUsbDevice;

                            if (DeviceModel.DUALSHOCK.equals(model)) {
                                // deviceCounter is incremented before use, so the first device
                                // built gets id 1.
                                nativeUsbDevice = new DualShockDevice(usbDevice, usbDeviceConnection, ++deviceCounter, usbService, usbService.playerIndex, usbService.platform);
                            } else if (DeviceModel.DUALSENSE.equals(model)) {
                                nativeUsbDevice = new DualSenseUsbDevice(usbDevice, usbDeviceConnection, ++deviceCounter, usbService, usbService.playerIndex, usbService.dualSenseFlag, usbService.platform);
                            } else {
                                return;
                            }
                            // If open fails the connection is closed here; on success it stays
                            // open with the device it was handed to.
                            if (!nativeUsbDevice.open()) {
                                usbDeviceConnection.close();
                            }
                        }
                    } else {
                        // openDevice returned null even though permission was held.
                        usbService.onResult(DeviceError.COULD_NOT_OPEN_DEVICE);
                    }
                } else {
                    // The permission result comes back through the USB_PERMISSION broadcast.
                    try {
                        // The client is told to reset before the permission request is made.
                        usbService.onReset();
                        // From API 31 a PendingIntent must state its mutability; FLAG_MUTABLE lets
                        // the system fill in the device and grant extras.
                        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;

                        Intent intent = new Intent("com.bellarex.nativegamepad.USB_PERMISSION");
                        // Setting the package makes the broadcast explicit, so it is delivered
                        // only to this app.
                        intent.setPackage(usbService.getPackageName());

                        usbService.usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(usbService, 0, intent, flags));
                    } catch (SecurityException ignored) {
                        // A SecurityException from requestPermission is reported to the client
                        // instead of being thrown.
                        usbService.onResult(DeviceError.COULD_NOT_REQUEST_USB_PERMISSION);
                    }
                }
            }
        }
    }

    public final class UsbServiceBinder extends Binder {
        public final void attach(Callback callback, int playerIndex) {
            if (usbManager == null || registered) {
                return;
            }

            listener = callback;

            UsbService.this.playerIndex = playerIndex;
            dualSenseFlag = false;
            platform = ControllerType.XBOX;

            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction("com.bellarex.nativegamepad.USB_PERMISSION");

            // API 33 and above requires an export flag when registering receivers, so that path
            // goes through ApiHelper.
            if (Build.VERSION.SDK_INT >= 33) {
                ApiHelper.registerUsbReceiver(UsbService.this, receiver, filter);
            } else {
                registerReceiver(receiver, filter);
            }

            registered = true;

            // The attach broadcast only covers devices plugged in later, so devices already
            // present are tried here.
            for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                connectDevice(UsbService.this, usbDevice);
            }
        }
    }

    public final class UsbPermissionReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                connectDevice(UsbService.this, usbDevice);
            } else if ("com.bellarex.nativegamepad.USB_PERMISSION".equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // A denied permission reports nothing, so the device stays unopened until it is
                // attached again.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connectDevice(UsbService.this, usbDevice);
                }
            }
        }
    }
}
