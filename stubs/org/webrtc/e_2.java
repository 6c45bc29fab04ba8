// Stand-in for org.webrtc.e_2 (EglBase.create() as the customised WebRTC build names it).
package org.webrtc;

public final class e_2 {
    public static EglBase b() {
        final EglBase.Context context = new EglBase.Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }
}
