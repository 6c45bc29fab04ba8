// Stand-in for org.webrtc.ThreadUtils of the native WebRTC library: only the ThreadChecker the code uses.
package org.webrtc;

public class ThreadUtils {
    /** Remembers the thread that first uses it and refuses calls from any other thread. */
    public static class ThreadChecker {
        private Thread thread = Thread.currentThread();

        public void checkIsOnValidThread() {
            if (thread == null) {
                thread = Thread.currentThread();
            }
            if (Thread.currentThread() != thread) {
                throw new IllegalStateException("Wrong thread: " + Thread.currentThread().getName() + ", expected " + thread.getName());
            }
        }
    }
}
