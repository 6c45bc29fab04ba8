/*
 * Reacts to the request for in-app review information. On success it launches the review flow with
 * the returned ReviewInfo and attaches a CallbackDispatcher to that flow; on failure it only logs
 * a warning. Id 0 casts the activity to the phone home activity and any other id to the TV one,
 * and each gets its own dispatcher number.
 */
package com.bellarex.xbxplay;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.bellarex.xbxplay.tv.TvHomeActivity;

import app.dispatch.ActivityBase;
import app.logging.Logger;
import ixvenix.CallbackDispatcher;

public final class ReviewCompleteListener implements OnCompleteListener {

    public final int id;
    public final ActivityBase activity;
    public final ReviewManager reviewManager;

    public ReviewCompleteListener(ActivityBase activity, ReviewManager reviewManager, int id) {
        this.id = id;
        this.activity = activity;
        this.reviewManager = reviewManager;
    }

    @Override
    public final void onComplete(Task task) {
        if(id == 0) {
            if (task.isSuccessful()) {
                // The result is read only after isSuccessful, because reading the result of a
                // failed Task throws.
                ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
                final Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(new CallbackDispatcher(5, (HomeActivity)activity));
            }else {
                Logger.logWarning("ReviewInfo was not loaded successfully.");
            }
        }else {
            if(task.isSuccessful()) {
                ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
                final Task flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(new CallbackDispatcher(17, (TvHomeActivity)activity));
            }else {
                Logger.logWarning("ReviewInfo was not loaded successfully.");
            }
        }
    }
}
