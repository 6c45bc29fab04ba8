/*
 * Click handler for LeftTriggerFragment's arrow buttons. Index 0 asks the fragment's listener for
 * the previous page, and any other index asks for the next one. A click does nothing while the
 * listener is null.
 */
package app.gamepad.mapping;

import android.view.View;

public final class LeftTriggerFragmentClickListener implements View.OnClickListener {

    public final LeftTriggerFragment fragment;
    public final int index;

    public LeftTriggerFragmentClickListener(LeftTriggerFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        switch(index) {
            case 0:
                if (null != fragment.listener) {
                    fragment.listener.onPrevious();
                }
                break;
            default:
                if (null != fragment.listener) {
                    fragment.listener.onNext();
                }
                break;
        }
    }

}
