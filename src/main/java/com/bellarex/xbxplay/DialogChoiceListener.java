/*
 * Handles a choice in a list dialog, with the id picking the activity and the flow the choice
 * feeds. Ids 0 and 2 start a stream for the chosen adapter item from the phone or TV home
 * activity, with data and extra holding the device and stream settings strings. Id 1 and every
 * other id take the chosen socket address, keep only the transports at that address, and start
 * port mapping on the phone or TV port forwarding activity toward the remote IP in extra. The
 * casts rely on the caller passing an activity and payloads whose types match the id.
 */
package com.bellarex.xbxplay;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.widget.ArrayAdapter;

import app.dispatch.ActivityBase;
import app.tasks.Transport;

import com.bellarex.xboxremoteplay.web.api.data.XBoxServerHomeResult;
import com.bellarex.xbxplay.tv.TvHomeActivity;
import com.bellarex.xbxplay.tv.TvPortForwardingActivity;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {

    public final int id;
    public final ActivityBase activity;
    public final ArrayAdapter adapter;
    public final Object data;
    public final Serializable extra;

    public DialogChoiceListener(ActivityBase activity, ArrayAdapter adapter, Object data, Serializable extra, int id) {
        this.id = id;
        this.activity = activity;
        this.adapter = adapter;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(id == 0) {
            String device = (String) data;
            String streamSettingsStr = (String) extra;

            HomeActivity activity = (HomeActivity) this.activity;
            // The adapter item at the clicked position must be a home result entry, or the cast
            // throws ClassCastException.
            activity.startStreamActivity(device, streamSettingsStr,(XBoxServerHomeResult.Result) adapter.getItem(which));
        }else if (id == 1) {
            List<Transport> xboxLiveUserTransports = (List<Transport>) data;
            InetAddress remoteIpAddr = (InetAddress) extra;

            final PortForwardingActivity activity = (PortForwardingActivity) this.activity;

            // In the port mapping branches the adapter holds socket addresses, so the clicked row
            // gives the address that transports are matched against.
            InetSocketAddress device = (InetSocketAddress)adapter.getItem(which);
            final ArrayList<Transport> transports = new ArrayList<>();
            for (Transport t : xboxLiveUserTransports) {
                // InetSocketAddress equality compares host and port, so a transport on the same
                // host but another port is left out.
                if (t.address.equals(device)) {
                    transports.add(t);
                }
            }

            // With no matching transport nothing is mapped; the orientation lock is released so
            // the screen can rotate again, and the flow ends here.
            if (transports.isEmpty()) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
            }

            // Progress is shown before mapping starts, and the mapping call gets every matching
            // transport and the static mapping list.
            activity.showProgress();
            activity.discovery.mapPortsOnAll(transports, PortForwardingActivity.portMappings, remoteIpAddr);
        }else if (id == 2) {
            String device = (String) data;
            String streamSettingsStr = (String) extra;

            TvHomeActivity activity = (TvHomeActivity) this.activity;
            activity.launchRemotePlay(device, streamSettingsStr,(XBoxServerHomeResult.Result) adapter.getItem(which));
        }else {
            List<Transport> xboxLiveUserTransports = (List<Transport>) data;
            InetAddress remoteIpAddr = (InetAddress) extra;

            final TvPortForwardingActivity activity = (TvPortForwardingActivity) this.activity;

            InetSocketAddress device = (InetSocketAddress)adapter.getItem(which);
            final ArrayList<Transport> transports = new ArrayList<>();
            for (Transport t : xboxLiveUserTransports) {
                if (t.address.equals(device)) {
                    transports.add(t);
                }
            }

            if (transports.isEmpty()) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
            }

            activity.showProgressViews();
            activity.portForwardingManager.mapPortsOnAll(transports, TvPortForwardingActivity.portRules, remoteIpAddr);
        }
    }
}
