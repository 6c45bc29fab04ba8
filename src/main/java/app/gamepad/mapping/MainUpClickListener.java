/*
 * Maps a click on the main-joystick up page's navigation buttons to the fragment's listener: index
 * 0 calls onPrevious, every other index calls onNext, and nothing happens when the listener is
 * null.
 */
package app.gamepad.mapping;

import android.view.View;

public final class MainUpClickListener implements View.OnClickListener {

    public final MainUpFragment fragment;
    public final int index;

    public MainUpClickListener(MainUpFragment fragment, int index) {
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
