/*
 * Runs background and UI steps for PortForwardingActivity, chosen by code. Code 0 starts router
 * discovery over the activity's wifi manager. Code 1 looks up the public IP and hands the result
 * to PublicIpResultTask on the main thread. Any other code shows a no-data toast and restores the
 * screen.
 */
package com.bellarex.xbxplay;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.logging.Logger;
import app.util2.NetworkUtils;

import java.io.IOException;

public final class PortForwardingTask implements Runnable {

    public final int code;
    public final PortForwardingActivity activity;

    public PortForwardingTask(PortForwardingActivity activity, int code) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (code) {
            case 0:
                final PortForwardingActivity portForwardingActivity = activity;
                try {
                    // Any exception from discovery is logged and turned into the UI cleanup of the
                    // default branch.
                    portForwardingActivity.discovery.startDiscovery(portForwardingActivity.wifiManager);
                } catch (Exception exception) {
                    Logger.errorFormatted(new Object[]{exception}, "Could not start router discovery because of an unknown exception");
                    // Code 2 matches no case, so the posted task runs the default branch on the
                    // main thread.
                    new Handler(Looper.getMainLooper()).post(new PortForwardingTask(activity, 2));
                }
                break;
            case 1:
                final PortForwardingActivity portForwardingActivityIp = activity;
                // The emptiness and failure checks read the activity's fields while holding its
                // lock.
                synchronized (portForwardingActivityIp.lock) {
                    final boolean isEmpty = portForwardingActivityIp.publicIp.isEmpty();
                    final boolean publicIpException = portForwardingActivityIp.publicIpException;
                    // A lookup runs only while publicIp is empty and publicIpException is false;
                    // once a failure is recorded there, this branch skips the lookup.
                    if (isEmpty && !publicIpException) {
                        String ip = "";
                        // On IOException, ip stays empty and failed becomes true; both are passed
                        // on so the result task can record the failure.
                        boolean failed = false;
                        try {
                            ip = NetworkUtils.getPublicIp();
                        } catch (IOException exception) {
                            failed = true;
                            Logger.errorFormatted(new Object[]{exception}, "Could not figure out public ip via ipify");
                        }
                        new Handler(Looper.getMainLooper()).post(new PublicIpResultTask(portForwardingActivityIp, ip, failed, 0));
                    }
                }
                break;
            default:
                final PortForwardingActivity activityTv = activity;
                Toast.makeText(activityTv, activityTv.getResources().getString(R.string.no_data_available_message), Toast.LENGTH_SHORT).show();
                // The status views are hidden and the orientation lock is released, so the screen
                // leaves its waiting state after the failed step.
                activityTv.hideStatusViews();
                activityTv.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }
}
