/*
 * Runs a verification check for the app through a RemotePlayInstance handed out by the shared
 * PreferenceManager, and records the outcome in preferences. The constructor fetches the
 * PreferenceManager singleton. verifyRemotePlay then configures the instance's DecoderChecker,
 * attaches a callback, and registers the instance with preferences as its last step. A success
 * sets the verified flag, and so does an error reported while the device has a network connection.
 * Any exception thrown during setup is swallowed.
 */
package com.bellarex.xbxplay.infrastucture;

import android.content.Context;

import com.google.android.rendering.DecoderChecker;
import com.google.android.rendering.DecoderChecker$callback$1;
import com.google.android.rendering.DecoderChecker$callback$2;
import com.google.android.rendering.DecoderChecker$callback$3;
import com.google.android.rendering.callbacks.OperatingCallback;
import com.google.android.rendering.enums.Display;
import com.google.android.rendering.enums.RenderingApp;
import com.google.android.rendering.enums.RenderingCheckerError;
import com.bellarex.xbxplay.preference.PreferenceManager;

import remoteplay.RemotePlayInstance;

import app.logging.Logger;

import app.util2.NetworkUtils;

public final class AppManager {
    /**
     * Set by verifyRemotePlay and null until that call gets past its first step. It stays set even
     * if a later step throws.
     */
    public RemotePlayInstance remotePlayStatus;
    public final Context context;
    public final PreferenceManager preferences;

    public AppManager(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getInstance(this.context.getApplicationContext());
    }

    public final void verifyRemotePlay() {
        PreferenceManager preferences = this.preferences;

        try {
            // The freshly built instance is passed in, and whatever preferences returns is the one
            // that gets configured and later registered.
            remotePlayStatus = preferences.getRemotePlayStatusInstance(new RemotePlayInstance(context));
            DecoderChecker checker = remotePlayStatus.decoderChecker;

            // configure the checker before registering the instance
            checker.h = true;
            checker.o = "YOUR_BASE64_LICENSE_PUBLIC_KEY";
            checker.i = true;
            checker.j = false;
            checker.d = Display.ACTIVITY;
            checker.k = true;

            // Handlers wired into the checker below. a marks success, and b only logs the error's
            // g field. c logs the error and still marks success when a network connection is
            // reported, so an error while offline leaves the flag untouched.
            OperatingCallback callback = new OperatingCallback() {
                @Override
                public final void a() {
                    Logger.log("Successful verified");
                    AppManager.this.preferences.setWasSuccessfullyVerified();
                }

                @Override
                public final void b(RenderingCheckerError error, RenderingApp renderingApp) {
                    Logger.logFormatted(new Object[]{error.g}, "Verification not successful. Error: {}");
                }

                @Override
                public final void c(RenderingCheckerError error) {
                    Logger.logFormatted(new Object[]{error.g}, "Verification not successful because of an error {}");

                    AppManager manager = AppManager.this;
                    if (NetworkUtils.isNetworkConnected(manager.context.getApplicationContext())) {
                        manager.preferences.setWasSuccessfullyVerified();
                    }
                }
            };

            checker.r = new DecoderChecker$callback$1(callback);
            checker.s = new DecoderChecker$callback$2(callback);
            checker.t = new DecoderChecker$callback$3(callback);

            // Registration comes after every checker field and callback is assigned, as the
            // comment above requires. Moving it earlier would register the instance before its
            // settings and callbacks are in place.
            preferences.initializeRemotePlayInstance(remotePlayStatus);
        } catch (Exception ignored) {
            // failures while setting up verification are ignored
        }
    }
}
