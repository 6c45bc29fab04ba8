/*
 * Each instance carries its own values, casts them in the branch its id picks and runs that one
 * action. The actions are saving refreshed credentials in the two home activities, judging a port
 * forwarding wizard's mappings and router address, ending a stream session over HTTP, and removing
 * a splash view. The two static helpers serve the wizard branches: firstExternalIp picks the
 * router's address, and isNoPublicAddress decides whether it can be reached from outside. Nothing
 * is shared between instances.
 */
package androidx.emoji2.text;

/**
 * The app's runnables with three captured values merged into one class: id selects the action.
 * The types of first, second and third depend on id.
 */
public final class ValuesActionRunnable implements Runnable {
    /**
     * An id with no matching case falls to default and does nothing.
     */
    public final int id;
    /**
     * In case 1 this is the base URI. In the other cases it is the activity, or the wizard
     * callback that leads to it.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public ValuesActionRunnable(int id, Object first, Object second, Object third) {
        this.id = id;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Walks the results in order and returns the value of the first successful one. An empty list,
     * or one with no success, gives null, which isNoPublicAddress treats as no public address.
     */
    public static java.net.InetAddress firstExternalIp(java.util.List<app.result.ExternalIpResult> externalIps) {
        for (app.result.ExternalIpResult externalIp : externalIps) {
            if (externalIp.isSuccessful()) {
                return externalIp.value;
            }
        }
        return null;
    }

