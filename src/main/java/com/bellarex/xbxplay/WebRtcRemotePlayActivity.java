package com.bellarex.xbxplay;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bellarex.customgamepad.common.component.GamepadButtonPanel;
import com.bellarex.customgamepad.common.component.VibrateButton;
import com.bellarex.customgamepad.common.mapping.GamepadMappingInput;
import com.bellarex.customgamepad.enumeration.GamepadComponentType;
import com.bellarex.customgamepad.enumeration.InputMode;
import com.bellarex.customgamepad.enumeration.StreamingOrientationType;
import com.bellarex.customgamepad.model.GamepadComponentProfileModel;
import com.bellarex.customgamepad.model.GamepadProfileModel;
import com.bellarex.customgamepad.preference.ActionButtonModel;
import com.bellarex.customgamepad.preference.AnalogStickPreferenceModel;
import com.bellarex.customgamepad.preference.DigitalPadModel;
import com.bellarex.customgamepad.preference.HomeButtonModel;
import com.bellarex.customgamepad.preference.MenuButtonModel;
import com.bellarex.customgamepad.preference.ShoulderButtonModel;
import com.bellarex.customgamepad.preference.TriggerButtonModel;
import com.bellarex.customgamepad.preference.VolumeButtonModel;
import com.bellarex.nativegamepad.UsbService;
import com.bellarex.nativegamepad.UsbServiceConnectionAdapter;
import com.bellarex.xboxremoteplay.gamestreaming.webrtc.WebRtcClient;
import com.bellarex.xboxremoteplay.gamestreaming.webrtc.WebRtcClientListener;
import com.bellarex.xboxremoteplay.gamestreaming.webrtc.custom.StreamingMediaCodecHelper;
import com.bellarex.xbxplay.enumeration.AudioMode;
import com.bellarex.xbxplay.enumeration.Bitrate;
import com.bellarex.xbxplay.enumeration.IntentMsg;
import com.bellarex.xbxplay.enumeration.Resolution;
import com.bellarex.xbxplay.enumeration.VideoFormat;
import com.bellarex.xbxplay.preference.MappingModel;
import com.bellarex.xbxplay.preference.PreferenceManager;

import app.tasks.ResponseCallback;
import app.compat.ApiHelper;
import app.compat.DeviceError;
import app.compat.Callback;
import controller.ControllerInputAdapter;
import app.gamepad.layout.LayoutDesign;
import com.bellarex.xbxplay.enumeration.JoystickType;
import converter.DualSenseMappingConverter;
import net.evdelix.client.ByteUtil;
import app.listeners.DialogDismissListener;
import app.dispatch.ActivityBase;
import app.dispatch.TaskDispatcher;
import gamepad.GamepadContext;
import gamepad.InputDeviceHelper;
import listener.ComponentEventListener;
import listener.ButtonListener;
import listener.DPadListener;
import rumble.RumbleListener;
import listener.StickListener;
import listener.TriggerListener;
import app.logging.Logger;
import mapping.ControllerSession;
import mapping.MappingEntry;
import app.usb.dualshock.AbstractReportDevice;
import app.usb.dualshock.ControllerState;
import app.usb.dualshock.ControllerType;
import panel.ActionButtonsView;
import panel.AnalogStickView;
import panel.DirectionPadView;
import panel.ShoulderButtonView;
import render.FastSurfaceRenderer;
import gamepad.GamepadState;
import app.xbox.tasks.HomePlaySessionTask;
import app.xbox.tasks.XboxHomeClient;
import settings.StreamSettings;
import display.SurfaceFrameRateUtils;
import app.gamepad.util.DimenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

/**
 * The activity is its own listener for every source it serves: WebRTC client events, input-device
 * hotplug, each on-screen control (buttons, triggers, sticks, d-pad), rumble requests, native USB
 * controller callbacks and the video surface. Because these callbacks all edit the same
 * inputReport and pressed-code sets, changes to any handler must keep the bit-toggling rules
 * described on onDirectionChanged and onButtonDown consistent.
 */
