/*
 * Decides whether to show a console warning and shows it, split into a background step and
 * main-thread steps chosen by action code. Action 1 fetches two remote flags, stores the combined
 * ConsoleWarningType in the static TvHomeActivity.lastXboxType, and posts action 2, 3 or 4 to the
 * main looper. Each of those shows its dialog only if the stored type still matches and the
 * activity is not finishing. It then resets the type to NONE, so one fetch yields at most one
 * dialog. Action 0 separately hides the error views and releases orientation.
 */
package app.tv.listeners;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.bellarex.xbxplay.tv.TvHomeActivity;
import app.logging.Logger;
import app.util2.NetworkUtils;
import warning.ConsoleWarningType;

import java.io.IOException;

public final class HomeWarningRunnable implements Runnable {
    public final int action;
    public final TvHomeActivity home;

    public HomeWarningRunnable(TvHomeActivity home, int action) {
        this.action = action;
        this.home = home;
    }

    @Override
    public final void run() {
        TvHomeActivity home = this.home;
        switch (this.action) {
            case 0:
                // Skips touching views when the activity is already being torn down.
                if (!home.isFinishing()) {
                    home.errorText.setVisibility(View.GONE);
                    home.findViewById(2131296599).setVisibility(View.GONE);
                    home.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
                return;
            case 1: {
                // Keeps its initial value when the second fetch fails, so that flag reads as off.
                String oneCode = "";
                try {
                    String seriesCode;
                    try {
                        seriesCode = NetworkUtils.fetchNotificationText("code_series");
                    } catch (IOException e) {
                        Logger.error("Could not figure out xbox series warning hint message.", e);
                        // A failed fetch counts as flag off, and the other flag is still fetched.
                        seriesCode = "";
                    }
                    try {
                        oneCode = NetworkUtils.fetchNotificationText("code_one");
                    } catch (IOException e) {
                        Logger.error("Could not figure out xbox warning hint message.", e);
                    }
                    // Only the exact string "1" turns a flag on. For example, series "1" and one
                    // "0" give XBOX_SERIES and post action 3.
                    boolean series = seriesCode.equals("1");
                    boolean one = oneCode.equals("1");
                    ConsoleWarningType type;
                    if (!series && !one) {
                        type = ConsoleWarningType.NONE;
                    } else if (series && one) {
                        type = ConsoleWarningType.XBOX_SERIES_XBOX_ONE;
                    } else if (series) {
                        type = ConsoleWarningType.XBOX_SERIES;
                    } else {
                        type = ConsoleWarningType.XBOX_ONE;
                    }
                    // Written before posting so the main-thread step can recheck it. The field is
                    // static, so it is shared by every home activity instance.
                    TvHomeActivity.lastXboxType = type;
                    // When neither flag is set, nothing is posted and the type stays NONE.
                    if (!home.isFinishing()) {
                        if (series && one) {
                            new Handler(Looper.getMainLooper()).post(new HomeWarningRunnable(home, 2));
                        } else if (series) {
                            new Handler(Looper.getMainLooper()).post(new HomeWarningRunnable(home, 3));
                        } else if (one) {
                            new Handler(Looper.getMainLooper()).post(new HomeWarningRunnable(home, 4));
                        }
                    }
                } catch (Exception e) {
                }
                return;
            }
            case 2:
                // Joins both message strings with a slash. After the reset to NONE, a second post
                // of the same action shows nothing.
                if (ConsoleWarningType.XBOX_SERIES_XBOX_ONE.equals(TvHomeActivity.lastXboxType) && !home.isFinishing()) {
                    home.showConsoleDialog(home.getString(2131886603).concat("/ ").concat(home.getString(2131886600)));
                    TvHomeActivity.lastXboxType = ConsoleWarningType.NONE;
                }
                return;
            case 3:
                if (ConsoleWarningType.XBOX_SERIES.equals(TvHomeActivity.lastXboxType) && !home.isFinishing()) {
                    home.showConsoleDialog(home.getString(2131886603));
                    TvHomeActivity.lastXboxType = ConsoleWarningType.NONE;
                }
                return;
            default:
                // Reached for action 4 and any other unlisted code.
                if (ConsoleWarningType.XBOX_ONE.equals(TvHomeActivity.lastXboxType) && !home.isFinishing()) {
                    home.showConsoleDialog(home.getString(2131886600));
                    TvHomeActivity.lastXboxType = ConsoleWarningType.NONE;
                }
                return;
        }
    }
}
