package androidx.fragment.app;

import app.util.ResultCallback;

/**
 * The app's result callbacks merged into one class: id selects the action, target is its receiver.
 * The type of target depends on id.
 */
public final class ActionResultCallback implements ResultCallback<Object> {
    public final int id;
    public final Object target;

    public ActionResultCallback(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override // app.util.ResultCallback
    public final void onResult(Object result) {
        switch (this.id) {
            default:
                break;
        }
    }
}