    /**
     * True when the router has no external address that is reachable from the internet: none, a
     * private, link-local or carrier-grade NAT (100.64.0.0/10) one, or one other than the public IP
     * that ipify reported.
     */
    public static boolean isNoPublicAddress(java.net.InetAddress externalIp, String publicIp) {
        // Null means no address at all. For IPv4, site-local covers 10/8, 172.16/12 and
        // 192.168/16, and link-local covers 169.254/16.
        if (externalIp == null || externalIp.isSiteLocalAddress() || externalIp.isLinkLocalAddress()) {
            return true;
        }
        byte[] address = externalIp.getAddress();
        if (address.length == 4 && address[0] == 100 && (address[1] & 0xC0) == 64) {
            return true;
        }
        // An empty publicIp means the public IP is unknown, so the address passes. Otherwise the
        // router's address must equal it as text.
        return !publicIp.isEmpty() && !publicIp.equals(externalIp.getHostAddress());
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.id) {
            case 3: {
                // HomeActivity, after a token refresh: the new credentials are saved and shown in
                // the drawer header, then the waiting callback, if any, hears of the success.
                com.bellarex.xbxplay.HomeActivity activity = (com.bellarex.xbxplay.HomeActivity) this.first;
                activity.preferenceManager.saveOrUpdateXBoxLiveCredentials((com.bellarex.xboxremoteplay.web.oauth.data.XBoxLiveResult) this.second);
                activity.updateHeaderInfo();
                // third is optional: null when no caller waits for the result.
                if (this.third != null) {
                    ((app.util.ResultCallback) this.third).onResult(true);
                }
                break;
            }
            case 7: {
                // TvHomeActivity, as case 3.
                com.bellarex.xbxplay.tv.TvHomeActivity activity = (com.bellarex.xbxplay.tv.TvHomeActivity) this.first;
                activity.preferenceManager.saveOrUpdateXBoxLiveCredentials((com.bellarex.xboxremoteplay.web.oauth.data.XBoxLiveResult) this.second);
                activity.updateHeaderUserInfo();
                if (this.third != null) {
                    ((app.util.ResultCallback) this.third).onResult(true);
                }
                break;
            }
            case 4:
            case 5: {
                // The port forwarding wizard's outcome: 4 for several gateways, 5 for one.
                com.bellarex.xbxplay.PortForwardingActivity activity = ((com.bellarex.xbxplay.PortForwardingActivity.ForwardingCallback) this.first).activity;
                // Case 4 carries one mapping list and one external IP result per gateway. Case 5
                // carries one of each, wrapped here into one-element lists so that both cases
                // share the code below.
                java.util.List<java.util.List<app.result.MappingResult>> results = this.id == 4 ? (java.util.List) this.second : java.util.Collections.singletonList((java.util.List<app.result.MappingResult>) this.second);
                java.util.List<app.result.ExternalIpResult> externalIps = this.id == 4 ? (java.util.List) this.third : java.util.Collections.singletonList((app.result.ExternalIpResult) this.third);
                activity.hideStatusViews();
                // open starts true and is ANDed with each gateway's check, so one failing gateway
                // fails the whole outcome. With no gateways it stays true.
                boolean open = true;
                for (java.util.List<app.result.MappingResult> list : results) {
                    open &= com.bellarex.xbxplay.PortForwardingActivity.allMappingsOpen(activity, list);
                }
                // Only the first gateway that reported its external IP successfully is used.
                java.net.InetAddress externalIp = firstExternalIp(externalIps);
                boolean noPublicAddress = isNoPublicAddress(externalIp, activity.publicIp);
                // A false noPublicAddress implies externalIp is non-null, so getHostAddress is
                // only reached with an address.
                if (open && !noPublicAddress) {
                    com.bellarex.xbxplay.PortForwardingActivity.saveDirectIpIfMissing(activity, externalIp.getHostAddress(), "Saving the router's external IP as direct IP");
                }
                // The router's address is shown when known, otherwise the public IP found earlier.
                // With neither, the text view keeps its current visibility.
                if (externalIp != null || !activity.publicIp.isEmpty()) {
                    activity.publicIpText.setText(activity.getString(com.bellarex.xbxplay.R.string.port_forwarding_wizard_public_ip, externalIp != null ? externalIp.getHostAddress() : activity.publicIp));
                    activity.publicIpText.setVisibility(android.view.View.VISIBLE);
                }
                // The success flag needs both open mappings and a reachable address;
                // noPublicAddress is passed on separately from it.
                com.bellarex.xbxplay.PortForwardingActivity.showInfoDialog(activity, open && !noPublicAddress, noPublicAddress);
                break;
            }
            case 8:
            case 9: {
                // The TV wizard's outcome, as 4 and 5.
                com.bellarex.xbxplay.tv.TvPortForwardingActivity activity = ((com.bellarex.xbxplay.tv.TvPortForwardingActivity.ForwardingCallback) this.first).activity;
                // The same unwrapping as cases 4 and 5, with 8 as the several-gateway form.
                java.util.List<java.util.List<app.result.MappingResult>> results = this.id == 8 ? (java.util.List) this.second : java.util.Collections.singletonList((java.util.List<app.result.MappingResult>) this.second);
                java.util.List<app.result.ExternalIpResult> externalIps = this.id == 8 ? (java.util.List) this.third : java.util.Collections.singletonList((app.result.ExternalIpResult) this.third);
                activity.hideResultViews();
                boolean open = true;
                for (java.util.List<app.result.MappingResult> list : results) {
                    open &= com.bellarex.xbxplay.tv.TvPortForwardingActivity.allSucceeded(activity, list);
                }
                java.net.InetAddress externalIp = firstExternalIp(externalIps);
                boolean noPublicAddress = isNoPublicAddress(externalIp, activity.publicIp);
                if (open && !noPublicAddress) {
                    com.bellarex.xbxplay.tv.TvPortForwardingActivity.saveDirectIpIfMissing(activity, externalIp.getHostAddress(), "Saving the router's external IP as direct IP");
                }
                // Unlike the phone wizard, this branch sets no public IP text before the dialog.
                com.bellarex.xbxplay.tv.TvPortForwardingActivity.showResultDialog(activity, open && !noPublicAddress, noPublicAddress);
                break;
            }
            case 1: {
                // Leaving a stream (onDestroy of both streaming activities, on a new thread): the
                // play session at baseUri/sessionPath is ended with the gamestream token.
                okhttp3.Request request = new okhttp3.Request.Builder()
                        .url(this.first + "/" + this.second)
                        .header("Authorization", "Bearer " + this.third)
                        .delete()
                        .build();
                // try-with-resources closes the response. The status code is only logged, whatever
                // it is, so a non-2xx answer raises nothing here.
                try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
                    app.logging.Logger.info(new Object[]{response.code()}, "[Streaming]: session end request answered {}");
                } catch (java.io.IOException | IllegalArgumentException e) {
                    // A failed call is logged and swallowed, so the thread ends without throwing.
                    app.logging.Logger.error("[Streaming]: session end request failed", e);
                }
                break;
            }
            case 6:
                // WebRtcRemotePlayActivity, end of the splash fade: the splash leaves its parent.
                ((com.bellarex.xbxplay.WebRtcRemotePlayActivity) this.first).removeSplashView((android.view.ViewParent) this.third, (android.view.View) this.second);
                break;
            default:
                break;
        }
    }
}
