/*
 * Wraps one datagram's payload; the array given is stored, not copied.
 */
package app.net;

public final class DatagramMessage {
    public final byte[] data;

    public DatagramMessage(final byte[] data) {
        this.data = data;
    }
}
