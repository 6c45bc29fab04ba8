/*
 * Base class for the mapping pages. On attach, it casts the context to MappingControlInterface and
 * keeps it in listener, which the pages and their click listeners check for null before calling.
 */
package app.gamepad.mapping;

import android.content.Context;

import androidx.fragment.app.Fragment;

import app.logging.Logger;

public abstract class MappingFragmentBase extends Fragment {

    public MappingControlInterface listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the context does not implement the interface, the cast throws, the error is
            // logged, and listener keeps whatever value it already had.
            listener = (MappingControlInterface) context;
        } catch (ClassCastException e) {
            Logger.error("Context doesn't implement MappingControlInterface", e);
        }
    }
}
