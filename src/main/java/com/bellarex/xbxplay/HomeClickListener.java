/*
 * Routes clicks on home screen views, with the id given when the listener is attached choosing the
 * action. Id 0 opens registration for a result, id 1 starts the stream flow by refreshing the
 * OAuth token, ids 2 and 3 share the log file, id 4 opens help, and any other id opens a web page
 * from a string resource. The drawer-based ids close the drawer first.
 */
package com.bellarex.xbxplay;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.bellarex.xbxplay.enumeration.ActivityResult;

public final class HomeClickListener implements View.OnClickListener {

    public final int id;
    public final HomeActivity activity;

    public HomeClickListener(HomeActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if(id == 0) {
            Intent intent = new Intent(activity, RegisterActivity.class);
            // The enum ordinal is the request code, and the result comes back under that same
            // number.
            activity.startActivityForResult(intent, ActivityResult.REGISTER_ACTIVITY.ordinal());
            activity.overridePendingTransition(R.anim.fade_out, R.anim.push_in);
        }else if (id == 1) {
            // The orientation lock and waiting views stay until the stream flow ends.
            // hideStreamViews removes them again.
            activity.lockOrientation();
            activity.streamInfoTextView.setVisibility(View.VISIBLE);
            activity.findViewById(R.id.home_background_image_iv).setVisibility(View.VISIBLE);
            activity.refreshOAuthToken(new HomeResultHandler(activity, 0));
        }else if (id == 2) {
            activity.shareLogFile();
        }else if (id == 3) {
            activity.drawerLayout.closeDrawers();
            activity.shareLogFile();
        }else if (id == 4) {
            activity.closeDrawerDelayed();
            final Intent myIntent = new Intent(activity, HelpActivity.class);
            activity.startActivity(myIntent);
            activity.overridePendingTransition(R.anim.fade_out, R.anim.push_in);
        }else {
            activity.closeDrawerDelayed();
            // Any failure to start the viewer, such as no app that can open the link, is
            // swallowed, so the click does nothing.
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.url_github)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                activity.startActivity(intent);
            } catch (Exception ignored) {
            }
        }
    }
}
