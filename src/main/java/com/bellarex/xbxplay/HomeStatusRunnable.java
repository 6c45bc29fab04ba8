/*
 * Runs status steps for the home activity, with the id choosing the step. Id 2 fetches two
 * notification flags, stores the resulting warning type in the static
 * HomeActivity.sSelectedConsole, and posts step 3, 4 or 5 to the main thread to show the matching
 * console dialog. Each of those steps shows its dialog only while the shared field still holds its
 * type, then resets the field to NONE so the dialog appears once. Id 0 closes the drawer and id 1
 * hides the waiting views.
 */
package com.bellarex.xbxplay;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.logging.Logger;
import app.util2.NetworkUtils;
import warning.ConsoleWarningType;

import java.io.IOException;

public final class HomeStatusRunnable implements Runnable {

    public final int id;
    public final HomeActivity activity;

    public HomeStatusRunnable(HomeActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if(id == 0) activity.drawerLayout.closeDrawers();
        else if (id == 1) {
            //Done refreshing tokens, enable the view again
            if(!activity.isFinishing()) {
                // This undoes what HomeActivity shows after a stream returns, including its
                // orientation lock.
                activity.loadingTextView.setVisibility(View.GONE);
                activity.findViewById(R.id.home_background_image_iv).setVisibility(View.GONE);

                //Allow autorotation again
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }else if (id == 2) {
            //Figure out if there is a warning message
            String warningSeries = "";
            String warningOne = "";
            try {
                try {
                    warningSeries = NetworkUtils.fetchNotificationText("code_series");
                }catch (IOException e) {
                    Logger.logException("Could not figure out xbox series warning hint message.", e);
                }
                try {
                    warningOne = NetworkUtils.fetchNotificationText("code_one");
                }catch (IOException e) {
                    Logger.logException("Could not figure out xbox warning hint message.", e);
                }

                final boolean todoWarningSeries = warningSeries.equals("1");
                final boolean todoWarningOne = warningOne.equals("1");

                final ConsoleWarningType lastWarningType;
                // The two flags map to four warning types; for example, "1" for the series code
                // and "" for the other gives XBOX_SERIES, and step 4 is posted.
                if(!todoWarningSeries && !todoWarningOne) {
                    lastWarningType = ConsoleWarningType.NONE;
                }else if (todoWarningSeries && todoWarningOne) {
                    lastWarningType = ConsoleWarningType.XBOX_SERIES_XBOX_ONE;
                }else if (todoWarningSeries) {
                    lastWarningType = ConsoleWarningType.XBOX_SERIES;
                }else {
                    lastWarningType = ConsoleWarningType.XBOX_ONE;
                }
                // The type is written before the finishing check, so the static field holds the
                // latest result even when no dialog gets posted; the posted step reads it again.
                HomeActivity.sSelectedConsole = lastWarningType;

                //Now depending on msg, show different dialog
                if(activity.isFinishing()) return;

                // With no flag set nothing is posted, and the NONE stored above stays.
                if(todoWarningSeries && todoWarningOne) {
                    new Handler(Looper.getMainLooper()).post(new HomeStatusRunnable(activity, 3));
                }else if (todoWarningSeries) {
                    new Handler(Looper.getMainLooper()).post(new HomeStatusRunnable(activity, 4));
                } else if (todoWarningOne) {
                    new Handler(Looper.getMainLooper()).post(new HomeStatusRunnable(activity, 5));
                }

            }catch (final Exception ignored) {
                //Could not get the requested data, fail and do nothing
            }

        }else if(id == 3) {
            // Checking the shared field skips the dialog if the type changed after this step was
            // posted, and the reset to NONE keeps a second post of the same step from showing it
            // again.
            if(ConsoleWarningType.XBOX_SERIES_XBOX_ONE.equals(HomeActivity.sSelectedConsole) && !activity.isFinishing()) {
                final String xboxSeries = activity.getString(R.string.warning_xbox_series);
                final String xboxOne = activity.getString(R.string.warning_xbox_one);
                // The title joins both strings; for example, "A" and "B" give "A/ B".
                final String title = xboxSeries + "/ " + xboxOne;
                activity.showConsoleDialog(title);
                HomeActivity.sSelectedConsole = ConsoleWarningType.NONE;
            }
        }else if(id == 4) {
            if(ConsoleWarningType.XBOX_SERIES.equals(HomeActivity.sSelectedConsole) && !activity.isFinishing()) {
                final String title = activity.getString(R.string.warning_xbox_series);
                activity.showConsoleDialog(title);
                HomeActivity.sSelectedConsole = ConsoleWarningType.NONE;
            }
        }else {
            if(ConsoleWarningType.XBOX_ONE.equals(HomeActivity.sSelectedConsole) && !activity.isFinishing()) {
                final String title = activity.getString(R.string.warning_xbox_one);
                activity.showConsoleDialog(title);
                HomeActivity.sSelectedConsole = ConsoleWarningType.NONE;
            }
        }
    }
}
