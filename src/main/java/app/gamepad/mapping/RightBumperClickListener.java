/*
 * Click handler for the two step buttons of RightTriggerFragment: action 0 calls the fragment
 * listener's onPrevious, and any other action calls onNext.
 */
package app.gamepad.mapping;

import android.view.View;

public final class RightBumperClickListener implements View.OnClickListener {
    public final RightTriggerFragment fragment;
    public final int action;

    @Override
    public final void onClick(final View view) {
        switch (this.action) {
            case 0:
                // The listener is read from the fragment at click time, and a click with none set
                // does nothing.
                if (this.fragment.listener != null) {
                    this.fragment.listener.onPrevious();
                }

                return;

            default:
                if (this.fragment.listener != null) {
                    this.fragment.listener.onNext();
                }
        }
    }

    public RightBumperClickListener(final RightTriggerFragment fragment, final int action) {
        this.action = action;
        this.fragment = fragment;
    }
}
