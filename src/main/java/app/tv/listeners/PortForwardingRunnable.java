/*
 * Background and main-thread steps of the port-forwarding check, picked by action code. Action 0
 * starts router discovery with the activity's Wi-Fi manager and, if that throws, posts action 2 to
 * the main looper. Action 1 looks up the public IP under the activity's lock and posts the outcome
 * as a PublicIpResultTask. Action 2 shows a failure toast, hides the result views and resets the
 * orientation.
 */
package app.tv.listeners;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bellarex.xbxplay.PublicIpResultTask;
import com.bellarex.xbxplay.tv.TvPortForwardingActivity;
import app.logging.Logger;
import app.util2.NetworkUtils;

import java.io.IOException;

public final class PortForwardingRunnable implements Runnable {
    public final int action;
    public final TvPortForwardingActivity portForwardingActivity;

    public PortForwardingRunnable(TvPortForwardingActivity portForwardingActivity, int action) {
        this.action = action;
        this.portForwardingActivity = portForwardingActivity;
    }

    @Override
    public final void run() {
        TvPortForwardingActivity activity = this.portForwardingActivity;
        // Set only when the public IP lookup throws. It is passed to PublicIpResultTask along with
        // the IP string, which stays empty in that case.
        boolean failed = false;
        switch (this.action) {
            case 0:
                try {
                    activity.portForwardingManager.startDiscovery(activity.wifiManager);
                } catch (Exception e) {
                    Logger.errorWithArgs(new Object[]{e}, "Could not start router discovery because of an unknown exception");
                    // The error step shows a toast and touches views, so it is posted to the main
                    // looper instead of run here.
                    new Handler(Looper.getMainLooper()).post(new PortForwardingRunnable(activity, 2));
                }
                return;
            case 1:
                // The check runs under activity.lock, so it is serialized with any other code that
                // synchronizes on that object.
                synchronized (activity.lock) {
                    // Only look up the public IP when no router was discovered
                    if (activity.publicIp.isEmpty() && !activity.publicIpException) {
                        String publicIp = "";
                        try {
                            publicIp = NetworkUtils.getPublicIp();
                        } catch (IOException e) {
                            Logger.errorWithArgs(new Object[]{e}, "Could not figure out public ip via ipify");
                            failed = true;
                        }
                        // Posted even after a failure, with the initial IP value and failed set to
                        // true.
                        new Handler(Looper.getMainLooper()).post(new PublicIpResultTask(activity, publicIp, failed, 1));
                    }
                }
                return;
            default:
                // Action 2 and any other unlisted code land here.
                Toast.makeText(activity, activity.getResources().getString(2131886560), Toast.LENGTH_SHORT).show();
                activity.hideResultViews();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
        }
    }
}
