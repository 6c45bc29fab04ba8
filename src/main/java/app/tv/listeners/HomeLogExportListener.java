/*
 * Long-press handler that shares the log file from the app's private files directory through the
 * home activity.
 */
package app.tv.listeners;

import android.view.View;

import com.bellarex.xbxplay.tv.TvHomeActivity;

import java.io.File;

public final class HomeLogExportListener implements View.OnLongClickListener {
    public final TvHomeActivity home;

    public HomeLogExportListener(TvHomeActivity home) {
        this.home = home;
    }

    @Override
    public final boolean onLongClick(View v) {
        try {
            File logDir = new File(this.home.getFilesDir(), "xbxplay_logs");
            // Only the directory is checked. The file itself may be absent, and any exception
            // while sharing is swallowed.
            if (logDir.exists()) {
                this.home.shareLogFile(new File(logDir, "xbxplay_log.txt"));
            }
        } catch (Exception e) {
        }
        // Returning true consumes the long press, so no regular click follows it.
        return true;
    }
}
