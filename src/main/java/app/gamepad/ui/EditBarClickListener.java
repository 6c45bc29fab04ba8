/*
 * Forwards a click on an edit bar control to every EditBarListener in bar.dragListeners. The
 * callback is chosen by the action code fixed at construction: 0 reset, 1 move up, 2 move down,
 * and any other value accept. Listeners are called in list order.
 */
package app.gamepad.ui;

import android.view.View;

import com.bellarex.customgamepad.customization.EditBar;

/**
 * Dispatches button/action clicks from the edit bar to all registered EditBarListener instances.
 */
public final class EditBarClickListener implements View.OnClickListener {

    public final EditBar bar;
    /**
     * Values outside 0 to 2 all reach the default branch, so they act as accept.
     */
    public final int action;

    public EditBarClickListener(EditBar bar, int action) {
        this.bar = bar;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        int i;
        switch (action) {
            case 0:
                // The list size is read on each pass, and entries are cast to EditBarListener, so
                // the list must hold only those.
                for (i = 0; i < bar.dragListeners.size(); i++) {
                    ((EditBar.EditBarListener) bar.dragListeners.get(i)).onReset();
                }
                break;
            case 1:
                for (i = 0; i < bar.dragListeners.size(); i++) {
                    ((EditBar.EditBarListener) bar.dragListeners.get(i)).onMoveUp();
                }
                break;
            case 2:
                for (i = 0; i < bar.dragListeners.size(); i++) {
                    ((EditBar.EditBarListener) bar.dragListeners.get(i)).onMoveDown();
                }
                break;
            default:
                for (i = 0; i < bar.dragListeners.size(); i++) {
                    ((EditBar.EditBarListener) bar.dragListeners.get(i)).onAccept();
                }
                break;
        }
    }
}
