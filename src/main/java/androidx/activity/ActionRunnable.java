package androidx.activity;

/**
 * The app's runnables merged into one class: id selects the action, target is its receiver.
 * The type of target depends on id.
 */
public final class ActionRunnable implements Runnable {
    public final int id;
    public final Object target;

    public ActionRunnable(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.id) {
            case 11:
                // HomeActivity, after the GL renderer was saved: build the home views.
                ((com.bellarex.xbxplay.HomeActivity) this.target).initViews();
                break;
            case 16:
                // MainActivity, 2 s after the logo shows: go home.
                ((com.bellarex.xbxplay.MainActivity) this.target).startHome();
                break;
            case 17:
                // TvMainActivity, 2 s after the banner shows: go home.
                ((com.bellarex.xbxplay.tv.TvMainActivity) this.target).startHome();
                break;
            case 13:
                // MappingActivity, 500 ms after focus returns: capture the pointer again.
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    ((com.bellarex.xbxplay.MappingActivity) this.target).rootLayout.requestPointerCapture();
                }
                break;
            case 15: {
                // XBoxLoginViewActivity's worker thread: device and sisu authentication, then the
                // sign-in page or the error on the main thread.
                com.bellarex.xbxplay.XBoxLoginViewActivity activity = (com.bellarex.xbxplay.XBoxLoginViewActivity) this.target;
                com.bellarex.xboxremoteplay.web.oauth.data.OAuthResult<com.bellarex.xboxremoteplay.web.oauth.data.XBoxLoginResult> result = activity.oauthClient.loginXboxLive();
                if (result.wasSuccessful()) {
                    new com.bellarex.xbxplay.LoginCallback(activity, 0).onResult(result.result);
                } else {
                    new com.bellarex.xbxplay.LoginCallback(activity, 1).onResult(result.error);
                }
                break;
            }
            case 14:
                // WebRtcRemotePlayActivity's fallback renderer showed its first frame: the
                // first-frame work on the main thread.
                new com.bellarex.xbxplay.RemotePlayActionRunnable(((com.bellarex.xbxplay.RendererEventsListener) this.target).activity, 8).run();
                break;
            default:
                break;
        }
    }
}
