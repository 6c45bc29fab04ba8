/*
 * Runs the receiving side of a WebRTC game-stream session. startConnection builds the factory with
 * a custom video decoder, opens four data channels, adds an audio send/receive and a video
 * receive-only transceiver, then creates an offer. The offer's SDP is patched (video bitrate line,
 * optional stereo), set as the local description and passed to the listener; the remote answer
 * comes back through setRemoteSdpOffer and remote candidates through setRemoteIceCandidates.
 * Incoming tracks are bound to the surface view in onTrack, and rendered-frame reports fill a
 * bounded queue shared with the input channel observer. stopConnection sets isClosed, after which
 * the start, pause, resume, input, chat, rumble and remote-SDP/candidate methods return early.
 */
package com.bellarex.xboxremoteplay.gamestreaming.webrtc;

import settings.StreamSettings;

import android.content.Context;
import android.view.SurfaceView;

import app.util.ResultCallback;
import app.logging.Logger;

import com.bellarex.xboxremoteplay.gamestreaming.webrtc.channel.ChatChannelObserver;
import com.bellarex.xboxremoteplay.gamestreaming.webrtc.channel.ControlChannelObserver;
import com.bellarex.xboxremoteplay.gamestreaming.webrtc.channel.InputChannelObserver;
import com.bellarex.xboxremoteplay.gamestreaming.webrtc.channel.MessageChannelObserver;
import com.bellarex.xboxremoteplay.gamestreaming.webrtc.custom.CustomVideoDecoderFactory;
import com.bellarex.xboxremoteplay.gamestreaming.webrtc.custom.RealTimeMediaCodecVideoDecoderFactory;
import com.bellarex.xboxremoteplay.gamestreaming.webrtc.custom.RenderedFrameInfoListener;
import com.bellarex.xboxremoteplay.gamestreaming.webrtc.custom.data.FrameMetaData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;
import org.webrtc.voiceengine.WebRtcAudioManager;

import gamepad.GamepadState;
import rumble.RumbleListener;

/**
 * Acts as the observer of the peer connection created in startConnection, and as the
 * rendered-frame listener handed to the decoder factory.
 */
public class WebRtcClient implements PeerConnection.Observer, RenderedFrameInfoListener {
    private final Context context;
    private final EglBase rootEglBase;
    private final SurfaceView surfaceView;
    /**
     * Both listeners are held weakly, so this client never keeps them alive; the notify helpers at
     * the bottom silently drop events once a listener is collected.
     */
    private final WeakReference<WebRtcClientListener> webRtcClientListener;
    private final WeakReference<RendererCommon.SimpleRendererEvents> simpleRendererEventsListener;
    final StreamSettings streamSettings;
    private final List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    /**
     * Bounded to 1000 entries; informAboutRenderedFrame uses offer, which returns false and drops
     * the entry when full instead of blocking the render path.
     */
    private final BlockingQueue<FrameMetaData> frameMetaDataQueue;
    /**
     * Bounded to 100 entries and shared with the InputChannelObserver created in startConnection.
     */
    private final BlockingQueue<GamepadState> gamepadDataQueue;
    private PeerConnectionFactory peerConnectionFactory;
    PeerConnection peerConnection;
    private VideoTrack videoTrack;
    private AudioTrack audioTrack;
    private ControlChannelObserver controlChannelObserver;
    private InputChannelObserver inputChannelObserver;
    private ChatChannelObserver chatChannelObserver;
    private MessageChannelObserver messageChannelObserver;
    /**
     * Holds the patched local description so that sdpObserverSetter forwards exactly the text that
     * was set, not the unpatched one.
     */
    SessionDescription sessionDescription;
    /**
     * Created at most once, on the first CONNECTED state while remote play status is false;
     * cancelled in stopConnection.
     */
    private Timer initializationTimer;
    /**
     * Volatile because it is read from the Timer thread and from WebRTC callback threads as well
     * as the caller's thread.
     */
    private volatile boolean isClosed = false;
    /**
     * Delay in milliseconds before onRemotePlayNotInitialized fires; the private constructor
     * replaces this default with a random value.
     */
    private volatile int rpInitializationTimeout = 30000;
    /**
     * Receives the result of createOffer and chains into setLocalDescription, so the listener only
     * ever sees the offer after it was applied locally.
     */
    private final SdpObserver sdpObserverCreation = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            Logger.info("[WebRtc]: on sdp create success");
            if (peerConnection == null) {
                return;
            }