public class WebRtcRemotePlayActivity extends ActivityBase implements WebRtcClientListener, InputManager.InputDeviceListener,
        ButtonListener, TriggerListener, StickListener, DPadListener, RumbleListener, Callback,
        ComponentEventListener, SurfaceHolder.Callback {
    public static final int UNUSED_CODE;
    /**
     * Radius in normalized axis units below which the main stick counts as centered. onCreate sets
     * it to the dead-zone factor from preferences × 0.5 × 0.07, so a factor of 2 gives 0.07. The
     * motion handlers compare it with sqrt(x² + y²) of the centered axis values.
     */
    public float mainStickDeadZone;
    public SurfaceView surfaceView;
    /**
     * Radius for the second stick, derived the same way as mainStickDeadZone from the second
     * stick's preference model. It is also applied to the trigger-free DualSense offset path in
     * both motion handlers.
     */
    public float secondStickDeadZone;
    /**
     * Created in onCreate with one of two constructors, depending on which renderer was chosen. It
     * is started only from initialLayoutListener, paused in onStop, resumed in onResume while no
     * pauseDialog exists, and stopped on both exit paths and in onDestroy.
     */
    public WebRtcClient webRtcClient;
    public StreamSettings streamingSettings;
    /**
     * Created in onCreate and cancelled and purged in onDestroy, so any task scheduled on it ends
     * with the activity.
     */
    public Timer timer;
    /**
     * True only on non-TV devices whose vibration-sensor preference is enabled. The phone vibrator
     * field is fetched only in that case, and rumble falls back to it only when no native session
     * and no vibrating gamepad exist.
     */
    public boolean emulateVibrationSensor;
    public int keepAliveFailureCount;
    public Vibrator vibrator;
    /**
     * Active button mappings. They hold either the globally selected profile (useProfileMappings)
     * or, in the dispatch methods, the profile of the device whose event is being handled, swapped
     * in per event from profileButtonMappings.
     */
    public List<MappingEntry> gamepadMappings;
    /**
     * Active d-pad mapping used by handleMappedMotionEvent to remap the hat direction, swapped per
     * device in the same way as gamepadMappings.
     */
    public Map<GamepadMappingInput, Integer> dPadMappings;
    /**
     * Active joystick mapping. Its values give the signs, and the possible stick swap, applied in
     * handleMappedMotionEvent. dispatchKeyEvent does not swap this map, only the motion path does.
     */
    public Map<GamepadMappingInput, Integer> joystickMappings;
    /**
     * Mapped d-pad inputs currently held, in press order. On a release the first remaining entry
     * and the whole set go to getMappedDpadDirection to choose the direction that stays active.
     */
    public LinkedHashSet<GamepadMappingInput> pressedMappedInputs;
    public XboxHomeClient sessionService;
    public Toast toast;
    /**
     * High-performance Wi-Fi lock taken in onCreate when the Wi-Fi performance preference is on.
     * It is not reference counted, so the single release in onDestroy frees it however often
     * acquire ran.
     */
    public WifiManager.WifiLock wifiLock;
    /**
     * Second, low-latency lock, created only on API 29 and later and released alongside wifiLock
     * in onDestroy.
     */
    public WifiManager.WifiLock lowLatencyWifiLock;
    /**
     * Set in onCreate from the UI mode or the IS_TV_DEVICE extra. When true it disables the
     * on-screen controls, the orientation handling and phone-vibrator emulation.
     */
    public boolean isTvDevice;
    /**
     * Connection parameters read from the intent extras. onCreate finishes the activity if any of
     * the four is empty. They are later handed to HomePlaySessionTask, and baseUri and gsToken are
     * also used for the pending message in onDestroy.
     */
    public String gsToken;
    public String baseUri;
    /**
     * Edge state for the left trigger axis when a profile maps it to a non-trigger button:
     * handleMappedMotionEvent sends a down when the axis reaches 0.75 and an up when it drops
     * below.
     */
    public boolean leftStickPressed;
    public String playPath;
    /**
     * Same edge state for the right trigger axis in handleMappedMotionEvent.
     */
    public boolean rightStickPressed;
    public String serverId;
    public RelativeLayout rootLayout;
    public RelativeLayout overlayLayout;
    public RelativeLayout controlsLayout;
    public GamepadButtonPanel gamepadButtonPanel;
    public AlertDialog gamepadHintDialog;
    /**
     * Root width captured just before a rotation. orientationLayoutListener waits until the root
     * differs from both saved dimensions before it rebuilds the controls.
     */
    public int savedLayoutWidth;
    public AlertDialog exitDialog;
    /**
     * Root height captured with savedLayoutWidth for the same rotation check.
     */
    public int savedLayoutHeight;
    public AlertDialog secondaryDialog;
    /**
     * Set by applyLandscapeLayout. Both layout listeners call applyLandscapeLayout only when it is
     * already true, so the controls are rebuilt after a rotation only once the layout has been
     * requested.
     */
    public boolean landscapeLayoutRequested;
    /**
     * While non-null, onResume does not call webRtcClient.resumeConnection. onPause dismisses it
     * with the other dialogs.
     */
    public AlertDialog pauseDialog;
    public volatile boolean stopping;
    public ToggleButton microphoneToggle;
    /**
     * Registered in onResume for headset plug broadcasts and unregistered in onStop.
     */
    public HeadsetPlugReceiver headsetReceiver;
    /**
     * Runnable (action 5) posted by scheduleAutoHide 10 s after the last touch release.
     */
    public RemotePlayActionRunnable hideButtonsRunnable;
    /**
     * Preference that enables the landscape touch overlay. With it off, landscape hides the
     * overlay and panel completely.
     */
    public boolean showRemoteGamepadLayout;
    /**
     * Gates scheduleAutoHide and cancelAutoHide. With it off, the overlay stays visible after
     * touches.
     */
    public boolean autoHideButtons;
    public PreferenceManager preferenceManager;
    public InputManager inputManager;
    public com.bellarex.customgamepad.preference.PreferenceManager customPreferenceManager;
    /**
     * When true, back must be pressed twice to leave; when false, back shows a confirmation
     * dialog.
     */
    public boolean stopWithDoubleClick;
    /**
     * System.nanoTime at onCreate. onDestroy uses it to count only sessions that lasted at least
     * three minutes.
     */
    public long startTimeNanos;
    /**
     * Thread stopped on every exit path by clearing audioThreadRunning and interrupting it. A
     * SecurityException from interrupt is ignored there.
     */
    public Thread streamThread;
    public boolean audioThreadRunning;
    /**
     * Bounded to 100 entries in onCreate. Every change to the button word is offered as a Short
     * snapshot. offer returns false instead of blocking when the queue is full, so input handlers
     * on the UI thread are not stalled and excess snapshots are dropped.
     */
    public ArrayBlockingQueue reportQueue;
    /**
     * D-pad codes whose bits onDirectionChanged has set in inputReport.buttons. They must stay in step
     * with that word, because releases toggle the bits with XOR.
     */
    public LinkedHashSet<Integer> pressedCodes;
    /**
     * Android d-pad key codes held on a physical gamepad (dispatchKeyEvent). onEvent also uses it
     * to track the d-pad group of native USB controllers, and the hat-centered path of the motion
     * handlers clears it.
     */
    public LinkedHashSet<Integer> pressedButtonCodes;
    /**
     * A non-empty value is sent in onDestroy on a new thread together with baseUri and gsToken,
     * and then reset to empty.
     */
    public String pendingGamepadMessage = "";
    /**
     * True when surfaceView is a SurfaceViewRenderer. It guards the casts in applyScalingType and
     * onDestroy and skips the FastSurfaceRenderer sizing at the end of onCreate.
     */
    public boolean useFallbackSurface = false;
    /**
     * ICE candidates reported by the client. onIceCandidatesRemoved removes entries that are equal
     * to the removed ones.
     */
    public final ArrayList iceCandidates = new ArrayList<>();
    /**
     * Volatile because it may be written off the UI thread. dispatchTouchEvent moves the floating
     * sticks only while it is true.
     */
    public volatile boolean connected = false;
    public volatile int pendingValue = 0;
    /**
     * First back press in double-click mode sets it, and the next onBackPressed while it is set
     * ends the session. exitRunnable is posted 2000 ms after the first press.
     */
    public boolean exitRequested = false;
    /**
     * Set to null on each exit path after exitRunnable is removed, so later exit paths skip the
     * removal.
     */
    public Handler handler = new Handler();
    /**
     * Stick created with manual=true for the landscape overlay. dispatchTouchEvent recenters it
     * under touches on the left half of the screen.
     */
    public AnalogStickView leftFloatingStick = null;
    /**
     * Right-half counterpart of leftFloatingStick.
     */
    public AnalogStickView rightFloatingStick = null;
    /**
     * Screen areas where a touch must not move a floating stick. dispatchTouchEvent builds them
     * only while the list is empty, so they reflect the overlay as it was at the first qualifying
     * touch.
     */
    public final ArrayList touchExcludedRects = new ArrayList<>();
    /**
     * Area of the open button panel, computed alongside touchExcludedRects. Touches inside it do
     * not move a stick while the panel is open.
     */
    public Rect panelRect = new Rect();
    public boolean relativeStickPosition = false;
    public final Handler autoHideHandler = new Handler();
    /**
     * Gamepad contexts keyed by InputDevice id. refreshInputDevices and onInputDeviceAdded add to
     * it, onInputDeviceChanged replaces entries and onInputDeviceRemoved deletes them.
     */
    public final SparseArray<GamepadContext> gamepads = new SparseArray<>();
    /**
     * Single report shared by all input paths. Buttons live in a 16-bit word and sticks and
     * triggers in int fields; only the button word is mirrored into reportQueue.
     */
    public final GamepadState inputReport = new GamepadState();
    /**
     * Last main-stick values written by the motion handlers. Repeated identical events skip
     * setJoystickAxes. These fields are shared across devices.
     */
    public int lastMainX = 0;
    public int lastMainY = 0;
    /**
     * Last second-stick values, used the same way as lastMainX and lastMainY.
     */
    public int lastRawX = 0;
    public int lastRawY = 0;
    /**
     * Last hat direction from the motion handlers. 4 is the value both handlers treat as centered,
     * so the initial value means no d-pad press is pending.
     */
    public int lastHat = 4;
    /**
     * True on API 29 and later and passed to translateKeyCode along with chromeOsDevice.
     */
    public boolean useSdk29Browser = false;
    public boolean chromeOsDevice = false;
    /**
     * Native USB controller sessions keyed by AbstractReportDevice id. Each session keeps its own
     * previous state and button word for onEvent.
     */
    public final SparseArray<ControllerSession> nativeSessions = new SparseArray<>();
    /**
     * Descriptors whose per-device profile was loaded in onCreate. Their presence switches the
     * dispatch methods to the mapped handlers for that device.
     */
    public final HashSet loadedProfileKeys = new HashSet<>();
    /**
     * Per-descriptor MappingEntry lists, with the d-pad and joystick maps below, filled in
     * onCreate only when no global profile is selected.
     */
    public final HashMap profileButtonMappings = new HashMap<>();
    public final HashMap profileDPadMappings = new HashMap<>();
    public final HashMap profileJoystickMappings = new HashMap<>();
    /**
     * Codes currently held in mapped mode. handleMappedKeyEvent adds a code after handling the
     * press and removes it after handling the release, and releaseMappedButton removes both codes
     * of a finished combo.
     */
    public final HashSet activeComboCodes = new HashSet<>();
    /**
     * Partner codes whose single-key mapping was already released when a combo took over. This
     * keeps pressMappedButton from releasing that mapping twice, and handleMappedKeyEvent clears
     * the code on key up.
     */
    public final HashSet comboSuppressedCodes = new HashSet<>();
    /**
     * Scratch list refilled by each filterMatchingMappings call. Callers must read it before the
     * next call, since handleMappedMotionEvent reuses it for both trigger lookups.
     */
    public final ArrayList matchingMappings = new ArrayList<>();
    /**
     * Scratch list of entries containing a combo partner, rebuilt in pressMappedButton.
     */
    public final ArrayList partnerMappings = new ArrayList<>();
    /**
     * True when a global profile with button mappings was loaded in onCreate. Every gamepad then
     * uses that profile and the per-descriptor profiles are not consulted.
     */
    public boolean useProfileMappings = false;
    /**
     * Set by onReset. While true, onUserLeaveHint does not enter picture-in-picture.
     */
    public boolean pendingDisconnect = false;
    /**
     * Reflects the USB service connection state as reported by the connection callbacks.
     */
    public boolean nativeServiceBound = false;
    /**
     * Records that onCreate called bindService, which is what onDestroy checks before unbinding.
     */
    private boolean nativeServiceBindRequested = false;
    /**
     * Connection to UsbService used in native gamepad mode. On connect it attaches this activity
     * to the binder with the light-bar colour from preferences, or with a fixed value when no
     * PreferenceManager instance exists.
     */
    public final UsbServiceConnectionAdapter nativeServiceConnection = new UsbServiceConnectionAdapter() {
        @Override
        public final void onBinderConnected(UsbService.UsbServiceBinder binder) {
            WebRtcRemotePlayActivity activity = WebRtcRemotePlayActivity.this;
            activity.nativeServiceBound = true;
            PreferenceManager instance = PreferenceManager.getInstance(activity);
            if (instance == null) {
                Logger.warn("Preference manager not found disable haptic feedback by default");
                binder.attach(activity, -16751105);
            } else {
                binder.attach(activity, instance.remotePreferenceModel.getNativeGamepadLighBarColor());
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            WebRtcRemotePlayActivity.this.nativeServiceBound = false;
        }
    };
    public boolean sessionPaused = false;
    public final Object stateLock = new Object();
    /**
     * True only on API 26+ with the picture-in-picture system feature and the PiP preference
     * enabled. It gates onUserLeaveHint and the finishAndRemoveTask call in onStop.
     */
    public boolean pipSupported = false;
    /**
     * Kept in step by onPictureInPictureModeChanged. While set, onConfigurationChanged skips
     * relayout.
     */
    public boolean inPictureInPicture = false;
    /**
     * Kept in step by both onMultiWindowModeChanged overloads. It blocks touch-driven overlay
     * changes and the layout builders.
     */
    public boolean inMultiWindow = false;
    /**
     * Set when applyLandscapeLayout builds the overlay. While set, the overlay is not built again
     * and onConfigurationChanged does not arm orientationLayoutListener for landscape.
     */
    public boolean landscapeLayoutActive = false;
    /**
     * Portrait counterpart of landscapeLayoutActive.
     */
    public boolean portraitLayoutActive = false;
    /**
     * One-shot listener that defers setup until the views have real sizes. It removes itself
     * first, so later layout passes do not restart the connection. On non-TV devices it applies
     * scaling and the orientation layout; if reading the configuration throws, 2 (landscape) is
     * used. The connection is started only after this setup, so the video never starts before the
     * controls are placed.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener initialLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            WebRtcRemotePlayActivity activity = WebRtcRemotePlayActivity.this;
            activity.overlayLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            if (!activity.isTvDevice) {
                int layoutOrientation = 2;
                int scalingOrientation = 2;
                try {
                    scalingOrientation = activity.getResources().getConfiguration().orientation;
                } catch (Exception ignored) {
                }
                activity.applyScalingType(scalingOrientation);
                if (activity.landscapeLayoutRequested) {
                    activity.applyLandscapeLayout();
                }
                try {
                    layoutOrientation = activity.getResources().getConfiguration().orientation;
                } catch (Exception ignored) {
                }
                activity.applyOrientationLayout(layoutOrientation);
            }
            activity.webRtcClient.startConnection();
        }
    };
    /**
     * Armed by onConfigurationChanged before a rotation lays out. Only when the root's height and
     * width both differ from the saved values (for example 1080×2340 becoming 2340×1080) does it
     * remove itself and rebuild the controls for the new orientation. Passes where only one
     * dimension has changed are ignored.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener orientationLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            WebRtcRemotePlayActivity activity = WebRtcRemotePlayActivity.this;
            if (activity.rootLayout.getHeight() != activity.savedLayoutHeight
                    && activity.rootLayout.getWidth() != activity.savedLayoutWidth) {
                activity.overlayLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!activity.isTvDevice && activity.landscapeLayoutRequested) {
                    activity.applyLandscapeLayout();
                }
            }
        }
    };
    /**
     * Posted by onBackPressed 2000 ms after the first press of a double-click exit, and removed
     * from handler on every exit path.
     */
    public final RemotePlayActionRunnable exitRunnable = new RemotePlayActionRunnable(this, 6);
    /**
     * Listener passed only to the FastSurfaceRenderer variant of WebRtcClient.
     */
    public final FirstFrameListener webRtcListener = new FirstFrameListener(this);

    static {
        UNUSED_CODE = 0;
    }

    /**
     * Exit action for the close dialog. It performs the same shutdown as a second back press, then
     * calls superOnBackPressed rather than activity.onBackPressed, because the overridden method
     * would only show the confirmation dialog or start a double-click again.
     */
    public static void closeStreamingSession(WebRtcRemotePlayActivity activity, DialogInterface dialogInterface) {
        Logger.info("User requested close streaming session");
        WebRtcClient webRtcClient = activity.webRtcClient;
        if (webRtcClient != null) {
            webRtcClient.stopConnection();
        }
        Thread thread = activity.streamThread;
        if (thread != null) {
            activity.audioThreadRunning = false;
            try {
                thread.interrupt();
            } catch (SecurityException ignored) {
            }
        }
        Handler handler = activity.handler;
        if (handler != null) {
            handler.removeCallbacks(activity.exitRunnable);
            activity.handler = null;
        }
        activity.superOnBackPressed();
        dialogInterface.cancel();
    }

    /**
     * True when the actual rate is between expectedRefreshRate and 3 Hz above it. For 60 this
     * accepts 60 to 63, so 62.0 passes and 59.94 fails.
     */
    public static boolean matchesRefreshRate(int expectedRefreshRate, float actualRefreshRate) {
        return actualRefreshRate >= expectedRefreshRate && actualRefreshRate <= expectedRefreshRate + 3;
    }

    /**
     * True when the rate is at least targetFps and its rounded value is within 3 of a multiple of
     * targetFps. With 60: 120 gives 0 and passes, 61.5 rounds to 62, gives 2 and passes, and 90
     * gives 30 and fails.
     */
    public static boolean matchesRefreshRateDivisor(int targetFps, float actualRefreshRate) {
        return actualRefreshRate >= targetFps && Math.round(actualRefreshRate) % targetFps <= 3;
    }

    /**
     * Fades the splash view over 500 ms and removes it in the end action. If starting the
     * animation throws, removeSplashView runs at once so the splash cannot stay over the video.
     */
    public final void fadeOutSplash() {
        View splashView = findViewById(2131296727);
        if (splashView != null) {
            ViewParent splashParent = splashView.getParent();
            try {
                splashView.animate().alpha(0.0F).setDuration(500L)
                        .withEndAction(new androidx.emoji2.text.ValuesActionRunnable(6, this, splashView, splashParent));
            } catch (Exception e) {
                removeSplashView(splashParent, splashView);
            }
        }
    }

    @Override
    public final void addCallback2(AbstractReportDevice deviceReport) {
        int deviceId = deviceReport.id;
        ControllerInputAdapter adapter = new ControllerInputAdapter(deviceReport, new ControllerState(ControllerType.XBOX));
        nativeSessions.put(deviceId, new ControllerSession(adapter));
        startAudioThread();
    }

    /**
     * Starts a daemon thread for RemotePlayActionRunnable action 0 unless the audio mode is
     * STANDARD. The daemon flag keeps the thread from holding the process open, and each call
     * starts a new thread.
     */
    public final void startAudioThread() {
        if (!Objects.equals(preferenceManager.remotePreferenceModel.getAudioMode(), AudioMode.STANDARD)) {
            Thread thread = new Thread(new RemotePlayActionRunnable(this, 0));
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Only the SurfaceViewRenderer path uses scaling types. Portrait always fits the whole frame,
     * while landscape follows the video-format preference: fit, balanced for STRETCHED, or fill
     * for ZOOMED.
     */
    public final void applyScalingType(int orientation) {
        if (!useFallbackSurface) {
            return;
        }
        if (orientation == 1) {
            ((SurfaceViewRenderer) surfaceView).setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            return;
        }
        VideoFormat videoFormat = preferenceManager.remotePreferenceModel.getVideoFormat();
        switch (videoFormat) {
            case KEEP_ASPECT_RATIO:
                ((SurfaceViewRenderer) surfaceView).setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                break;
            case STRETCHED:
                ((SurfaceViewRenderer) surfaceView).setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                break;
            case ZOOMED:
                ((SurfaceViewRenderer) surfaceView).setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onButtonPressed(int button) {
        GamepadState state = this.inputReport;
        short value = state.buttons = (short) (button | state.buttons);
        reportQueue.offer(Short.valueOf(value));
    }

    /**
     * Clears every pending message on autoHideHandler before posting, so each touch release
     * restarts the 10-second countdown instead of stacking several hides.
     */
    public final void scheduleAutoHide() {
        try {
            if (autoHideButtons) {
                autoHideHandler.removeCallbacksAndMessages(null);
                autoHideHandler.postDelayed(hideButtonsRunnable, 10000L);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shown only when the hint preference is on and no gamepad has been detected. The message text
     * depends on whether the device reports USB host support.
     */
    public final void showGamepadHintDialog() {
        if (isFinishing()) {
            return;
        }
        if (preferenceManager.applicationInfoModel.getShowGamepadHint() && gamepads.size() == 0) {
            String gamepadTypeHint;
            if (getPackageManager().hasSystemFeature("android.hardware.usb.host")) {
                gamepadTypeHint = getResources().getString(2131886230);
                Logger.info("Device supports USB OTG");
            } else {
                gamepadTypeHint = getResources().getString(2131886231);
                Logger.info("Device does not support USB OTG");
            }
            String okMsg = getString(2131886399);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(2131886232));
            builder.setMessage(gamepadTypeHint).setCancelable(false).setPositiveButton(okMsg, new RemotePlayDialogClickListener(this, 2))
                    .setNegativeButton(getString(2131886401), new DialogDismissListener(13));
            gamepadHintDialog = builder.create();
            gamepadHintDialog.show();
        }
    }

    // Directions 0-3 are up, right, down, left; 4-7 the diagonals in between.
    @Override
    public final void onDirectionChanged(int direction) {
        // Each case first sets the bits of the new direction, then XORs off any other held bits,
        // and queues a snapshot after every single change. Example: with up held (0x100),
        // direction 1 ORs 0x800 and queues 0x900, then XORs 0x100 and queues 0x800. A direction
        // that is already held adds nothing.
        Integer down = 512;
        Integer right = 2048;
        Integer left = 1024;
        Integer up = 256;
        GamepadState state = this.inputReport;
        switch (direction) {
            case 0:
                if (!pressedCodes.contains(up)) {
                    state.buttons |= 0x100;
                    pressedCodes.add(up);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedCodes.contains(left)) {
                    state.buttons ^= 0x400;
                    pressedCodes.remove(left);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedCodes.contains(right)) {
                    state.buttons ^= 0x800;
                    pressedCodes.remove(right);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedCodes.contains(down)) {
                    state.buttons ^= 0x200;
                    pressedCodes.remove(down);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                break;
            case 1:
                if (!pressedCodes.contains(right)) {
                    state.buttons |= 0x800;
                    pressedCodes.add(right);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedCodes.contains(up)) {
                    state.buttons ^= 0x100;
                    pressedCodes.remove(up);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedCodes.contains(left)) {
                    state.buttons ^= 0x400;
                    pressedCodes.remove(left);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedCodes.contains(down)) {
                    state.buttons ^= 0x200;
                    pressedCodes.remove(down);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                break;
            case 2:
                if (!pressedCodes.contains(down)) {
                    state.buttons |= 0x200;
                    pressedCodes.add(down);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedCodes.contains(up)) {
                    state.buttons ^= 0x100;
                    pressedCodes.remove(up);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedCodes.contains(left)) {
                    state.buttons ^= 0x400;
                    pressedCodes.remove(left);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedCodes.contains(right)) {
                    state.buttons ^= 0x800;
                    pressedCodes.remove(right);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                break;
            case 3:
                if (!pressedCodes.contains(left)) {
                    state.buttons |= 0x400;
                    pressedCodes.add(left);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedCodes.contains(up)) {
                    state.buttons ^= 0x100;
                    pressedCodes.remove(up);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedCodes.contains(right)) {
                    state.buttons ^= 0x800;
                    pressedCodes.remove(right);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedCodes.contains(down)) {
                    state.buttons ^= 0x200;
                    pressedCodes.remove(down);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                break;
            // Diagonal cases hold two bits at once: 4 is up+right, 5 is down+right, 6 is down+left
            // and 7 is up+left. Only the two remaining directions are cleared.
            case 4:
                if (!pressedCodes.contains(up)) {
                    state.buttons |= 0x100;
                    pressedCodes.add(up);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (!pressedCodes.contains(right)) {
                    state.buttons |= 0x800;
                    pressedCodes.add(right);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedCodes.contains(left)) {
                    state.buttons ^= 0x400;
                    pressedCodes.remove(left);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedCodes.contains(down)) {
                    state.buttons ^= 0x200;
                    pressedCodes.remove(down);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                break;
            case 5:
                if (!pressedCodes.contains(down)) {
                    state.buttons |= 0x200;
                    pressedCodes.add(down);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (!pressedCodes.contains(right)) {
                    state.buttons |= 0x800;
                    pressedCodes.add(right);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedCodes.contains(up)) {
                    state.buttons ^= 0x100;
                    pressedCodes.remove(up);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedCodes.contains(left)) {
                    state.buttons ^= 0x400;
                    pressedCodes.remove(left);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                break;
            case 6:
                if (!pressedCodes.contains(down)) {
                    state.buttons |= 0x200;
                    pressedCodes.add(down);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (!pressedCodes.contains(left)) {
                    state.buttons |= 0x400;
                    pressedCodes.add(left);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedCodes.contains(up)) {
                    state.buttons ^= 0x100;
                    pressedCodes.remove(up);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedCodes.contains(right)) {
                    state.buttons ^= 0x800;
                    pressedCodes.remove(right);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                break;
            case 7:
                if (!pressedCodes.contains(up)) {
                    state.buttons |= 0x100;
                    pressedCodes.add(up);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (!pressedCodes.contains(left)) {
                    state.buttons |= 0x400;
                    pressedCodes.add(left);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedCodes.contains(right)) {
                    state.buttons ^= 0x800;
                    pressedCodes.remove(right);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedCodes.contains(down)) {
                    state.buttons ^= 0x200;
                    pressedCodes.remove(down);
                    reportQueue.offer(Short.valueOf(state.buttons));
                }
                break;
            default:
                // Values outside 0 to 7 leave the word and queue untouched.
                break;
        }
    }

    @Override
    public final void onTriggerRelease(int trigger) {
        GamepadState state = this.inputReport;
        if (trigger != 4096 && trigger != 8192) {
            if (trigger == 65536) {
                state.leftTrigger = 0;
            } else {
                state.rightTrigger = 0;
            }
        } else {
            short value = state.buttons = (short) (trigger ^ state.buttons);
            reportQueue.offer(Short.valueOf(value));
        }
    }

    @Override
    public final void removeCallback(AbstractReportDevice usbDevice) {
        int deviceId = usbDevice.id;
        nativeSessions.remove(deviceId);
    }

    @Override
    public final void onEvent(int deviceId, ControllerState controllerState) {
        ControllerSession session = nativeSessions.get(deviceId);
        if (session != null) {
            ControllerState previousState = (ControllerState) session.adapter.state;
            ControllerState.StickState previousSticks = previousState.sticks;
            ControllerState.StickState currentSticks = controllerState.sticks;
            float mainX = currentSticks.leftX;
            float mainY = currentSticks.leftY;
            float previousMainX = previousSticks.leftX;
            float previousMainY = previousSticks.leftY;
            int mainXValue = (int) (mainX * 32767.0F);
            int mainYValue = (int) (mainY * 32767.0F) * -1;
            if (Math.abs(previousMainX - mainX) >= 0.01F || Math.abs(previousMainY - mainY) >= 0.01F) {
                setJoystickAxes(JoystickType.MAIN_JOYSTICK, mainXValue, mainYValue);
            }
            float secondX = currentSticks.rightX;
            float secondY = currentSticks.rightY;
            float previousSecondX = previousSticks.rightX;
            float previousSecondY = previousSticks.rightY;
            int secondXValue = (int) (secondX * 32767.0F);
            int secondYValue = (int) (32767.0F * secondY) * -1;
            if (Math.abs(previousSecondX - secondX) >= 0.01F || Math.abs(previousSecondY - secondY) >= 0.01F) {
                setJoystickAxes(JoystickType.SECOND_JOYSTICK, secondXValue, secondYValue);
            }
            // Only keys present in the current array are visited. A changed key sets its bit with
            // OR when pressed and clears it with XOR when released, which relies on the bit having
            // been set by an earlier press.
            SparseBooleanArray pressedButtons = controllerState.buttons.clone();
            SparseBooleanArray previousPressedButtons = previousState.buttons.clone();
            short buttonFlags = session.buttons;
            for (int i = 0; i < pressedButtons.size(); i++) {
                int buttonMask = pressedButtons.keyAt(i);
                boolean pressed = pressedButtons.get(buttonMask);
                if (pressed != previousPressedButtons.get(buttonMask)) {
                    buttonFlags = (short) (pressed ? buttonFlags | buttonMask : buttonFlags ^ buttonMask);
                }
            }
            ControllerState.ButtonAction buttonGroupAction = controllerState.dpad;
            // The d-pad group is tracked through pressedButtonCodes with the same eight-direction
            // rules as onDirectionChanged. It edits only the local word and queues no intermediate
            // snapshots.
            if (buttonGroupAction != previousState.dpad) {
                if (buttonGroupAction == ControllerState.ButtonAction.RELEASED) {
                    if (pressedButtonCodes.contains(256)) {
                        buttonFlags ^= 0x100;
                    }
                    if (pressedButtonCodes.contains(1024)) {
                        buttonFlags ^= 0x400;
                    }
                    if (pressedButtonCodes.contains(2048)) {
                        buttonFlags ^= 0x800;
                    }
                    if (pressedButtonCodes.contains(512)) {
                        buttonFlags ^= 0x200;
                    }
                    pressedButtonCodes.clear();
                } else {
                    // The ordinal is handled with the same eight cases as onDirectionChanged, 0 to
                    // 3 for the cardinal directions and 4 to 7 for the diagonals.
                    int ordinal = buttonGroupAction.ordinal();
                    Integer down = 512;
                    Integer right = 2048;
                    Integer left = 1024;
                    Integer up = 256;
                    switch (ordinal) {
                        case 0:
                            if (!pressedButtonCodes.contains(up)) {
                                buttonFlags |= 0x100;
                                pressedButtonCodes.add(up);
                            }
                            if (pressedButtonCodes.contains(left)) {
                                buttonFlags ^= 0x400;
                                pressedButtonCodes.remove(left);
                            }
                            if (pressedButtonCodes.contains(right)) {
                                pressedButtonCodes.remove(right);
                                buttonFlags ^= 0x800;
                            }
                            if (pressedButtonCodes.contains(down)) {
                                buttonFlags ^= 0x200;
                                pressedButtonCodes.remove(down);
                            }
                            break;
                        case 1:
                            if (!pressedButtonCodes.contains(right)) {
                                buttonFlags |= 0x800;
                                pressedButtonCodes.add(right);
                            }
                            if (pressedButtonCodes.contains(up)) {
                                buttonFlags ^= 0x100;
                                pressedButtonCodes.remove(up);
                            }
                            if (pressedButtonCodes.contains(left)) {
                                pressedButtonCodes.remove(left);
                                buttonFlags ^= 0x400;
                            }
                            if (pressedButtonCodes.contains(down)) {
                                buttonFlags ^= 0x200;
                                pressedButtonCodes.remove(down);
                            }
                            break;
                        case 2:
                            if (!pressedButtonCodes.contains(down)) {
                                buttonFlags |= 0x200;
                                pressedButtonCodes.add(down);
                            }
                            if (pressedButtonCodes.contains(up)) {
                                buttonFlags ^= 0x100;
                                pressedButtonCodes.remove(up);
                            }
                            if (pressedButtonCodes.contains(left)) {
                                pressedButtonCodes.remove(left);
                                buttonFlags ^= 0x400;
                            }
                            if (pressedButtonCodes.contains(right)) {
                                buttonFlags ^= 0x800;
                                pressedButtonCodes.remove(right);
                            }
                            break;
                        case 3:
                            if (!pressedButtonCodes.contains(left)) {
                                buttonFlags |= 0x400;
                                pressedButtonCodes.add(left);
                            }
                            if (pressedButtonCodes.contains(up)) {
                                buttonFlags ^= 0x100;
                                pressedButtonCodes.remove(up);
                            }
                            if (pressedButtonCodes.contains(right)) {
                                pressedButtonCodes.remove(right);
                                buttonFlags ^= 0x800;
                            }
                            if (pressedButtonCodes.contains(down)) {
                                buttonFlags ^= 0x200;
                                pressedButtonCodes.remove(down);
                            }
                            break;
                        case 4:
                            if (!pressedButtonCodes.contains(up)) {
                                buttonFlags |= 0x100;
                                pressedButtonCodes.add(up);
                            }
                            if (!pressedButtonCodes.contains(right)) {
                                buttonFlags |= 0x800;
                                pressedButtonCodes.add(right);
                            }
                            if (pressedButtonCodes.contains(left)) {
                                pressedButtonCodes.remove(left);
                                buttonFlags ^= 0x400;
                            }
                            if (pressedButtonCodes.contains(down)) {
                                buttonFlags ^= 0x200;
                                pressedButtonCodes.remove(down);
                            }
                            break;
                        case 5:
                            if (!pressedButtonCodes.contains(down)) {
                                buttonFlags |= 0x200;
                                pressedButtonCodes.add(down);
                            }
                            if (!pressedButtonCodes.contains(right)) {
                                buttonFlags |= 0x800;
                                pressedButtonCodes.add(right);
                            }
                            if (pressedButtonCodes.contains(up)) {
                                pressedButtonCodes.remove(up);
                                buttonFlags ^= 0x100;
                            }
                            if (pressedButtonCodes.contains(left)) {
                                buttonFlags ^= 0x400;
                                pressedButtonCodes.remove(left);
                            }
                            break;
                        case 6:
                            if (!pressedButtonCodes.contains(down)) {
                                buttonFlags |= 0x200;
                                pressedButtonCodes.add(down);
                            }
                            if (!pressedButtonCodes.contains(left)) {
                                buttonFlags |= 0x400;
                                pressedButtonCodes.add(left);
                            }
                            if (pressedButtonCodes.contains(up)) {
                                pressedButtonCodes.remove(up);
                                buttonFlags ^= 0x100;
                            }
                            if (pressedButtonCodes.contains(right)) {
                                buttonFlags ^= 0x800;
                                pressedButtonCodes.remove(right);
                            }
                            break;
                        case 7:
                            if (!pressedButtonCodes.contains(up)) {
                                buttonFlags |= 0x100;
                                pressedButtonCodes.add(up);
                            }
                            if (!pressedButtonCodes.contains(left)) {
                                buttonFlags |= 0x400;
                                pressedButtonCodes.add(left);
                            }
                            if (pressedButtonCodes.contains(right)) {
                                pressedButtonCodes.remove(right);
                                buttonFlags ^= 0x800;
                            }
                            if (pressedButtonCodes.contains(down)) {
                                buttonFlags ^= 0x200;
                                pressedButtonCodes.remove(down);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Queues only when the word changed. Each session has its own word, so the snapshots
            // of two native controllers do not mix their bits.
            if (session.buttons != buttonFlags) {
                reportQueue.offer(Short.valueOf(buttonFlags));
                session.buttons = buttonFlags;
            }
            ControllerState.TriggerState triggers = controllerState.triggers;
            // Triggers are scaled from 0..1 to 0..65535 (0.5 gives 32767) and written on every
            // event, unlike the sticks.
            int leftTriggerValue = (int) (triggers.left * 65535.0F);
            GamepadState state = this.inputReport;
            state.leftTrigger = leftTriggerValue;
            state.rightTrigger = (int) (triggers.right * 65535.0F);
            previousState.copyFrom(controllerState);
        }
    }

    @Override
    public final void onDirectionReleased() {
        boolean upPressed = pressedCodes.contains(256);
        GamepadState state = this.inputReport;
        if (upPressed) {
            short value = state.buttons ^= 0x100;
            reportQueue.offer(Short.valueOf(value));
        }
        if (pressedCodes.contains(1024)) {
            short value = state.buttons ^= 0x400;
            reportQueue.offer(Short.valueOf(value));
        }
        if (pressedCodes.contains(2048)) {
            short value = state.buttons ^= 0x800;
            reportQueue.offer(Short.valueOf(value));
        }
        if (pressedCodes.contains(512)) {
            short value = state.buttons ^= 0x200;
            reportQueue.offer(Short.valueOf(value));
        }
        reportQueue.offer(Short.valueOf(state.buttons));
        pressedCodes.clear();
    }

    @Override
    public final void onButtonReleased(int button) {
        GamepadState state = this.inputReport;
        short value = state.buttons = (short) (button ^ state.buttons);
        reportQueue.offer(Short.valueOf(value));
    }

    /**
     * Clears every pending auto-hide so the overlay stays visible while a finger is down.
     */
    public final void cancelAutoHide() {
        try {
            if (autoHideButtons) {
                autoHideHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent event) {
        if ((event.getSource() & 0x1000010) == 16777232 && event.getAction() == 2) {
            GamepadContext ctx = gamepads.get(event.getDeviceId());
            if (ctx != null) {
                if (useProfileMappings) {
                    handleMappedMotionEvent(ctx, event);
                } else {
                    HashSet profileKeys = loadedProfileKeys;
                    String descriptor = ctx.descriptor;
                    if (profileKeys.contains(descriptor)) {
                        // Loads this device's profile into the active fields before the mapped
                        // handler reads them. The fields keep these values until another device's
                        // event swaps them.
                        gamepadMappings = (List) profileButtonMappings.get(descriptor);
                        dPadMappings = (Map) profileDPadMappings.get(descriptor);
                        joystickMappings = (Map) profileJoystickMappings.get(descriptor);
                        handleMappedMotionEvent(ctx, event);
                    } else {
                        // lastHat is shared, so hat changes from two gamepads can interleave. Only
                        // changes are acted on, and 4 (centered) releases every held direction.
                        int hat = InputDeviceHelper.getHatDirection(ctx, event);
                        if (hat != lastHat) {
                            lastHat = hat;
                            if (hat == 4) {
                                pressedButtonCodes.clear();
                                onDirectionReleased();
                            } else {
                                int direction = InputDeviceHelper.hatToDpadDirection(hat);
                                if (direction != -1) {
                                    onDirectionChanged(direction);
                                }
                            }
                        }
                        InputDevice inputDevice = event.getDevice();
                        float xPos = InputDeviceHelper.getCenteredAxis(event, inputDevice, 0);
                        float yPos = InputDeviceHelper.getCenteredAxis(event, inputDevice, 1);
                        double xSquared = Math.pow(xPos, 2.0);
                        // Radial dead zone on the centered axes. With a radius of 0.07, x=0.05 and
                        // y=0.04 give 0.064 and both are zeroed.
                        if (Math.sqrt(Math.pow(yPos, 2.0) + xSquared) <= mainStickDeadZone) {
                            xPos = 0.0F;
                            yPos = 0.0F;
                        }
                        // Scales to ±32767 and negates Y, so a stick pushed fully up (Android Y =
                        // -1) is sent as +32767. Only changed values reach setJoystickAxes.
                        int mainX = Math.round(xPos * 32767.0F);
                        int mainY = Math.round(yPos * 32767.0F) * -1;
                        if (lastMainX != mainX || lastMainY != mainY) {
                            lastMainX = mainX;
                            lastMainY = mainY;
                            setJoystickAxes(JoystickType.MAIN_JOYSTICK, mainX, mainY);
                        }
                        int rawXAxis = ctx.rightStickXAxis;
                        int rawYAxis = ctx.rightStickYAxis;
                        // The second stick is read only if the context found at least one of its
                        // axis indices.
                        if (rawXAxis != -1 || rawYAxis != -1) {
                            float rawX;
                            float rawY;
                            // For this DualSense mapping type, fixed offsets are subtracted, the
                            // dead zone is applied, and the result is doubled and clamped to ±1. A
                            // raw 1.0 on X becomes (1 - 0.5137255) × 2 ≈ 0.97.
                            if (InputDeviceHelper.DualSenseMappingType2.FAULTY_MAPPING_DUALSENSE.equals(ctx.gamepadType)) {
                                float offsetX = InputDeviceHelper.getCenteredAxis(event, inputDevice, rawXAxis) - 0.5137255F;
                                float offsetY = InputDeviceHelper.getCenteredAxis(event, inputDevice, rawYAxis) - 0.48627454F;
                                double offsetXSquared = Math.pow(offsetX, 2.0);
                                if (Math.sqrt(Math.pow(offsetY, 2.0) + offsetXSquared) <= secondStickDeadZone) {
                                    offsetY = 0.0F;
                                    offsetX = 0.0F;
                                }
                                float scaledX = offsetX * 2.0F;
                                if (offsetX > 0.0F) {
                                    rawX = Math.min(1.0F, scaledX);
                                } else {
                                    rawX = Math.max(-1.0F, scaledX);
                                }
                                float scaledY = offsetY * 2.0F;
                                if (offsetY > 0.0F) {
                                    rawY = Math.min(1.0F, scaledY);
                                } else {
                                    rawY = Math.max(-1.0F, scaledY);
                                }
                            } else {
                                rawX = InputDeviceHelper.getCenteredAxis(event, inputDevice, rawXAxis);
                                rawY = InputDeviceHelper.getCenteredAxis(event, inputDevice, rawYAxis);
                                double rawXSquared = Math.pow(rawX, 2.0);
                                if (Math.sqrt(Math.pow(rawY, 2.0) + rawXSquared) <= secondStickDeadZone) {
                                    rawY = 0.0F;
                                    rawX = 0.0F;
                                }
                            }
                            int subX = Math.round(rawX * 32767.0F);
                            int subY = Math.round(rawY * 32767.0F) * -1;
                            if (lastRawX != subX || lastRawY != subY) {
                                lastRawX = subX;
                                lastRawY = subY;
                                setJoystickAxes(JoystickType.SECOND_JOYSTICK, subX, subY);
                            }
                        }
                        // Trigger axes are taken as 0..1. Any non-zero value marks the context as
                        // using the axis, values at or below triggerDeadzone become 0, and values
                        // outside 0..1 are not written. 0.4 is written as 26214.
                        int leftAxis = ctx.leftTriggerAxis;
                        float deadzone = ctx.triggerDeadzone;
                        if (leftAxis != -1) {
                            float value = event.getAxisValue(leftAxis);
                            if (value != 0.0F) {
                                ctx.isUsingLeftTriggerAxis = true;
                            }
                            if (value <= deadzone) {
                                value = 0.0F;
                            }
                            if (!(value > 1.0F) && !(value < 0.0F)) {
                                setTriggerAxis(65536, (int) (value * 65535.0F));
                            }
                        }
                        int rightAxis = ctx.rightTriggerAxis;
                        if (rightAxis != -1) {
                            float value = event.getAxisValue(rightAxis);
                            if (value != 0.0F) {
                                ctx.isUsingRightTriggerAxis = true;
                            }
                            if (value <= deadzone) {
                                value = 0.0F;
                            }
                            if (!(value > 1.0F) && !(value < 0.0F)) {
                                setTriggerAxis(131072, (int) (value * 65535.0F));
                            }
                        }
                    }
                }
            }
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (keyCode != 24) {
            if (keyCode != 25) {
                GamepadContext ctx = gamepads.get(event.getDeviceId());
                if (ctx == null) {
                    return super.dispatchKeyEvent(event);
                }
                if (useProfileMappings) {
                    handleMappedKeyEvent(ctx, event);
                } else {
                    HashSet profileKeys = loadedProfileKeys;
                    String descriptor = ctx.descriptor;
                    if (profileKeys.contains(descriptor)) {
                        gamepadMappings = (List) profileButtonMappings.get(descriptor);
                        dPadMappings = (Map) profileDPadMappings.get(descriptor);
                        // Only the button and d-pad maps are swapped here; joystickMappings keeps
                        // whatever the last motion event loaded.
                        handleMappedKeyEvent(ctx, event);
                    } else {
                        int scanCode = event.getScanCode();
                        int code = InputDeviceHelper.translateKeyCode(ctx, event.getKeyCode(), scanCode, useSdk29Browser, chromeOsDevice);
                        if (!InputDeviceHelper.shouldIgnoreKey(ctx, code, scanCode)) {
                            int keyAction = event.getAction();
                            if (keyAction != 0) {
                                if (keyAction == 1) {
                                    // Modifier codes are d-pad directions. After a release, the
                                    // first remaining code and the whole held set are passed to
                                    // getDpadDirection to pick the new direction.
                                    if (InputDeviceHelper.isDpadKey(code)) {
                                        pressedButtonCodes.remove(code);
                                        if (pressedButtonCodes.isEmpty()) {
                                            onDirectionReleased();
                                        } else {
                                            onDirectionChanged(InputDeviceHelper.getDpadDirection(pressedButtonCodes.iterator().next(), pressedButtonCodes));
                                        }
                                    } else {
                                        int mask = InputDeviceHelper.keyCodeToButton(code);
                                        // Codes 104 and 105 (the L2 and R2 button key codes) take
                                        // the trigger path so the analog trigger fields are set
                                        // instead of button bits.
                                        if (code != 104 && code != 105) {
                                            onButtonUp(mask);
                                        } else {
                                            onTriggerRelease(mask);
                                        }
                                    }
                                }
                            } else if (InputDeviceHelper.isDpadKey(code)) {
                                // The direction is computed before the code joins the set, so
                                // getDpadDirection sees only the keys that were held earlier.
                                onDirectionChanged(InputDeviceHelper.getDpadDirection(code, pressedButtonCodes));
                                pressedButtonCodes.add(code);
                            } else {
                                int mask = InputDeviceHelper.keyCodeToButton(code);
                                if (code != 104 && code != 105) {
                                    onButtonDown(mask);
                                } else {
                                    onTriggerPress(mask);
                                }
                            }
                        }
                    }
                }
                return true;
            }
            if (preferenceManager.remotePreferenceModel.getUseVolumeKeysAsButtons()) {
                if (action == 0) {
                    onTriggerPress(131072);
                } else if (action == 1) {
                    onTriggerRelease(131072);
                }
                return true;
            }
        } else if (preferenceManager.remotePreferenceModel.getUseVolumeKeysAsButtons()) {
            if (action == 0) {
                onTriggerPress(65536);
            } else if (action == 1) {
                onTriggerRelease(65536);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        touchHandling:
        {
            if (showRemoteGamepadLayout && !isTvDevice && !inMultiWindow) {
                boolean validTouchRegion = true;
                try {
                    if (getResources().getConfiguration().orientation == 1) {
                        break touchHandling;
                    }
                } catch (Exception ignored) {
                }
                int actionMasked = event.getActionMasked();
                int actionIndex = event.getActionIndex();
                // Only a first-finger down and an extra pointer down (5) move sticks. Up and
                // cancel restart the auto-hide countdown, and other actions do nothing.
                if (actionMasked != 0) {
                    if (actionMasked == 1 || actionMasked == 3) {
                        scheduleAutoHide();
                        break touchHandling;
                    }
                    if (actionMasked != 5) {
                        break touchHandling;
                    }
                }
                // The first finger down cancels auto-hide and reveals the overlay and panel, so
                // touching a hidden overlay brings it back.
                if (actionMasked == 0) {
                    cancelAutoHide();
                    overlayLayout.setVisibility(0);
                    gamepadButtonPanel.setVisibility(0);
                }
                if (!isTvDevice && relativeStickPosition && connected && (leftFloatingStick != null || rightFloatingStick != null)) {
                    float touchX = event.getX(actionIndex);
                    float touchY = event.getY(actionIndex);
                    int touchXInt = (int) touchX;
                    int touchYInt = (int) touchY;
                    ArrayList excludedRects = this.touchExcludedRects;
                    // Built once: the hit rectangles of every non-stick overlay child, 35 dp bands
                    // along the bottom and top, the panel button, and a copy of the panel button
                    // shifted up by the panel size.
                    if (excludedRects.isEmpty()) {
                        int componentsInOverlay = overlayLayout.getChildCount();
                        for (int i = 0; i < componentsInOverlay; i++) {
                            View overlayComponent = overlayLayout.getChildAt(i);
                            if (overlayComponent != null && !(overlayComponent instanceof AnalogStickView)) {
                                Rect componentHitRect = new Rect();
                                overlayComponent.getHitRect(componentHitRect);
                                excludedRects.add(componentHitRect);
                            }
                        }
                        int edgeSize = DimenUtils.dpToPx(this, 35);
                        excludedRects.add(new Rect(rootLayout.getLeft(), rootLayout.getBottom() - edgeSize, rootLayout.getRight(), rootLayout.getBottom()));
                        excludedRects.add(new Rect(rootLayout.getLeft(), 0, rootLayout.getRight(), edgeSize));
                        int panelSize = gamepadButtonPanel.getPanelSize();
                        panelRect = new Rect(rootLayout.getLeft(), rootLayout.getBottom() - panelSize, rootLayout.getRight(), rootLayout.getBottom());
                        Rect panelButtonRect = new Rect();
                        gamepadButtonPanel.getPanelButton().getGlobalVisibleRect(panelButtonRect);
                        excludedRects.add(panelButtonRect);
                        excludedRects.add(new Rect(panelButtonRect.left, panelButtonRect.top - panelSize, panelButtonRect.right, panelButtonRect.bottom - panelSize));
                    }
                    for (Rect rect : (ArrayList<Rect>) excludedRects) {
                        if (rect.contains(touchXInt, touchYInt)) {
                            validTouchRegion = false;
                            break;
                        }
                    }
                    // Taken together, this holds when the touch is outside every excluded
                    // rectangle and is not inside panelRect while the panel is open.
                    if ((!validTouchRegion || !gamepadButtonPanel.isOpen || !panelRect.contains(touchXInt, touchYInt)) && validTouchRegion) {
                        // The left half moves the left stick and the right half the right stick,
                        // each centered under the finger. A 200 px wide stick touched at x=300 is
                        // placed at x=200.
                        if (touchX < (int) (rootLayout.getWidth() * 0.5)) {
                            if (leftFloatingStick != null) {
                                float stickX = touchX - leftFloatingStick.getWidth() * 0.5F;
                                float stickY = touchY - leftFloatingStick.getHeight() * 0.5F;
                                leftFloatingStick.setX(stickX);
                                leftFloatingStick.setY(stickY);
                            }
                        } else if (rightFloatingStick != null) {
                            float stickX = touchX - rightFloatingStick.getWidth() * 0.5F;
                            float stickY = touchY - rightFloatingStick.getHeight() * 0.5F;
                            rightFloatingStick.setX(stickX);
                            rightFloatingStick.setY(stickY);
                        }
                    }
                }
            }
        }
        super.dispatchTouchEvent(event);
        return false;
    }

    @Override
    public final void setJoystickAxes(JoystickType stickId, int x, int y) {
        boolean isMainStick = JoystickType.MAIN_JOYSTICK.equals(stickId);
        GamepadState state = this.inputReport;
        if (isMainStick) {
            state.leftStickX = x;
            state.leftStickY = y;
        } else {
            state.rightStickX = x;
            state.rightStickY = y;
        }
    }

    /**
     * Adds gamepads not yet in gamepads, leaving existing contexts untouched. If any known gamepad
     * reports an audio device, the audio thread is started. It runs in onCreate and again in every
     * onResume.
     */
    public final void refreshInputDevices() {
        InputManager inputManager = this.inputManager;
        if (inputManager == null) {
            return;
        }
        SparseArray<GamepadContext> devices = this.gamepads;
        for (int deviceId : inputManager.getInputDeviceIds()) {
            if (InputDeviceHelper.isGamepad(deviceId) && devices.get(deviceId) == null) {
                InputDeviceHelper.DualSenseMappingType2 dualSenseType = InputDeviceHelper.getGamepadType(deviceId,
                        DualSenseMappingConverter.toMappingType(preferenceManager.remotePreferenceModel.getDualSenseMappingType()));
                InputDevice device = InputDevice.getDevice(deviceId);
                if (device != null) {
                    devices.put(deviceId, InputDeviceHelper.createGamepadContext(deviceId, dualSenseType, device, ByteUtil.hasUsbDevice(this, device)));
                }
            }
        }
        if (devices.size() > 0 && InputDeviceHelper.hasAudioDevice(devices)) {
            startAudioThread();
        }
    }

    /**
     * On API 24+ and not ChromeOS, sets the system pointer icon on the root, both layouts, their
     * parents and their children, and on API 26+ requests pointer capture on the root. Failures
     * are logged and do not stop the session.
     */
    public final void hideMousePointer() {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 24 && !chromeOsDevice) {
            try {
                rootLayout.setPointerIcon(AndroidCompat.getSystemIcon(this));
                if (sdkInt >= 26 && !chromeOsDevice) {
                    rootLayout.requestPointerCapture();
                }
                overlayLayout.setPointerIcon(AndroidCompat.getSystemIcon(this));
                controlsLayout.setPointerIcon(AndroidCompat.getSystemIcon(this));
                for (int i = 0; i < overlayLayout.getChildCount(); i++) {
                    overlayLayout.getChildAt(i).setPointerIcon(AndroidCompat.getSystemIcon(this));
                }
                ViewParent overlayParent = overlayLayout.getParent();
                if (overlayParent instanceof View) {
                    ((View) overlayParent).setPointerIcon(AndroidCompat.getSystemIcon(this));
                }
                for (int j = 0; j < controlsLayout.getChildCount(); j++) {
                    controlsLayout.getChildAt(j).setPointerIcon(AndroidCompat.getSystemIcon(this));
                }
                ViewParent controlsParent = controlsLayout.getParent();
                if (controlsParent instanceof View) {
                    ((View) controlsParent).setPointerIcon(AndroidCompat.getSystemIcon(this));
                }
                gamepadButtonPanel.updatePointerIcons();
            } catch (Exception ex) {
                Logger.error("Could not hide mouse pointer in RemoteActivity", ex);
            }
        }
    }

    @Override
    public final void onResult(DeviceError deviceError) {
        if (!isFinishing()) {
            int ordinal = deviceError.ordinal();
            Toast.makeText(this,
                    ordinal != 0
                    ? ordinal != 1 ? ordinal != 2 ? "USB gamepad error!" : getString(2131886175) : getString(2131886180)
                    : getString(2131886179), 1).show();
        }
    }

    /**
     * Collects every mapping whose codes include keyCode into the shared matchingMappings list.
     * With A=[96] and B=[96,97], code 96 matches both, which is how the callers detect a possible
     * combo.
     */
    public final void filterMatchingMappings(int keyCode) {
        ArrayList matches = matchingMappings;
        matches.clear();
        for (MappingEntry entry : gamepadMappings) {
            if (entry.codes.contains(keyCode)) {
                matches.add(entry);
            }
        }
    }

    /**
     * Returns RESULT_OK (-1) with result code 144 under the REMOTE_ACTIVITY_RESULT_CODE extra,
     * then finishes.
     */
    public final void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra(IntentMsg.REMOTE_ACTIVITY_RESULT_CODE.toString(), 144);
        setResult(-1, intent);
        finish();
    }

    /**
     * Builds one on-screen control wired to this activity. manual=true marks the landscape
     * overlay: sticks are registered as floating sticks and buttons use the remote design and
     * alternate backgrounds. Unsupported types return null, which both layout builders skip.
     */
    public final View createComponentView(GamepadComponentType compType, RelativeLayout.LayoutParams layoutParams, boolean manual) {
        if (compType == GamepadComponentType.JOYSTICK_MAIN) {
            AnalogStickPreferenceModel mainAnalogStickModel = customPreferenceManager.mainAnalogStickModel;
            // Sticks without high accuracy get an offset of 5; high accuracy uses 0.
            float stickOffset = !mainAnalogStickModel.getHighAccuracy() ? 5.0F : 0.0F;
            InputMode inputMode = mainAnalogStickModel.getInputMode();
            JoystickType stickId = JoystickType.MAIN_JOYSTICK;
            boolean autoReturnToCenter = mainAnalogStickModel.getAutoReturnToCenter();
            boolean xAxisInverted = mainAnalogStickModel.isXAxisInverted();
            // The config expects the opposite of the stored Y inversion flag, so it is negated
            // here.
            boolean yAxisNotInverted = !mainAnalogStickModel.isYAxisInverted();
            boolean processTouchX = mainAnalogStickModel.isProcessTouchX();
            boolean processTouchY = mainAnalogStickModel.isProcessTouchY();
            mainAnalogStickModel.isProcessAccelX();
            mainAnalogStickModel.isProcessAccelY();
            mainAnalogStickModel.getAccelSensitivity();
            float accelThresholdValue = mainAnalogStickModel.getAccelThresholdValue();
            boolean vibration = mainAnalogStickModel.getVibration();
            boolean slowlyReturnToCenter = mainAnalogStickModel.getSlowlyReturnToCenter();
            // A stick is floating only when it belongs to the overlay and relative stick
            // positioning is on.
            boolean showFloatingStick = manual && relativeStickPosition;
            AnalogStickView.AnalogStickConfig config = new AnalogStickView.AnalogStickConfig(inputMode, stickId, autoReturnToCenter,
                    xAxisInverted, yAxisNotInverted, processTouchX, processTouchY, accelThresholdValue, vibration, stickOffset, manual,
                    slowlyReturnToCenter, showFloatingStick);
            AnalogStickView stick = new AnalogStickView(this, config);
            stick.setLayoutParams(layoutParams);
            if (stick.listener == null) {
                stick.listener = this;
            }
            if (mainAnalogStickModel.getInputMode() != InputMode.ACCELEROMETER) {
                mainAnalogStickModel.getInputMode();
            }
            // Overlay sticks are stored so dispatchTouchEvent can move them. Portrait sticks are
            // not stored.
            if (manual) {
                leftFloatingStick = stick;
            }
            return stick;
        } else if (compType == GamepadComponentType.JOYSTICK_SECOND) {
            AnalogStickPreferenceModel secondAnalogStickModel = customPreferenceManager.secondAnalogStickModel;
            float stickOffset = !secondAnalogStickModel.getHighAccuracy() ? 5.0F : 0.0F;
            InputMode inputMode = secondAnalogStickModel.getInputMode();
            JoystickType stickId = JoystickType.SECOND_JOYSTICK;
            boolean autoReturnToCenter = secondAnalogStickModel.getAutoReturnToCenter();
            boolean xAxisInverted = secondAnalogStickModel.isXAxisInverted();
            boolean yAxisNotInverted = !secondAnalogStickModel.isYAxisInverted();
            boolean processTouchX = secondAnalogStickModel.isProcessTouchX();
            boolean processTouchY = secondAnalogStickModel.isProcessTouchY();
            secondAnalogStickModel.isProcessAccelX();
            secondAnalogStickModel.isProcessAccelY();
            secondAnalogStickModel.getAccelSensitivity();
            float accelThresholdValue = secondAnalogStickModel.getAccelThresholdValue();
            boolean vibration = secondAnalogStickModel.getVibration();
            boolean slowlyReturnToCenter = secondAnalogStickModel.getSlowlyReturnToCenter();
            boolean showFloatingStick = manual && relativeStickPosition;
            AnalogStickView.AnalogStickConfig config = new AnalogStickView.AnalogStickConfig(inputMode, stickId, autoReturnToCenter,
                    xAxisInverted, yAxisNotInverted, processTouchX, processTouchY, accelThresholdValue, vibration, stickOffset, manual,
                    slowlyReturnToCenter, showFloatingStick);
            AnalogStickView stick = new AnalogStickView(this, config);
            stick.setLayoutParams(layoutParams);
            if (stick.listener == null) {
                stick.listener = this;
            }
            if (secondAnalogStickModel.getInputMode() != InputMode.ACCELEROMETER) {
                secondAnalogStickModel.getInputMode();
            }
            if (manual) {
                rightFloatingStick = stick;
            }
            return stick;
        } else if (compType == GamepadComponentType.POV) {
            DigitalPadModel digitalPadModel = customPreferenceManager.digitalPadModel;
            boolean eightDirections = digitalPadModel.getEightDirections();
            boolean vibrateOnUp = digitalPadModel.getVibrateOnUp();
            boolean vibrateOnDown = digitalPadModel.getVibrateOnDown();
            DirectionPadView.DirectionPadConfig config = new DirectionPadView.DirectionPadConfig(eightDirections, vibrateOnUp, vibrateOnDown, manual);
            DirectionPadView pad = new DirectionPadView(this, config);
            if (pad.listener == null) {
                pad.listener = this;
            }
            pad.setLayoutParams(layoutParams);
            return pad;
        }
        LayoutDesign xboxDesign = LayoutDesign.XBOX_DESIGN;
        LayoutDesign xboxRemoteDesign = LayoutDesign.XBOX_REMOTE_DESIGN;
        if (compType == GamepadComponentType.TRIGGER_BUTTON_LEFT) {
            TriggerButtonModel triggerButtonModel = customPreferenceManager.triggerButtonModel;
            boolean toggleTouchMode = customPreferenceManager.touchModel.getToggleTouchMode() || triggerButtonModel.getToggleTouchMode();
            boolean vibrateOnUp = triggerButtonModel.getVibrateOnUp();
            boolean vibrateOnDown = triggerButtonModel.getVibrateOnDown();
            // Left trigger button code 16384; the right one below uses 32768.
            VibrateButton.ButtonConfig config = new VibrateButton.ButtonConfig(16384, toggleTouchMode, vibrateOnUp, vibrateOnDown);
            VibrateButton button = new VibrateButton(this, config);
            if (manual) {
                button.setBackgroundResource(2131231445);
            } else {
                button.setBackgroundResource(2131231444);
            }
            button.addListener(this);
            button.setLayoutParams(layoutParams);
            return button;
        } else if (compType == GamepadComponentType.TRIGGER_BUTTON_RIGHT) {
            TriggerButtonModel triggerButtonModel = customPreferenceManager.triggerButtonModel;
            boolean toggleTouchMode = customPreferenceManager.touchModel.getToggleTouchMode() || triggerButtonModel.getToggleTouchMode();
            boolean vibrateOnUp = triggerButtonModel.getVibrateOnUp();
            boolean vibrateOnDown = triggerButtonModel.getVibrateOnDown();
            VibrateButton.ButtonConfig config = new VibrateButton.ButtonConfig(32768, toggleTouchMode, vibrateOnUp, vibrateOnDown);
            VibrateButton button = new VibrateButton(this, config);
            if (manual) {
                button.setBackgroundResource(2131231447);
            } else {
                button.setBackgroundResource(2131231446);
            }
            button.addListener(this);
            button.setLayoutParams(layoutParams);
            return button;
        } else if (compType == GamepadComponentType.SHOULDER_BUTTON_LEFT_REMOTE) {
            com.bellarex.customgamepad.preference.PreferenceManager prefs = this.customPreferenceManager;
            ShoulderButtonModel shoulderModel = prefs.shoulderButtonModel;
            VolumeButtonModel volumeModel = prefs.volumeButtonModel;
            LayoutDesign design = manual ? xboxRemoteDesign : xboxDesign;
            boolean vibrateOnUp = shoulderModel.getVibrateOnUp();
            boolean vibrateOnDown = shoulderModel.getVibrateOnDown();
            boolean volumeVibrateOnUp = volumeModel.getVibrateOnUp();
            boolean volumeVibrateOnDown = volumeModel.getVibrateOnDown();
            boolean toggleTouchMode = customPreferenceManager.touchModel.getToggleTouchMode();
            // The first argument selects the left (true) or right (false) shoulder.
            ShoulderButtonView.ShoulderButtonConfig config = new ShoulderButtonView.ShoulderButtonConfig(true, vibrateOnUp, vibrateOnDown,
                    volumeVibrateOnUp, volumeVibrateOnDown, toggleTouchMode, design);
            ShoulderButtonView view = new ShoulderButtonView(this, config);
            view.setLayoutParams(layoutParams);
            if (view.listener == null) {
                view.listener = this;
            }
            return view;
        } else if (compType == GamepadComponentType.SHOULDER_BUTTON_RIGHT_REMOTE) {
            com.bellarex.customgamepad.preference.PreferenceManager prefs = this.customPreferenceManager;
            ShoulderButtonModel shoulderModel = prefs.shoulderButtonModel;
            VolumeButtonModel volumeModel = prefs.volumeButtonModel;
            LayoutDesign design = manual ? xboxRemoteDesign : xboxDesign;
            boolean vibrateOnUp = shoulderModel.getVibrateOnUp();
            boolean vibrateOnDown = shoulderModel.getVibrateOnDown();
            boolean volumeVibrateOnUp = volumeModel.getVibrateOnUp();
            boolean volumeVibrateOnDown = volumeModel.getVibrateOnDown();
            boolean toggleTouchMode = customPreferenceManager.touchModel.getToggleTouchMode();
            ShoulderButtonView.ShoulderButtonConfig config = new ShoulderButtonView.ShoulderButtonConfig(false, vibrateOnUp, vibrateOnDown,
                    volumeVibrateOnUp, volumeVibrateOnDown, toggleTouchMode, design);
            ShoulderButtonView view = new ShoulderButtonView(this, config);
            if (view.listener == null) {
                view.listener = this;
            }
            view.setLayoutParams(layoutParams);
            return view;
        } else if (compType == GamepadComponentType.ACTION_BUTTONS_FOUR) {
            ActionButtonModel actionButtonModel = customPreferenceManager.actionButtonModel;
            LayoutDesign design = manual ? xboxRemoteDesign : xboxDesign;
            ActionButtonsView.ActionButtonsConfig config = new ActionButtonsView.ActionButtonsConfig(
                    ActionButtonsView.ActionButtonsLayout.FOUR_BUTTONS_LAYOUT, actionButtonModel.getTouchOptimization(),
                    actionButtonModel.getVibrateOnUp(), actionButtonModel.getVibrateOnDown(),
                    customPreferenceManager.touchModel.getToggleTouchMode(), design);
            ActionButtonsView buttons = new ActionButtonsView(this, config);
            buttons.addListener(this);
            buttons.setLayoutParams(layoutParams);
            return buttons;
        } else if (compType == GamepadComponentType.ACTION_BUTTONS_TWO) {
            ActionButtonModel actionButtonModel = customPreferenceManager.actionButtonModel;
            LayoutDesign design = manual ? xboxRemoteDesign : xboxDesign;
            ActionButtonsView.ActionButtonsConfig config = new ActionButtonsView.ActionButtonsConfig(
                    ActionButtonsView.ActionButtonsLayout.TWO_BUTTONS_LAYOUT, actionButtonModel.getTouchOptimization(),
                    actionButtonModel.getVibrateOnUp(), actionButtonModel.getVibrateOnDown(),
                    customPreferenceManager.touchModel.getToggleTouchMode(), design);
            ActionButtonsView buttons = new ActionButtonsView(this, config);
            buttons.addListener(this);
            buttons.setLayoutParams(layoutParams);
            return buttons;
        } else if (compType == GamepadComponentType.ACTION_BUTTONS_ONE) {
            ActionButtonModel actionButtonModel = customPreferenceManager.actionButtonModel;
            LayoutDesign design = manual ? xboxRemoteDesign : xboxDesign;
            ActionButtonsView.ActionButtonsConfig config = new ActionButtonsView.ActionButtonsConfig(
                    ActionButtonsView.ActionButtonsLayout.ONE_BUTTON_LAYOUT, actionButtonModel.getTouchOptimization(),
                    actionButtonModel.getVibrateOnUp(), actionButtonModel.getVibrateOnDown(),
                    customPreferenceManager.touchModel.getToggleTouchMode(), design);
            ActionButtonsView buttons = new ActionButtonsView(this, config);
            buttons.addListener(this);
            buttons.setLayoutParams(layoutParams);
            return buttons;
        } else if (compType == GamepadComponentType.MENU_BUTTON) {
            MenuButtonModel menuModel = customPreferenceManager.menuButtonModel;
            VibrateButton.ButtonConfig config = new VibrateButton.ButtonConfig(4, customPreferenceManager.touchModel.getToggleTouchMode(),
                    menuModel.getVibrateOnUp(), menuModel.getVibrateOnDown());
            VibrateButton button = new VibrateButton(this, config);
            button.setBackgroundResource(2131231135);
            button.addListener(this);
            button.setLayoutParams(layoutParams);
            return button;
        } else if (compType == GamepadComponentType.VIEW_BUTTON) {
            MenuButtonModel menuModel = customPreferenceManager.menuButtonModel;
            VibrateButton.ButtonConfig config = new VibrateButton.ButtonConfig(8, customPreferenceManager.touchModel.getToggleTouchMode(),
                    menuModel.getVibrateOnUp(), menuModel.getVibrateOnDown());
            VibrateButton button = new VibrateButton(this, config);
            button.setBackgroundResource(2131231456);
            button.addListener(this);
            button.setLayoutParams(layoutParams);
            return button;
        } else if (compType == GamepadComponentType.XBOX_BUTTON) {
            HomeButtonModel xboxButtonModel = customPreferenceManager.homeButtonModel;
            VibrateButton.ButtonConfig config = new VibrateButton.ButtonConfig(2, customPreferenceManager.touchModel.getToggleTouchMode(),
                    xboxButtonModel.getVibrateOnUp(), xboxButtonModel.getVibrateOnDown());
            VibrateButton button = new VibrateButton(this, config);
            button.setBackgroundResource(2131231482);
            button.addListener(this);
            button.setLayoutParams(layoutParams);
            return button;
        } else if (compType == GamepadComponentType.SHOULDER_BUTTON_LEFT_SINGLE_REMOTE) {
            ShoulderButtonModel shoulderModel = customPreferenceManager.shoulderButtonModel;
            VibrateButton.ButtonConfig config = new VibrateButton.ButtonConfig(4096, customPreferenceManager.touchModel.getToggleTouchMode(),
                    shoulderModel.getVibrateOnUp(), shoulderModel.getVibrateOnDown());
            VibrateButton button = new VibrateButton(this, config);
            button.setBackgroundResource(2131231308);
            button.addListener(this);
            button.setLayoutParams(layoutParams);
            return button;
        } else if (compType == GamepadComponentType.SHOULDER_BUTTON_RIGHT_SINGLE_REMOTE) {
            ShoulderButtonModel shoulderModel = customPreferenceManager.shoulderButtonModel;
            VibrateButton.ButtonConfig config = new VibrateButton.ButtonConfig(8192, customPreferenceManager.touchModel.getToggleTouchMode(),
                    shoulderModel.getVibrateOnUp(), shoulderModel.getVibrateOnDown());
            VibrateButton button = new VibrateButton(this, config);
            button.setBackgroundResource(2131231357);
            button.addListener(this);
            button.setLayoutParams(layoutParams);
            return button;
        } else if (compType == GamepadComponentType.SOFTWARE_VOLUME_BUTTON_LEFT_REMOTE) {
            VolumeButtonModel volumeModel = customPreferenceManager.volumeButtonModel;
            VibrateButton.ButtonConfig config = new VibrateButton.ButtonConfig(65536, customPreferenceManager.touchModel.getToggleTouchMode(),
                    volumeModel.getVibrateOnUp(), volumeModel.getVibrateOnDown());
            VibrateButton button = new VibrateButton(this, config);
            button.setBackgroundResource(2131231407);
            button.addListener(this);
            button.setLayoutParams(layoutParams);
            return button;
        } else if (compType == GamepadComponentType.SOFTWARE_VOLUME_BUTTON_RIGHT_REMOTE) {
            VolumeButtonModel volumeModel = customPreferenceManager.volumeButtonModel;
            VibrateButton.ButtonConfig config = new VibrateButton.ButtonConfig(131072, customPreferenceManager.touchModel.getToggleTouchMode(),
                    volumeModel.getVibrateOnUp(), volumeModel.getVibrateOnDown());
            VibrateButton button = new VibrateButton(this, config);
            button.setBackgroundResource(2131231416);
            button.addListener(this);
            button.setLayoutParams(layoutParams);
            return button;
        } else if (compType == GamepadComponentType.MICROPHONE_BUTTON) {
            microphoneToggle = new ToggleButton(this);
            microphoneToggle.setLayoutParams(layoutParams);
            microphoneToggle.setBackgroundResource(2131231149);
            microphoneToggle.setText(null);
            microphoneToggle.setTextOn(null);
            microphoneToggle.setTextOff(null);
            // If the panel holds a toggle with this id, its checked state is copied so both
            // microphone toggles start in agreement.
            View panelButton = gamepadButtonPanel.findViewById(262144);
            if (panelButton instanceof ToggleButton) {
                microphoneToggle.setChecked(((ToggleButton) panelButton).isChecked());
            }
            microphoneToggle.setOnCheckedChangeListener(new CheckedChangeListener(1));
            return microphoneToggle;
        }
        return null;
    }

    @Override
    public final void onTriggerPress(int trigger) {
        GamepadState state = this.inputReport;
        if (trigger != 4096 && trigger != 8192) {
            if (trigger == 65536) {
                state.leftTrigger = 65535;
            } else {
                state.rightTrigger = 65535;
            }
        } else {
            short value = state.buttons = (short) (trigger | state.buttons);
            reportQueue.offer(Short.valueOf(value));
        }
    }

    /**
     * Takes size and position for the default overlay from reference views in the inflated layout
     * and turns their X and Y into left and top margins. Trigger buttons are centered on their
     * reference view through a temporary View. With the reference at x=100 and 200 wide and a
     * width of 80, X = 100 + 100 - 40 = 160. Unlisted types use the main-stick reference.
     */
    public final RelativeLayout.LayoutParams createComponentLayoutParams(GamepadComponentType compType) {
        View compView;
        RelativeLayout.LayoutParams compLayoutParams;
        if (compType == GamepadComponentType.JOYSTICK_MAIN) {
            compView = findViewById(2131296582);
            compLayoutParams = (RelativeLayout.LayoutParams) compView.getLayoutParams();
        } else if (compType == GamepadComponentType.JOYSTICK_SECOND) {
            compView = findViewById(2131296770);
            compLayoutParams = (RelativeLayout.LayoutParams) compView.getLayoutParams();
        } else if (compType == GamepadComponentType.POV) {
            compView = findViewById(2131296735);
            compLayoutParams = (RelativeLayout.LayoutParams) compView.getLayoutParams();
        } else if (compType == GamepadComponentType.TRIGGER_BUTTON_LEFT) {
            View originalView = findViewById(2131296589);
            RelativeLayout.LayoutParams originalLayoutParams = (RelativeLayout.LayoutParams) originalView.getLayoutParams();
            compView = new View(this);
            compLayoutParams = new RelativeLayout.LayoutParams(originalLayoutParams);
            float originalX = originalView.getX();
            compView.setX(originalView.getWidth() / 2.0F - compLayoutParams.width / 2.0F + originalX);
            float originalY = originalView.getY();
            compView.setY(originalView.getHeight() / 2.0F - compLayoutParams.height / 2.0F + originalY);
        } else if (compType == GamepadComponentType.TRIGGER_BUTTON_RIGHT) {
            View originalView = findViewById(2131296776);
            RelativeLayout.LayoutParams originalLayoutParams = (RelativeLayout.LayoutParams) originalView.getLayoutParams();
            compView = new View(this);
            compLayoutParams = new RelativeLayout.LayoutParams(originalLayoutParams);
            float originalX = originalView.getX();
            compView.setX(originalView.getWidth() / 2.0F - compLayoutParams.width / 2.0F + originalX);
            float originalY = originalView.getY();
            compView.setY(originalView.getHeight() / 2.0F - compLayoutParams.height / 2.0F + originalY);
        } else if (compType == GamepadComponentType.ACTION_BUTTONS_FOUR) {
            compView = findViewById(2131296325);
            compLayoutParams = (RelativeLayout.LayoutParams) compView.getLayoutParams();
        } else if (compType == GamepadComponentType.SHOULDER_BUTTON_LEFT_REMOTE) {
            compView = findViewById(2131296586);
            compLayoutParams = (RelativeLayout.LayoutParams) compView.getLayoutParams();
        } else if (compType == GamepadComponentType.SHOULDER_BUTTON_RIGHT_REMOTE) {
            compView = findViewById(2131296773);
            compLayoutParams = (RelativeLayout.LayoutParams) compView.getLayoutParams();
        } else if (compType == GamepadComponentType.MICROPHONE_BUTTON) {
            compView = findViewById(2131296638);
            compLayoutParams = (RelativeLayout.LayoutParams) compView.getLayoutParams();
        } else {
            compView = findViewById(2131296582);
            compLayoutParams = (RelativeLayout.LayoutParams) findViewById(2131296582).getLayoutParams();
        }
        RelativeLayout.LayoutParams newLayoutParams = new RelativeLayout.LayoutParams(compLayoutParams.width, compLayoutParams.height);
        newLayoutParams.setMargins((int) compView.getX(), (int) compView.getY(), 0, 0);
        return newLayoutParams;
    }

    /**
     * Sizes portrait controls from dynamicSize: sticks at 0.75, trigger buttons at 0.25,
     * everything else at full size. With 200, sticks are 150 and triggers 50. Each control is
     * placed below controlsViewId, and right-side controls align to the parent's right edge.
     */
    public final RelativeLayout.LayoutParams createComponentParams(GamepadComponentType compType, int dynamicSize, int controlsViewId) {
        int componentWidth;
        if (compType != GamepadComponentType.JOYSTICK_MAIN && compType != GamepadComponentType.JOYSTICK_SECOND) {
            componentWidth = dynamicSize;
        } else {
            componentWidth = (int) (dynamicSize * 0.75);
        }
        int componentHeight;
        if (compType != GamepadComponentType.JOYSTICK_MAIN && compType != GamepadComponentType.JOYSTICK_SECOND) {
            componentHeight = dynamicSize;
        } else {
            componentHeight = (int) (dynamicSize * 0.75);
        }
        if (compType == GamepadComponentType.TRIGGER_BUTTON_LEFT || compType == GamepadComponentType.TRIGGER_BUTTON_RIGHT) {
            componentWidth = (int) (dynamicSize * 0.25);
        }
        if (compType == GamepadComponentType.TRIGGER_BUTTON_LEFT || compType == GamepadComponentType.TRIGGER_BUTTON_RIGHT) {
            componentHeight = (int) (dynamicSize * 0.25);
        }
        RelativeLayout.LayoutParams newLayoutParams = new RelativeLayout.LayoutParams(componentWidth, componentHeight);
        int horizontalMargin = DimenUtils.dpToPx(this, 15);
        int verticalMargin = DimenUtils.dpToPx(this, 5);
        if (compType == GamepadComponentType.SHOULDER_BUTTON_LEFT_REMOTE) {
            newLayoutParams.addRule(RelativeLayout.BELOW, controlsViewId);
            newLayoutParams.setMargins(0, verticalMargin, 0, 0);
        } else if (compType == GamepadComponentType.POV) {
            newLayoutParams.addRule(RelativeLayout.BELOW, controlsViewId);
            newLayoutParams.setMargins(horizontalMargin, verticalMargin, 0, 0);
        } else if (compType == GamepadComponentType.JOYSTICK_MAIN) {
            newLayoutParams.addRule(RelativeLayout.BELOW, controlsViewId);
            // The main stick is indented by a quarter of dynamicSize plus the margin. The left
            // trigger margin below is computed from the same width so the trigger sits in that
            // gap.
            newLayoutParams.setMargins((int) (dynamicSize * 0.25 + horizontalMargin), verticalMargin, 0, 0);
        } else if (compType == GamepadComponentType.SHOULDER_BUTTON_RIGHT_REMOTE) {
            newLayoutParams.addRule(RelativeLayout.BELOW, controlsViewId);
            newLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            newLayoutParams.setMargins(0, verticalMargin, 0, 0);
        } else if (compType == GamepadComponentType.ACTION_BUTTONS_FOUR) {
            newLayoutParams.addRule(RelativeLayout.BELOW, controlsViewId);
            newLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            newLayoutParams.setMargins(0, verticalMargin, horizontalMargin, 0);
        } else if (compType == GamepadComponentType.JOYSTICK_SECOND) {
            newLayoutParams.addRule(RelativeLayout.BELOW, controlsViewId);
            newLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            newLayoutParams.setMargins(0, verticalMargin, (int) (dynamicSize * 0.25 + horizontalMargin), 0);
        } else if (compType == GamepadComponentType.TRIGGER_BUTTON_LEFT) {
            newLayoutParams.addRule(RelativeLayout.BELOW, controlsViewId);
            double size = dynamicSize;
            int stickOffset = (int) (size * 0.25 + horizontalMargin);
            // The trigger is centered in the stick-side gap when the gap is wider than the
            // trigger, and its top is centered on the stick's height minus the vertical margin.
            // With size 200, a 45 px margin and 15 px vertical margin: gap 95, left 22, top 35.
            newLayoutParams.setMargins(stickOffset > componentWidth ? (int) (stickOffset * 0.5 - componentWidth * 0.5) : 0,
                    (int) ((int) (0.75 * size) * 0.5 - componentHeight * 0.5) - verticalMargin, 0, 0);
        } else if (compType == GamepadComponentType.TRIGGER_BUTTON_RIGHT) {
            newLayoutParams.addRule(RelativeLayout.BELOW, controlsViewId);
            newLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            double size = dynamicSize;
            int stickOffset = (int) (size * 0.25 + horizontalMargin);
            newLayoutParams.setMargins(0, (int) ((int) (0.75 * size) * 0.5 - componentHeight * 0.5) - verticalMargin,
                    stickOffset > componentWidth ? (int) (stickOffset * 0.5 - componentWidth * 0.5) : 0, 0);
        }
        return newLayoutParams;
    }

    /**
     * Mapped key handling. A single match with one code acts directly. A single match with two
     * codes, or several matches, go through pressMappedButton or releaseMappedButton, which decide
     * between single keys and combos. The code is added to activeComboCodes only after the press
     * is handled, so a combo fires when its second key arrives.
     */
    public final void handleMappedKeyEvent(GamepadContext ctx, KeyEvent event) {
        int scanCode = event.getScanCode();
        int code = InputDeviceHelper.translateKeyCode(ctx, event.getKeyCode(), scanCode, useSdk29Browser, chromeOsDevice);
        if (InputDeviceHelper.shouldIgnoreKey(ctx, code, scanCode)) {
            return;
        }
        int action = event.getAction();
        HashSet activeCodes = activeComboCodes;
        ArrayList matches = matchingMappings;
        if (action != 0) {
            if (action == 1) {
                filterMatchingMappings(code);
                if (matches.size() == 1) {
                    MappingEntry mapping = (MappingEntry) matches.get(0);
                    if (mapping.codes.size() == 1) {
                        GamepadMappingInput mappedInput = mapping.input;
                        if (InputDeviceHelper.isDpadInput(mappedInput)) {
                            pressedMappedInputs.remove(mappedInput);
                            if (pressedMappedInputs.isEmpty()) {
                                onDirectionReleased();
                            } else {
                                onDirectionChanged(InputDeviceHelper.getMappedDpadDirection(pressedMappedInputs.iterator().next(), pressedMappedInputs));
                            }
                        } else {
                            int mask = InputDeviceHelper.inputToButton(mappedInput);
                            if (mappedInput != GamepadMappingInput.LT_BUTTON && mappedInput != GamepadMappingInput.RT_BUTTON) {
                                onButtonUp(mask);
                            } else {
                                onTriggerRelease(mask);
                            }
                        }
                    } else {
                        releaseMappedButton(code, mapping);
                    }
                } else if (matches.size() > 1) {
                    for (MappingEntry mapping : (ArrayList<MappingEntry>) matches) {
                        releaseMappedButton(code, mapping);
                    }
                }
                // The code leaves the sets only after the release handlers ran, because
                // releaseMappedButton checks that the code is still held.
                comboSuppressedCodes.remove(code);
                activeCodes.remove(code);
            }
        } else {
            filterMatchingMappings(code);
            if (matches.size() == 1) {
                MappingEntry exactMapping = (MappingEntry) matches.get(0);
                List<Integer> codes = exactMapping.codes;
                if (codes.size() == 1) {
                    GamepadMappingInput mappedInput = exactMapping.input;
                    if (InputDeviceHelper.isDpadInput(mappedInput)) {
                        onDirectionChanged(InputDeviceHelper.getMappedDpadDirection(mappedInput, pressedMappedInputs));
                        pressedMappedInputs.add(mappedInput);
                    } else {
                        int mask = InputDeviceHelper.inputToButton(mappedInput);
                        if (mappedInput != GamepadMappingInput.LT_BUTTON && mappedInput != GamepadMappingInput.RT_BUTTON) {
                            onButtonDown(mask);
                        } else {
                            onTriggerPress(mask);
                        }
                    }
                } else if (codes.size() == 2) {
                    pressMappedButton(code, exactMapping);
                }
            } else if (matches.size() > 1) {
                for (MappingEntry mapping : (ArrayList<MappingEntry>) matches) {
                    pressMappedButton(code, mapping);
                }
            }
            activeCodes.add(code);
        }
    }

    /**
     * Mapped motion handling. The hat direction is remapped through dPadMappings, and each stick
     * half-axis is multiplied by a sign taken from joystickMappings. With no entry the signs are
     * identity (up -1, down 1, left -1, right 1). An up entry of 1 inverts Y, since upSign becomes
     * 1 and downSign -1.
     */
    public final void handleMappedMotionEvent(GamepadContext ctx, MotionEvent event) {
        int hat = InputDeviceHelper.remapHatDirection(InputDeviceHelper.getHatDirection(ctx, event), dPadMappings);
        int previousHat = lastHat;
        if (hat != previousHat) {
            lastHat = hat;
            if (hat == 4) {
                pressedButtonCodes.clear();
                onDirectionReleased();
            } else {
                int direction = InputDeviceHelper.hatToDpadDirection(hat);
                if (direction != -1) {
                    onDirectionChanged(direction);
                }
            }
        }
        InputDevice inputDevice = event.getDevice();
        Integer upDirection = joystickMappings.get(GamepadMappingInput.MAIN_JOYSTICK_UP);
        Integer rightDirection = joystickMappings.get(GamepadMappingInput.MAIN_JOYSTICK_RIGHT);
        // Values beyond +-1 mean the main stick is mapped to the other stick's axes
        boolean swapMainStick = upDirection != null && rightDirection != null
                && (upDirection.intValue() > 1 || upDirection.intValue() < -1)
                && (rightDirection.intValue() > 1 || rightDirection.intValue() < -1);
        int upSign;
        int downSign;
        if (upDirection != null) {
            // Entries beyond ±1 are clamped to their sign after the swap check, so 2 acts as 1 and
            // -2 as -1.
            if (upDirection.intValue() > 1) {
                upDirection = 1;
            } else if (upDirection.intValue() < -1) {
                upDirection = -1;
            }
            upSign = upDirection;
            downSign = upDirection.intValue() * -1;
        } else {
            downSign = 1;
            upSign = -1;
        }
        int rightSign;
        int leftSign;
        if (rightDirection != null) {
            if (rightDirection.intValue() > 1) {
                rightDirection = 1;
            } else if (rightDirection.intValue() < -1) {
                rightDirection = -1;
            }
            rightSign = rightDirection;
            leftSign = rightDirection.intValue() * -1;
        } else {
            leftSign = -1;
            rightSign = 1;
        }
        float mainStickX = InputDeviceHelper.getCenteredAxis(event, inputDevice, 0);
        float mainStickY = InputDeviceHelper.getCenteredAxis(event, inputDevice, 1);
        if (mainStickX > 0.0F) {
            mainStickX = Math.abs(mainStickX) * rightSign;
        } else if (mainStickX < 0.0F) {
            mainStickX = Math.abs(mainStickX) * leftSign;
        }
        if (mainStickY > 0.0F) {
            mainStickY = Math.abs(mainStickY) * downSign;
        } else if (mainStickY < 0.0F) {
            mainStickY = Math.abs(mainStickY) * upSign;
        }
        // The dead zone is applied after the sign remap and before scaling. A swap writes the main
        // stick's values into the second stick's fields.
        double mainXSquared = Math.pow(mainStickX, 2.0);
        if (Math.sqrt(Math.pow(mainStickY, 2.0) + mainXSquared) <= mainStickDeadZone) {
            mainStickX = 0.0F;
            mainStickY = 0.0F;
        }
        int mainX = Math.round(mainStickX * 32767.0F);
        int mainY = Math.round(mainStickY * 32767.0F) * -1;
        JoystickType mainStick = JoystickType.MAIN_JOYSTICK;
        JoystickType secondStick = JoystickType.SECOND_JOYSTICK;
        if (lastMainX != mainX || lastMainY != mainY) {
            lastMainX = mainX;
            lastMainY = mainY;
            if (swapMainStick) {
                setJoystickAxes(secondStick, mainX, mainY);
            } else {
                setJoystickAxes(mainStick, mainX, mainY);
            }
        }
        int rawXAxis = ctx.rightStickXAxis;
        int rawYAxis = ctx.rightStickYAxis;
        if (rawXAxis != -1 || rawYAxis != -1) {
            Integer upSubDirection = joystickMappings.get(GamepadMappingInput.SECOND_JOYSTICK_UP);
            Integer rightSubDirection = joystickMappings.get(GamepadMappingInput.SECOND_JOYSTICK_RIGHT);
            // Values within +-1 mean the second stick is mapped to the main stick's axes
            boolean swapSecondStick = upSubDirection != null && rightSubDirection != null
                    && upSubDirection.intValue() > -2 && upSubDirection.intValue() < 2
                    && rightSubDirection.intValue() > -2 && rightSubDirection.intValue() < 2;
            int subDownSign;
            int subUpSign;
            if (upSubDirection != null) {
                if (upSubDirection.intValue() > 1) {
                    upSubDirection = 1;
                } else if (upSubDirection.intValue() < -1) {
                    upSubDirection = -1;
                }
                subUpSign = upSubDirection;
                subDownSign = upSubDirection.intValue() * -1;
            } else {
                subDownSign = 1;
                subUpSign = -1;
            }
            int subLeftSign;
            int subRightSign;
            if (rightSubDirection != null) {
                if (rightSubDirection.intValue() > 1) {
                    rightSubDirection = 1;
                } else if (rightSubDirection.intValue() < -1) {
                    rightSubDirection = -1;
                }
                subRightSign = rightSubDirection;
                subLeftSign = rightSubDirection.intValue() * -1;
            } else {
                subRightSign = 1;
                subLeftSign = -1;
            }
            float rawX = InputDeviceHelper.getCenteredAxis(event, inputDevice, rawXAxis);
            float rawY = InputDeviceHelper.getCenteredAxis(event, inputDevice, rawYAxis);
            // For this DualSense type the raw values read above are replaced by the offset,
            // dead-zone and clamped values, and the dead zone is checked again after the signs are
            // applied.
            if (InputDeviceHelper.DualSenseMappingType2.FAULTY_MAPPING_DUALSENSE.equals(ctx.gamepadType)) {
                float offsetX = InputDeviceHelper.getCenteredAxis(event, inputDevice, rawXAxis) - 0.5137255F;
                float offsetY = InputDeviceHelper.getCenteredAxis(event, inputDevice, rawYAxis) - 0.48627454F;
                double offsetXSquared = Math.pow(offsetX, 2.0);
                if (Math.sqrt(Math.pow(offsetY, 2.0) + offsetXSquared) <= secondStickDeadZone) {
                    offsetY = 0.0F;
                    offsetX = 0.0F;
                }
                if (offsetX > 0.0F) {
                    rawX = Math.min(1.0F, offsetX * 2.0F);
                } else {
                    rawX = Math.max(-1.0F, offsetX * 2.0F);
                }
                float scaledY = offsetY * 2.0F;
                rawY = offsetY > 0.0F ? Math.min(1.0F, scaledY) : Math.max(-1.0F, scaledY);
            }
            if (rawX > 0.0F) {
                rawX = Math.abs(rawX) * subRightSign;
            } else if (rawX < 0.0F) {
                rawX = Math.abs(rawX) * subLeftSign;
            }
            if (rawY > 0.0F) {
                rawY = Math.abs(rawY) * subDownSign;
            } else if (rawY < 0.0F) {
                rawY = Math.abs(rawY) * subUpSign;
            }
            double rawXSquared = Math.pow(rawX, 2.0);
            if (Math.sqrt(Math.pow(rawY, 2.0) + rawXSquared) <= secondStickDeadZone) {
                rawX = 0.0F;
                rawY = 0.0F;
            }
            int subX = Math.round(rawX * 32767.0F);
            int subY = Math.round(rawY * 32767.0F) * -1;
            if (lastRawX != subX || lastRawY != subY) {
                lastRawX = subX;
                lastRawY = subY;
                if (swapSecondStick) {
                    setJoystickAxes(mainStick, subX, subY);
                } else {
                    setJoystickAxes(secondStick, subX, subY);
                }
            }
        }
        // Trigger axes are looked up through the pseudo key codes -435 and -445
        filterMatchingMappings(-435);
        ArrayList matches = matchingMappings;
        int size = matches.size();
        float deadzone = ctx.triggerDeadzone;
        // The first matching entry decides: LT or RT mappings pass the analog value on, any other
        // input becomes a button with an edge at 0.75. An axis at 0.8 presses once, and dropping
        // to 0.5 releases.
        if (size >= 1) {
            int leftTriggerAxis = ctx.leftTriggerAxis;
            if (leftTriggerAxis != -1) {
                float value = event.getAxisValue(leftTriggerAxis);
                if (value != 0.0F) {
                    ctx.isUsingLeftTriggerAxis = true;
                }
                if (value <= deadzone) {
                    value = 0.0F;
                }
                if (!(value > 1.0F) && !(value < 0.0F)) {
                    boolean isPressed = value >= 0.75F;
                    int axisValue = (int) (value * 65535.0F);
                    GamepadMappingInput input = ((MappingEntry) matches.get(0)).input;
                    if (input == GamepadMappingInput.LT_BUTTON) {
                        setTriggerAxis(65536, axisValue);
                    } else if (input == GamepadMappingInput.RT_BUTTON) {
                        setTriggerAxis(131072, axisValue);
                    } else {
                        boolean wasPressed = leftStickPressed;
                        if (!wasPressed && isPressed) {
                            leftStickPressed = true;
                            onButtonDown(InputDeviceHelper.inputToButton(input));
                        } else if (wasPressed && !isPressed) {
                            leftStickPressed = false;
                            onButtonUp(InputDeviceHelper.inputToButton(input));
                        }
                    }
                }
            }
        }
        // The right trigger axis repeats the left path using -445, the same dead zone and
        // rightStickPressed.
        filterMatchingMappings(-445);
        if (matches.size() >= 1) {
            int rightTriggerAxis = ctx.rightTriggerAxis;
            if (rightTriggerAxis != -1) {
                float value = event.getAxisValue(rightTriggerAxis);
                if (value != 0.0F) {
                    ctx.isUsingRightTriggerAxis = true;
                }
                if (value <= deadzone) {
                    value = 0.0F;
                }
                if (!(value > 1.0F) && !(value < 0.0F)) {
                    boolean isPressed = value >= 0.75F;
                    int axisValue = (int) (value * 65535.0F);
                    GamepadMappingInput input = ((MappingEntry) matches.get(0)).input;
                    if (input == GamepadMappingInput.LT_BUTTON) {
                        setTriggerAxis(65536, axisValue);
                    } else if (input == GamepadMappingInput.RT_BUTTON) {
                        setTriggerAxis(131072, axisValue);
                    } else {
                        boolean wasPressed = rightStickPressed;
                        if (!wasPressed && isPressed) {
                            rightStickPressed = true;
                            onButtonDown(InputDeviceHelper.inputToButton(input));
                        } else if (wasPressed && !isPressed) {
                            rightStickPressed = false;
                            onButtonUp(InputDeviceHelper.inputToButton(input));
                        }
                    }
                }
            }
        }
    }

    /**
     * Portrait (1) hides the overlay, shows the controls and panel, and moves the video to the top
     * (ALIGN_PARENT_TOP instead of CENTER_IN_PARENT). Landscape centers the video and hides the
     * controls; the overlay and panel are shown with an auto-hide countdown only when the remote
     * layout is enabled, and are gone otherwise.
     */
    public final void applyOrientationLayout(int orientation) {
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            if (showRemoteGamepadLayout) {
                if (orientation == 1) {
                    cancelAutoHide();
                    overlayLayout.setVisibility(8);
                    controlsLayout.setVisibility(0);
                    gamepadButtonPanel.setVisibility(0);
                    RelativeLayout.LayoutParams surfaceLayoutParams = (RelativeLayout.LayoutParams) layoutParams;
                    surfaceLayoutParams.removeRule(13);
                    surfaceLayoutParams.addRule(10, -1);
                } else {
                    RelativeLayout.LayoutParams surfaceLayoutParams = (RelativeLayout.LayoutParams) layoutParams;
                    surfaceLayoutParams.removeRule(10);
                    surfaceLayoutParams.addRule(13, -1);
                    controlsLayout.setVisibility(8);
                    overlayLayout.setVisibility(0);
                    gamepadButtonPanel.setVisibility(0);
                    scheduleAutoHide();
                }
            } else if (orientation == 1) {
                cancelAutoHide();
                overlayLayout.setVisibility(8);
                controlsLayout.setVisibility(0);
                gamepadButtonPanel.setVisibility(0);
                RelativeLayout.LayoutParams surfaceLayoutParams = (RelativeLayout.LayoutParams) layoutParams;
                surfaceLayoutParams.removeRule(13);
                surfaceLayoutParams.addRule(10, -1);
            } else {
                RelativeLayout.LayoutParams surfaceLayoutParams = (RelativeLayout.LayoutParams) layoutParams;
                surfaceLayoutParams.removeRule(10);
                surfaceLayoutParams.addRule(13, -1);
                controlsLayout.setVisibility(8);
                overlayLayout.setVisibility(8);
                gamepadButtonPanel.setVisibility(8);
            }
        }
    }

    /**
     * A single-code entry is pressed only when no two-code match has its partner held, so holding
     * the partner lets the combo win. A two-code entry fires only when its partner is already
     * held. Example: A=[96] maps to the A button and [96,97] to the Xbox button; hold 96 and A
     * goes down, then press 97 and A is released and Xbox pressed.
     */
    public final void pressMappedButton(int code, MappingEntry entry) {
        GamepadMappingInput input = entry.input;
        List codes = entry.codes;
        if (codes.size() == 1 && !hasComboPartner(code, matchingMappings)) {
            if (InputDeviceHelper.isDpadInput(input)) {
                onDirectionChanged(InputDeviceHelper.getMappedDpadDirection(input, pressedMappedInputs));
                pressedMappedInputs.add(input);
            } else {
                int mask = InputDeviceHelper.inputToButton(input);
                if (input != GamepadMappingInput.LT_BUTTON && input != GamepadMappingInput.RT_BUTTON) {
                    onButtonDown(mask);
                } else {
                    onTriggerPress(mask);
                }
            }
        } else if (codes.size() == 2) {
            // The partner is whichever of the two codes is not the one just pressed.
            Integer partner = (Integer) (code == ((Integer) codes.get(0)).intValue() ? codes.get(1) : codes.get(0));
            if (isComboCodePressed(partner)) {
                ArrayList partnerList = partnerMappings;
                partnerList.clear();
                for (MappingEntry mapping : gamepadMappings) {
                    if (mapping.codes.contains(partner)) {
                        partnerList.add(mapping);
                    }
                }
                // Release the single-key mapping of the partner key once, as the combo takes over
                for (MappingEntry suppressedEntry : (ArrayList<MappingEntry>) partnerList) {
                    if (suppressedEntry.codes.size() != 1) {
                        continue;
                    }
                    HashSet suppressedCodes = comboSuppressedCodes;
                    if (suppressedCodes.contains(partner)) {
                        continue;
                    }
                    GamepadMappingInput suppressedInput = suppressedEntry.input;
                    if (InputDeviceHelper.isDpadInput(suppressedInput)) {
                        pressedMappedInputs.remove(suppressedInput);
                        if (pressedMappedInputs.isEmpty()) {
                            onDirectionReleased();
                        } else {
                            onDirectionChanged(InputDeviceHelper.getMappedDpadDirection(pressedMappedInputs.iterator().next(), pressedMappedInputs));
                        }
                    } else {
                        int mask = InputDeviceHelper.inputToButton(suppressedInput);
                        if (suppressedInput != GamepadMappingInput.LT_BUTTON && suppressedInput != GamepadMappingInput.RT_BUTTON) {
                            onButtonUp(mask);
                        } else {
                            onTriggerRelease(mask);
                        }
                    }
                    suppressedCodes.add(partner);
                    break;
                }
                // Combo outputs go through inputToButton, so a combo produces a button or trigger
                // press, not a d-pad direction.
                int mask = InputDeviceHelper.inputToButton(input);
                if (input != GamepadMappingInput.LT_BUTTON && input != GamepadMappingInput.RT_BUTTON) {
                    onButtonDown(mask);
                    return;
                }
                onTriggerPress(mask);
            }
        }
    }

    @Override
    public final void onBackPressed() {
        if (stopWithDoubleClick) {
            RemotePlayActionRunnable exitRunnable = this.exitRunnable;
            if (exitRequested) {
                Logger.info("User requested close streaming session");
                WebRtcClient webRtcClient = this.webRtcClient;
                if (webRtcClient != null) {
                    webRtcClient.stopConnection();
                }
                Thread thread = this.streamThread;
                if (thread != null) {
                    audioThreadRunning = false;
                    try {
                        thread.interrupt();
                    } catch (SecurityException ignored) {
                    }
                }
                Handler handler = this.handler;
                if (handler != null) {
                    handler.removeCallbacks(exitRunnable);
                    this.handler = null;
                }
                toast.cancel();
                super.onBackPressed();
            } else {
                exitRequested = true;
                toast = Toast.makeText(this, getString(2131886444), 0);
                toast.show();
                handler.postDelayed(exitRunnable, 2000L);
            }
        } else if (!isFinishing() && !isFinishing()) {
            AlertDialog.Builder closeStreamingDialog = new AlertDialog.Builder(this);
            closeStreamingDialog.setTitle(getString(2131886545));
            closeStreamingDialog.setPositiveButton(getString(2131886607), new RemotePlayDialogClickListener(this, 0))
                    .setNegativeButton(getString(2131886158), new DialogDismissListener(12));
            exitDialog = closeStreamingDialog.create();
            exitDialog.show();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!isFinishing() && !isTvDevice && !inPictureInPicture && !inMultiWindow && surfaceView != null) {
            applyScalingType(newConfig.orientation);
            applyOrientationLayout(newConfig.orientation);
            int orientation = newConfig.orientation;
            ViewTreeObserver.OnGlobalLayoutListener layoutListener = this.orientationLayoutListener;
            if (orientation == 1) {
                if (!portraitLayoutActive) {
                    savedLayoutWidth = rootLayout.getWidth();
                    savedLayoutHeight = rootLayout.getHeight();
                    overlayLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                }
            } else if (!landscapeLayoutActive) {
                savedLayoutWidth = rootLayout.getWidth();
                savedLayoutHeight = rootLayout.getHeight();
                overlayLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
        } else if (!isFinishing() && !isTvDevice && !inPictureInPicture && inMultiWindow) {
            View view = surfaceView;
            if (view != null) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if (layoutParams instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams surfaceLayoutParams = (RelativeLayout.LayoutParams) layoutParams;
                    surfaceLayoutParams.removeRule(10);
                    surfaceLayoutParams.addRule(13, -1);
                }
            }
        }
    }

    @Override
    public final void onConnectionChange(PeerConnection.PeerConnectionState peerConnectionState) {
        new Handler(Looper.getMainLooper()).post(new TaskDispatcher(this, 12, peerConnectionState));
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492907);
        startTimeNanos = System.nanoTime();
        preferenceManager = PreferenceManager.getInstance(this);
        customPreferenceManager = com.bellarex.customgamepad.preference.PreferenceManager.getInstance(this);
        sessionService = XboxHomeClient.getInstance();
        timer = new Timer();
        Bundle extras = getIntent().getExtras();
        // Without extras there are no connection parameters, so the activity finishes before any
        // view or client is set up.
        if (extras == null) {
            finish();
            return;
        }
        // A device counts as TV when the UI mode type is television or the caller passed the TV
        // extra.
        isTvDevice = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION || extras.getBoolean(IntentMsg.IS_TV_DEVICE.toString(), false);
        gsToken = extras.getString(IntentMsg.XBOX_GS_TOKEN.toString(), "");
        baseUri = extras.getString(IntentMsg.XBOX_BASE_URI.toString(), "");
        playPath = extras.getString(IntentMsg.XBOX_PLAY_PATH.toString(), "");
        serverId = extras.getString(IntentMsg.XBOX_SERVER_ID.toString(), "");
        if (gsToken.isEmpty() || baseUri.isEmpty() || playPath.isEmpty() || serverId.isEmpty()) {
            finish();
            return;
        }
        StreamingOrientationType streamingOrientationType = customPreferenceManager.orientationModel.getStreamingOrientationType();
        // Orientation types map to sensor landscape (6) and sensor portrait (7). TV devices skip
        // this and are forced to landscape below.
        if (!isTvDevice) {
            if (StreamingOrientationType.LANDSCAPE.equals(streamingOrientationType)) {
                setRequestedOrientation(6);
            } else if (StreamingOrientationType.PORTRAIT.equals(streamingOrientationType)) {
                setRequestedOrientation(7);
            }
        }
        if (preferenceManager.remotePreferenceModel.isNativeGamepadModeEnabled()) {
            // Flag 1 is BIND_AUTO_CREATE. nativeServiceBound becomes true only in the connection
            // callback; onDestroy unbinds whenever bindService was called here.
            bindService(new Intent(this, UsbService.class), nativeServiceConnection, 1);
            nativeServiceBindRequested = true;
        }
        stopWithDoubleClick = preferenceManager.remotePreferenceModel.getStopWithDoubleClick();
        int sdkInt = Build.VERSION.SDK_INT;
        useSdk29Browser = sdkInt >= 29;
        chromeOsDevice = ByteUtil.isChromeOs(this);
        pipSupported = sdkInt >= 26 && getPackageManager().hasSystemFeature("android.software.picture_in_picture")
                && preferenceManager.remotePreferenceModel.getUsePipMode();
        showRemoteGamepadLayout = preferenceManager.remotePreferenceModel.getShowRemoteGamepadButtonLayout();
        preferenceManager.remotePreferenceModel.getShowMicrophoneButton();
        autoHideButtons = preferenceManager.remotePreferenceModel.getAutoHideButtons();
        relativeStickPosition = preferenceManager.remotePreferenceModel.getUseRelativeAnalogStickPosition();
        emulateVibrationSensor = !isTvDevice && customPreferenceManager.vibrationSensorModel.getEmulateVibrationSensor();
        vibrator = emulateVibrationSensor ? (Vibrator) getSystemService("vibrator") : null;
        rootLayout = (RelativeLayout) findViewById(2131296779);
        overlayLayout = (RelativeLayout) findViewById(2131296524);
        controlsLayout = (RelativeLayout) findViewById(2131296525);
        GamepadButtonPanel panel = (GamepadButtonPanel) findViewById(2131296520);
        gamepadButtonPanel = panel;
        boolean tvDevice = isTvDevice;
        if (!tvDevice && showRemoteGamepadLayout) {
            panel.forwardListener = this;
            int overlayTransparency = preferenceManager.remotePreferenceModel.getOverlayTransparency();
            // Transparency 0 to 99 becomes an alpha of value × 0.01, so 50 gives 0.5. Values
            // outside that range keep the default alpha.
            if (overlayTransparency >= 0 && overlayTransparency < 100) {
                panel.setAlphaForPanelIcon(overlayTransparency * 0.01F);
            }
            if (inMultiWindow) {
                gamepadButtonPanel.setVisibility(8);
            }
        } else if (tvDevice) {
            panel.setVisibility(8);
            setRequestedOrientation(6);
        } else if (!StreamingOrientationType.LANDSCAPE.equals(streamingOrientationType)) {
            gamepadButtonPanel.forwardListener = this;
        } else {
            gamepadButtonPanel.setVisibility(8);
        }
        hideButtonsRunnable = new RemotePlayActionRunnable(this, 5);
        headsetReceiver = new HeadsetPlugReceiver();
        inputManager = (InputManager) getSystemService("input");
        // The collections created here must exist before any input callback runs, since every
        // handler uses them without null checks.
        reportQueue = new ArrayBlockingQueue<>(100);
        pressedCodes = new LinkedHashSet<>();
        pressedButtonCodes = new LinkedHashSet<>();
        pressedMappedInputs = new LinkedHashSet<>();
        mainStickDeadZone = customPreferenceManager.mainAnalogStickModel.getAnalogStickDeadZoneFactor() * 0.5F * 0.07F;
        secondStickDeadZone = customPreferenceManager.secondAnalogStickModel.getAnalogStickDeadZoneFactor() * 0.5F * 0.07F;
        Resolution resolution = preferenceManager.remotePreferenceModel.getResolution();
        Bitrate bitrate = preferenceManager.remotePreferenceModel.getBitrate();
        Resolution bestResolution = Resolution.BEST;
        // BEST requests 1920×1080; any other resolution requests 1280×720. The width is reused by
        // the display-mode search below.
        int standardWidth = Objects.equals(bestResolution, resolution) ? 1920 : 1280;
        int standardHeight = Objects.equals(bestResolution, resolution) ? 1080 : 720;
        int manualBitrateValue = preferenceManager.remotePreferenceModel.getManualBitrateValue();
        // -1 is passed when the bitrate is not MANUEL; otherwise the manual value from preferences
        // is used.
        int bitrateValue = bitrate == Bitrate.MANUEL ? manualBitrateValue : -1;
        boolean loggedIn = preferenceManager.getRemotePlayStatus() && preferenceManager.getXBoxLiveLoginStatus();
        boolean verboseLoggingEnabled = preferenceManager.remotePreferenceModel.isVerboseLoggingEnabled();
        boolean realTime = preferenceManager.remotePreferenceModel.getRealTime();
        boolean useStereoSound = preferenceManager.remotePreferenceModel.getUseStereoSound();
        streamingSettings = new StreamSettings(standardWidth, standardHeight, bitrateValue, loggedIn, verboseLoggingEnabled,
                realTime, useStereoSound);
        // The fast renderer fills the root, centered, and reports surface callbacks to this
        // activity. The fallback uses a WRAP_CONTENT SurfaceViewRenderer centered horizontally,
        // initialised with a new EGL context and the scaling type for the chosen video format.
        if (preferenceManager.remotePreferenceModel.getUseFastRenderingEngine()) {
            surfaceView = new FastSurfaceRenderer(this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
            layoutParams.addRule(13, -1);
            surfaceView.setLayoutParams(layoutParams);
            rootLayout.addView(surfaceView, 1);
            surfaceView.getHolder().addCallback(this);
            webRtcClient = new WebRtcClient(this, webRtcListener, getApplicationContext(), surfaceView, streamingSettings);
        } else {
            useFallbackSurface = true;
            EglBase eglBase = EglBase.create();
            SurfaceViewRenderer surfaceViewRenderer = new SurfaceViewRenderer(this);
            surfaceView = surfaceViewRenderer;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
            layoutParams.addRule(14, -1);
            surfaceView.setLayoutParams(layoutParams);
            rootLayout.addView(surfaceView, 1);
            surfaceViewRenderer.init(eglBase.getEglBaseContext(), new RendererEventsListener(this));
            VideoFormat videoFormat = preferenceManager.remotePreferenceModel.getVideoFormat();
            switch (videoFormat) {
                case KEEP_ASPECT_RATIO:
                    surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    break;
                case STRETCHED:
                    surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                    break;
                case ZOOMED:
                    surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                    break;
                default:
                    break;
            }
            webRtcClient = new WebRtcClient(this, getApplicationContext(), eglBase, surfaceView, streamingSettings);
        }
        // Applies immersive system UI flags and FLAG_KEEP_SCREEN_ON (128). onWindowFocusChanged
        // reapplies the same flags on every focus gain.
        getWindow().getDecorView().setSystemUiVisibility(5894);
        getWindow().addFlags(128);
        if (sdkInt >= 30) {
            SurfaceFrameRateUtils.apply(surfaceView);
        }
        StreamingMediaCodecHelper.initialize(this, preferenceManager.glRendererPreferenceModel.getGlRendererInfo());
        if (preferenceManager.remotePreferenceModel.getIgnoreNotch()) {
            if (sdkInt >= 30) {
                getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            } else if (sdkInt >= 28) {
                getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        }
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        float refreshRate;
        // Starts from the current mode and searches the supported modes. Only modes at least as
        // large, no wider than 4096 (unless the stream is), and either for a stream 3840+ wide or
        // of the current resolution qualify; with the 1920 or 1280 widths set above, only
        // current-resolution modes remain. A current 90 Hz mode switches to a 60 Hz one, because
        // 60 divides evenly and 90 does not.
        if (sdkInt >= 23) {
            Display.Mode bestMode = defaultDisplay.getMode();
            boolean bestModeMatchesExpectedFrameRateFactor = matchesRefreshRateDivisor(60, bestMode.getRefreshRate());
            boolean bestModeMatchesExpectedFrameRate = matchesRefreshRate(60, bestMode.getRefreshRate());
            for (Display.Mode supportedMode : defaultDisplay.getSupportedModes()) {
                boolean frameRateLower = supportedMode.getRefreshRate() < bestMode.getRefreshRate();
                boolean resolutionSmaller = !(supportedMode.getPhysicalWidth() >= bestMode.getPhysicalWidth()
                        && supportedMode.getPhysicalHeight() >= bestMode.getPhysicalHeight());
                if (supportedMode.getPhysicalWidth() >= streamingSettings.width) {
                    supportedMode.getPhysicalHeight();
                    int settingsHeight = streamingSettings.height;
                }
                if ((supportedMode.getPhysicalWidth() <= 4096 || streamingSettings.width > 4096) && (streamingSettings.width >= 3840
                        || defaultDisplay.getMode().getPhysicalWidth() == supportedMode.getPhysicalWidth()
                        && defaultDisplay.getMode().getPhysicalHeight() == supportedMode.getPhysicalHeight())) {
                    if (!resolutionSmaller) {
                        // With doNotDropFrames and a current rate of 60 to 63, only modes in that
                        // same band are kept; a 120 Hz mode is skipped.
                        if (preferenceManager.remotePreferenceModel.getDoNotDropFrames() && bestModeMatchesExpectedFrameRate) {
                            if (!matchesRefreshRate(60, supportedMode.getRefreshRate())) {
                                continue;
                            }
                        }
                        // If the best mode so far is a multiple of 60, a candidate must be one
                        // too, and it may not be faster (doNotDropFrames) or slower (otherwise)
                        // than the best. Without doNotDropFrames, 60 therefore moves up to 120.
                        if (bestModeMatchesExpectedFrameRateFactor) {
                            if (!matchesRefreshRateDivisor(60, supportedMode.getRefreshRate())
                                    || (preferenceManager.remotePreferenceModel.getDoNotDropFrames()
                                    ? supportedMode.getRefreshRate() > bestMode.getRefreshRate() : frameRateLower)) {
                                continue;
                            }
                        } else {
                            // If the best mode is not a multiple of 60, a candidate is rejected
                            // only when it is neither a multiple nor at least as fast.
                            if (!matchesRefreshRateDivisor(60, supportedMode.getRefreshRate()) && frameRateLower) {
                                continue;
                            }
                        }
                        bestModeMatchesExpectedFrameRateFactor = matchesRefreshRateDivisor(60, supportedMode.getRefreshRate());
                        bestModeMatchesExpectedFrameRate = matchesRefreshRate(60, supportedMode.getRefreshRate());
                        bestMode = supportedMode;
                    }
                }
            }
            DisplayCompat.setPreferredDisplayMode(attrs, bestMode.getModeId());
            refreshRate = bestMode.getRefreshRate();
        } else {
            // Before API 23 the highest supported rate below 63 Hz that exceeds the current rate
            // is preferred.
            refreshRate = defaultDisplay.getRefreshRate();
            for (float validRefreshRate : defaultDisplay.getSupportedRefreshRates()) {
                if (validRefreshRate > refreshRate) {
                    if (!(validRefreshRate >= 63.0F)) {
                        refreshRate = validRefreshRate;
                    }
                }
            }
            attrs.preferredRefreshRate = refreshRate;
        }
        if (Build.VERSION.SDK_INT >= 30) {
            attrs.preferMinimalPostProcessing = true;
        }
        getWindow().setAttributes(attrs);
        StreamSettings settings = streamingSettings;
        int requestedVideoWidth = settings.width;
        // Sizing for the fast renderer only. A fixed buffer size is used only for landscape
        // streaming with STRETCHED or an exactly matching aspect, which can only be detected on
        // API 22 or lower. Otherwise the renderer fields are set: KEEP_ASPECT_RATIO stores
        // width/height (1920/1080 ≈ 1.78), STRETCHED stretches to fill, and other formats store
        // height/width (0.5625).
        if (!useFallbackSurface) {
            Point deviceScreenSize = new Point();
            getWindowManager().getDefaultDisplay().getSize(deviceScreenSize);
            int requestedVideoHeight = settings.height;
            boolean sameAspectRatio = Build.VERSION.SDK_INT <= 22
                    && Math.abs((double) deviceScreenSize.y / deviceScreenSize.x - (double) requestedVideoHeight / requestedVideoWidth) < 0.001;
            VideoFormat videoFormat = preferenceManager.remotePreferenceModel.getVideoFormat();
            StreamingOrientationType orientationType = customPreferenceManager.orientationModel.getStreamingOrientationType();
            VideoFormat stretched = VideoFormat.STRETCHED;
            if (!Objects.equals(stretched, videoFormat) && !sameAspectRatio
                    || !StreamingOrientationType.LANDSCAPE.equals(orientationType)) {
                if (Objects.equals(VideoFormat.KEEP_ASPECT_RATIO, videoFormat)) {
                    FastSurfaceRenderer fastRenderer = (FastSurfaceRenderer) surfaceView;
                    double width = requestedVideoWidth;
                    double height = requestedVideoHeight;
                    fastRenderer.stretchToFill = false;
                    fastRenderer.aspectRatio = width / height;
                    fastRenderer.targetWidth = width;
                    fastRenderer.targetHeight = height;
                } else if (Objects.equals(stretched, videoFormat)) {
                    FastSurfaceRenderer fastRenderer = (FastSurfaceRenderer) surfaceView;
                    fastRenderer.stretchToFill = true;
                    fastRenderer.aspectRatio = 0.0;
                    double width = fastRenderer.videoWidth = requestedVideoWidth;
                    double height = fastRenderer.videoHeight = requestedVideoHeight;
                    fastRenderer.targetWidth = width;
                    fastRenderer.targetHeight = height;
                } else {
                    FastSurfaceRenderer fastRenderer = (FastSurfaceRenderer) surfaceView;
                    fastRenderer.stretchToFill = false;
                    double height = requestedVideoHeight;
                    double width = requestedVideoWidth;
                    fastRenderer.aspectRatio = height / width;
                    fastRenderer.videoWidth = width;
                    fastRenderer.videoHeight = height;
                    fastRenderer.targetWidth = width;
                    fastRenderer.targetHeight = height;
                }
            } else {
                surfaceView.getHolder().setFixedSize(requestedVideoWidth, requestedVideoHeight);
            }
        }
        // On non-TV devices the value is capped at the display's current rate; it is used only in
        // the log line below.
        if (!getPackageManager().hasSystemFeature("android.hardware.type.television")
                && !getPackageManager().hasSystemFeature("android.software.leanback")) {
            refreshRate = Math.min(getWindowManager().getDefaultDisplay().getRefreshRate(), refreshRate);
        }
        if (Build.VERSION.SDK_INT >= 24) {
            getWindow().setSustainedPerformanceMode(true);
        }
        // Creates WIFI_MODE_FULL_HIGH_PERF (3) and, on API 29+, WIFI_MODE_FULL_LOW_LATENCY (4).
        // Any failure is ignored, so the stream runs without the locks.
        if (preferenceManager.remotePreferenceModel.getUseWiFiPerformanceMode()) {
            WifiManager wifiManager = null;
            try {
                wifiManager = (WifiManager) getApplicationContext().getSystemService("wifi");
            } catch (Exception ignored) {
            }
            if (wifiManager != null) {
                try {
                    wifiLock = wifiManager.createWifiLock(3, "xbxplay");
                    wifiLock.setReferenceCounted(false);
                    wifiLock.acquire();
                    if (Build.VERSION.SDK_INT >= 29) {
                        lowLatencyWifiLock = wifiManager.createWifiLock(4, "xbxplay_lowlatency");
                        lowLatencyWifiLock.setReferenceCounted(false);
                        lowLatencyWifiLock.acquire();
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // Devices are scanned before the mappings load, so contexts exist for the first events.
        refreshInputDevices();
        String selectedGamepadMapping = preferenceManager.getGamepadMappingValue();
        // An empty selection loads per-device profiles keyed by descriptor. A selection loads one
        // global profile; if it is missing or has no button mappings, useProfileMappings stays
        // false and the unmapped default is used.
        if (selectedGamepadMapping.isEmpty()) {
            useProfileMappings = false;
            Map<String, MappingModel> savedMappings = preferenceManager.getAllGamepadMappingProfilesWithDescriptors();
            if (!savedMappings.isEmpty()) {
                for (Map.Entry<String, MappingModel> entry : savedMappings.entrySet()) {
                    String key = entry.getKey();
                    HashSet profileKeys = loadedProfileKeys;
                    if (!profileKeys.contains(key)) {
                        MappingModel profileData = entry.getValue();
                        Map<GamepadMappingInput, List<Integer>> buttonMappings = profileData.getButtonMappings();
                        // Profiles without button mappings are skipped entirely, so their
                        // descriptor never enters loadedProfileKeys and the device stays unmapped.
                        if (buttonMappings != null) {
                            ArrayList profileMappings = new ArrayList<>();
                            for (GamepadMappingInput input : buttonMappings.keySet()) {
                                List<Integer> codes = buttonMappings.get(input);
                                profileMappings.add(new MappingEntry(codes, input));
                            }
                            profileButtonMappings.put(key, profileMappings);
                            profileDPadMappings.put(key, profileData.getDPadMappingsGenericMotion());
                            profileJoystickMappings.put(key, profileData.getJoystickMappingsGenericMotion());
                            profileKeys.add(key);
                        }
                    }
                }
            }
        } else {
            MappingModel selectedProfileData = preferenceManager.getGamepadMappingProfile(selectedGamepadMapping);
            if (selectedProfileData == null) {
                useProfileMappings = false;
            } else {
                Map<GamepadMappingInput, List<Integer>> buttonMappings = selectedProfileData.getButtonMappings();
                if (buttonMappings != null) {
                    ArrayList<MappingEntry> mappingEntries = new ArrayList<>();
                    for (GamepadMappingInput input : buttonMappings.keySet()) {
                        List<Integer> codes = buttonMappings.get(input);
                        mappingEntries.add(new MappingEntry(codes, input));
                    }
                    gamepadMappings = mappingEntries;
                    dPadMappings = selectedProfileData.getDPadMappingsGenericMotion();
                    joystickMappings = selectedProfileData.getJoystickMappingsGenericMotion();
                    useProfileMappings = true;
                }
            }
        }
        View splash = findViewById(2131296728);
        if (splash instanceof ImageView) {
            if (isTvDevice) {
                ((ImageView) splash).setImageResource(2131231216);
            } else if (chromeOsDevice) {
                ((ImageView) splash).setImageResource(2131231215);
            }
        }
        // The connection itself starts from initialLayoutListener once this layout pass completes.
        overlayLayout.getViewTreeObserver().addOnGlobalLayoutListener(initialLayoutListener);
        Logger.logFormatted(new Object[]{streamingSettings, refreshRate},
                "[WebRtcRemotePlayActivity] streaming settings {}, display refresh rate {}");
    }

    @Override
    public final void onDestroy() {
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeCallbacks(exitRunnable);
            this.handler = null;
        }
        WebRtcClient webRtcClient = this.webRtcClient;
        if (webRtcClient != null) {
            webRtcClient.stopConnection();
        }
        Thread thread = this.streamThread;
        if (thread != null) {
            audioThreadRunning = false;
            try {
                thread.interrupt();
            } catch (SecurityException ignored) {
            }
        }
        timer.cancel();
        timer.purge();
        if (!Objects.equals(preferenceManager.remotePreferenceModel.getAudioMode(), AudioMode.STANDARD)) {
            Thread audioThread = new Thread(new RemotePlayActionRunnable(this, 3));
            audioThread.setDaemon(true);
            audioThread.start();
        }
        WifiManager.WifiLock lock = wifiLock;
        if (lock != null) {
            lock.release();
        }
        WifiManager.WifiLock lowLatencyLock = lowLatencyWifiLock;
        if (lowLatencyLock != null) {
            lowLatencyLock.release();
        }
        if (useFallbackSurface) {
            ((SurfaceViewRenderer) surfaceView).release();
        }
        try {
            // The counter increases only while below 15 and only for sessions of at least three
            // minutes; any error here is swallowed.
            int streamingCounter = preferenceManager.applicationInfoModel.getStreamingCounter();
            if (streamingCounter < 15) {
                long elapsedNanos = System.nanoTime() - this.startTimeNanos;
                if (TimeUnit.MINUTES.convert(elapsedNanos, TimeUnit.NANOSECONDS) >= 3L) {
                    preferenceManager.setStreamingCounter(streamingCounter + 1);
                }
            }
        } catch (Throwable ignored) {
        }
        cancelAutoHide();
        // Unbinds whenever bindService was called in onCreate.
        if (nativeServiceBindRequested) {
            unbindService(nativeServiceConnection);
        }
        Vibrator vibrator = this.vibrator;
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (Exception ignored) {
            }
        }
        if (!pendingGamepadMessage.isEmpty()) {
            // The message is sent on its own thread because onDestroy runs on the UI thread.
            new Thread(new androidx.emoji2.text.ValuesActionRunnable(1, baseUri, pendingGamepadMessage, gsToken)).start();
            pendingGamepadMessage = "";
        }
        super.onDestroy();
    }

    @Override
    public final void onIceCandidate(IceCandidate iceCandidate) {
        iceCandidates.add(iceCandidate);
    }

    @Override
    public final void onIceCandidatesRemoved(IceCandidate[] removedCandidates) {
        ArrayList candidates = iceCandidates;
        if (removedCandidates == null) {
            return;
        }
        for (IceCandidate candidate : removedCandidates) {
            candidates.remove(candidate);
        }
    }

    @Override
    public final void onInputDeviceAdded(int deviceId) {
        if (isFinishing()) {
            return;
        }
        if (InputDeviceHelper.isGamepad(deviceId)) {
            SparseArray<GamepadContext> devices = this.gamepads;
            if (devices.get(deviceId) == null) {
                InputDeviceHelper.DualSenseMappingType2 dualSenseType = InputDeviceHelper.getGamepadType(deviceId,
                        DualSenseMappingConverter.toMappingType(preferenceManager.remotePreferenceModel.getDualSenseMappingType()));
                InputDevice device = InputDevice.getDevice(deviceId);
                if (device != null) {
                    boolean hasUsbDevice = ByteUtil.hasUsbDevice(this, device);
                    devices.put(deviceId, InputDeviceHelper.createGamepadContext(deviceId, dualSenseType, device, hasUsbDevice));
                    if (hasUsbDevice) {
                        startAudioThread();
                    }
                    Toast.makeText(this, getString(2131886227), 1).show();
                }
            }
        }
    }

    @Override
    public final void onInputDeviceChanged(int deviceId) {
        if (isFinishing()) {
            return;
        }
        SparseArray<GamepadContext> devices = this.gamepads;
        GamepadContext ctx = devices.get(deviceId);
        if (ctx == null) {
            return;
        }
        VibratorManager vibratorManager = ctx.vibratorManager;
        if (vibratorManager != null && Build.VERSION.SDK_INT >= 31) {
            vibratorManager.cancel();
        } else {
            Vibrator deviceVibrator = ctx.vibrator;
            if (deviceVibrator != null) {
                deviceVibrator.cancel();
            }
        }
        InputDeviceHelper.DualSenseMappingType2 dualSenseType = InputDeviceHelper.getGamepadType(deviceId,
                DualSenseMappingConverter.toMappingType(preferenceManager.remotePreferenceModel.getDualSenseMappingType()));
        InputDevice device = InputDevice.getDevice(deviceId);
        if (device != null) {
            devices.put(deviceId, InputDeviceHelper.createGamepadContext(deviceId, dualSenseType, device, ByteUtil.hasUsbDevice(this, device)));
        }
    }

    @Override
    public final void onInputDeviceRemoved(int deviceId) {
        if (isFinishing()) {
            return;
        }
        SparseArray<GamepadContext> devices = this.gamepads;
        GamepadContext ctx = devices.get(deviceId);
        if (ctx != null) {
            devices.remove(deviceId);
            int index = 0;
            while (true) {
                SparseArray<ControllerSession> sessions = nativeSessions;
                int productId;
                int vendorId;
                boolean hasUsbDevice;
                try {
                    if (index >= sessions.size()) {
                        break;
                    }
                    AbstractReportDevice reportDevice = (AbstractReportDevice) sessions.get(sessions.keyAt(index)).adapter.device;
                    productId = reportDevice.productId;
                    vendorId = reportDevice.vendorId;
                    hasUsbDevice = ctx.isUsbInputDevice;
                } catch (Exception e) {
                    break;
                }
                // The removed device is still served by the native USB driver
                if (hasUsbDevice && ctx.productId == productId && ctx.vendorId == vendorId) {
                    return;
                }
                index++;
            }
            Toast.makeText(this, getString(2131886241), 1).show();
        }
    }

    @Override
    public final void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        if (isInMultiWindowMode) {
            inMultiWindow = true;
            if (!isTvDevice) {
                if (showRemoteGamepadLayout) {
                    cancelAutoHide();
                }
                overlayLayout.setVisibility(8);
                controlsLayout.setVisibility(8);
                gamepadButtonPanel.setVisibility(8);
            }
        } else {
            inMultiWindow = false;
        }
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    public final void onPause() {
        Dialog hintDialog = gamepadHintDialog;
        if (hintDialog != null) {
            hintDialog.dismiss();
        }
        Dialog closeDialog = this.exitDialog;
        if (closeDialog != null) {
            closeDialog.dismiss();
        }
        Dialog otherDialog = this.secondaryDialog;
        if (otherDialog != null) {
            otherDialog.dismiss();
        }
        Dialog pausedDialog = this.pauseDialog;
        if (pausedDialog != null) {
            pausedDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        if (isInPictureInPictureMode) {
            inPictureInPicture = true;
            if (!isTvDevice) {
                if (showRemoteGamepadLayout) {
                    cancelAutoHide();
                }
                overlayLayout.setVisibility(8);
                controlsLayout.setVisibility(8);
                gamepadButtonPanel.setVisibility(8);
            }
        } else {
            inPictureInPicture = false;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        }
    }

    @Override
    public final void onRemotePlayNotInitialized() {
        new Handler(Looper.getMainLooper()).post(new RemotePlayActionRunnable(this, 4));
    }

    @Override
    public final void onResume() {
        super.onResume();
        InputManager inputManager = this.inputManager;
        if (inputManager != null) {
            inputManager.registerInputDeviceListener(this, null);
            refreshInputDevices();
        }
        if (headsetReceiver != null) {
            IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
            registerReceiver(headsetReceiver, filter);
        }
        WebRtcClient webRtcClient = this.webRtcClient;
        if (webRtcClient != null && pauseDialog == null) {
            webRtcClient.resumeConnection();
        }
    }

    @Override
    public final void onSessionDescriptionError(String error) {
        Logger.errorFormat(new Object[]{error}, "[WebRtcRemotePlayActivity]: local session description failed, error {}");
        onConnectionChange(PeerConnection.PeerConnectionState.FAILED);
    }

    @Override
    public final void onSessionDescription(SessionDescription sessionDescription) {
        if (isFinishing()) {
            return;
        }
        Resolution resolution = preferenceManager.remotePreferenceModel.getResolution();
        boolean bestResolution = Objects.equals(Resolution.BEST, resolution);
        XboxHomeClient client = sessionService;
        ResultCallback descriptionCallback = new ResultCallback(this, sessionDescription, 4);
        ResponseCallback responseCallback = new ResponseCallback(3, this);
        new Thread(new HomePlaySessionTask(client, baseUri, playPath, serverId, gsToken, bestResolution, responseCallback,
                descriptionCallback)).start();
    }

    @Override
    public final void onStop() {
        WebRtcClient webRtcClient = this.webRtcClient;
        if (webRtcClient != null) {
            webRtcClient.pauseConnection();
        }
        InputManager inputManager = this.inputManager;
        if (inputManager != null) {
            try {
                inputManager.unregisterInputDeviceListener(this);
            } catch (Exception ignored) {
            }
        }
        HeadsetPlugReceiver headsetPlugReceiver = this.headsetReceiver;
        if (headsetPlugReceiver != null) {
            try {
                unregisterReceiver(headsetPlugReceiver);
            } catch (Exception ignored) {
            }
        }
        if (pipSupported && Build.VERSION.SDK_INT >= 26 && inPictureInPicture) {
            try {
                finishAndRemoveTask();
            } catch (Exception ignored) {
            }
        }
        super.onStop();
    }

    @Override
    public final void onUserLeaveHint() {
        if (pipSupported && !pendingDisconnect && Build.VERSION.SDK_INT >= 26) {
            try {
                ApiHelper.noop();
                ApiHelper.enterPictureInPicture(this, ApiHelper.newPictureInPictureParamsBuilder().build());
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(5894);
            if (!isFinishing()) {
                new Handler(Looper.getMainLooper()).postDelayed(new RemotePlayActionRunnable(this, 1), 500L);
            }
        }
    }

    /**
     * Single-code entries are released only when no held combo partner exists and the code is
     * still held. Two-code entries release their output only while the partner is still held, then
     * drop both codes from activeComboCodes. Continuing the pressMappedButton example, releasing
     * 97 while 96 is held releases the Xbox button.
     */
    public final void releaseMappedButton(int code, MappingEntry entry) {
        GamepadMappingInput input = entry.input;
        List codes = entry.codes;
        if (codes.size() == 1 && !hasComboPartner(code, matchingMappings) && isComboCodePressed(code)) {
            if (InputDeviceHelper.isDpadInput(input)) {
                pressedMappedInputs.remove(input);
                if (pressedMappedInputs.isEmpty()) {
                    onDirectionReleased();
                } else {
                    onDirectionChanged(InputDeviceHelper.getMappedDpadDirection(pressedMappedInputs.iterator().next(), pressedMappedInputs));
                }
            } else {
                int mask = InputDeviceHelper.inputToButton(input);
                if (input != GamepadMappingInput.LT_BUTTON && input != GamepadMappingInput.RT_BUTTON) {
                    onButtonUp(mask);
                } else {
                    onTriggerRelease(mask);
                }
            }
        } else if (codes.size() == 2) {
            Integer partner = (Integer) (code == ((Integer) codes.get(0)).intValue() ? codes.get(1) : codes.get(0));
            if (isComboCodePressed(partner)) {
                int mask = InputDeviceHelper.inputToButton(input);
                if (input != GamepadMappingInput.LT_BUTTON && input != GamepadMappingInput.RT_BUTTON) {
                    onButtonUp(mask);
                } else {
                    onTriggerRelease(mask);
                }
                HashSet activeCodes = activeComboCodes;
                activeCodes.remove(code);
                activeCodes.remove(partner);
            }
        }
    }

    @Override
    public final void rumble(byte leftStrength, byte rightStrength, int duration) {
        if (isFinishing()) {
            return;
        }
        SparseArray<ControllerSession> sessions = nativeSessions;
        int sessionCount = sessions.size();
        int deviceIndex = 0;
        int index = 0;
        SparseArray<GamepadContext> devices;
        boolean hasVibratingGamepad;
        while (true) {
            devices = this.gamepads;
            if (index >= devices.size()) {
                hasVibratingGamepad = false;
                break;
            }
            GamepadContext ctx = devices.get(devices.keyAt(index));
            if (ctx.vibratorManager != null || ctx.vibrator != null) {
                hasVibratingGamepad = true;
                break;
            }
            index++;
        }
        if (!emulateVibrationSensor && sessionCount == 0 && !hasVibratingGamepad) {
            return;
        }
        short leftMotor = (short) (int) (leftStrength / 100.0F * 255.0F);
        short rightMotor = (short) (int) (rightStrength / 100.0F * 255.0F);
        int sessionIndex = 0;
        try {
            for (; sessionIndex < sessionCount; sessionIndex++) {
                ControllerSession session = sessions.get(sessions.keyAt(sessionIndex));
                if (session != null) {
                    ((AbstractReportDevice) session.adapter.device).sendRumble(rightMotor, leftMotor);
                }
            }
            for (; deviceIndex < devices.size(); deviceIndex++) {
                GamepadContext ctx = devices.get(devices.keyAt(deviceIndex));
                if (ctx.vibratorManager != null || ctx.vibrator != null) {
                    InputDeviceHelper.vibrate(ctx, rightMotor, leftMotor);
                }
            }
        } catch (Exception ignored) {
        }
        // The phone vibrator is used only when no controller can rumble. The amplitude is the
        // average of both motors, capped at 255, and API 26+ uses an amplitude-aware effect.
        if (sessionCount == 0 && !hasVibratingGamepad && emulateVibrationSensor && vibrator != null) {
            int amplitude = Math.min(255, (rightMotor + leftMotor) / 2);
            vibrator.cancel();
            try {
                if (Build.VERSION.SDK_INT >= 26) {
                    vibrator.vibrate(ApiHelper.createVibration(amplitude, duration));
                } else {
                    vibrator.vibrate(duration);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * True when any two-code entry in the list has its other code held, meaning the key is part of
     * an active combo rather than a single press.
     */
    public final boolean hasComboPartner(int code, ArrayList list) {
        for (MappingEntry entry : (ArrayList<MappingEntry>) list) {
            List codes = entry.codes;
            if (codes.size() == 2 && isComboCodePressed((Integer) (code == ((Integer) codes.get(0)).intValue() ? codes.get(1) : codes.get(0)))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onButtonUp(int buttonMask) {
        GamepadState state = this.inputReport;
        if (buttonMask != 65536 && buttonMask != 131072) {
            if (buttonMask != 262144 && buttonMask != 524288) {
                short value = state.buttons = (short) (buttonMask ^ state.buttons);
                reportQueue.offer(Short.valueOf(value));
            }
        } else if (buttonMask == 65536) {
            state.leftTrigger = 0;
        } else {
            state.rightTrigger = 0;
        }
    }

    /**
     * API 23+ only. Returns true for a Bluetooth A2DP (8) or SCO (7) output unless its id matches
     * both an InputDevice and a known gamepad. Errors give false.
     */
    public final boolean hasExternalAudioDevice() {
        boolean hasExternalDevice = false;
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                for (AudioDeviceInfo device : ((AudioManager) getSystemService("audio")).getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    DisplayCompat.getDeviceId(device);
                    if ((InputDevice.getDevice(device.getId()) == null || gamepads.get(device.getId()) == null)
                            && (device.getType() == 8 || device.getType() == 7)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return hasExternalDevice;
    }

    /**
     * A linear scan over activeComboCodes, equivalent to a contains check on the set.
     */
    public final boolean isComboCodePressed(int code) {
        for (Integer activeCode : (HashSet<Integer>) activeComboCodes) {
            if (activeCode.intValue() == code) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        if (!isFinishing() && Build.VERSION.SDK_INT >= 30) {
            try {
                Surface surface = holder.getSurface();
                SurfaceFrameRateUtils.setSurfaceFrameRate(surface, 60);
            } catch (Exception exception) {
                Logger.error("Could not set the frame rate on surface on Android R", exception);
            }
        }
    }

    @Override
    public final void releaseJoystick(JoystickType stickId) {
        boolean isMainStick = JoystickType.MAIN_JOYSTICK.equals(stickId);
        GamepadState state = this.inputReport;
        if (isMainStick) {
            state.leftStickX = 0;
            state.leftStickY = 0;
        } else {
            state.rightStickX = 0;
            state.rightStickY = 0;
        }
    }

    /**
     * API 23+ checks outputs for wired headphones (4), wired headset (3) or Bluetooth (8, 7).
     * Older versions read the sticky headset-plug broadcast, where state 1 means plugged. Errors
     * give false.
     */
    public final boolean hasHeadsetConnected() {
        boolean hasHeadset = false;
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                for (AudioDeviceInfo device : ((AudioManager) getSystemService("audio")).getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    if (device.getType() == 4 || device.getType() == 3 || device.getType() == 8 || device.getType() == 7) {
                        return true;
                    }
                }
            } else {
                Intent intent = registerReceiver(null, new IntentFilter("android.intent.action.HEADSET_PLUG"));
                if (intent != null && intent.getIntExtra("state", 0) == 1) {
                    hasHeadset = true;
                }
            }
        } catch (Exception ignored) {
        }
        return hasHeadset;
    }

    /**
     * Same routing as onButtonUp. ORing keeps a repeated press from flipping the bit back
     * off.
     */
    @Override
    public final void onButtonDown(int buttonMask) {
        GamepadState state = this.inputReport;
        if (buttonMask != 65536 && buttonMask != 131072) {
            if (buttonMask != 262144 && buttonMask != 524288) {
                short value = state.buttons = (short) (buttonMask | state.buttons);
                reportQueue.offer(Short.valueOf(value));
            }
        } else if (buttonMask == 65536) {
            state.leftTrigger = 65535;
        } else {
            state.rightTrigger = 65535;
        }
    }

    /**
     * Builds the default overlay from the reference views in the inflated layout, adding trigger
     * buttons only when preferred. Each control gets the overlay transparency. Any failure is
     * logged and leaves the overlay partly built.
     */
    public final void loadDefaultLandscapeLayout() {
        try {
            ArrayList gamepadComponentList = new ArrayList<>();
            gamepadComponentList.add(GamepadComponentType.JOYSTICK_MAIN);
            gamepadComponentList.add(GamepadComponentType.JOYSTICK_SECOND);
            gamepadComponentList.add(GamepadComponentType.POV);
            gamepadComponentList.add(GamepadComponentType.ACTION_BUTTONS_FOUR);
            gamepadComponentList.add(GamepadComponentType.SHOULDER_BUTTON_LEFT_REMOTE);
            gamepadComponentList.add(GamepadComponentType.SHOULDER_BUTTON_RIGHT_REMOTE);
            if (preferenceManager.remotePreferenceModel.getShowTriggerButtons()) {
                gamepadComponentList.add(GamepadComponentType.TRIGGER_BUTTON_LEFT);
                gamepadComponentList.add(GamepadComponentType.TRIGGER_BUTTON_RIGHT);
            }
            for (GamepadComponentType gamepadComponentType : (ArrayList<GamepadComponentType>) gamepadComponentList) {
                View component = createComponentView(gamepadComponentType, createComponentLayoutParams(gamepadComponentType), true);
                if (component == null) {
                    continue;
                }
                int overlayTransparency = preferenceManager.remotePreferenceModel.getOverlayTransparency();
                if (overlayTransparency >= 0 && overlayTransparency < 100) {
                    component.setAlpha(overlayTransparency * 0.01F);
                }
                component.setVisibility(0);
                overlayLayout.addView(component);
            }
        } catch (Throwable th) {
            Logger.error("Could not load default landscape layout", th);
        }
    }

    @Override
    public final void onReset() {
        pendingDisconnect = true;
        new Handler(Looper.getMainLooper()).postDelayed(new RemotePlayActionRunnable(this, 2), 1500L);
    }

    /**
     * Despite its name, builds the controls for the current orientation: the overlay from the
     * saved profile or the defaults in landscape, and the portrait control rows otherwise. Each is
     * built at most once per activity, and nothing is built in multi-window.
     */
    public final void applyLandscapeLayout() {
        landscapeLayoutRequested = true;
        boolean isLandscape;
        try {
            isLandscape = getResources().getConfiguration().orientation != 1;
        } catch (Exception e) {
            isLandscape = true;
        }
        if (isLandscape) {
            if (showRemoteGamepadLayout) {
                try {
                    if (!inMultiWindow && !landscapeLayoutActive) {
                        landscapeLayoutActive = true;
                        cancelAutoHide();
                        overlayLayout.setVisibility(0);
                        gamepadButtonPanel.setVisibility(0);
                        String profileName = preferenceManager.getRemoteGamepadLayoutValue();
                        GamepadProfileModel gamepadProfileModel = customPreferenceManager.loadRemoteProfilePreferences(profileName);
                        if (!gamepadProfileModel.loadDefaultLayout() && gamepadProfileModel.getGamepadComponentProfileModelList() != null) {
                            List<GamepadComponentProfileModel> componentList = gamepadProfileModel.getGamepadComponentProfileModelList();
                            if (preferenceManager.remotePreferenceModel.getIgnoreNotch() && Build.VERSION.SDK_INT >= 28) {
                                int screenWidth = overlayLayout.getWidth();
                                int screenHeight = overlayLayout.getHeight();
                                int layoutWidth = gamepadProfileModel.getViewWidth();
                                int layoutHeight = gamepadProfileModel.getViewHeight();
                                // Shifts the overlay by the difference between the current size
                                // and the size the profile was saved at. A 2340×1080 overlay with
                                // a layout saved at 2200×1080 gets 140 px of left padding.
                                if (layoutWidth != 0 && layoutHeight != 0) {
                                    overlayLayout.setPadding(screenWidth - layoutWidth, screenHeight - layoutHeight, 0, 0);
                                }
                            }
                            for (GamepadComponentProfileModel componentProfile : componentList) {
                                RelativeLayout.LayoutParams componentParams = new RelativeLayout.LayoutParams(componentProfile.getWidth(),
                                        componentProfile.getHeight());
                                componentParams.setMargins(componentProfile.getMarginLeft(), componentProfile.getMarginTop(), 0, 0);
                                View component = createComponentView(componentProfile.getGamepadComponentType(), componentParams, true);
                                if (component == null) {
                                    continue;
                                }
                                int overlayTransparency = preferenceManager.remotePreferenceModel.getOverlayTransparency();
                                if (overlayTransparency >= 0 && overlayTransparency < 100) {
                                    component.setAlpha(overlayTransparency * 0.01F);
                                }
                                component.setVisibility(0);
                                overlayLayout.addView(component);
                            }
                        } else {
                            loadDefaultLandscapeLayout();
                        }
                        hideMousePointer();
                        scheduleAutoHide();
                    }
                } catch (Throwable th) {
                    Logger.error("Could not load landscape layout", th);
                }
            }
        } else if (!inMultiWindow && !portraitLayoutActive) {
            portraitLayoutActive = true;
            // An invisible placeholder spanning the controls width with height width/1.777778
            // (1080 gives 607) is aligned to the top. The left and right control columns are
            // chained below it.
            androidx.constraintlayout.widget.Placeholder anchorView = new androidx.constraintlayout.widget.Placeholder(this);
            anchorView.setContentId(-1);
            anchorView.setEmptyVisibility(4);
            anchorView.setVisibility(4);
            anchorView.setId(2131296910);
            int layoutViewWidth = controlsLayout.getWidth();
            RelativeLayout.LayoutParams anchorParams = new RelativeLayout.LayoutParams(layoutViewWidth, (int) (layoutViewWidth / 1.777778));
            anchorParams.addRule(10, -1);
            anchorView.setLayoutParams(anchorParams);
            anchorView.setVisibility(0);
            controlsLayout.addView(anchorView);
            ArrayList componentsToDraw = new ArrayList<>();
            componentsToDraw.add(GamepadComponentType.SHOULDER_BUTTON_LEFT_REMOTE);
            componentsToDraw.add(GamepadComponentType.POV);
            componentsToDraw.add(GamepadComponentType.JOYSTICK_MAIN);
            if (preferenceManager.remotePreferenceModel.getShowTriggerButtons()) {
                componentsToDraw.add(GamepadComponentType.TRIGGER_BUTTON_LEFT);
            }
            int proposedViewId = anchorView.getId();
            RelativeLayout.LayoutParams buttonPanelLayoutParams = (RelativeLayout.LayoutParams) findViewById(2131296732)
                    .getLayoutParams();
            int defaultButtonWidth = buttonPanelLayoutParams.width;
            int defaultButtonHeight = buttonPanelLayoutParams.height;
            int controlsWidth = controlsLayout.getWidth();
            int controlsHeight = controlsLayout.getHeight();
            double controlsWidthValue = controlsWidth;
            int freeHeight = controlsHeight - (int) (controlsWidthValue / 1.777778);
            int horizontalMargin = DimenUtils.dpToPx(this, 15);
            int verticalMargin = DimenUtils.dpToPx(this, 5);
            // Controls start at the smaller reference-button dimension and shrink to fit two
            // across the width. If the stack (0.75 × size + 2 × size + 3 vertical margins) exceeds
            // the free height, size drops by 0.34 of the excess: size 300 with 170 px excess
            // becomes 242.
            int min = Math.min(defaultButtonWidth, defaultButtonHeight);
            int doubleHorizontalMargin = horizontalMargin * 2;
            if (min * 2 + doubleHorizontalMargin > controlsWidth) {
                min = (int) (controlsWidthValue * 0.5 - doubleHorizontalMargin);
            }
            double minValue = min;
            double requiredHeight = 0.75 * minValue + min * 2 + verticalMargin * 3;
            double freeHeightValue = freeHeight;
            if (requiredHeight > freeHeightValue) {
                min = (int) (minValue - (int) (requiredHeight - freeHeightValue) * 0.34);
            }
            for (GamepadComponentType gamepadComponentType : (ArrayList<GamepadComponentType>) componentsToDraw) {
                View component = createComponentView(gamepadComponentType, createComponentParams(gamepadComponentType, min, proposedViewId), false);
                if (component == null) {
                    continue;
                }
                component.setId(View.generateViewId());
                component.setVisibility(0);
                controlsLayout.addView(component);
                // Each control becomes the anchor for the next, except the stick, so the trigger
                // is placed below the d-pad beside the stick rather than under it.
                if (!gamepadComponentType.equals(GamepadComponentType.JOYSTICK_MAIN)) {
                    proposedViewId = component.getId();
                }
            }
            componentsToDraw.clear();
            componentsToDraw.add(GamepadComponentType.SHOULDER_BUTTON_RIGHT_REMOTE);
            componentsToDraw.add(GamepadComponentType.ACTION_BUTTONS_FOUR);
            componentsToDraw.add(GamepadComponentType.JOYSTICK_SECOND);
            if (preferenceManager.remotePreferenceModel.getShowTriggerButtons()) {
                componentsToDraw.add(GamepadComponentType.TRIGGER_BUTTON_RIGHT);
            }
            int proposedViewId2 = anchorView.getId();
            for (GamepadComponentType gamepadComponentType : (ArrayList<GamepadComponentType>) componentsToDraw) {
                View component = createComponentView(gamepadComponentType, createComponentParams(gamepadComponentType, min, proposedViewId2), false);
                if (component == null) {
                    continue;
                }
                component.setId(View.generateViewId());
                component.setVisibility(0);
                controlsLayout.addView(component);
                // The right column follows the same chaining, skipping the second stick as an
                // anchor.
                if (!gamepadComponentType.equals(GamepadComponentType.JOYSTICK_SECOND)) {
                    proposedViewId2 = component.getId();
                }
            }
            hideMousePointer();
        }
    }

    /**
     * Values other than 65536 and 131072 are ignored.
     */
    public final void setTriggerAxis(int trigger, int value) {
        GamepadState state = this.inputReport;
        if (trigger == 65536) {
            state.leftTrigger = value;
        } else if (trigger == 131072) {
            state.rightTrigger = value;
        }
    }

    /**
     * Hides the view with the other splash id, then detaches splashView from its parent when that
     * parent is a ViewGroup.
     */
    public final void removeSplashView(ViewParent splashParent, View splashView) {
        View androidSplashView = findViewById(2131296835);
        if (androidSplashView != null) {
            androidSplashView.setVisibility(8);
            androidSplashView.onScreenStateChanged(0);
        }
        boolean hasParent = splashParent != null;
        if (splashParent instanceof ViewGroup & hasParent) {
            ((ViewGroup) splashParent).removeView(splashView);
        }
    }

    @Override
    public final void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        if (isInMultiWindowMode) {
            inMultiWindow = true;
            if (!isTvDevice) {
                if (showRemoteGamepadLayout) {
                    cancelAutoHide();
                }
                overlayLayout.setVisibility(8);
                controlsLayout.setVisibility(8);
                gamepadButtonPanel.setVisibility(8);
            }
        } else {
            inMultiWindow = false;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * A plug or unplug (state 0 or 1) starts the audio thread again when a known gamepad has an
     * audio device; other states are ignored.
     */
    public final class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "android.intent.action.HEADSET_PLUG")) {
                int plugState = intent.getIntExtra("state", -1);
                if (plugState == 0 || plugState == 1) {
                    WebRtcRemotePlayActivity activity = WebRtcRemotePlayActivity.this;
                    if (activity.gamepads.size() > 0 && InputDeviceHelper.hasAudioDevice(activity.gamepads)) {
                        activity.startAudioThread();
                    }
                }
            }
        }
    }

    /**
     * Lets the static closeStreamingSession reach the default back behaviour, which this class's
     * onBackPressed override would otherwise replace.
     */
    private void superOnBackPressed() {
        super.onBackPressed();
    }
}
