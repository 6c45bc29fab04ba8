package usbpad;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's USB host with the permission prompt: requestPermission keeps the request, and
 * answerPermission answers it as the user would (grant or deny), sending the app's PendingIntent
 * with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED like the system does.
 */
@Implements(UsbManager.class)
public class ShadowStandInUsbManager extends ShadowUsbManager {

    public static final List<Object[]> pendingRequests = new ArrayList<>();

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
        synchronized (pendingRequests) {
            pendingRequests.clear();
        }
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        synchronized (pendingRequests) {
            pendingRequests.add(new Object[]{device, pendingIntent});
        }
    }

    /** Answers every pending request for the pad's device; returns how many were answered. */
    public int answerPermission(Context context, SonyUsbPad pad, boolean granted) throws PendingIntent.CanceledException {
        List<Object[]> answered = new ArrayList<>();
        synchronized (pendingRequests) {
            for (Object[] request : pendingRequests) {
                if (((UsbDevice) request[0]).getDeviceName().equals(pad.usbDevice.getDeviceName())) {
                    answered.add(request);
                }
            }
            pendingRequests.removeAll(answered);
        }
        if (granted) {
            grantPermission(pad.usbDevice, context.getPackageName());
        }
        for (Object[] request : answered) {
            Intent extras = new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, pad.usbDevice)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
            ((PendingIntent) request[1]).send(context, 0, extras);
        }
        return answered.size();
    }

    /** Plugs the pad in: lists it and sends ACTION_USB_DEVICE_ATTACHED. */
    public void attach(Context context, SonyUsbPad pad, boolean hasPermission) {
        addOrUpdateUsbDevice(pad.usbDevice, hasPermission);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, pad.usbDevice));
    }

    /** Pulls the pad out: reads fail at once and the device leaves the list. */
    public void detach(SonyUsbPad pad) {
        pad.unplug();
        removeUsbDevice(pad.usbDevice);
    }
}
