/*
 * Sends queued output packets to one USB endpoint from a background thread. start finds the
 * connection and device registered in UsbNative under the descriptor and looks up the endpoint
 * with the configured address. It then starts a daemon thread that takes packets from a bounded
 * queue and sends each by bulk transfer. write only enqueues, and close stops the thread and
 * discards pending packets. start needs the device registered first, and write accepts nothing
 * before start or after close.
 */
package app.usb.hid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Sends the packets queued with write to one OUT endpoint of an open device, on its own daemon
 * thread, until close.
 */
public final class HidWriter {
    public final byte endpointAddress;
    public final int fd;
    /**
     * Holds at most 64 packets; write returns false instead of blocking when the queue is full.
     */
    public final ArrayBlockingQueue<byte[]> packets = new ArrayBlockingQueue<>(64);
    public Thread thread;
    public volatile boolean running;

    public HidWriter(byte endpointAddress, int fd) {
        this.endpointAddress = endpointAddress;
        this.fd = fd;
    }

    public final void start() {
        UsbDeviceConnection connection = UsbNative.INSTANCE.connections.get(fd);
        UsbEndpoint endpoint = findEndpoint(UsbNative.INSTANCE.devices.get(fd));
        if (connection == null || endpoint == null) {
            throw new IllegalStateException("No open device for descriptor " + fd);
        }
        running = true;
        // The thread captures the connection and endpoint found at start.
        thread = new Thread(() -> {
            while (running) {
                try {
                    byte[] packet = packets.take();
                    // Each packet is sent once with a 100 ms timeout; the transfer result is not
                    // checked.
                    connection.bulkTransfer(endpoint, packet, packet.length, 100);
                } catch (InterruptedException e) {
                    // close interrupts the thread, which ends it even while blocked in take.
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public final boolean write(byte[] packet) {
        // The queue holds the caller's array itself, so it is sent as it stands when the thread
        // reaches it.
        return running && packets.offer(packet);
    }

    public final void close() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        // A packet the thread already took may still be sent after close returns.
        packets.clear();
    }

    public final UsbEndpoint findEndpoint(UsbDevice device) {
        if (device == null) {
            return null;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                // getAddress returns an int; casting to byte compares it as a signed byte, so
                // address 0x81 matches endpointAddress (byte) 0x81, which is -127.
                if ((byte) endpoint.getAddress() == endpointAddress) {
                    return endpoint;
                }
            }
        }
        return null;
    }
}
