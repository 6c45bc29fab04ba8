/*
 * Declares two methods that each take an ActionResultCallback, for fragment destruction and
 * fragment view creation.
 */
package fragment;

import androidx.fragment.app.ActionResultCallback;

public interface FragmentStateListener {
    void onFragmentDestroyed(ActionResultCallback callback);

    void onFragmentViewCreated(ActionResultCallback callback);
}
