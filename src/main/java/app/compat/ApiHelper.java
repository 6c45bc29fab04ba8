/*
 * Wraps single Android platform calls from newer API levels, such as picture-in-picture, the
 * receiver export flag, color mode, clip-out and one-shot vibration, in static methods; each
 * method passes its arguments straight through with no version check.
 */
package app.compat;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.VibrationEffect;

import com.bellarex.nativegamepad.UsbService;
import com.bellarex.xbxplay.WebRtcRemotePlayActivity;

public final class ApiHelper {
    public static void noop() {
    }

    public static void enterPictureInPicture(WebRtcRemotePlayActivity webRtcRemotePlayActivity, PictureInPictureParams pictureInPictureParams) {
        webRtcRemotePlayActivity.enterPictureInPictureMode(pictureInPictureParams);
    }

    public static PictureInPictureParams.Builder newPictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    /**
     * RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching this receiver;
     * system broadcasts still arrive.
     */
    public static void registerUsbReceiver(UsbService usbService, UsbService.UsbPermissionReceiver broadcastReceiver, IntentFilter usbFilter) {
        usbService.registerReceiver(broadcastReceiver, usbFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void setColorMode(Configuration configuration, int mode) {
        configuration.colorMode = mode;
    }

    public static void clipOutRect(Canvas canvas, RectF rectF) {
        canvas.clipOutRect(rectF);
    }

    public static VibrationEffect createDefaultVibration() {
        // A 100 ms pulse at amplitude 115 on the platform's 1–255 scale.
        return VibrationEffect.createOneShot(100, 115);
    }

    /**
     * The arguments are swapped into createOneShot's (duration, amplitude) order; a strength
     * outside 1–255 other than DEFAULT_AMPLITUDE, or a non-positive duration, makes the platform
     * throw IllegalArgumentException.
     */
    public static VibrationEffect createVibration(int strength, long duration) {
        return VibrationEffect.createOneShot(duration, strength);
    }
}
