/*
 * Receives the outcome of a registration request on the register screen. Action 1 is the success
 * path and hands the server result to TaskDispatcher on the main looper. Action 0 and every other
 * code treat the result as an ApiError: they log it, release the orientation lock and finish the
 * activity.
 */
package app.tv.listeners;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;

import app.util.ResultCallback;
import com.bellarex.xboxremoteplay.web.api.data.ApiError;
import com.bellarex.xboxremoteplay.web.api.data.XBoxServerHomeResult;
import com.bellarex.xbxplay.tv.TvRegisterActivity;
import app.dispatch.TaskDispatcher;
import app.logging.Logger;

public final class RegisterResultCallback implements ResultCallback {
    public final int action;
    public final TvRegisterActivity activity;

    public RegisterResultCallback(TvRegisterActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onResult(Object result) {
        Activity activity = this.activity;
        switch (this.action) {
            case 0: {
                ApiError error = (ApiError) result;
                // For any code other than 1, the result must be an ApiError, or the cast throws.
                Logger.errorFormatted(error.getException(), "[RegisterActivity]: {}", error.getAdditionalInformation());
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                // Finishes without setting a result, so a caller waiting for one gets the default
                // canceled code.
                activity.finish();
                return;
            }
            case 1: {
                XBoxServerHomeResult homeResult = (XBoxServerHomeResult) result;
                // Posted rather than run here, so the dispatcher works on the main thread
                // whichever thread delivered the result.
                new Handler(Looper.getMainLooper()).post(new TaskDispatcher(activity, 18, homeResult));
                return;
            }
            default: {
                ApiError error = (ApiError) result;
                Logger.errorFormatted(error.getException(), "[RegisterActivity]: {}", error.getAdditionalInformation());
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                activity.finish();
                return;
            }
        }
    }
}
