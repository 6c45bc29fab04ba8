/*
 * Applies a public IP lookup result to the port forwarding screen on the main thread: code 0 for
 * PortForwardingActivity, any other code for TvPortForwardingActivity. Both paths parse ip with
 * InetAddress.getByName and keep it only when the result is not a non-IPv4 address. Either way
 * they store the failure flag, release the orientation lock and hide the status views. The two
 * paths differ only in which hide method they call.
 */
package com.bellarex.xbxplay;

import android.content.pm.ActivityInfo;

import app.dispatch.ActivityBase;
import app.logging.Logger;
import com.bellarex.xbxplay.tv.TvPortForwardingActivity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class PublicIpResultTask implements Runnable {

    public final int code;
    public final ActivityBase activity;
    public final String ip;
    public final boolean failed;

    public PublicIpResultTask(ActivityBase activity, String ip, boolean failed, int code) {
        this.code = code;
        this.activity = activity;
        this.ip = ip;
        this.failed = failed;
    }

    @Override
    public final void run() {
        switch (code) {
            case 0:
                final PortForwardingActivity portForwardingActivity = (PortForwardingActivity) activity;
                String ip = this.ip;
                // ipv4 starts true, so only a successful parse into a non-IPv4 address clears it.
                boolean ipv4 = true;

                try {
                    InetAddress inetAddress = InetAddress.getByName(ip);
                    if (!(inetAddress instanceof Inet4Address)) {
                        ipv4 = false;
                    }
                } catch (UnknownHostException unknownHostException) {
                    // An address that cannot be resolved is still taken as the public IP
                }

                if (ipv4) {
                    // publicIp and the failure flag are written together only on the IPv4 path.
                    portForwardingActivity.publicIp = ip;
                    portForwardingActivity.publicIpException = failed;
                    portForwardingActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    portForwardingActivity.hideStatusViews();
                } else {
                    // For a non-IPv4 result publicIp keeps its earlier value. If that value was
                    // empty and failed is false, a later PortForwardingTask code 1 run will look
                    // it up again.
                    Logger.warnFormatted(new Object[]{ip}, "The IP-Address returned from ipify was not an IPv4 address. IP: {}");
                    portForwardingActivity.publicIpException = failed;
                    portForwardingActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    portForwardingActivity.hideStatusViews();
                }
                break;
            default:
                // The TV path mirrors the phone path step for step but ends with hideResultViews.
                final TvPortForwardingActivity tvPortForwardingActivity = (TvPortForwardingActivity) activity;
                String ipTv = this.ip;
                boolean ipv4Tv = true;

                try {
                    InetAddress inetAddress = InetAddress.getByName(ipTv);
                    if (!(inetAddress instanceof Inet4Address)) {
                        ipv4Tv = false;
                    }
                } catch (UnknownHostException unknownHostException) {
                    // An address that cannot be resolved is still taken as the public IP
                }

                if (ipv4Tv) {
                    tvPortForwardingActivity.publicIp = ipTv;
                    tvPortForwardingActivity.publicIpException = failed;
                    tvPortForwardingActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    tvPortForwardingActivity.hideResultViews();
                } else {
                    Logger.warnFormatted(new Object[]{ipTv}, "The IP-Address returned from ipify was not an IPv4 address. IP: {}");
                    tvPortForwardingActivity.publicIpException = failed;
                    tvPortForwardingActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    tvPortForwardingActivity.hideResultViews();
                }
                break;
        }
    }
}
