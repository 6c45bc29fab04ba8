/*
 * Coordinates UPnP gateway discovery and port mapping. startDiscovery, mapPorts and mapPortsOnAll
 * each set state and start a new thread that runs a job holding this controller. postCallback
 * hands each live registered callback to a ResultCallback. The callbacks sit in a copy-on-write
 * list of weak references, so iteration works on a snapshot, and cleared references are pruned on
 * each pass.
 */
package app.tasks;

import android.net.wifi.WifiManager;

import app.dispatch.TaskDispatcher;
import app.net.PortMappingRequest;
import app.result.ExternalIpResult;
import app.result.MappingResult;
import app.result.PortForwardingResult;
import app.util.ResultCallback;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds the UPnP gateways and maps ports on them, each job on its own thread. Results reach every
 * registered callback; the callbacks are held weakly.
 */
public final class PortForwardingController {
    /**
     * Shared instance; nothing in this class assigns it.
     */
    public static PortForwardingController instance;

    public final Object lock = new Object();
    /**
     * volatile, so a state written on one thread is visible to job threads without locking;
     * nothing in this class sets it back to IDLE.
     */
    public volatile PortForwardingState state = PortForwardingState.IDLE;
    /**
     * Weak references let a listener be garbage collected without unregistering.
     */
    public final CopyOnWriteArrayList<WeakReference<PortForwardingCallback>> callbacks = new CopyOnWriteArrayList<>();

    public enum PortForwardingState {
        IDLE,
        DISCOVERING,
        MAPPING
    }

    public interface PortForwardingCallback {
        void onQueryResult(PortForwardingResult result);

        void onMappingsFinished(List<MappingResult> results, ExternalIpResult externalIp);

        void onAllMappingsFinished(List<List<MappingResult>> results, List<ExternalIpResult> externalIps);

        void onError(Exception e);
    }

    /**
     * Thread.interrupted clears the flag, so one interrupt produces exactly one
     * InterruptedException here.
     */
    public static void checkInterrupted() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    public final void removeCallback(final PortForwardingCallback callback) {
        ArrayList<WeakReference<PortForwardingCallback>> refs = new ArrayList<>();
        for (WeakReference<PortForwardingCallback> ref : callbacks) {
            PortForwardingCallback cb = ref.get();
            // Matches by identity, so an equal but distinct callback stays registered; cleared
            // references are removed in the same call.
            if (cb == null || cb == callback) {
                refs.add(ref);
            }
        }
        callbacks.removeAll(refs);
    }

    public final void postCallback(final ResultCallback resultCallback) {
        ArrayList<WeakReference<PortForwardingCallback>> deadRefs = new ArrayList<>();
        for (WeakReference<PortForwardingCallback> ref : callbacks) {
            PortForwardingCallback cb = ref.get();
            if (cb == null) {
                deadRefs.add(ref);
                continue;
            }
            // Runs on the calling thread, in registration order; if onResult throws, the loop
            // stops and the dead references found so far are not removed.
            resultCallback.onResult(cb);
        }
        callbacks.removeAll(deadRefs);
    }

    public final void startDiscovery(final WifiManager wifiManager) {
        state = PortForwardingState.DISCOVERING;
        // Each call starts a separate thread and nothing here stops an earlier job, so overlapping
        // calls run concurrently.
        new Thread(new TaskDispatcher(this, 6, wifiManager)).start();
    }

    public final void mapPorts(final Transport transport, final ArrayList<PortMappingRequest> requests, final InetAddress clientIp) {
        state = PortForwardingState.MAPPING;
        new Thread(new BackgroundTask(this, transport, requests, clientIp, 0)).start();
    }

    public final void mapPortsOnAll(final List<Transport> transports, final ArrayList<PortMappingRequest> requests, final InetAddress clientIp) {
        state = PortForwardingState.MAPPING;
        // The transport list is copied so the caller's later changes do not reach the running
        // task; requests is passed as is.
        new Thread(new BackgroundTask(this, new ArrayList<>(transports), requests, clientIp)).start();
    }
}
