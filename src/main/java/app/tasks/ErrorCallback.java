/*
 * Adapts a stored exception to the ResultCallback interface. onResult treats its argument as a
 * PortForwardingCallback and hands it the exception through onError. Every value of method,
 * including any outside 0 and 1, leads to the same onError call.
 */
package app.tasks;

import app.tasks.PortForwardingController.PortForwardingCallback;
import app.util.ResultCallback;

public final class ErrorCallback implements ResultCallback {
    public final int method;
    public final Exception data;

    public ErrorCallback(final Exception data, final int method){
        this.method = method;
        this.data = data;
    }

    @Override
    public final void onResult(final Object object) {
        // Any argument that is not a PortForwardingCallback throws ClassCastException here.
        PortForwardingCallback callback = (PortForwardingCallback) object;

        switch(method){
            case 0:
                callback.onError(data);
                break;
            case 1:
                callback.onError(data);
                break;
            default:
                callback.onError(data);
                break;
        }
    }
}