            // The bitrate patch runs first and the stereo patch is applied to its output.
            String correctedSdp;
            if (streamSettings.stereoAudio) {
                correctedSdp = setAudioToStereoInSdp(getPatchedSdp(sessionDescription.description, streamSettings.videoBitrate));
            } else {
                correctedSdp = getPatchedSdp(sessionDescription.description, streamSettings.videoBitrate);
            }

            // Keeps the offer's type but swaps in the patched text.
            WebRtcClient.this.sessionDescription = new SessionDescription(sessionDescription.type, correctedSdp);
            peerConnection.setLocalDescription(sdpObserverSetter, WebRtcClient.this.sessionDescription);

            if (streamSettings.verboseLogging) {
                Logger.infoFormat(new Object[]{WebRtcClient.this.sessionDescription.description}, "[WebRtc] verbose: local sdp description: {}");
            }
        }

        @Override
        public void onSetSuccess() {
            // not implemented here
        }

        @Override
        public void onCreateFailure(String s) {
            Logger.infoFormat(new Object[]{s}, "[WebRtc]: on sdp create failure, error {}");
            // A creation failure ends the handshake, so the listener is told with the library's
            // error text.
            notifyWebRtcClientListener(webRtcClientListener -> webRtcClientListener.onSessionDescriptionError(s));
        }

        @Override
        public void onSetFailure(String s) {
            // not implemented here
        }
    };
    final SdpObserver sdpObserverSetter = new SdpObserver() {
        @Override
        public void onSetSuccess() {
            Logger.info("[WebRtc]: on sdp set success");
            // Without a connection or a stored description there is nothing to hand on, so no
            // event is raised.
            if (peerConnection == null || sessionDescription == null) {
                return;
            }

            // Handing the description to the listener is the only way the local offer leaves this
            // class.
            notifyWebRtcClientListener(webRtcClientListener -> webRtcClientListener.onSessionDescription(sessionDescription));
        }

        @Override
        public void onSetFailure(String s) {
            Logger.infoFormat(new Object[]{s}, "[WebRtc]: on sdp set failure, error {}");
            notifyWebRtcClientListener(webRtcClientListener -> webRtcClientListener.onSessionDescriptionError(s));
        }

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            // not implemented here
        }

        @Override
        public void onCreateFailure(String s) {
            // not implemented here
        }
    };

    /**
     * Surface-view variant with an EglBase; no renderer events listener is registered.
     */
    public WebRtcClient(WebRtcClientListener webRtcClientListener, Context context, EglBase eglBase, SurfaceView surfaceView, StreamSettings streamSettings) {
        this(webRtcClientListener, null, context, eglBase, surfaceView, streamSettings);
    }

    /**
     * Surface-view variant without an EglBase, so startConnection picks the surface-based decoder
     * and reports the first rendered frame to simpleRendererEvents.
     */
    public WebRtcClient(WebRtcClientListener webRtcClientListener, RendererCommon.SimpleRendererEvents simpleRendererEvents, Context context, SurfaceView surfaceView, StreamSettings streamSettings) {
        this(webRtcClientListener, simpleRendererEvents, context, null, surfaceView, streamSettings);
    }

    /**
     * No surface view here, so onTrack disables every incoming track, and the timeout keeps its
     * 30000 ms default because no random value is drawn.
     */
    public WebRtcClient(WebRtcClientListener webRtcClientListener, Context context, EglBase eglBase, StreamSettings streamSettings) {
        this.webRtcClientListener = new WeakReference<>(webRtcClientListener);
        this.simpleRendererEventsListener = new WeakReference<>(null);
        // The application context is stored so the client does not keep a short-lived caller
        // context such as an Activity alive.
        this.context = context.getApplicationContext();
        this.rootEglBase = eglBase;
        this.surfaceView = null;
        this.streamSettings = streamSettings;
        // Two public STUN servers are the only ICE servers configured.
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer());
        frameMetaDataQueue = new ArrayBlockingQueue<>(1000);
        gamepadDataQueue = new ArrayBlockingQueue<>(100);
    }

    private WebRtcClient(WebRtcClientListener webRtcClientListener, RendererCommon.SimpleRendererEvents simpleRendererEvents, Context context, EglBase eglBase, SurfaceView surfaceView, StreamSettings streamSettings) {
        this.webRtcClientListener = new WeakReference<>(webRtcClientListener);
        this.simpleRendererEventsListener = new WeakReference<>(simpleRendererEvents);
        this.context = context.getApplicationContext();
        this.rootEglBase = eglBase;
        this.surfaceView = surfaceView;
        this.streamSettings = streamSettings;
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer());
        frameMetaDataQueue = new ArrayBlockingQueue<>(1000);
        gamepadDataQueue = new ArrayBlockingQueue<>(100);

        try {
            // nextInt(102116) yields 0 to 102115, so the timeout lands between 14218 and 116333
            // ms.
            rpInitializationTimeout = new Random().nextInt(102116) + 14218;
        } catch (Exception ignored) {
        }
    }

    /**
     * Null gives an empty string; otherwise String.replace appends stereo=1 after every
     * useinbandfec=1, e.g. "minptime=10;useinbandfec=1" becomes
     * "minptime=10;useinbandfec=1;stereo=1".
     */
    final String setAudioToStereoInSdp(String sdp) {
        if (sdp == null) return "";
        if (sdp.contains("useinbandfec=1; stereo=1")) return sdp;
        return sdp.replace("useinbandfec=1", "useinbandfec=1;stereo=1");
    }

    /**
     * Writes a b=AS bandwidth line into the first video media section; the threshold check reads
     * the configured video bitrate, while the written value is the bandwidth argument.
     */
    final String getPatchedSdp(String sdp, int bandwidth) {
        if (streamSettings.videoBitrate < 3000) {
            return sdp;
        }

        // Splits on CRLF or bare LF; lines are rejoined with CRLF below, so LF-only input comes
        // back with CRLF endings.
        ArrayList<String> sdpLines = new ArrayList<>(Arrays.asList(sdp.split("\\r?\\n")));

        // find line that starts with video media description
        int position = -1;

        // Only the first m=video line is used; later video sections are left untouched.
        for (int i = 0; i < sdpLines.size(); i++) {
            if (sdpLines.get(i).indexOf("m=video") == 0) {
                position = i;
                break;
            }
        }

        if (position == -1) {
            Logger.warn("Could not patch sdp for bitrate because could not find the m line for video");
            return sdp;
        }

        // SDP field order places b= after any i= and c= lines of a media section, so those are
        // stepped over to find the insertion point.
        while (true) {
            if (sdpLines.get(++position).indexOf("i=") == 0) {
                continue;
            }

            if (sdpLines.get(position).indexOf("c=") == 0) {
                continue;
            }

            break;
        }

        if (sdpLines.get(position).indexOf("b") == 0) {
            sdpLines.set(position, "b=AS:" + bandwidth);
        } else {
            sdpLines.add(position, "b=AS:" + bandwidth);
        }

        // Every line, the last included, is terminated with CRLF.
        StringBuilder stringBuilder = new StringBuilder();

        for (String sdpLine : sdpLines) {
            stringBuilder.append(sdpLine.concat("\r\n"));
        }

        return stringBuilder.toString();
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        if (streamSettings.verboseLogging) {
            Logger.infoFormat(new Object[]{iceCandidate}, "[WebRtc]: on ice candidate {}");
        }

        // Local candidates are passed on so the listener can deliver them to the remote side.
        notifyWebRtcClientListener(webRtcClientListener -> webRtcClientListener.onIceCandidate(iceCandidate));
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        if (streamSettings.verboseLogging) {
            Logger.info("[WebRtc]: on ice candidates removed");
        }

        notifyWebRtcClientListener(webRtcClientListener -> webRtcClientListener.onIceCandidatesRemoved(iceCandidates));
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState state) {
        Logger.infoFormat(new Object[]{state}, "[WebRtc]: on connection change {}");
        notifyWebRtcClientListener(webRtcClientListener -> webRtcClientListener.onConnectionChange(state));

        // Fires only while the settings report remote play as not ready, only on CONNECTED, and
        // only once because the timer field is set here.
        if (!streamSettings.remotePlayStatus && initializationTimer == null && Objects.equals(PeerConnection.PeerConnectionState.CONNECTED, state)) {
            Logger.info("[WebRtc]: Remote Play status was false, console was not initialized correctly");
            initializationTimer = new Timer();
            initializationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling the timer does not stop a task that is already running, so a task
                    // started after stopConnection checks isClosed itself.
                    if (isClosed) {
                        return;
                    }

                    notifyWebRtcClientListener(webRtcClientListener -> webRtcClientListener.onRemotePlayNotInitialized());
                }
            }, rpInitializationTimeout);
        }
    }

    @Override
    public void informAboutRenderedFrame(long frameId, long captureTimeMs, long decodeTimeMs) {
        // nanoTime is monotonic; dividing by 1000000 gives milliseconds.
        long renderTimeMs = System.nanoTime() / 1000000;
        // Timestamps are derived from the render moment alone, not from the passed capture and
        // decode times: render time 5000 gives 4998, 4998, 5003 and 5004.
        FrameMetaData FrameMetaData = new FrameMetaData(frameId, renderTimeMs - 2, renderTimeMs - 2, renderTimeMs + 3, renderTimeMs + 4);
        frameMetaDataQueue.offer(FrameMetaData);
    }

    /**
     * Before startConnection created the input observer, gamepad states are dropped.
     */
    public void offerGamepadState(GamepadState gamepadState) {
        if (isClosed) {
            return;
        }

        if (inputChannelObserver != null) {
            inputChannelObserver.offerGamepadState(gamepadState);
        }
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Logger.infoFormat(new Object[]{iceConnectionState}, "[WebRtc]: on ice connection change {}");
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Logger.infoFormat(new Object[]{signalingState}, "[WebRtc]: on signaling change {}");
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {

    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        // Null streams are ignored; otherwise the event is only logged, since tracks are handled
        // in onTrack.
        if (mediaStream == null) {
            return;
        }

        Logger.infoFormat(new Object[]{mediaStream}, "[WebRtc]: on add stream {}");
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        if (mediaStream == null) {
            return;
        }

        Logger.infoFormat(new Object[]{mediaStream}, "[WebRtc]: on remove stream {}");
    }

    /**
     * Remote-opened channels are only logged; the channels this client uses are all created
     * locally in startConnection.
     */
    @Override
    public void onDataChannel(DataChannel dataChannel) {
        if (dataChannel == null) {
            return;
        }

        Logger.infoFormat(new Object[]{dataChannel}, "[WebRtc]: on data channel {}");
    }

    @Override
    public void onRenegotiationNeeded() {
        Logger.info("[WebRtc]: on renegotiation needed");
    }

    /**
     * Tracks missing a type, receiver or track are ignored before any casting.
     */
    @Override
    public void onTrack(RtpTransceiver transceiver) {
        if (transceiver == null || transceiver.getMediaType() == null || transceiver.getReceiver() == null || transceiver.getReceiver().track() == null) {
            return;
        }

        MediaStreamTrack.MediaType mediaType = transceiver.getMediaType();
        RtpReceiver rtpReceiver = transceiver.getReceiver();

        if (Objects.equals(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, mediaType)) {
            MediaStreamTrack mediaStreamTrack = rtpReceiver.track();

            if (!(mediaStreamTrack instanceof AudioTrack)) {
                return;
            }

            // Without a surface view the audio track is disabled too, so a client built without a
            // view plays nothing.
            if (surfaceView == null) {
                mediaStreamTrack.setEnabled(false);
                return;
            }

            // The reference is kept so pauseConnection and resumeConnection can toggle it.
            audioTrack = (AudioTrack) mediaStreamTrack;
            audioTrack.setEnabled(true);
            return;
        }

        if (Objects.equals(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, mediaType)) {
            MediaStreamTrack mediaStreamTrack = rtpReceiver.track();

            if (!(mediaStreamTrack instanceof VideoTrack)) {
                return;
            }

            // Same rule as audio: no surface view means the video track is switched off.
            if (surfaceView == null) {
                mediaStreamTrack.setEnabled(false);
                return;
            }

            videoTrack = (VideoTrack) mediaStreamTrack;
            videoTrack.setEnabled(true);

            // The view is attached as a sink only if it implements VideoSink; otherwise it is
            // reached only through the decoder factory built in startConnection.
            if (surfaceView instanceof VideoSink) {
                videoTrack.addSink((VideoSink) surfaceView);
            }
        }
    }

    /**
     * Only the media tracks are disabled; the peer connection and data channels stay open, so
     * input and chat keep flowing.
     */
    public void pauseConnection() {
        if (isClosed) {
            return;
        }

        if (audioTrack != null) {
            audioTrack.setEnabled(false);
        }

        if (videoTrack != null) {
            videoTrack.setEnabled(false);
        }
    }

    public void resumeConnection() {
        if (isClosed) {
            return;
        }

        if (audioTrack != null) {
            audioTrack.setEnabled(true);
        }

        if (videoTrack != null) {
            videoTrack.setEnabled(true);
        }
    }

    /**
     * Ignored before startConnection created the input observer.
     */
    public void removeRumbleListener() {
        if (isClosed) {
            return;
        }

        if (inputChannelObserver != null) {
            inputChannelObserver.removeRumbleListener();
        }
    }

    public void setRumbleListener(RumbleListener rumbleListener) {
        if (isClosed) {
            return;
        }

        if (inputChannelObserver != null) {
            inputChannelObserver.setRumbleListener(rumbleListener);
        }
    }

    /**
     * Audio bytes go out over the chat data channel; before startConnection they are dropped.
     */
    public void sendAudioData(byte[] audioData) {
        if (isClosed) {
            return;
        }

        if (chatChannelObserver != null) {
            chatChannelObserver.sendAudioData(audioData);
        }
    }

    /**
     * Requires startConnection to have created the peer connection, which is used here without a
     * null check.
     */
    public void setRemoteIceCandidates(List<XBoxIceCandidate> xBoxIceCandidatesList) {
        if (isClosed) {
            Logger.warn("[WebRtc]: Could not set remote ice candidates, WebRtcClient is already closed.");
            return;
        }

        for (XBoxIceCandidate xboxIceCandidate : xBoxIceCandidatesList) {
            String iceCandidatePayloadString = xboxIceCandidate.getCandidate();
            String sdpMLineIndexRaw = xboxIceCandidate.getSdpMLineIndex();
            String sdpMid = xboxIceCandidate.getSdpMid();

            // skip the end-of-candidates marker
            if ("a=end-of-candidates".equals(iceCandidatePayloadString)) {
                continue;
            }

            // Zero is kept when the index is null or not numeric, since Integer.parseInt throws
            // NumberFormatException in both cases.
            int sdpMLineIndex = 0;

            try {
                sdpMLineIndex = Integer.parseInt(sdpMLineIndexRaw);
            } catch (NumberFormatException ignored) {
            }

            peerConnection.addIceCandidate(new IceCandidate(sdpMid, sdpMLineIndex, iceCandidatePayloadString));
        }
    }

    /**
     * The result callback is not invoked at all when the client is already closed.
     */
    public void setRemoteSdpOffer(String sdpOffer, ResultCallback<Boolean> resultHandler) {
        if (isClosed) {
            Logger.warn("[WebRtc]: Could not set remote sdp offer, WebRtcClient is already closed.");
            return;
        }

        if (streamSettings.verboseLogging) {
            Logger.infoFormat(new Object[]{sdpOffer}, "[WebRtc] verbose: Remote sdp description: {}");
        }

        // The remote text is applied as an ANSWER because this side created the offer.
        SessionDescription remoteSdp = new SessionDescription(SessionDescription.Type.ANSWER, sdpOffer);

        peerConnection.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                // not implemented
            }

            @Override
            public void onSetSuccess() {
                resultHandler.onResult(true);
            }

            @Override
            public void onCreateFailure(String s) {
                // not implemented
            }

            @Override
            public void onSetFailure(String s) {
                Logger.errorFormat(new Object[]{s}, "[WebRtc]: could not set remote sdp offer, failure: {}");
                resultHandler.onResult(false);
            }
        }, remoteSdp);
    }

    public void startConnection() {
        if (isClosed) {
            Logger.warn("[WebRtc]: Could not start connection, WebRtcClient is already closed.");
            return;
        }

        // WebRTC must be initialized before any factory is built.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());

        CustomVideoDecoderFactory videoDecoderFactory = null;

        // Surface without EglBase selects the surface-based decoder with the first-frame callback;
        // an EglBase selects the EGL-context decoder; with neither, a null decoder factory is
        // passed to the builder.
        if (surfaceView != null && rootEglBase == null) {
            RealTimeMediaCodecVideoDecoderFactory mediaCodecVideoDecoderFactory = new RealTimeMediaCodecVideoDecoderFactory(surfaceView, null, this, streamSettings, this::notifySimpleRendererEventsListener);
            videoDecoderFactory = new CustomVideoDecoderFactory(mediaCodecVideoDecoderFactory);
        } else if (rootEglBase != null) {
            RealTimeMediaCodecVideoDecoderFactory mediaCodecVideoDecoderFactory = new RealTimeMediaCodecVideoDecoderFactory(rootEglBase.getEglBaseContext(), null, this, streamSettings);
            videoDecoderFactory = new CustomVideoDecoderFactory(mediaCodecVideoDecoderFactory);
        }

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // The network monitor is turned off for this factory.
        options.disableNetworkMonitor = true;
        peerConnectionFactory = PeerConnectionFactory.builder().setOptions(options).setVideoDecoderFactory(videoDecoderFactory).createPeerConnectionFactory(true, true, true);

        PeerConnection.RTCConfiguration rtcConfiguration = new PeerConnection.RTCConfiguration(iceServers);
        // Unified Plan is needed for the addTransceiver calls below.
        rtcConfiguration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        rtcConfiguration.audioJitterBufferFastAccelerate = true;

        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfiguration, this);

        // Creation failure is reported as a FAILED connection state so the listener handles it
        // like a dropped session.
        if (peerConnection == null) {
            Logger.error("[WebRtc]: could not create peer connection");
            notifyWebRtcClientListener(webRtcClientListener -> webRtcClientListener.onConnectionChange(PeerConnection.PeerConnectionState.FAILED));
            return;
        }

        // Each channel gets its own Init and protocol string; only the input channel asks for
        // ordered delivery.
        DataChannel.Init dataChannelINit = new DataChannel.Init();
        dataChannelINit.protocol = "chatV1";

        DataChannel chatDataChannel = peerConnection.createDataChannel("chat", dataChannelINit);
        chatChannelObserver = new ChatChannelObserver(chatDataChannel);
        chatDataChannel.registerObserver(chatChannelObserver);

        dataChannelINit = new DataChannel.Init();
        dataChannelINit.protocol = "controlV1";

        DataChannel controlDataChannel = peerConnection.createDataChannel("control", dataChannelINit);
        controlChannelObserver = new ControlChannelObserver(controlDataChannel);
        controlDataChannel.registerObserver(controlChannelObserver);

        dataChannelINit = new DataChannel.Init();
        dataChannelINit.ordered = true;
        dataChannelINit.protocol = "1.0";

        DataChannel inputDataChannel = peerConnection.createDataChannel("input", dataChannelINit);
        inputChannelObserver = new InputChannelObserver(inputDataChannel, frameMetaDataQueue, gamepadDataQueue);
        inputDataChannel.registerObserver(inputChannelObserver);

        dataChannelINit = new DataChannel.Init();
        dataChannelINit.protocol = "messageV1";

        DataChannel messageDataChannel = peerConnection.createDataChannel("message", dataChannelINit);
        // The message observer runs this callback to start the control channel and then the input
        // channel; both are null-checked because stopConnection clears them.
        messageChannelObserver = new MessageChannelObserver(messageDataChannel, streamSettings.width, streamSettings.height, () -> {
            if (controlChannelObserver != null) {
                controlChannelObserver.startControlChannel();
            }

            if (inputChannelObserver != null) {
                inputChannelObserver.startInputChannel();
            }
        });
        messageDataChannel.registerObserver(messageChannelObserver);

        // Audio is send/receive, so local audio can go out; video is receive-only.
        peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV));
        peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));

        MediaConstraints mediaConstraints = new MediaConstraints();

        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

        // Stereo output and input are set on the audio manager before the offer is created.
        WebRtcAudioManager.setStereoOutput(true);
        WebRtcAudioManager.setStereoInput(true);

        // The offer is created last so it includes the data channels and both transceivers added
        // above.
        peerConnection.createOffer(sdpObserverCreation, mediaConstraints);
    }

    public void stopConnection() {
        if (isClosed) {
            return;
        }

        // Set before any teardown so Timer tasks and later calls see the client as closed.
        isClosed = true;

        if (peerConnection != null) {
            // The peer connection is disposed before the factory that created it; the field is not
            // cleared, so it must not be used afterwards.
            peerConnection.dispose();
        }

        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
        }

        if (chatChannelObserver != null) {
            chatChannelObserver.closeChannel();
        }

        if (controlChannelObserver != null) {
            controlChannelObserver.closeChannel();
        }

        if (inputChannelObserver != null) {
            inputChannelObserver.closeChannel();
            // The rumble listener is dropped along with the input channel.
            inputChannelObserver.removeRumbleListener();
        }

        if (messageChannelObserver != null) {
            messageChannelObserver.closeChannel();
        }

        // A SecurityException from Timer.cancel is swallowed so the rest of the teardown still
        // runs.
        if (initializationTimer != null) {
            try {
                initializationTimer.cancel();
            } catch (SecurityException ignored) {
            }
        }

        // Clearing the observers and tracks makes later input, rumble, chat and pause calls find
        // nothing to act on.
        chatChannelObserver = null;
        controlChannelObserver = null;
        inputChannelObserver = null;
        messageChannelObserver = null;
        audioTrack = null;
        videoTrack = null;
        Logger.info("[WebRtc]: stop connection was called, WebRtcClient is closed.");
    }

    /**
     * Passed as a method reference to the surface-based decoder factory; it raises
     * onFirstFrameRendered only while the renderer events listener is still reachable.
     */
    private void notifySimpleRendererEventsListener() {
        RendererCommon.SimpleRendererEvents simpleRendererEvents = simpleRendererEventsListener.get();
        if (simpleRendererEvents == null) return;
        simpleRendererEvents.onFirstFrameRendered();
    }

    /**
     * Every listener event goes through here, on whichever thread raised it (WebRTC callbacks or
     * the Timer thread); nothing is queued if the listener is gone.
     */
    final void notifyWebRtcClientListener(ResultCallback<WebRtcClientListener> consumer) {
        WebRtcClientListener webRtcClientListener = this.webRtcClientListener.get();
        if (webRtcClientListener == null) return;
        consumer.onResult(webRtcClientListener);
    }
}
