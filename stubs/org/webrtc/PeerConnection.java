// Stand-in for org.webrtc.PeerConnection of the native WebRTC library. No media leaves the machine: the peer is the
// stand-in console (StandInConsole), which answers over the data channels and sends video frames to the decoder.
// All observer callbacks run on one "signaling" thread, as with the native library.
package org.webrtc;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PeerConnection {
    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE
    }

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    public enum PeerConnectionState {
        NEW,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        FAILED,
        CLOSED
    }

    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_LOCAL_PRANSWER,
        HAVE_REMOTE_OFFER,
        HAVE_REMOTE_PRANSWER,
        CLOSED
    }

    public enum SdpSemantics {
        PLAN_B,
        UNIFIED_PLAN
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onConnectionChange(PeerConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onTrack(RtpTransceiver transceiver);
    }

    public static class IceServer {
        public final String uri;

        private IceServer(String uri) {
            this.uri = uri;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;

            private Builder(String uri) {
                this.uri = uri;
            }

            public IceServer createIceServer() {
                return new IceServer(uri);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public boolean audioJitterBufferFastAccelerate;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    final PeerConnectionFactory factory;
    final RTCConfiguration configuration;
    final Observer observer;
    final StandInConsole console;
    final ScheduledExecutorService signalingThread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "stand-in signaling thread"));
    final List<DataChannel> dataChannels = new CopyOnWriteArrayList<>();
    final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private final List<IceCandidate> localCandidates = new CopyOnWriteArrayList<>();
    private final List<IceCandidate> remoteCandidates = new CopyOnWriteArrayList<>();
    private final String iceUfrag = randomToken(4);
    private final String icePwd = randomToken(24);
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
    private volatile boolean connectScheduled;
    private volatile boolean disposed;
    private DatagramSocket socket;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration configuration, Observer observer) {
        this.factory = factory;
        this.configuration = configuration;
        this.observer = observer;
        this.console = new StandInConsole(this);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel dataChannel = new DataChannel(this, label, init);
        dataChannels.add(dataChannel);
        return dataChannel;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        String trackId = (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video") + transceivers.size();
        MediaStreamTrack track = mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? new AudioTrack(trackId) : new VideoTrack(trackId);
        RtpTransceiver transceiver = new RtpTransceiver(mediaType, init.direction, track);
        transceivers.add(transceiver);
        return transceiver;
    }

    /** The offer lists the transceivers in the order they were added, then the data channels' section. */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // The constraints argument is ignored here, while the library passes it on to its native
        // offer.
        signalingThread.execute(() -> {
            if (disposed) {
                sdpObserver.onCreateFailure("PeerConnection is closed");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildOffer()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        signalingThread.execute(() -> {
            // Only an offer that starts with v=0 and has an m= line is accepted, so any local
            // answer fails here, unlike the library, which also takes an answer after a remote
            // offer.
            if (description.type != SessionDescription.Type.OFFER || !description.description.startsWith("v=0") || !description.description.contains("\nm=")) {
                sdpObserver.onSetFailure("Failed to set local " + description.type + " sdp: invalid session description");
                return;
            }
            localDescription = description;
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER);
            gatherCandidates();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        signalingThread.execute(() -> {
            String sdp = description.description;
            // Only an answer to a local offer is accepted here, while the library also takes a
            // remote offer in the stable state and moves to have-remote-offer.
            if (localDescription == null || description.type != SessionDescription.Type.ANSWER) {
                sdpObserver.onSetFailure("Failed to set remote " + description.type + " sdp: Called in wrong state: " + (localDescription == null ? "stable" : "have-local-offer"));
                return;
            }
            if (sdp == null || !sdp.startsWith("v=0") || !sdp.contains("\nm=")) {
                sdpObserver.onSetFailure("Failed to set remote answer sdp: Failed to parse SessionDescription.");
                return;
            }
            remoteDescription = description;
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(SignalingState.STABLE);
            // onTrack fires for each transceiver not added as send-only, whatever direction the
            // answer gives, whereas the library decides from the negotiated direction.
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.getDirection() != RtpTransceiver.RtpTransceiverDirection.SEND_ONLY) {
                    observer.onTrack(transceiver);
                }
            }
        });
    }

    /** False while no remote description is set or the line is not an ICE candidate. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (disposed || remoteDescription == null || StandInConsole.parseCandidate(candidate.sdp) == null) {
            return false;
        }
        remoteCandidates.add(candidate);
        if (!connectScheduled) {
            connectScheduled = true;
            signalingThread.schedule(this::connect, 50, TimeUnit.MILLISECONDS);
        }
        return true;
    }

    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        connectionState = PeerConnectionState.CLOSED;
        console.stop();
        for (DataChannel dataChannel : dataChannels) {
            dataChannel.changeState(DataChannel.State.CLOSED);
        }
        signalingThread.shutdownNow();
        if (socket != null) {
            socket.close();
        }
    }

    public PeerConnectionState connectionState() {
        return connectionState;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public List<IceCandidate> getLocalCandidates() {
        return Collections.unmodifiableList(localCandidates);
    }

    public List<IceCandidate> getRemoteCandidates() {
        return Collections.unmodifiableList(remoteCandidates);
    }

    public DataChannel getDataChannel(String label) {
        for (DataChannel dataChannel : dataChannels) {
            if (dataChannel.label().equals(label)) {
                return dataChannel;
            }
        }
        return null;
    }

    public StandInConsole getConsole() {
        return console;
    }

    boolean isDisposed() {
        return disposed;
    }

    VideoTrack videoTrack() {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.getReceiver().track() instanceof VideoTrack) {
                return (VideoTrack) transceiver.getReceiver().track();
            }
        }
        return null;
    }

    private void connect() {
        if (disposed) {
            return;
        }
        connectionState = PeerConnectionState.CONNECTING;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        boolean reachable = false;
        // No connectivity checks run: one parsed UDP remote candidate is enough to report
        // CONNECTED and open every data channel, while the library's ICE agent must first exchange
        // STUN checks with the peer.
        for (IceCandidate candidate : remoteCandidates) {
            String[] parsed = StandInConsole.parseCandidate(candidate.sdp);
            if (parsed != null && "udp".equalsIgnoreCase(parsed[0])) {
                reachable = true;
            }
        }
        if (!reachable) {
            connectionState = PeerConnectionState.FAILED;
            observer.onIceConnectionChange(IceConnectionState.FAILED);
            observer.onConnectionChange(PeerConnectionState.FAILED);
            return;
        }
        connectionState = PeerConnectionState.CONNECTED;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        for (DataChannel dataChannel : dataChannels) {
            dataChannel.changeState(DataChannel.State.OPEN);
        }
        console.start();
    }

    private void gatherCandidates() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        List<String> addresses = new ArrayList<>();
        try {
            socket = new DatagramSocket(0);
            // Only IPv4 addresses of interfaces that are up and not loopback become host
            // candidates, and the configured ICE servers are never contacted, so no
            // server-reflexive or relay candidates appear as they would with the library.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        addresses.add(address.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            Logging.e("PeerConnection", "could not open a local port", e);
        }
        if (addresses.isEmpty()) {
            addresses.add("127.0.0.1");
        }
        int port = socket == null ? 9 : socket.getLocalPort();
        for (int i = 0; i < addresses.size(); i++) {
            IceCandidate candidate = new IceCandidate("0", 0, "candidate:" + (1000000000L + RANDOM.nextInt(1000000000)) + " 1 udp " + (2122260223 - i) + " "
                    + addresses.get(i) + " " + port + " typ host generation 0 ufrag " + iceUfrag + " network-id " + (i + 1));
            localCandidates.add(candidate);
            observer.onIceCandidate(candidate);
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private String buildOffer() {
        StringBuilder sdp = new StringBuilder();
        StringBuilder bundle = new StringBuilder();
        int sections = transceivers.size() + (dataChannels.isEmpty() ? 0 : 1);
        for (int mid = 0; mid < sections; mid++) {
            bundle.append(' ').append(mid);
        }
        sdp.append("v=0\r\n")
                .append("o=- ").append(Math.abs(RANDOM.nextLong() % 10000000000000000L)).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n")
                .append("a=group:BUNDLE").append(bundle).append("\r\n")
                .append("a=msid-semantic: WMS\r\n");
        String fingerprint = fingerprint();
        int mid = 0;
        for (RtpTransceiver transceiver : transceivers) {
            boolean audio = transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
            List<VideoCodecInfo> codecs = new ArrayList<>();
            StringBuilder payloads = new StringBuilder();
            if (audio) {
                payloads.append(" 111");
            } else {
                // Video payloads come only from the decoder factory, numbered from 102, with none
                // of the RTX or FEC entries the library adds.
                VideoCodecInfo[] supported = factory.videoDecoderFactory.getSupportedCodecs();
                if (supported == null || supported.length == 0) {
                    supported = new SoftwareVideoDecoderFactory().getSupportedCodecs();
                }
                for (int i = 0; i < supported.length; i++) {
                    codecs.add(supported[i]);
                    payloads.append(' ').append(102 + i);
                }
            }
            sdp.append("m=").append(audio ? "audio" : "video").append(" 9 UDP/TLS/RTP/SAVPF").append(payloads).append("\r\n");
            appendTransport(sdp, fingerprint, mid);
            sdp.append("a=").append(direction(transceiver.getDirection())).append("\r\n")
                    .append("a=rtcp-mux\r\n");
            if (audio) {
                sdp.append("a=rtpmap:111 opus/48000/2\r\n")
                        .append("a=rtcp-fb:111 transport-cc\r\n")
                        .append("a=fmtp:111 minptime=10;useinbandfec=1\r\n");
            } else {
                sdp.append("a=rtcp-rsize\r\n");
                for (int i = 0; i < codecs.size(); i++) {
                    int payload = 102 + i;
                    sdp.append("a=rtpmap:").append(payload).append(' ').append(codecs.get(i).name).append("/90000\r\n")
                            .append("a=rtcp-fb:").append(payload).append(" nack\r\n")
                            .append("a=rtcp-fb:").append(payload).append(" nack pli\r\n");
                    StringBuilder fmtp = new StringBuilder();
                    for (java.util.Map.Entry<String, String> param : new java.util.TreeMap<>(codecs.get(i).params).entrySet()) {
                        fmtp.append(fmtp.length() == 0 ? "" : ";").append(param.getKey()).append('=').append(param.getValue());
                    }
                    if (fmtp.length() > 0) {
                        sdp.append("a=fmtp:").append(payload).append(' ').append(fmtp).append("\r\n");
                    }
                }
            }
            mid++;
        }
        if (!dataChannels.isEmpty()) {
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
            appendTransport(sdp, fingerprint, mid);
            sdp.append("a=sctp-port:5000\r\n")
                    .append("a=max-message-size:262144\r\n");
        }
        return sdp.toString();
    }

    private void appendTransport(StringBuilder sdp, String fingerprint, int mid) {
        sdp.append("c=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
                .append("a=ice-pwd:").append(icePwd).append("\r\n")
                .append("a=ice-options:trickle\r\n")
                .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                .append("a=setup:actpass\r\n")
                .append("a=mid:").append(mid).append("\r\n");
    }

    private static String direction(RtpTransceiver.RtpTransceiverDirection direction) {
        switch (direction) {
            case SEND_ONLY:
                return "sendonly";
            case RECV_ONLY:
                return "recvonly";
            case INACTIVE:
                return "inactive";
            default:
                return "sendrecv";
        }
    }

    private static String fingerprint() {
        // The fingerprint hashes random bytes rather than a DTLS certificate as in the library, so
        // it matches no certificate.
        byte[] certificate = new byte[256];
        RANDOM.nextBytes(certificate);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomToken(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return token.toString();
    }
}
