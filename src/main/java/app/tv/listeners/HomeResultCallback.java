/*
 * Drives the home-screen sign-in chain, with the action code selecting the step. Action 0 receives
 * the token-refresh outcome. On success it starts the home login with two new instances of this
 * class: action 1 for the result and action 2 for the error. Results and errors are not handled in
 * place. They are posted to the main looper as a TaskDispatcher or a HomeErrorRunnable, so the
 * activity's views are touched on the UI thread.
 */
package app.tv.listeners;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.util.ResultCallback;
import com.bellarex.xboxremoteplay.web.api.data.ApiError;
import com.bellarex.xboxremoteplay.web.api.data.XBoxXHomeLoginResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLiveResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxXstsTokenResult;
import com.bellarex.xbxplay.tv.TvHomeActivity;
import app.dispatch.TaskDispatcher;
import app.logging.Logger;

public final class HomeResultCallback implements ResultCallback {
    public final int action;
    public final TvHomeActivity home;

    public HomeResultCallback(TvHomeActivity home, int action) {
        this.action = action;
        this.home = home;
    }

    @Override
    public final void onResult(Object result) {
        TvHomeActivity home = this.home;
        switch (this.action) {
            case 0: {
                // The result must be a non-null Boolean, since auto-unboxing in the if throws on
                // null.
                Boolean success = (Boolean) result;
                if (success) {
                    XBoxLiveResult liveResult = home.getSelectedUserCredentials();
                    // If the login data or its token is missing, the flow ends through
                    // onLoginResultMissing and loginXhomeAsync is not called.
                    if (liveResult == null) {
                        Logger.warn("[HomeActivity]: selectedXBoxLiveResult was null");
                        home.onLoginResultMissing();
                    } else {
                        XBoxXstsTokenResult gssvTokenResult = liveResult.getXBoxGssvTokenResult();
                        if (gssvTokenResult == null) {
                            Logger.warn("[HomeActivity]: xboxGssvToken was null");
                            home.onLoginResultMissing();
                        } else {
                            home.xboxServiceManager.loginXhomeAsync(gssvTokenResult,
                                    new HomeResultCallback(home, 1), new HomeResultCallback(home, 2));
                        }
                    }
                } else {
                    // The refresh failed. This releases the orientation lock that
                    // HomeViewClickListener took before the refresh, clears the loading views and
                    // offers the confirm dialog.
                    home.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    home.hideStatusViews();
                    Toast.makeText(home, home.getString(2131886559), Toast.LENGTH_SHORT).show();
                    home.showConfirmDialog();
                }
                return;
            }
            case 1: {
                XBoxXHomeLoginResult loginResult = (XBoxXHomeLoginResult) result;
                // The login result goes to TaskDispatcher with code 15, posted so that it runs on
                // the main thread.
                new Handler(Looper.getMainLooper()).post(new TaskDispatcher(home, 15, loginResult));
                return;
            }
            case 2: {
                ApiError error = (ApiError) result;
                // Login errors use HomeErrorRunnable action 0, while codes other than 0 to 2 use
                // its action 1.
                new Handler(Looper.getMainLooper()).post(new HomeErrorRunnable(home, error, 0));
                return;
            }
            default: {
                // Reached for any code other than 0 to 2. The result must then be an ApiError, or
                // the cast throws.
                ApiError error = (ApiError) result;
                new Handler(Looper.getMainLooper()).post(new HomeErrorRunnable(home, error, 1));
                return;
            }
        }
    }
}
