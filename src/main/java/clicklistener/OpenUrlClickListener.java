/*
 * Holds an activity and a URL and, on each click, asks the activity to show that URL through an
 * ACTION_VIEW intent.
 */
package clicklistener;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the url in the browser; a missing browser is ignored.
 */
public final class OpenUrlClickListener implements View.OnClickListener {
    public final Activity activity;
    public final String url;

    public OpenUrlClickListener(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(View view) {
        // Every exception from parsing or starting the activity is swallowed, so a click may do
        // nothing at all.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
        }
    }
}
