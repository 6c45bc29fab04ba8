/*
 * Turns one result object into a follow-up action chosen by type. Type 0 passes the stored
 * PortForwardingResult to the callback given as the argument. Types 1 and 3 log a failed play-path
 * request and post an action. Type 2 and every other value count keep-alive failures on the
 * gamepad or remote-play activity and post an action only after more than four. Actions are posted
 * to a Handler on the main looper, so onResult can be called from any thread while the activity
 * work runs on the UI thread.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;

import com.bellarex.xboxremoteplay.web.api.data.ApiError;
import com.bellarex.xbxplay.ActivityActionRunnable;
import com.bellarex.xbxplay.RemotePlayActionRunnable;
import com.bellarex.xbxplay.DelayedRequestTask;
import com.bellarex.xbxplay.StatusPollTask;
import com.bellarex.xbxplay.WebRtcGamepadActivity;
import com.bellarex.xbxplay.WebRtcRemotePlayActivity;
import app.tasks.PortForwardingController.PortForwardingCallback;
import app.util.ResultCallback;
import app.logging.Logger;
import app.result.PortForwardingResult;

public final class ResponseCallback implements ResultCallback {
    public final int type;
    public final Object caller;

    public ResponseCallback(final int type,
                            final Object caller){
        this.type = type;
        this.caller = caller;
    }

    @Override
    public final void onResult(final Object object) {
        switch(type){
            case 0:
                ((PortForwardingCallback)object).onQueryResult((PortForwardingResult)caller);
                break;
            case 1: {
                WebRtcGamepadActivity activity = (WebRtcGamepadActivity) caller;
                ApiError error = (ApiError) object;
                Logger.error(error.getException(), "[WebRtcGamepadActivity]: post play path not successful, {}",
                        error.getAdditionalInformation());
                new Handler(Looper.getMainLooper()).post(new ActivityActionRunnable(activity, 8));
                break;
            }
            case 2: {
                StatusPollTask task = (StatusPollTask) caller;
                ApiError error = (ApiError) object;
                WebRtcGamepadActivity activity = task.activity;
                // give up only after repeated keep alive failures
                if (++activity.keepAliveFailureCount > 4) {
                    Logger.error(error.getException(), "[WebRtcGamepadActivity]: keep alive request failed, error: {}",
                            error.getAdditionalInformation());
                    new Handler(Looper.getMainLooper()).post(new ActivityActionRunnable(activity, 19));
                }
                break;
            }
            case 3: {
                WebRtcRemotePlayActivity activity = (WebRtcRemotePlayActivity) caller;
                ApiError error = (ApiError) object;
                Logger.error(error.getException(), "[WebRtcRemotePlayActivity]: post play path not successful, {}",
                        error.getAdditionalInformation());
                new Handler(Looper.getMainLooper()).post(new RemotePlayActionRunnable(activity, 7));
                break;
            }
            default: {
                DelayedRequestTask task = (DelayedRequestTask) caller;
                ApiError error = (ApiError) object;
                WebRtcRemotePlayActivity activity = task.activity;
                // give up only after repeated keep alive failures
                if (++activity.keepAliveFailureCount > 4) {
                    Logger.error(error.getException(), "[WebRtcRemotePlayActivity]: keep alive request failed, error: {}",
                            error.getAdditionalInformation());
                    new Handler(Looper.getMainLooper()).post(new RemotePlayActionRunnable(activity, 20));
                }
                break;
            }
        }
    }
}
