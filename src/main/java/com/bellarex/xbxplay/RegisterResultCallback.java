/*
 * Result callback for RegisterActivity whose action code says what obj holds. For code 1 it is an
 * XBoxServerHomeResult, handed to a TaskDispatcher on the main thread. For any other code it is an
 * ApiError, which is logged before the activity unlocks orientation and finishes.
 */
package com.bellarex.xbxplay;

import android.os.Handler;
import android.os.Looper;

import app.dispatch.TaskDispatcher;
import app.util.ResultCallback;
import com.bellarex.xboxremoteplay.web.api.data.ApiError;
import com.bellarex.xboxremoteplay.web.api.data.XBoxServerHomeResult;
import app.logging.Logger;

public final class RegisterResultCallback implements ResultCallback {

	public final int action;
	public final RegisterActivity activity;

	public RegisterResultCallback(RegisterActivity activity, int i) {
		this.action = i;
		this.activity = activity;
	}

	@Override
	public final void onResult(Object obj) {
		// Each cast follows the code, so an object of the other type throws ClassCastException.
		switch (action) {
			case 0 : {
				ApiError ar = (ApiError) obj;
				Logger.log(ar.getException(), "[RegisterActivity]: {}",
						ar.getAdditionalInformation());
				// Releases the orientation lock before finishing, as the default branch also does.
				activity.setRequestedOrientation(-1);
				activity.finish();
				break;
			}
			case 1 : {
				XBoxServerHomeResult result = (XBoxServerHomeResult) obj;
				// Posting through the main looper runs the dispatcher on the UI thread, whatever
				// thread calls onResult.
				new Handler(Looper.getMainLooper())
					.post(new TaskDispatcher(activity, 10, result));
				break;
			}
			default : {
				ApiError ar = (ApiError) obj;
				Logger.log(ar.getException(), "[RegisterActivity]: {}",
						ar.getAdditionalInformation());
				activity.setRequestedOrientation(-1);
				activity.finish();
			}
		}
	}
}
