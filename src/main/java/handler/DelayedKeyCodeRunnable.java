package handler;

import com.bellarex.xbxplay.MappingActivity;

import java.util.List;

/**
 * Stores a key code 250 ms after its press, unless a trigger axis moved in between (the axis then
 * took the page).
 */
public final class DelayedKeyCodeRunnable implements Runnable {

    public final MappingActivity activity;
    public final List<Integer> keyCodes;
    public final int keyCode;

    public DelayedKeyCodeRunnable(MappingActivity activity, List<Integer> keyCodes, int keyCode) {
        this.activity = activity;
        this.keyCodes = keyCodes;
        this.keyCode = keyCode;
    }

    @Override
    public final void run() {
        if (!activity.isKeyDispatchPending) {
            keyCodes.clear();
            keyCodes.add(keyCode);
            if (activity.isButtonCapturing) {
                activity.buttonMappings.remove(activity.currentInput);
            }
            activity.advanceOrSave();
        }
    }
}
