package fragment;

import androidx.fragment.app.x_2;

/**
 * Callbacks for a fragment's view being created and destroyed.
 */
public interface FragmentStateListener {
    void onFragmentDestroyed(x_2 callback);

    void onFragmentViewCreated(x_2 callback);
}
