package callbacks;

import android.view.View;
import android.view.ViewParent;

import com.bellarex.xbxplay.WebRtcGamepadActivity;

/**
 * End action of a fade-out: id selects the work. 5 removes the faded view from its parent, then
 * runs next.
 */
public final class ViewEndAction implements Runnable {
    public final WebRtcGamepadActivity activity;
    public final View view;
    public final ViewParent parent;
    public final Runnable next;
    public final int id;

    public ViewEndAction(WebRtcGamepadActivity activity, View view, ViewParent parent, Runnable next, int id) {
        this.activity = activity;
        this.view = view;
        this.parent = parent;
        this.next = next;
        this.id = id;
    }

    @Override
    public final void run() {
        switch (this.id) {
            case 5:
            default: {
                this.activity.removeComponentView(this.parent, this.view);
                this.next.run();
            }
        }
    }
}
