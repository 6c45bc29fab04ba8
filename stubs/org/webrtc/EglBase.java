// Stand-in for org.webrtc.EglBase of the native WebRTC library: no EGL on a JVM, only the shared context handle.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    Context getEglBaseContext();

    void release();
}
