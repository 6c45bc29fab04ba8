/*
 * Base type for report-driven controller devices. It keeps the numeric id, the vendor and product
 * ids and the listener, and leaves closing, report parsing and rumble to subclasses.
 */
package app.usb.dualshock;

import app.compat.Callback;
import app.compat.DeviceError;

import java.nio.ByteBuffer;

public abstract class AbstractReportDevice {
    public final Callback listener;
    public final int id;
    public final int vendorId;
    public final int productId;

    public AbstractReportDevice(DeviceModel model, int id, int vendorId, int productId, Callback listener) {
        super();

        this.id = id;
        this.vendorId = vendorId;
        this.productId = productId;
        this.listener = listener;
    }

    abstract public void close();

    abstract public void parseReport(ByteBuffer report);

    abstract public void sendRumble(short larg, short smal);

    /**
     * Shared path for open failures: it notifies the listener with COULD_NOT_CLAIM_DEVICE.
     */
    public final void reportClaimFailure() {
        listener.onResult(DeviceError.COULD_NOT_CLAIM_DEVICE);
    }
}
