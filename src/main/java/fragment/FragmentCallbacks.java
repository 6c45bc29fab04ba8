/*
 * Declares two methods that take callbacks: one a ResultCallback of Configuration for
 * configuration changes, one an ActionResultCallback for fragment attachment.
 */
package fragment;

import android.content.res.Configuration;

import androidx.fragment.app.ActionResultCallback;

import app.util.ResultCallback;

public interface FragmentCallbacks {
    void onConfigurationChanged(ResultCallback<Configuration> resultCallback);

    void onFragmentAttached(ActionResultCallback callback);
}
