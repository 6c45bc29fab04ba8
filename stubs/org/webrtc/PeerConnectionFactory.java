// Stand-in for org.webrtc.PeerConnectionFactory of the native WebRTC library (with
// Builder.createPeerConnectionFactory(boolean, boolean, boolean) of the customised build).
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    private static volatile Context applicationContext;

    public static class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    public static class Options {
        public boolean disableNetworkMonitor;
    }

    public static class Builder {
        private Options options;
        private VideoDecoderFactory videoDecoderFactory;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory(boolean enableAudio, boolean enableVideo, boolean enableDataChannels) {
            if (applicationContext == null) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            // The options are kept but never read here, unlike the library, which hands them to
            // its native factory.
            return new PeerConnectionFactory(options == null ? new Options() : options,
                    videoDecoderFactory == null ? new SoftwareVideoDecoderFactory() : videoDecoderFactory);
        }
    }

    final Options options;
    final VideoDecoderFactory videoDecoderFactory;
    private volatile boolean disposed;

    private PeerConnectionFactory(Options options, VideoDecoderFactory videoDecoderFactory) {
        this.options = options;
        this.videoDecoderFactory = videoDecoderFactory;
    }

    /**
     * Only stores the context, while the library's initialize also loads and sets up its native
     * code.
     */
    public static void initialize(InitializationOptions options) {
        applicationContext = options.applicationContext;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
        if (rtcConfig.iceServers == null) {
            return null;
        }
        return new PeerConnection(this, rtcConfig, observer);
    }

    /**
     * Only sets a flag that blocks new connections; the library also frees its native factory.
     */
    public void dispose() {
        disposed = true;
    }
}
