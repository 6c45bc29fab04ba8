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
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.input.InputManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bellarex.customgamepad.common.component.VibrateButton;
import com.bellarex.customgamepad.common.mapping.GamepadMappingInput;
import com.bellarex.customgamepad.enumeration.GamepadComponentType;
import com.bellarex.customgamepad.enumeration.InputMode;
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
import com.bellarex.xbxplay.enumeration.IntentMsg;
import com.bellarex.xbxplay.enumeration.Resolution;
import com.bellarex.xbxplay.preference.MappingModel;
import com.bellarex.xbxplay.preference.PreferenceManager;

import app.dispatch.ActivityBase;
import app.dispatch.TaskDispatcher;
import converter.DualSenseMappingConverter;
import net.evdelix.client.ByteUtil;
import app.listeners.DialogDismissListener;
import util.UiUtils;
import gamepad.GamepadContext;
import gamepad.InputDeviceHelper;
import controller.ControllerInputAdapter;
import app.gamepad.layout.LayoutDesign;
import com.bellarex.xbxplay.enumeration.JoystickType;
import listener.ButtonListener;
import listener.ComponentEventListener;
import listener.DPadListener;
import listener.StickListener;
import listener.TriggerListener;
import app.logging.Logger;
import mapping.ControllerSession;
import mapping.MappingEntry;
import app.compat.DeviceError;
import app.compat.Callback;
import app.compat.ApiHelper;
import panel.ActionButtonsView;
import panel.AnalogStickView;
import panel.DirectionPadView;
import panel.ShoulderButtonView;
import androidx.core.content.ContextCompat;
import settings.StreamSettings;
import gamepad.GamepadState;
import rumble.RumbleListener;
import app.tasks.ResponseCallback;
import app.usb.dualshock.AbstractReportDevice;
import app.usb.dualshock.ControllerState;
import app.usb.dualshock.ControllerType;
import display.SurfaceFrameRateUtils;
import app.xbox.tasks.HomePlaySessionTask;
import app.xbox.tasks.XboxHomeClient;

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
import org.webrtc.SessionDescription;

public class WebRtcGamepadActivity extends ActivityBase implements WebRtcClientListener, InputManager.InputDeviceListener,
        ButtonListener, TriggerListener, StickListener, DPadListener, ComponentEventListener, Callback, RumbleListener {

    public static final int FLAG_NONE;

    /**
     * Set when a left trigger axis that the profile maps to an ordinary button reaches 0.75 in
     * handleMotionEvent, and cleared when it drops below that. The flag makes the mapped button go
     * down once and up once per crossing instead of on every motion event.
     */
    public boolean isLeftTriggerPressed;
    public WebRtcClient webRtcClient;
    /**
     * Right trigger counterpart of isLeftTriggerPressed, used the same way for the axis collected
     * under the -445 mapping code in handleMotionEvent.
     */
    public boolean isRightTriggerPressed;
    public Timer timer;
    public int keepAliveFailureCount;
    public AlertDialog infoDialog;
    public AlertDialog exitDialog;
    public XboxHomeClient sessionHelper;
    public AlertDialog pendingDialog;
    public Toast backToast;
    public AlertDialog errorDialog;
    public volatile boolean streamStopped;
    public WifiManager.WifiLock wifiLock;
    public HeadsetPlugReceiver headsetReceiver;
    public WifiManager.WifiLock lowLatencyWifiLock;
    /**
     * One of four session values read from the launching intent's extras in onCreate; all four
     * must be non-empty or the activity finishes. baseUri and gamestreamToken are also passed to
     * the log upload in onDestroy.
     */
    public String gamestreamToken;
    public PreferenceManager preferences;
    public String baseUri;
    public com.bellarex.customgamepad.preference.PreferenceManager gamepadPreferences;
    public String playPath;
    public boolean stopWithDoubleClick;
    public String serverId;
    public int screenWidthDp;
    public RelativeLayout rootLayout;
    public long startTimeNanos;
    public ToggleButton microphoneToggle;
    public InputManager inputManager;
    public Thread audioThread;
    public boolean audioThreadRunning;
    /**
     * Receives each changed button word as a boxed Short. onCreate creates it with room for 100
     * entries; offer returns false without blocking when it is full, and that update is then not
     * queued. Every input path writes the word first, either reportState.buttons or a session's
     * own word, and then offers the result.
     */
    public ArrayBlockingQueue outputQueue;
    /**
     * Mask values (256 up, 512 down, 1024 left, 2048 right) that onDirectionChanged has set in
     * reportState.buttons. Releases XOR a bit only while its value is in this set.
     */
    public LinkedHashSet<Integer> pressedDpadCodes;
    /**
     * Holds two kinds of values: the translated dpad key codes held on the direct key path, and
     * the 256, 512, 1024 and 2048 masks that onEvent has set in a native session's word. It is
     * emptied whenever the hat centres on either motion path and when a native dpad reports
     * RELEASED.
     */
    public LinkedHashSet<Integer> pressedDpadCodesMotion;
    /**
     * Radius below which the left stick counts as centred, in the units of the axis readings.
     * onCreate sets it to the preference factor times 0.035. Example: a factor of 2 gives 0.07,
     * and a reading of (0.05, 0.04), whose length is about 0.064, becomes (0, 0).
     */
    public float mainDeadZone;
    /**
     * Same rule as mainDeadZone, taken from the second stick's factor. In handleMotionEvent it is
     * applied after any sign remapping of the right stick.
     */
    public float secondDeadZone;
    /**
     * When true, rumble may drive the phone's own vibrator. onCreate only fetches the vibrator
     * service when this is set.
     */
    public boolean emulateVibration;
    public Vibrator vibrator;
    /**
     * Entries of the active mapping profile, each pairing one GamepadMappingInput with one or two
     * key codes. It is either fixed in onCreate for a chosen profile or swapped on each event to
     * the profile stored for the event's device descriptor. collectMappingsFor and
     * pressSecondaryMapping iterate it, so it must be set before either runs.
     */
    public List<MappingEntry> mappingList;
    /**
     * Hat remapping from the active profile, applied by remapHatDirection before the hat value is
     * compared with dpadDirection.
     */
    public Map<GamepadMappingInput, Integer> dpadMappings;
    /**
     * Per-direction values of the active profile for the stick inputs. handleMotionEvent clamps
     * each value to -1 or 1 to get an axis sign, and uses whether the raw values lie beyond that
     * range to decide which stick of the report receives the physical stick.
     */
    public Map<GamepadMappingInput, Integer> joystickMappings;
    /**
     * Mapped dpad inputs held on the profile path, in press order. After a release, the first one
     * left seeds the direction that is sent.
     */
    public LinkedHashSet<GamepadMappingInput> pressedMappingInputs;
    /**
     * Text uploaded on a background thread from onDestroy when it is not empty, then reset to
     * empty.
     */
    public String pendingLog = "";
    /**
     * Local ICE candidates reported by the client, added and removed as the client reports them.
     */
    public final ArrayList iceCandidates = new ArrayList<>();
    public volatile int pollCount = 0;
    public boolean stopRequested = false;
    /**
     * Runs the delayed stopRunnable after a first back press. The stop paths remove that callback
     * and set the field to null, so code that runs later cannot count on it being present.
     */
    public Handler handler = new Handler();
    public boolean closePending = false;
    /**
     * Android gamepads keyed by input device id, each with the GamepadContext built for it: axis
     * ids, trigger dead zone, descriptor, vibrators and the USB flag. The key and motion
     * dispatchers only handle events whose device id is found here.
     */
    public final SparseArray<GamepadContext> inputDevices = new SparseArray<>();
    /**
     * Single controller report shared by every input path. It holds a button word, two stick pairs
     * scaled to plus or minus 32767, and two triggers from 0 to 65535. Native sessions write their
     * sticks and triggers here too but keep their own button word.
     */
    public final GamepadState reportState = new GamepadState();
    /**
     * Last left and right stick values handed to setJoystickAxes from the gamepad motion paths. A
     * new event only writes the report when its rounded values differ. The direct path and
     * handleMotionEvent share these four fields.
     */
    public int lastLeftX = 0;
    public int lastLeftY = 0;
    public int lastRightX = 0;
    public int lastRightY = 0;
    /**
     * Last hat value seen from gamepad motion events. It starts at 4, the centred value, so a
     * first event that is already centred sends no dpad release.
     */
    public int dpadDirection = 4;
    /**
     * Set in onCreate from API 29. It is passed to translateKeyCode, and dispatchTouchEvent uses
     * it to swallow mouse-sourced touches.
     */
    public boolean pointerCaptureSupported = false;
    /**
     * Set in onCreate from ByteUtil.isChromeOs. While it is set, hideMousePointer leaves the
     * pointer alone, and onCreate swaps one image resource.
     */
    public boolean isTelevision = false;
    /**
     * Native report devices keyed by their AbstractReportDevice id. addCallback2 and
     * removeCallback maintain it, onEvent diffs against each session's stored state, and rumble
     * and onInputDeviceRemoved walk it.
     */
    public final SparseArray<ControllerSession> controllers = new SparseArray<>();
    /**
     * Device descriptors whose profile onCreate loaded. The three profile maps below use the same
     * descriptor keys and are filled together in the same block, so a descriptor in this set
     * always has entries in all three.
     */
    public final HashSet loadedProfiles = new HashSet<>();
    public final HashMap profileButtonMappings = new HashMap<>();
    public final HashMap profileDPadMappings = new HashMap<>();
    public final HashMap profileJoystickMappings = new HashMap<>();
    /**
     * Translated key codes currently held on the profile path. handleKeyEvent adds a code after
     * the press has been handled and removes it after the release has been handled. The current
     * key therefore counts as held while its release is processed but not while its press is.
     */
    public final HashSet heldButtons = new HashSet<>();
    /**
     * Keys whose own single-key mapping a two-key combination has released. While a key is listed,
     * the combination path will not release that mapping again. The entry is cleared when that key
     * itself is released.
     */
    public final HashSet suppressedButtons = new HashSet<>();
    /**
     * Scratch list that collectMappingsFor clears and refills on every call; a caller must finish
     * reading it before calling again.
     */
    public final ArrayList activeMappings = new ArrayList<>();
    /**
     * Separate scratch list for pressSecondaryMapping. That method runs while its caller is still
     * iterating activeMappings, so it cannot refill that list.
     */
    public final ArrayList secondaryMappings = new ArrayList<>();
    /**
     * True only when onCreate loaded a single chosen profile with button mappings. Every gamepad
     * event then goes through the profile handlers, whatever device sent it.
     */
    public boolean usingProfile = false;
    /**
     * True between the binder connecting and the service disconnecting.
     */
    public boolean nativeServiceBound = false;
    /**
     * Set right after bindService in onCreate, so onDestroy unbinds even if the connection
     * callback never arrived.
     */
    private boolean usbServiceBindRequested = false;
    /**
     * Connection to the USB gamepad service, bound in onCreate only in native gamepad mode.
     */
    public final UsbServiceConnectionAdapter usbConnection = new UsbServiceConnectionAdapter() {
        // Marks the service as bound and attaches this activity to the binder with the stored
        // light bar setting.
        @Override
        public final void onBinderConnected(UsbService.UsbServiceBinder binder) {
            WebRtcGamepadActivity activity = WebRtcGamepadActivity.this;
            activity.nativeServiceBound = true;
            PreferenceManager preferenceManager = PreferenceManager.getInstance(activity);
            if (preferenceManager == null) {
                Logger.warn("Preference manager not found disable haptic feedback by default");
                // Without a preference manager the binder is still attached, with a fixed value in
                // place of the stored setting.
                binder.attach(activity, -16751105);
            } else {
                binder.attach(activity, preferenceManager.remotePreferenceModel.getNativeGamepadLighBarColor());
            }
        }

        // Only the flag is cleared here; onDestroy still unbinds because usbServiceBindRequested
        // stays set.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            WebRtcGamepadActivity.this.nativeServiceBound = false;
        }
    };
    public boolean pointerHidden = false;
    public final Object stateLock = new Object();
    /**
     * Starts the WebRTC connection on the first global layout of rootLayout, once the views exist
     * and have been measured.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            WebRtcGamepadActivity activity = WebRtcGamepadActivity.this;
            // Removes itself before starting, so later layout passes cannot call startConnection
            // again.
            activity.rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            activity.webRtcClient.startConnection();
        }
    };
    /**
     * Posted 2000 ms after a first back press in double-click mode, and removed from the handler
     * by each stop path.
     */
    public final ActivityActionRunnable stopRunnable = new ActivityActionRunnable(this, 1);

    static {
        FLAG_NONE = 0;
    }

    /**
     * Static stop sequence for a dialog callback. It stops the client, ends the audio thread,
     * drops the pending stop callback, leaves through the superclass back handling and closes the
     * dialog. The same steps run on the second press of onBackPressed.
     */
    public static void closeStreamSession(WebRtcGamepadActivity activity, DialogInterface dialog) {
        Logger.info("User requested close streaming session");
        WebRtcClient client = activity.webRtcClient;
        if (client != null) {
            client.stopConnection();
        }
        Thread audioThread = activity.audioThread;
        if (audioThread != null) {
            // The running flag is cleared before the interrupt. A SecurityException from interrupt
            // is swallowed so the remaining stop steps still run.
            activity.audioThreadRunning = false;
            try {
                audioThread.interrupt();
            } catch (SecurityException ignore) {
            }
        }
        Handler handler = activity.handler;
        if (handler != null) {
            handler.removeCallbacks(activity.stopRunnable);
            activity.handler = null;
        }
        // The superclass back handling runs before the dialog is cancelled.
        activity.callSuperOnBackPressed();
        dialog.cancel();
    }

    /**
     * Called when a native report device appears. It wraps the device in a ControllerInputAdapter
     * with a fresh ControllerState, which is the baseline that onEvent diffs the first report
     * against. The session is stored under the device id, replacing any earlier one, and an audio
     * thread is started if the audio mode asks for one.
     */
    @Override
    public final void addCallback2(AbstractReportDevice device) {
        int deviceId = device.id;
        ControllerInputAdapter inputAdapter = new ControllerInputAdapter(device, new ControllerState(ControllerType.XBOX));
        controllers.put(deviceId, new ControllerSession(inputAdapter));
        startAudioThread();
    }

    /**
     * ORs the mask into the report's button word and queues the new word; pressing an already set
     * bit leaves the word unchanged but still queues it. Example: buttons 0x0100 with mask 0x1000
     * give 0x1100.
     */
    @Override
    public final void onButtonPressed(int mask) {
        GamepadState state = reportState;
        short buttons = state.buttons = (short) (mask | state.buttons);
        outputQueue.offer(Short.valueOf(buttons));
    }

    /**
     * Makes the report's four dpad bits match one of eight direction codes: 0 up, 1 right, 2 down,
     * 3 left, 4 up-right, 5 down-right, 6 down-left, 7 up-left. Wanted bits are ORed in and other
     * held bits XORed out, and each step queues a word. Example: from up (0x100), code 1 queues
     * 0x900 and then 0x800.
     */
    @Override
    public final void onDirectionChanged(int direction) {
        // Boxed masks used as members of pressedDpadCodes; membership decides whether a bit may be
        // set or cleared.
        Integer dpadDown = 512;
        Integer dpadRight = 2048;
        Integer dpadLeft = 1024;
        Integer dpadUp = 256;
        GamepadState state = reportState;
        switch (direction) {
            case 0:
                // Up alone: set up if it is not held, then clear left, right and down if they are.
                // The other single-direction cases follow the same pattern for their own bits.
                if (!pressedDpadCodes.contains(dpadUp)) {
                    state.buttons |= 0x100;
                    pressedDpadCodes.add(dpadUp);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedDpadCodes.contains(dpadLeft)) {
                    state.buttons ^= 0x400;
                    pressedDpadCodes.remove(dpadLeft);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedDpadCodes.contains(dpadRight)) {
                    state.buttons ^= 0x800;
                    pressedDpadCodes.remove(dpadRight);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedDpadCodes.contains(dpadDown)) {
                    state.buttons ^= 0x200;
                    pressedDpadCodes.remove(dpadDown);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                break;
            case 1:
                if (!pressedDpadCodes.contains(dpadRight)) {
                    state.buttons |= 0x800;
                    pressedDpadCodes.add(dpadRight);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedDpadCodes.contains(dpadUp)) {
                    state.buttons ^= 0x100;
                    pressedDpadCodes.remove(dpadUp);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedDpadCodes.contains(dpadLeft)) {
                    state.buttons ^= 0x400;
                    pressedDpadCodes.remove(dpadLeft);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedDpadCodes.contains(dpadDown)) {
                    state.buttons ^= 0x200;
                    pressedDpadCodes.remove(dpadDown);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                break;
            case 2:
                if (!pressedDpadCodes.contains(dpadDown)) {
                    state.buttons |= 0x200;
                    pressedDpadCodes.add(dpadDown);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedDpadCodes.contains(dpadUp)) {
                    state.buttons ^= 0x100;
                    pressedDpadCodes.remove(dpadUp);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedDpadCodes.contains(dpadLeft)) {
                    state.buttons ^= 0x400;
                    pressedDpadCodes.remove(dpadLeft);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedDpadCodes.contains(dpadRight)) {
                    state.buttons ^= 0x800;
                    pressedDpadCodes.remove(dpadRight);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                break;
            case 3:
                if (!pressedDpadCodes.contains(dpadLeft)) {
                    state.buttons |= 0x400;
                    pressedDpadCodes.add(dpadLeft);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedDpadCodes.contains(dpadUp)) {
                    state.buttons ^= 0x100;
                    pressedDpadCodes.remove(dpadUp);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedDpadCodes.contains(dpadRight)) {
                    state.buttons ^= 0x800;
                    pressedDpadCodes.remove(dpadRight);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedDpadCodes.contains(dpadDown)) {
                    state.buttons ^= 0x200;
                    pressedDpadCodes.remove(dpadDown);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                break;
            // Diagonal codes make sure two bits are set and clear the other two.
            case 4:
                if (!pressedDpadCodes.contains(dpadUp)) {
                    state.buttons |= 0x100;
                    pressedDpadCodes.add(dpadUp);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (!pressedDpadCodes.contains(dpadRight)) {
                    state.buttons |= 0x800;
                    pressedDpadCodes.add(dpadRight);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedDpadCodes.contains(dpadLeft)) {
                    state.buttons ^= 0x400;
                    pressedDpadCodes.remove(dpadLeft);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedDpadCodes.contains(dpadDown)) {
                    state.buttons ^= 0x200;
                    pressedDpadCodes.remove(dpadDown);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                break;
            case 5:
                if (!pressedDpadCodes.contains(dpadDown)) {
                    state.buttons |= 0x200;
                    pressedDpadCodes.add(dpadDown);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (!pressedDpadCodes.contains(dpadRight)) {
                    state.buttons |= 0x800;
                    pressedDpadCodes.add(dpadRight);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedDpadCodes.contains(dpadUp)) {
                    state.buttons ^= 0x100;
                    pressedDpadCodes.remove(dpadUp);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedDpadCodes.contains(dpadLeft)) {
                    state.buttons ^= 0x400;
                    pressedDpadCodes.remove(dpadLeft);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                break;
            case 6:
                if (!pressedDpadCodes.contains(dpadDown)) {
                    state.buttons |= 0x200;
                    pressedDpadCodes.add(dpadDown);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (!pressedDpadCodes.contains(dpadLeft)) {
                    state.buttons |= 0x400;
                    pressedDpadCodes.add(dpadLeft);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedDpadCodes.contains(dpadUp)) {
                    state.buttons ^= 0x100;
                    pressedDpadCodes.remove(dpadUp);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedDpadCodes.contains(dpadRight)) {
                    state.buttons ^= 0x800;
                    pressedDpadCodes.remove(dpadRight);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                break;
            case 7:
                if (!pressedDpadCodes.contains(dpadUp)) {
                    state.buttons |= 0x100;
                    pressedDpadCodes.add(dpadUp);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (!pressedDpadCodes.contains(dpadLeft)) {
                    state.buttons |= 0x400;
                    pressedDpadCodes.add(dpadLeft);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedDpadCodes.contains(dpadRight)) {
                    state.buttons ^= 0x800;
                    pressedDpadCodes.remove(dpadRight);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                if (pressedDpadCodes.contains(dpadDown)) {
                    state.buttons ^= 0x200;
                    pressedDpadCodes.remove(dpadDown);
                    outputQueue.offer(Short.valueOf(state.buttons));
                }
                break;
            // Codes outside 0 to 7 change neither the report nor the set.
            default:
                break;
        }
    }

    /**
     * Releases by value. 4096 and 8192 are XORed out of the button word and queued; 65536 zeroes
     * the left trigger; any other value zeroes the right trigger. Trigger changes queue nothing.
     */
    @Override
    public final void onTriggerRelease(int mask) {
        GamepadState state = reportState;
        if (mask != 4096 && mask != 8192) {
            if (mask == 65536) {
                state.leftTrigger = 0;
            } else {
                state.rightTrigger = 0;
            }
        } else {
            short buttons = state.buttons = (short) (mask ^ state.buttons);
            outputQueue.offer(Short.valueOf(buttons));
        }
    }

    /**
     * Dropping the session stops onEvent from handling this id and rumble from driving it.
     * Nothing is queued here.
     */
    @Override
    public final void removeCallback(AbstractReportDevice device) {
        int deviceId = device.id;
        controllers.remove(deviceId);
    }

    /**
     * Diffs a native device's new state against the session's stored copy and forwards only the
     * changes: stick moves of at least 0.01 on either axis, buttons whose pressed state flipped,
     * and dpad changes. Unknown ids are ignored. Triggers are written on every call, and the
     * stored state is overwritten last so that the next call diffs against this one.
     */
    @Override
    public final void onEvent(int uniqueId, ControllerState stateNow) {
        ControllerSession session = controllers.get(uniqueId);
        if (session != null) {
            ControllerState stateBefore = (ControllerState) session.adapter.state;
            ControllerState.StickState sticksBefore = stateBefore.sticks;
            ControllerState.StickState sticksNow = stateNow.sticks;
            float leftXNow = sticksNow.leftX;
            float leftYNow = sticksNow.leftY;
            float leftXBefore = sticksBefore.leftX;
            float leftYBefore = sticksBefore.leftY;
            // Sticks scale by 32767 with int truncation, and Y is negated. Example: leftX 0.5
            // gives 16383, and leftY 0.5 gives -16383.
            int mainX = (int) (leftXNow * 32767.0F);
            int mainY = (int) (leftYNow * 32767.0F) * -1;
            // Both axes are sent together when either one moved by 0.01 or more. Because the
            // baseline is updated on every event, a drift smaller than that per report never
            // reaches the report.
            if (Math.abs(leftXBefore - leftXNow) >= 0.01F || Math.abs(leftYBefore - leftYNow) >= 0.01F) {
                setJoystickAxes(JoystickType.MAIN_JOYSTICK, mainX, mainY);
            }
            float rightXNow = sticksNow.rightX;
            float rightYNow = sticksNow.rightY;
            float rightXBefore = sticksBefore.rightX;
            float rightYBefore = sticksBefore.rightY;
            int secondX = (int) (rightXNow * 32767.0F);
            int secondY = (int) (32767.0F * rightYNow) * -1;
            if (Math.abs(rightXBefore - rightXNow) >= 0.01F || Math.abs(rightYBefore - rightYNow) >= 0.01F) {
                setJoystickAxes(JoystickType.SECOND_JOYSTICK, secondX, secondY);
            }
            // Both arrays are copied before the loop. Only keys present in the current state's
            // array are compared: a key is ORed in when it is now pressed and XORed out when it is
            // now released.
            SparseBooleanArray buttonsNow = stateNow.buttons.clone();
            SparseBooleanArray buttonsBefore = stateBefore.buttons.clone();
            // The base is the per-session word, not reportState.buttons, so each native device
            // keeps its own pressed bits.
            short buttons = session.buttons;
            for (int i = 0; i < buttonsNow.size(); i++) {
                int key = buttonsNow.keyAt(i);
                boolean pressed = buttonsNow.get(key);
                if (pressed != buttonsBefore.get(key)) {
                    buttons = (short) (pressed ? buttons | key : buttons ^ key);
                }
            }
            // pressedDpadCodesMotion records which of 256, 512, 1024 and 2048 are set in this
            // word. RELEASED clears every recorded direction and empties the set.
            ControllerState.ButtonAction action = stateNow.dpad;
            if (action != stateBefore.dpad) {
                if (action == ControllerState.ButtonAction.RELEASED) {
                    if (pressedDpadCodesMotion.contains(256)) {
                        buttons ^= 0x100;
                    }
                    if (pressedDpadCodesMotion.contains(1024)) {
                        buttons ^= 0x400;
                    }
                    if (pressedDpadCodesMotion.contains(2048)) {
                        buttons ^= 0x800;
                    }
                    if (pressedDpadCodesMotion.contains(512)) {
                        buttons ^= 0x200;
                    }
                    pressedDpadCodesMotion.clear();
                } else {
                    // The ordinals 0 to 7 follow the same direction layout as onDirectionChanged's codes.
                    int ordinal = action.ordinal();
                    // Each case mirrors onDirectionChanged but edits the local word and queues
                    // nothing; the single offer below sends the combined result.
                    Integer dpadDown = 512;
                    Integer dpadRight = 2048;
                    Integer dpadLeft = 1024;
                    Integer dpadUp = 256;
                    switch (ordinal) {
                        case 0:
                            if (!pressedDpadCodesMotion.contains(dpadUp)) {
                                buttons |= 0x100;
                                pressedDpadCodesMotion.add(dpadUp);
                            }
                            if (pressedDpadCodesMotion.contains(dpadLeft)) {
                                buttons ^= 0x400;
                                pressedDpadCodesMotion.remove(dpadLeft);
                            }
                            if (pressedDpadCodesMotion.contains(dpadRight)) {
                                pressedDpadCodesMotion.remove(dpadRight);
                                buttons ^= 0x800;
                            }
                            if (pressedDpadCodesMotion.contains(dpadDown)) {
                                buttons ^= 0x200;
                                pressedDpadCodesMotion.remove(dpadDown);
                            }
                            break;
                        case 1:
                            if (!pressedDpadCodesMotion.contains(dpadRight)) {
                                buttons |= 0x800;
                                pressedDpadCodesMotion.add(dpadRight);
                            }
                            if (pressedDpadCodesMotion.contains(dpadUp)) {
                                buttons ^= 0x100;
                                pressedDpadCodesMotion.remove(dpadUp);
                            }
                            if (pressedDpadCodesMotion.contains(dpadLeft)) {
                                pressedDpadCodesMotion.remove(dpadLeft);
                                buttons ^= 0x400;
                            }
                            if (pressedDpadCodesMotion.contains(dpadDown)) {
                                buttons ^= 0x200;
                                pressedDpadCodesMotion.remove(dpadDown);
                            }
                            break;
                        case 2:
                            if (!pressedDpadCodesMotion.contains(dpadDown)) {
                                buttons |= 0x200;
                                pressedDpadCodesMotion.add(dpadDown);
                            }
                            if (pressedDpadCodesMotion.contains(dpadUp)) {
                                buttons ^= 0x100;
                                pressedDpadCodesMotion.remove(dpadUp);
                            }
                            if (pressedDpadCodesMotion.contains(dpadLeft)) {
                                pressedDpadCodesMotion.remove(dpadLeft);
                                buttons ^= 0x400;
                            }
                            if (pressedDpadCodesMotion.contains(dpadRight)) {
                                buttons ^= 0x800;
                                pressedDpadCodesMotion.remove(dpadRight);
                            }
                            break;
                        case 3:
                            if (!pressedDpadCodesMotion.contains(dpadLeft)) {
                                buttons |= 0x400;
                                pressedDpadCodesMotion.add(dpadLeft);
                            }
                            if (pressedDpadCodesMotion.contains(dpadUp)) {
                                buttons ^= 0x100;
                                pressedDpadCodesMotion.remove(dpadUp);
                            }
                            if (pressedDpadCodesMotion.contains(dpadRight)) {
                                pressedDpadCodesMotion.remove(dpadRight);
                                buttons ^= 0x800;
                            }
                            if (pressedDpadCodesMotion.contains(dpadDown)) {
                                buttons ^= 0x200;
                                pressedDpadCodesMotion.remove(dpadDown);
                            }
                            break;
                        case 4:
                            if (!pressedDpadCodesMotion.contains(dpadUp)) {
                                buttons |= 0x100;
                                pressedDpadCodesMotion.add(dpadUp);
                            }
                            if (!pressedDpadCodesMotion.contains(dpadRight)) {
                                buttons |= 0x800;
                                pressedDpadCodesMotion.add(dpadRight);
                            }
                            if (pressedDpadCodesMotion.contains(dpadLeft)) {
                                pressedDpadCodesMotion.remove(dpadLeft);
                                buttons ^= 0x400;
                            }
                            if (pressedDpadCodesMotion.contains(dpadDown)) {
                                buttons ^= 0x200;
                                pressedDpadCodesMotion.remove(dpadDown);
                            }
                            break;
                        case 5:
                            if (!pressedDpadCodesMotion.contains(dpadDown)) {
                                buttons |= 0x200;
                                pressedDpadCodesMotion.add(dpadDown);
                            }
                            if (!pressedDpadCodesMotion.contains(dpadRight)) {
                                buttons |= 0x800;
                                pressedDpadCodesMotion.add(dpadRight);
                            }
                            if (pressedDpadCodesMotion.contains(dpadUp)) {
                                pressedDpadCodesMotion.remove(dpadUp);
                                buttons ^= 0x100;
                            }
                            if (pressedDpadCodesMotion.contains(dpadLeft)) {
                                buttons ^= 0x400;
                                pressedDpadCodesMotion.remove(dpadLeft);
                            }
                            break;
                        case 6:
                            if (!pressedDpadCodesMotion.contains(dpadDown)) {
                                buttons |= 0x200;
                                pressedDpadCodesMotion.add(dpadDown);
                            }
                            if (!pressedDpadCodesMotion.contains(dpadLeft)) {
                                buttons |= 0x400;
                                pressedDpadCodesMotion.add(dpadLeft);
                            }
                            if (pressedDpadCodesMotion.contains(dpadUp)) {
                                pressedDpadCodesMotion.remove(dpadUp);
                                buttons ^= 0x100;
                            }
                            if (pressedDpadCodesMotion.contains(dpadRight)) {
                                buttons ^= 0x800;
                                pressedDpadCodesMotion.remove(dpadRight);
                            }
                            break;
                        case 7:
                            if (!pressedDpadCodesMotion.contains(dpadUp)) {
                                buttons |= 0x100;
                                pressedDpadCodesMotion.add(dpadUp);
                            }
                            if (!pressedDpadCodesMotion.contains(dpadLeft)) {
                                buttons |= 0x400;
                                pressedDpadCodesMotion.add(dpadLeft);
                            }
                            if (pressedDpadCodesMotion.contains(dpadRight)) {
                                pressedDpadCodesMotion.remove(dpadRight);
                                buttons ^= 0x800;
                            }
                            if (pressedDpadCodesMotion.contains(dpadDown)) {
                                buttons ^= 0x200;
                                pressedDpadCodesMotion.remove(dpadDown);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // At most one offer per event, and only when the word differs from the session's last
            // sent word. The session word is updated after the offer.
            if (session.buttons != buttons) {
                outputQueue.offer(Short.valueOf(buttons));
                session.buttons = buttons;
            }
            ControllerState.TriggerState triggers = stateNow.triggers;
            // Triggers scale from 0..1 to 0..65535 with truncation, so 0.5 gives 32767. They are
            // written into the shared report on every event, with no change check.
            int leftTrigger = (int) (triggers.left * 65535.0F);
            GamepadState state = reportState;
            state.leftTrigger = leftTrigger;
            state.rightTrigger = (int) (triggers.right * 65535.0F);
            // Copying the new state in makes it the baseline for the next event. Done any earlier,
            // it would empty every diff above.
            stateBefore.copyFrom(stateNow);
        }
    }

    /**
     * Clears each dpad bit recorded in pressedDpadCodes, queuing after each one, then queues the
     * final word once more and empties the set. With nothing held, it still queues the current
     * word once.
     */
    @Override
    public final void onDirectionReleased() {
        boolean upPressed = pressedDpadCodes.contains(256);
        GamepadState state = reportState;
        if (upPressed) {
            short buttons = state.buttons ^= 0x100;
            outputQueue.offer(Short.valueOf(buttons));
        }
        if (pressedDpadCodes.contains(1024)) {
            short buttons = state.buttons ^= 0x400;
            outputQueue.offer(Short.valueOf(buttons));
        }
        if (pressedDpadCodes.contains(2048)) {
            short buttons = state.buttons ^= 0x800;
            outputQueue.offer(Short.valueOf(buttons));
        }
        if (pressedDpadCodes.contains(512)) {
            short buttons = state.buttons ^= 0x200;
            outputQueue.offer(Short.valueOf(buttons));
        }
        outputQueue.offer(Short.valueOf(state.buttons));
        pressedDpadCodes.clear();
    }

    /**
     * XORs the mask out and queues the word. The bit must currently be set, because XOR on a clear
     * bit would set it.
     */
    @Override
    public final void onButtonReleased(int mask) {
        GamepadState state = reportState;
        short buttons = state.buttons = (short) (mask ^ state.buttons);
        outputQueue.offer(Short.valueOf(buttons));
    }

    /**
     * Builds a GamepadContext for each connected gamepad id that inputDevices does not yet hold,
     * using the stored mapping type setting and whether the device is on USB. Ids already known
     * keep their context, so calling this again from onResume only adds newcomers. Without an
     * InputManager it does nothing.
     */
    public final void attachInputDevices() {
        InputManager manager = inputManager;
        if (manager == null) {
            return;
        }
        int[] deviceIds = manager.getInputDeviceIds();
        SparseArray<GamepadContext> devices = inputDevices;
        for (int deviceId : deviceIds) {
            if (InputDeviceHelper.isGamepad(deviceId) && devices.get(deviceId) == null) {
                InputDeviceHelper.DualSenseMappingType2 mappingType = InputDeviceHelper.getGamepadType(deviceId,
                        DualSenseMappingConverter.toMappingType(preferences.remotePreferenceModel.getDualSenseMappingType()));
                InputDevice device = InputDevice.getDevice(deviceId);
                // getDevice can return null for an id that disappeared after getInputDeviceIds;
                // such ids are skipped.
                if (device != null) {
                    devices.put(deviceId, InputDeviceHelper.createGamepadContext(deviceId, mappingType, device,
                            ByteUtil.hasUsbDevice(this, device)));
                }
            }
        }
        // Starts an audio thread when any tracked gamepad has an audio device, including gamepads
        // added on an earlier call.
        if (devices.size() > 0 && InputDeviceHelper.hasAudioDevice(devices)) {
            startAudioThread();
        }
    }

    /**
     * Handles joystick moves from tracked gamepads and consumes every joystick ACTION_MOVE,
     * tracked or not; other motion goes to the superclass. With a chosen profile, or a profile
     * stored for the device's descriptor, handleMotionEvent does the work. Otherwise the hat, both
     * sticks and both trigger axes are translated directly here.
     */
    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && event.getAction() == MotionEvent.ACTION_MOVE) {
            GamepadContext context = inputDevices.get(event.getDeviceId());
            if (context != null) {
                if (usingProfile) {
                    handleMotionEvent(context, event);
                } else {
                    HashSet loadedProfiles = this.loadedProfiles;
                    String descriptor = context.descriptor;
                    if (loadedProfiles.contains(descriptor)) {
                        // Switching the active maps to the descriptor's profile lets gamepads with
                        // different profiles share the same handlers. The maps stay switched after
                        // the event.
                        mappingList = (List) profileButtonMappings.get(descriptor);
                        dpadMappings = (Map) profileDPadMappings.get(descriptor);
                        joystickMappings = (Map) profileJoystickMappings.get(descriptor);
                        handleMotionEvent(context, event);
                    } else {
                        // Only a changed hat value acts, so a held direction is sent once rather
                        // than on every move event.
                        int hatDirection = InputDeviceHelper.getHatDirection(context, event);
                        if (hatDirection != dpadDirection) {
                            dpadDirection = hatDirection;
                            // In the motion paths, hat value 4 means centred. hatToDpadDirection
                            // converts other values to onDirectionChanged codes, and -1 means there is no
                            // direction to send.
                            if (hatDirection == 4) {
                                // The set used by dpad keys is emptied as well, so a later dpad
                                // key release finds no other held keys.
                                pressedDpadCodesMotion.clear();
                                onDirectionReleased();
                            } else {
                                int direction = InputDeviceHelper.hatToDpadDirection(hatDirection);
                                if (direction != -1) {
                                    onDirectionChanged(direction);
                                }
                            }
                        }

                        // Left joystick
                        InputDevice device = event.getDevice();
                        // The dead zone test uses the length of the (x, y) vector, so both axes
                        // are zeroed together rather than one at a time.
                        float x = InputDeviceHelper.getCenteredAxis(event, device, MotionEvent.AXIS_X);
                        float y = InputDeviceHelper.getCenteredAxis(event, device, MotionEvent.AXIS_Y);
                        double xSquared = Math.pow(x, 2.0);
                        if (Math.sqrt(Math.pow(y, 2.0) + xSquared) <= mainDeadZone) {
                            x = 0.0F;
                            y = 0.0F;
                        }
                        // Scaling uses Math.round, and Y is negated. Example: x 1.0 gives 32767,
                        // and y -0.5 gives 16383.
                        int nX = Math.round(x * 32767.0F);
                        int nY = Math.round(y * 32767.0F) * -1;
                        if (lastLeftX != nX || lastLeftY != nY) {
                            lastLeftX = nX;
                            lastLeftY = nY;
                            setJoystickAxes(JoystickType.MAIN_JOYSTICK, nX, nY);
                        }

                        // Right joystick
                        int rightXAxis = context.rightStickXAxis;
                        int rightYAxis = context.rightStickYAxis;
                        // An axis id of -1 means the context found no such axis. The right stick
                        // is read when at least one of its two axes exists.
                        if (rightXAxis != -1 || rightYAxis != -1) {
                            float rightX;
                            float rightY;
                            // For the faulty mapping type, each raw reading is shifted by a fixed
                            // offset per axis, dead-zoned, then doubled and clamped to -1..1.
                            // Example: an offset of 0.3 becomes 0.6, and 0.6 becomes 1.2, clamped
                            // to 1.0.
                            if (InputDeviceHelper.DualSenseMappingType2.FAULTY_MAPPING_DUALSENSE.equals(context.gamepadType)) {
                                float offsetX = InputDeviceHelper.getCenteredAxis(event, device, rightXAxis) - 0.5137255F;
                                float offsetY = InputDeviceHelper.getCenteredAxis(event, device, rightYAxis) - 0.48627454F;
                                double offsetXSquared = Math.pow(offsetX, 2.0);
                                if (Math.sqrt(Math.pow(offsetY, 2.0) + offsetXSquared) <= secondDeadZone) {
                                    offsetY = 0.0F;
                                    offsetX = 0.0F;
                                }
                                float scaledX = offsetX * 2.0F;
                                if (offsetX > 0.0F) {
                                    rightX = Math.min(1.0F, scaledX);
                                } else {
                                    rightX = Math.max(-1.0F, scaledX);
                                }
                                float scaledY = offsetY * 2.0F;
                                if (offsetY > 0.0F) {
                                    rightY = Math.min(1.0F, scaledY);
                                } else {
                                    rightY = Math.max(-1.0F, scaledY);
                                }
                            } else {
                                rightX = InputDeviceHelper.getCenteredAxis(event, device, rightXAxis);
                                rightY = InputDeviceHelper.getCenteredAxis(event, device, rightYAxis);
                                double rightXSquared = Math.pow(rightX, 2.0);
                                if (Math.sqrt(Math.pow(rightY, 2.0) + rightXSquared) <= secondDeadZone) {
                                    rightY = 0.0F;
                                    rightX = 0.0F;
                                }
                            }
                            int nRightX = Math.round(rightX * 32767.0F);
                            int nRightY = Math.round(rightY * 32767.0F) * -1;
                            if (lastRightX != nRightX || lastRightY != nRightY) {
                                lastRightX = nRightX;
                                lastRightY = nRightY;
                                setJoystickAxes(JoystickType.SECOND_JOYSTICK, nRightX, nRightY);
                            }
                        }

                        // Left trigger
                        int leftTriggerAxis = context.leftTriggerAxis;
                        float triggerDeadzone = context.triggerDeadzone;
                        // An axis id of -1 means no analog trigger. Otherwise the reading is
                        // dead-zoned and scaled to 0..65535, so 0.5 gives 32767.
                        if (leftTriggerAxis != -1) {
                            float axisValue = event.getAxisValue(leftTriggerAxis);
                            // Any nonzero reading marks the context as using this axis, including
                            // a reading that the dead zone then zeroes.
                            if (axisValue != 0.0F) {
                                context.isUsingLeftTriggerAxis = true;
                            }
                            if (axisValue <= triggerDeadzone) {
                                axisValue = 0.0F;
                            }
                            // Readings outside 0..1 are dropped rather than clamped, which leaves
                            // the trigger at its last value.
                            if (!(axisValue > 1.0F) && !(axisValue < 0.0F)) {
                                setTriggerAxis(65536, (int) (axisValue * 65535.0F));
                            }
                        }

                        // Right trigger
                        int rightTriggerAxis = context.rightTriggerAxis;
                        if (rightTriggerAxis != -1) {
                            float axisValue = event.getAxisValue(rightTriggerAxis);
                            if (axisValue != 0.0F) {
                                context.isUsingRightTriggerAxis = true;
                            }
                            if (axisValue <= triggerDeadzone) {
                                axisValue = 0.0F;
                            }
                            if (!(axisValue > 1.0F) && !(axisValue < 0.0F)) {
                                setTriggerAxis(131072, (int) (axisValue * 65535.0F));
                            }
                        }
                    }
                }
            }
            // Returning true keeps the system from also acting on any joystick move, including
            // moves from untracked devices.
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Volume up and down always act as the left and right trigger, full on key down and zero on
     * key up, whatever device sent them. Keys from untracked devices go to the superclass. Keys
     * from tracked gamepads are consumed, going through handleKeyEvent when a profile applies and
     * through the fixed translation below otherwise.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
                GamepadContext context = inputDevices.get(event.getDeviceId());
                if (context == null) {
                    return super.dispatchKeyEvent(event);
                }
                if (usingProfile) {
                    handleKeyEvent(context, event);
                } else {
                    HashSet loadedProfiles = this.loadedProfiles;
                    String descriptor = context.descriptor;
                    // Unlike the motion path, only the button and dpad maps are switched here;
                    // keys do not read joystickMappings.
                    if (loadedProfiles.contains(descriptor)) {
                        mappingList = (List) profileButtonMappings.get(descriptor);
                        dpadMappings = (Map) profileDPadMappings.get(descriptor);
                        handleKeyEvent(context, event);
                    } else {
                        int scanCode = event.getScanCode();
                        // Translation uses the device context, the scan code and both platform
                        // flags. Keys the helper says to ignore are still consumed.
                        int translatedKeyCode = InputDeviceHelper.translateKeyCode(context, event.getKeyCode(), scanCode,
                                pointerCaptureSupported, isTelevision);
                        if (!InputDeviceHelper.shouldIgnoreKey(context, translatedKeyCode, scanCode)) {
                            int keyAction = event.getAction();
                            if (keyAction != KeyEvent.ACTION_DOWN) {
                                if (keyAction == KeyEvent.ACTION_UP) {
                                    // Releasing one dpad key leaves any others held. With none
                                    // left the dpad is released; otherwise the direction is
                                    // recomputed, starting from the earliest key still held.
                                    if (InputDeviceHelper.isDpadKey(translatedKeyCode)) {
                                        pressedDpadCodesMotion.remove(translatedKeyCode);
                                        if (pressedDpadCodesMotion.isEmpty()) {
                                            onDirectionReleased();
                                        } else {
                                            onDirectionChanged(InputDeviceHelper.getDpadDirection(
                                                    pressedDpadCodesMotion.iterator().next(), pressedDpadCodesMotion));
                                        }
                                    } else {
                                        int button = InputDeviceHelper.keyCodeToButton(translatedKeyCode);
                                        // L2 and R2 go through onTriggerRelease and onTriggerPress;
                                        // all other buttons go through onButtonUp and
                                        // onButtonDown.
                                        if (translatedKeyCode != KeyEvent.KEYCODE_BUTTON_L2
                                                && translatedKeyCode != KeyEvent.KEYCODE_BUTTON_R2) {
                                            onButtonUp(button);
                                        } else {
                                            onTriggerRelease(button);
                                        }
                                    }
                                }
                            } else if (InputDeviceHelper.isDpadKey(translatedKeyCode)) {
                                // The direction is computed from the new key and the keys already
                                // held, before the new key joins the set; the set then records it
                                // for later releases.
                                onDirectionChanged(InputDeviceHelper.getDpadDirection(translatedKeyCode, pressedDpadCodesMotion));
                                pressedDpadCodesMotion.add(translatedKeyCode);
                            } else {
                                int button = InputDeviceHelper.keyCodeToButton(translatedKeyCode);
                                if (translatedKeyCode != KeyEvent.KEYCODE_BUTTON_L2
                                        && translatedKeyCode != KeyEvent.KEYCODE_BUTTON_R2) {
                                    onButtonDown(button);
                                } else {
                                    onTriggerPress(button);
                                }
                            }
                        }
                    }
                }
                return true;
            }
            // Volume down acts as the right trigger
            if (action == KeyEvent.ACTION_DOWN) {
                onTriggerPress(131072);
            } else if (action == KeyEvent.ACTION_UP) {
                onTriggerRelease(131072);
            }
            return true;
        }
        // Volume up acts as the left trigger
        if (action == KeyEvent.ACTION_DOWN) {
            onTriggerPress(65536);
        } else if (action == KeyEvent.ACTION_UP) {
            onTriggerRelease(65536);
        }
        return true;
    }

    /**
     * Mouse-sourced touches are swallowed while pointerCaptureSupported is set; other touches go
     * to the superclass.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // Ignore mouse taps while pointer capture is available
        if (pointerCaptureSupported && ev.getSource() == InputDevice.SOURCE_MOUSE) {
            return true;
        }
        super.dispatchTouchEvent(ev);
        return false;
    }

    /**
     * Writes one stick's pair into the report; any type other than MAIN_JOYSTICK goes to the right
     * stick. Only the report fields change and nothing is queued.
     */
    @Override
    public final void setJoystickAxes(JoystickType id, int x, int y) {
        boolean isMain = JoystickType.MAIN_JOYSTICK.equals(id);
        GamepadState state = reportState;
        if (isMain) {
            state.leftStickX = x;
            state.leftStickY = y;
        } else {
            state.rightStickX = x;
            state.rightStickY = y;
        }
    }

    /**
     * From API 24, unless isTelevision is set, this replaces the pointer icon on the root layout,
     * its direct children and its parent view. From API 26 it also requests pointer capture. Any
     * exception is logged and the remaining steps are skipped.
     */
    public final void hideMousePointer() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.N && !isTelevision) {
            try {
                rootLayout.setPointerIcon(AndroidCompat.getSystemIcon(this));
                if (sdk >= Build.VERSION_CODES.O && !isTelevision) {
                    rootLayout.requestPointerCapture();
                }
                for (int i = 0; i < rootLayout.getChildCount(); i++) {
                    rootLayout.getChildAt(i).setPointerIcon(AndroidCompat.getSystemIcon(this));
                }
                ViewParent viewParent = rootLayout.getParent();
                if (viewParent instanceof View) {
                    ((View) viewParent).setPointerIcon(AndroidCompat.getSystemIcon(this));
                }
            } catch (Exception e) {
                Logger.error("Could not hide mouse pointer in RemoteActivity", e);
            }
        }
    }

    /**
     * Refills activeMappings with every mappingList entry whose codes include the given code, in
     * mappingList order. handleMotionEvent uses the negative codes -435 and -445 for the trigger
     * axes.
     */
    public final void collectMappingsFor(int translatedKeyCode) {
        ArrayList list = activeMappings;
        list.clear();
        for (MappingEntry entry : mappingList) {
            if (entry.codes.contains(translatedKeyCode)) {
                list.add(entry);
            }
        }
    }

    /**
     * Shows a long toast for a device error unless the activity is finishing. The error's ordinal
     * picks one of three string resources, and any later ordinal gets a fixed message.
     */
    @Override
    public final void onResult(DeviceError error) {
        if (!isFinishing()) {
            int ordinal = error.ordinal();
            Toast.makeText(this,
                    ordinal != 0
                    ? ordinal != 1 ? ordinal != 2 ? "USB gamepad error!" : getString(2131886175) : getString(2131886180)
                    : getString(2131886179), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finishes with RESULT_OK and the result code 144 under the REMOTE_ACTIVITY_RESULT_CODE extra.
     */
    public final void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra(IntentMsg.REMOTE_ACTIVITY_RESULT_CODE.toString(), 144);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Builds one on-screen control from the gamepad preferences, registers this activity as its
     * listener and applies the given layout params. Types with no branch here return null, which
     * addDefaultLayout skips.
     */
    public final View createComponent(GamepadComponentType type, RelativeLayout.LayoutParams layoutParams) {
        View view = null;

        if (type == GamepadComponentType.JOYSTICK_MAIN) {
            AnalogStickPreferenceModel analogStickModel = gamepadPreferences.mainAnalogStickModel;
            // High accuracy sets the stick's dead zone to 0; otherwise it is 5.
            float deadZone = !analogStickModel.getHighAccuracy() ? 5.0F : 0.0F;
            InputMode inputMode = analogStickModel.getInputMode();
            boolean autoReturnToCenter = analogStickModel.getAutoReturnToCenter();
            boolean xAxisInverted = analogStickModel.isXAxisInverted();
            // The config takes the opposite of the stored Y inversion, so a stored false becomes
            // true here.
            boolean yAxisNotInverted = !analogStickModel.isYAxisInverted();
            boolean processTouchX = analogStickModel.isProcessTouchX();
            boolean processTouchY = analogStickModel.isProcessTouchY();
            analogStickModel.isProcessAccelX();
            analogStickModel.isProcessAccelY();
            analogStickModel.getAccelSensitivity();
            float accelThresholdValue = analogStickModel.getAccelThresholdValue();
            boolean vibration = analogStickModel.getVibration();
            boolean slowlyReturnToCenter = analogStickModel.getSlowlyReturnToCenter();
            AnalogStickView.AnalogStickConfig config = new AnalogStickView.AnalogStickConfig(inputMode,
                    JoystickType.MAIN_JOYSTICK, autoReturnToCenter, xAxisInverted, yAxisNotInverted, processTouchX,
                    processTouchY, accelThresholdValue, vibration, deadZone, false, slowlyReturnToCenter, false);
            AnalogStickView analogStickView = new AnalogStickView(this, config);
            view = analogStickView;
            view.setLayoutParams(layoutParams);
            // The listener is only set when the view has none, so a listener set during
            // construction is kept.
            if (analogStickView.listener == null) {
                analogStickView.listener = this;
            }
            if (analogStickModel.getInputMode() != InputMode.ACCELEROMETER) {
                analogStickModel.getInputMode();
            }
        } else if (type == GamepadComponentType.JOYSTICK_SECOND) {
            AnalogStickPreferenceModel analogStickModel = gamepadPreferences.secondAnalogStickModel;
            float deadZone = !analogStickModel.getHighAccuracy() ? 5.0F : 0.0F;
            InputMode inputMode = analogStickModel.getInputMode();
            boolean autoReturnToCenter = analogStickModel.getAutoReturnToCenter();
            boolean xAxisInverted = analogStickModel.isXAxisInverted();
            boolean yAxisNotInverted = !analogStickModel.isYAxisInverted();
            boolean processTouchX = analogStickModel.isProcessTouchX();
            boolean processTouchY = analogStickModel.isProcessTouchY();
            analogStickModel.isProcessAccelX();
            analogStickModel.isProcessAccelY();
            analogStickModel.getAccelSensitivity();
            float accelThresholdValue = analogStickModel.getAccelThresholdValue();
            boolean vibration = analogStickModel.getVibration();
            boolean slowlyReturnToCenter = analogStickModel.getSlowlyReturnToCenter();
            AnalogStickView.AnalogStickConfig config = new AnalogStickView.AnalogStickConfig(inputMode,
                    JoystickType.SECOND_JOYSTICK, autoReturnToCenter, xAxisInverted, yAxisNotInverted, processTouchX,
                    processTouchY, accelThresholdValue, vibration, deadZone, false, slowlyReturnToCenter, false);
            AnalogStickView analogStickView = new AnalogStickView(this, config);
            view = analogStickView;
            view.setLayoutParams(layoutParams);
            if (analogStickView.listener == null) {
                analogStickView.listener = this;
            }
            if (analogStickModel.getInputMode() != InputMode.ACCELEROMETER) {
                analogStickModel.getInputMode();
            }
        } else if (type == GamepadComponentType.POV) {
            DigitalPadModel dPadModel = gamepadPreferences.digitalPadModel;
            boolean allowDiagonalInput = dPadModel.getEightDirections();
            boolean vibrateOnUp = dPadModel.getVibrateOnUp();
            boolean vibrateOnDown = dPadModel.getVibrateOnDown();
            DirectionPadView.DirectionPadConfig config = new DirectionPadView.DirectionPadConfig(
                    allowDiagonalInput,
                    vibrateOnUp,
                    vibrateOnDown,
                    false);

            DirectionPadView directionPadView = new DirectionPadView(this, config);
            view = directionPadView;
            if (directionPadView.listener == null) {
                directionPadView.listener = this;
            }

            view.setLayoutParams(layoutParams);
        } else if (type == GamepadComponentType.TRIGGER_BUTTON_LEFT) {
            TriggerButtonModel triggerButtonModel = gamepadPreferences.triggerButtonModel;
            // Toggle mode is on when either the global touch setting or the trigger's own setting
            // is on.
            boolean toggleTouchMode = gamepadPreferences.touchModel.getToggleTouchMode()
                    || triggerButtonModel.getToggleTouchMode();
            boolean vibrateOnUp = triggerButtonModel.getVibrateOnUp();
            boolean vibrateOnDown = triggerButtonModel.getVibrateOnDown();
            // The first config value is the mask given to this button: 16384 here and 32768 for
            // the right trigger. The shoulders use 4096 and 8192, and the software volume buttons
            // use 65536 and 131072, which onButtonDown treats as full triggers.
            VibrateButton.ButtonConfig config = new VibrateButton.ButtonConfig(
                    16384,
                    toggleTouchMode,
                    vibrateOnUp,
                    vibrateOnDown
            );

            VibrateButton vibrateButton = new VibrateButton(this, config);
            view = vibrateButton;
            vibrateButton.setBackgroundResource(2131231444);
            vibrateButton.addListener(this);
            view.setLayoutParams(layoutParams);
        } else if (type == GamepadComponentType.TRIGGER_BUTTON_RIGHT) {
            TriggerButtonModel triggerButtonModel = gamepadPreferences.triggerButtonModel;
            boolean toggleTouchMode = gamepadPreferences.touchModel.getToggleTouchMode()
                    || triggerButtonModel.getToggleTouchMode();
            boolean vibrateOnUp = triggerButtonModel.getVibrateOnUp();
            boolean vibrateOnDown = triggerButtonModel.getVibrateOnDown();
            VibrateButton.ButtonConfig config = new VibrateButton.ButtonConfig(
                    32768,
                    toggleTouchMode,
                    vibrateOnUp,
                    vibrateOnDown
            );

            VibrateButton vibrateButton = new VibrateButton(this, config);
            view = vibrateButton;
            vibrateButton.setBackgroundResource(2131231446);
            vibrateButton.addListener(this);
            view.setLayoutParams(layoutParams);
        } else if (type == GamepadComponentType.SHOULDER_BUTTON_LEFT_REMOTE) {
            com.bellarex.customgamepad.preference.PreferenceManager manager = gamepadPreferences;
            ShoulderButtonModel shoulderButtonModel = manager.shoulderButtonModel;
            VolumeButtonModel volumeButtonModel = manager.volumeButtonModel;
            boolean vibrateOnUpShoulder = shoulderButtonModel.getVibrateOnUp();
            boolean vibrateOnDownShoulder = shoulderButtonModel.getVibrateOnDown();
            boolean vibrateOnUpVolume = volumeButtonModel.getVibrateOnUp();
            boolean vibrateOnDownVolume = volumeButtonModel.getVibrateOnDown();
            boolean toggleTouchMode = gamepadPreferences.touchModel.getToggleTouchMode();
            // The first config flag is true for the left remote shoulder view and false for the
            // right one. Both read the shoulder and volume vibration settings.
            ShoulderButtonView.ShoulderButtonConfig config = new ShoulderButtonView.ShoulderButtonConfig(
                    true,
                    vibrateOnUpShoulder,
                    vibrateOnDownShoulder,
                    vibrateOnUpVolume,
                    vibrateOnDownVolume,
                    toggleTouchMode,
                    LayoutDesign.XBOX_DESIGN
            );

            ShoulderButtonView shoulderButtonView = new ShoulderButtonView(this, config);
            shoulderButtonView.setLayoutParams(layoutParams);
            if (shoulderButtonView.listener == null) {
                shoulderButtonView.listener = this;
            }
            view = shoulderButtonView;
        } else if (type == GamepadComponentType.SHOULDER_BUTTON_RIGHT_REMOTE) {
            com.bellarex.customgamepad.preference.PreferenceManager manager = gamepadPreferences;
            ShoulderButtonModel shoulderButtonModel = manager.shoulderButtonModel;
            VolumeButtonModel volumeButtonModel = manager.volumeButtonModel;
            boolean vibrateOnUpShoulder = shoulderButtonModel.getVibrateOnUp();
            boolean vibrateOnDownShoulder = shoulderButtonModel.getVibrateOnDown();
            boolean vibrateOnUpVolume = volumeButtonModel.getVibrateOnUp();
            boolean vibrateOnDownVolume = volumeButtonModel.getVibrateOnDown();
            boolean toggleTouchMode = gamepadPreferences.touchModel.getToggleTouchMode();
            ShoulderButtonView.ShoulderButtonConfig config = new ShoulderButtonView.ShoulderButtonConfig(
                    false,
                    vibrateOnUpShoulder,
                    vibrateOnDownShoulder,
                    vibrateOnUpVolume,
                    vibrateOnDownVolume,
                    toggleTouchMode,
                    LayoutDesign.XBOX_DESIGN
            );

            ShoulderButtonView shoulderButtonView = new ShoulderButtonView(this, config);
            if (shoulderButtonView.listener == null) {
                shoulderButtonView.listener = this;
            }
            shoulderButtonView.setLayoutParams(layoutParams);
            view = shoulderButtonView;
        } else if (type == GamepadComponentType.ACTION_BUTTONS_FOUR) {
            ActionButtonModel actionButtonModel = gamepadPreferences.actionButtonModel;
            ActionButtonsView.ActionButtonsLayout layoutType = ActionButtonsView.ActionButtonsLayout.FOUR_BUTTONS_LAYOUT;
            boolean touchOptimization = actionButtonModel.getTouchOptimization();
            boolean vibrateOnUp = actionButtonModel.getVibrateOnUp();
            boolean vibrateOnDown = actionButtonModel.getVibrateOnDown();
            boolean toggleTouchMode = gamepadPreferences.touchModel.getToggleTouchMode();
            // The three action button types differ only in the layout enum, and all read the same
            // ActionButtonModel.
            ActionButtonsView.ActionButtonsConfig config = new ActionButtonsView.ActionButtonsConfig(
                    layoutType,
                    touchOptimization,
                    vibrateOnUp,
                    vibrateOnDown,
                    toggleTouchMode,
                    LayoutDesign.XBOX_DESIGN
            );

            ActionButtonsView actionButtonsView = new ActionButtonsView(this, config);
            view = actionButtonsView;
            actionButtonsView.addListener(this);
            view.setLayoutParams(layoutParams);
        } else if (type == GamepadComponentType.ACTION_BUTTONS_TWO) {
            ActionButtonModel actionButtonModel = gamepadPreferences.actionButtonModel;
            ActionButtonsView.ActionButtonsLayout layoutType = ActionButtonsView.ActionButtonsLayout.TWO_BUTTONS_LAYOUT;
            boolean touchOptimization = actionButtonModel.getTouchOptimization();
            boolean vibrateOnUp = actionButtonModel.getVibrateOnUp();
            boolean vibrateOnDown = actionButtonModel.getVibrateOnDown();
            boolean toggleTouchMode = gamepadPreferences.touchModel.getToggleTouchMode();
            ActionButtonsView.ActionButtonsConfig config = new ActionButtonsView.ActionButtonsConfig(
                    layoutType,
                    touchOptimization,
                    vibrateOnUp,
                    vibrateOnDown,
                    toggleTouchMode,
                    LayoutDesign.XBOX_DESIGN
            );

            ActionButtonsView actionButtonsView = new ActionButtonsView(this, config);
            view = actionButtonsView;
            actionButtonsView.addListener(this);
            view.setLayoutParams(layoutParams);
        } else if (type == GamepadComponentType.ACTION_BUTTONS_ONE) {
            ActionButtonModel actionButtonModel = gamepadPreferences.actionButtonModel;
            ActionButtonsView.ActionButtonsLayout layoutType = ActionButtonsView.ActionButtonsLayout.ONE_BUTTON_LAYOUT;
            boolean touchOptimization = actionButtonModel.getTouchOptimization();
            boolean vibrateOnUp = actionButtonModel.getVibrateOnUp();
            boolean vibrateOnDown = actionButtonModel.getVibrateOnDown();
            boolean toggleTouchMode = gamepadPreferences.touchModel.getToggleTouchMode();
            ActionButtonsView.ActionButtonsConfig config = new ActionButtonsView.ActionButtonsConfig(
                    layoutType,
                    touchOptimization,
                    vibrateOnUp,
                    vibrateOnDown,
                    toggleTouchMode,
                    LayoutDesign.XBOX_DESIGN
            );

            ActionButtonsView actionButtonsView = new ActionButtonsView(this, config);
            view = actionButtonsView;
            actionButtonsView.addListener(this);
            view.setLayoutParams(layoutParams);
        } else if (type == GamepadComponentType.MENU_BUTTON) {
            MenuButtonModel menuButtonModel = gamepadPreferences.menuButtonModel;
            boolean toggleTouchMode = gamepadPreferences.touchModel.getToggleTouchMode();
            boolean vibrateOnUp = menuButtonModel.getVibrateOnUp();
            boolean vibrateOnDown = menuButtonModel.getVibrateOnDown();
            VibrateButton.ButtonConfig config = new VibrateButton.ButtonConfig(
                    4,
                    toggleTouchMode,
                    vibrateOnUp,
                    vibrateOnDown
            );

            VibrateButton vibrateButton = new VibrateButton(this, config);
            view = vibrateButton;
            vibrateButton.setBackgroundResource(2131231133);
            vibrateButton.addListener(this);
            view.setLayoutParams(layoutParams);
        } else if (type == GamepadComponentType.VIEW_BUTTON) {
            findViewById(2131296850);
            MenuButtonModel menuButtonModel = gamepadPreferences.menuButtonModel;
            boolean toggleTouchMode = gamepadPreferences.touchModel.getToggleTouchMode();
            boolean vibrateOnUp = menuButtonModel.getVibrateOnUp();
            boolean vibrateOnDown = menuButtonModel.getVibrateOnDown();
            // The view button reads the menu button's preferences and differs from it only in mask
            // 8 and its background.
            VibrateButton.ButtonConfig config = new VibrateButton.ButtonConfig(
                    8,
                    toggleTouchMode,
                    vibrateOnUp,
                    vibrateOnDown
            );

            VibrateButton vibrateButton = new VibrateButton(this, config);
            view = vibrateButton;
            vibrateButton.setBackgroundResource(2131231454);
            vibrateButton.addListener(this);
            view.setLayoutParams(layoutParams);
        } else if (type == GamepadComponentType.XBOX_BUTTON) {
            HomeButtonModel homeButtonModel = gamepadPreferences.homeButtonModel;
            boolean toggleTouchMode = gamepadPreferences.touchModel.getToggleTouchMode();
            boolean vibrateOnUp = homeButtonModel.getVibrateOnUp();
            boolean vibrateOnDown = homeButtonModel.getVibrateOnDown();
            VibrateButton.ButtonConfig config = new VibrateButton.ButtonConfig(
                    2,
                    toggleTouchMode,
                    vibrateOnUp,
                    vibrateOnDown
            );

            VibrateButton vibrateButton = new VibrateButton(this, config);
            view = vibrateButton;
            vibrateButton.setBackgroundResource(2131231481);
            vibrateButton.addListener(this);
            view.setLayoutParams(layoutParams);
        } else if (type == GamepadComponentType.SHOULDER_BUTTON_LEFT) {
            ShoulderButtonModel shoulderButtonModel = gamepadPreferences.shoulderButtonModel;
            boolean toggleTouchMode = gamepadPreferences.touchModel.getToggleTouchMode();
            boolean vibrateOnUp = shoulderButtonModel.getVibrateOnUp();
            boolean vibrateOnDown = shoulderButtonModel.getVibrateOnDown();
            VibrateButton.ButtonConfig config = new VibrateButton.ButtonConfig(
                    4096,
                    toggleTouchMode,
                    vibrateOnUp,
                    vibrateOnDown
            );

            VibrateButton vibrateButton = new VibrateButton(this, config);
            view = vibrateButton;
            vibrateButton.setBackgroundResource(2131231309);
            vibrateButton.addListener(this);
            view.setLayoutParams(layoutParams);
        } else if (type == GamepadComponentType.SHOULDER_BUTTON_RIGHT) {
            ShoulderButtonModel shoulderButtonModel = gamepadPreferences.shoulderButtonModel;
            boolean toggleTouchMode = gamepadPreferences.touchModel.getToggleTouchMode();
            boolean vibrateOnUp = shoulderButtonModel.getVibrateOnUp();
            boolean vibrateOnDown = shoulderButtonModel.getVibrateOnDown();
            VibrateButton.ButtonConfig config = new VibrateButton.ButtonConfig(
                    8192,
                    toggleTouchMode,
                    vibrateOnUp,
                    vibrateOnDown
            );

            VibrateButton vibrateButton = new VibrateButton(this, config);
            view = vibrateButton;
            vibrateButton.setBackgroundResource(2131231358);
            vibrateButton.addListener(this);
            view.setLayoutParams(layoutParams);
        } else if (type == GamepadComponentType.SOFTWARE_VOLUME_BUTTON_LEFT) {
            VolumeButtonModel volumeButtonModel = gamepadPreferences.volumeButtonModel;
            boolean toggleTouchMode = gamepadPreferences.touchModel.getToggleTouchMode();
            boolean vibrateOnUp = volumeButtonModel.getVibrateOnUp();
            boolean vibrateOnDown = volumeButtonModel.getVibrateOnDown();
            VibrateButton.ButtonConfig config = new VibrateButton.ButtonConfig(
                    65536,
                    toggleTouchMode,
                    vibrateOnUp,
                    vibrateOnDown
            );

            VibrateButton vibrateButton = new VibrateButton(this, config);
            view = vibrateButton;
            vibrateButton.setBackgroundResource(2131231408);
            vibrateButton.addListener(this);
            view.setLayoutParams(layoutParams);
        } else if (type == GamepadComponentType.SOFTWARE_VOLUME_BUTTON_RIGHT) {
            VolumeButtonModel volumeButtonModel = gamepadPreferences.volumeButtonModel;
            boolean toggleTouchMode = gamepadPreferences.touchModel.getToggleTouchMode();
            boolean vibrateOnUp = volumeButtonModel.getVibrateOnUp();
            boolean vibrateOnDown = volumeButtonModel.getVibrateOnDown();
            VibrateButton.ButtonConfig config = new VibrateButton.ButtonConfig(
                    131072,
                    toggleTouchMode,
                    vibrateOnUp,
                    vibrateOnDown
            );

            VibrateButton vibrateButton = new VibrateButton(this, config);
            view = vibrateButton;
            vibrateButton.setBackgroundResource(2131231417);
            vibrateButton.addListener(this);
            view.setLayoutParams(layoutParams);
        } else if (type == GamepadComponentType.MICROPHONE_BUTTON) {
            (microphoneToggle = new ToggleButton(this)).setLayoutParams(layoutParams);
            // The microphone control is a ToggleButton kept in microphoneToggle. All of its text
            // is cleared so only the background shows, and checked changes go to a
            // CheckedChangeListener.
            microphoneToggle.setBackgroundResource(2131231149);
            microphoneToggle.setText(null);
            microphoneToggle.setTextOn(null);
            microphoneToggle.setTextOff(null);
            microphoneToggle.setOnCheckedChangeListener(new CheckedChangeListener(0));
            view = microphoneToggle;
        }
        // Null for any type without a branch above.
        return view;
    }

    /**
     * Derives the size and position of a component from a placeholder view in the inflated layout.
     * Some types reuse the placeholder's params and position directly; others centre a temporary
     * View on an anchor and copy the anchor's params. The result is always new params carrying the
     * width, height and top-left margins, so the placeholders must already be laid out for getX
     * and getWidth to be meaningful.
     */
    public final RelativeLayout.LayoutParams createComponentLayoutParams(GamepadComponentType componentType) {
        View view;
        RelativeLayout.LayoutParams layoutParams;

        if (componentType == GamepadComponentType.JOYSTICK_MAIN) {
            view = findViewById(2131296582);
            layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        } else if (componentType == GamepadComponentType.JOYSTICK_SECOND) {
            view = findViewById(2131296770);
            layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        } else if (componentType == GamepadComponentType.POV) {
            view = findViewById(2131296772);
            layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        } else if (componentType == GamepadComponentType.VIEW_BUTTON) {
            // Centring: x = anchor.x + anchor.width / 2 - width / 2, and the same for y. Example:
            // an anchor at x 100 with width 80 and params width 60 puts the control at 110.
            View anchor = findViewById(2131296635);
            RelativeLayout.LayoutParams anchorParams = (RelativeLayout.LayoutParams) anchor.getLayoutParams();
            view = new View(this);
            layoutParams = new RelativeLayout.LayoutParams(anchorParams);
            float x = anchor.getX();
            view.setX(anchor.getWidth() / 2.0F - layoutParams.width / 2.0F + x);
            float y = anchor.getY();
            view.setY(anchor.getHeight() / 2.0F - layoutParams.height / 2.0F + y);
        } else if (componentType == GamepadComponentType.MENU_BUTTON) {
            View anchor = findViewById(2131296850);
            RelativeLayout.LayoutParams anchorParams = (RelativeLayout.LayoutParams) anchor.getLayoutParams();
            view = new View(this);
            layoutParams = new RelativeLayout.LayoutParams(anchorParams);
            float x = anchor.getX();
            view.setX(anchor.getWidth() / 2.0F - layoutParams.width / 2.0F + x);
            float y = anchor.getY();
            view.setY(anchor.getHeight() / 2.0F - layoutParams.height / 2.0F + y);
        } else if (componentType == GamepadComponentType.TRIGGER_BUTTON_LEFT) {
            View anchor = findViewById(2131296924);
            RelativeLayout.LayoutParams anchorParams = (RelativeLayout.LayoutParams) anchor.getLayoutParams();
            view = new View(this);
            layoutParams = new RelativeLayout.LayoutParams(anchorParams);
            float x = anchor.getX();
            view.setX(anchor.getWidth() / 2.0F - layoutParams.width / 2.0F + x);
            float y = anchor.getY();
            view.setY(anchor.getHeight() / 2.0F - layoutParams.height / 2.0F + y);
        } else if (componentType == GamepadComponentType.TRIGGER_BUTTON_RIGHT) {
            View anchor = findViewById(2131296925);
            RelativeLayout.LayoutParams anchorParams = (RelativeLayout.LayoutParams) anchor.getLayoutParams();
            view = new View(this);
            layoutParams = new RelativeLayout.LayoutParams(anchorParams);
            float x = anchor.getX();
            view.setX(anchor.getWidth() / 2.0F - layoutParams.width / 2.0F + x);
            float y = anchor.getY();
            view.setY(anchor.getHeight() / 2.0F - layoutParams.height / 2.0F + y);
        } else if (componentType == GamepadComponentType.ACTION_BUTTONS_FOUR) {
            view = findViewById(2131296325);
            layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        } else if (componentType == GamepadComponentType.SHOULDER_BUTTON_LEFT || componentType == GamepadComponentType.SHOULDER_BUTTON_RIGHT) {
            // Both shoulder buttons take their size from one drawable and their position from the
            // left or right placeholder.
            View anchor = findViewById(componentType == GamepadComponentType.SHOULDER_BUTTON_LEFT ? 2131296817 : 2131296818);
            RelativeLayout.LayoutParams anchorParams = (RelativeLayout.LayoutParams) anchor.getLayoutParams();
            view = new View(this);
            view.setX(anchor.getX());
            view.setY(anchor.getY());
            layoutParams = new RelativeLayout.LayoutParams(anchorParams);
            Drawable drawable = ContextCompat.getDrawable(this, 2131231225);
            if (drawable != null) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                // The drawable's intrinsic size is scaled by UiUtils.getScale for the smallest
                // screen width in dp that onCreate recorded.
                layoutParams.width = (int) (UiUtils.getScale(screenWidthDp) * intrinsicWidth);
                double intrinsicHeight = drawable.getIntrinsicHeight();
                layoutParams.height = (int) (UiUtils.getScale(screenWidthDp) * intrinsicHeight);
            } else {
                // Fallback to the size of the action buttons
                View actionButtons = findViewById(2131296325);
                // Without the drawable, the size comes from the action button group: 1.33 times
                // its width and 0.33 times its height.
                layoutParams.width = (int) (actionButtons.getWidth() * 1.33);
                layoutParams.height = (int) (actionButtons.getHeight() * 0.33);
            }

            // A placeholder away from the left edge moves the control left by its own width, so
            // the control's right edge lands where the placeholder starts.
            if (view.getX() > 0.0F) {
                view.setX(view.getX() - layoutParams.width);
            }
        } else if (componentType == GamepadComponentType.MICROPHONE_BUTTON) {
            view = findViewById(2131296638);
            layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        } else if (componentType == GamepadComponentType.XBOX_BUTTON) {
            View anchor = findViewById(2131296553);
            RelativeLayout.LayoutParams anchorParams = (RelativeLayout.LayoutParams) anchor.getLayoutParams();
            view = new View(this);
            layoutParams = new RelativeLayout.LayoutParams(anchorParams);
            float x = anchor.getX();
            view.setX(anchor.getWidth() / 2.0F - layoutParams.width / 2.0F + x);
            float y = anchor.getY();
            view.setY(anchor.getHeight() / 2.0F - layoutParams.height / 2.0F + y);
        } else {
            // Fallback
            view = findViewById(2131296582);
            // Unknown types reuse the main stick placeholder's size and position.
            layoutParams = (RelativeLayout.LayoutParams) findViewById(2131296582).getLayoutParams();
        }

        // Fresh params drop any rules the placeholder had; only width, height and the top-left
        // margins carry over.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                layoutParams.width,
                layoutParams.height
        );

        params.setMargins(
                (int) view.getX(),
                (int) view.getY(),
                0,
                0
        );

        return params;
    }

    /**
     * Press counterpart of onTriggerRelease. 4096 and 8192 are ORed into the button word and
     * queued; 65536 sets the left trigger to 65535; any other value sets the right trigger to
     * 65535.
     */
    @Override
    public final void onTriggerPress(int button) {
        GamepadState state = reportState;
        if (button != 4096 && button != 8192) {
            if (button == 65536) {
                state.leftTrigger = 65535;
            } else {
                state.rightTrigger = 65535;
            }
        } else {
            short buttons = state.buttons = (short) (button | state.buttons);
            outputQueue.offer(Short.valueOf(buttons));
        }
    }

    /**
     * Profile path for keys. On press, it collects the entries that contain the key: one entry
     * with one code fires its input directly, while one entry with two codes, or several entries,
     * go through pressSecondaryMapping. The key then joins heldButtons. Release mirrors this
     * through releaseSecondaryMapping and then removes the key from suppressedButtons and
     * heldButtons. A key with no entry is only tracked as held.
     */
    public final void handleKeyEvent(GamepadContext context, KeyEvent event) {
        int scanCode = event.getScanCode();
        int translatedKeyCode = InputDeviceHelper.translateKeyCode(context, event.getKeyCode(), scanCode,
                pointerCaptureSupported, isTelevision);
        if (InputDeviceHelper.shouldIgnoreKey(context, translatedKeyCode, scanCode)) {
            return;
        }
        int action = event.getAction();
        HashSet heldButtons = this.heldButtons;
        ArrayList list = activeMappings;
        if (action != KeyEvent.ACTION_DOWN) {
            if (action == KeyEvent.ACTION_UP) {
                collectMappingsFor(translatedKeyCode);
                // A lone single-key entry fires without any combination check, since no other
                // entry contains this key.
                if (list.size() == 1) {
                    MappingEntry first = (MappingEntry) list.get(0);
                    if (first.codes.size() == 1) {
                        GamepadMappingInput input = first.input;
                        if (InputDeviceHelper.isDpadInput(input)) {
                            pressedMappingInputs.remove(input);
                            if (pressedMappingInputs.isEmpty()) {
                                onDirectionReleased();
                            } else {
                                onDirectionChanged(InputDeviceHelper.getMappedDpadDirection(
                                        pressedMappingInputs.iterator().next(), pressedMappingInputs));
                            }
                        } else {
                            int button = InputDeviceHelper.inputToButton(input);
                            if (input != GamepadMappingInput.LT_BUTTON && input != GamepadMappingInput.RT_BUTTON) {
                                onButtonUp(button);
                            } else {
                                onTriggerRelease(button);
                            }
                        }
                    } else {
                        releaseSecondaryMapping(translatedKeyCode, first);
                    }
                } else if (list.size() > 1) {
                    for (MappingEntry entry : (ArrayList<MappingEntry>) list) {
                        releaseSecondaryMapping(translatedKeyCode, entry);
                    }
                }
                suppressedButtons.remove(translatedKeyCode);
                heldButtons.remove(translatedKeyCode);
            }
        } else {
            collectMappingsFor(translatedKeyCode);
            if (list.size() == 1) {
                MappingEntry first = (MappingEntry) list.get(0);
                List<Integer> codes = first.codes;
                if (codes.size() == 1) {
                    GamepadMappingInput input = first.input;
                    if (InputDeviceHelper.isDpadInput(input)) {
                        onDirectionChanged(InputDeviceHelper.getMappedDpadDirection(input, pressedMappingInputs));
                        pressedMappingInputs.add(input);
                    } else {
                        int button = InputDeviceHelper.inputToButton(input);
                        if (input != GamepadMappingInput.LT_BUTTON && input != GamepadMappingInput.RT_BUTTON) {
                            onButtonDown(button);
                        } else {
                            onTriggerPress(button);
                        }
                    }
                } else if (codes.size() == 2) {
                    // One entry with two codes fires only if its other key is already held. An
                    // entry with three or more codes does nothing.
                    pressSecondaryMapping(translatedKeyCode, first);
                }
            } else if (list.size() > 1) {
                for (MappingEntry entry : (ArrayList<MappingEntry>) list) {
                    pressSecondaryMapping(translatedKeyCode, entry);
                }
            }
            // Added after the mapping work, so pressSecondaryMapping and hasPairedMapping see only
            // the keys held before this press.
            heldButtons.add(translatedKeyCode);
        }
    }

    /**
     * Profile path for motion events. The hat goes through the profile's dpad remapping. Each
     * stick gets per-direction signs and possibly a swap to the other report stick, both from
     * joystickMappings. Each trigger axis is routed to whatever input the profile binds to its
     * code. Axis ids come from the same GamepadContext fields as the direct path.
     */
    public final void handleMotionEvent(GamepadContext context, MotionEvent event) {
        int hatDirection = InputDeviceHelper.remapHatDirection(InputDeviceHelper.getHatDirection(context, event), dpadMappings);
        int lastDirection = this.dpadDirection;
        Integer negativeOne = -1;
        if (hatDirection != lastDirection) {
            this.dpadDirection = hatDirection;
            if (hatDirection == 4) {
                pressedDpadCodesMotion.clear();
                onDirectionReleased();
            } else {
                int direction = InputDeviceHelper.hatToDpadDirection(hatDirection);
                if (direction != -1) {
                    onDirectionChanged(direction);
                }
            }
        }

        // Left analog stick
        InputDevice device = event.getDevice();
        // Only the up and right values are read; the opposite direction's sign is their negation.
        // A null value keeps the device's own sign.
        Integer up = joystickMappings.get(GamepadMappingInput.MAIN_JOYSTICK_UP);
        Integer right = joystickMappings.get(GamepadMappingInput.MAIN_JOYSTICK_RIGHT);
        Integer one = 1;
        // Mapped values beyond +-1 route the left stick to the second joystick
        boolean routeToSecond = up != null && right != null && (up.intValue() > 1 || up.intValue() < -1)
                && (right.intValue() > 1 || right.intValue() < -1);
        int yNegativeSign;
        int yPositiveSign;
        // Values beyond plus or minus 1 are first clamped to 1 or -1. A mapped up of -1 keeps Y as
        // read, and a mapped up of 1 flips it. Example: up 1 turns a raw y of -0.6 into 0.6, which
        // is then sent as -19660.
        if (up != null) {
            if (up.intValue() > 1) {
                up = one;
            } else if (up.intValue() < -1) {
                up = negativeOne;
            }
            yNegativeSign = up;
            yPositiveSign = up.intValue() * -1;
        } else {
            yPositiveSign = 1;
            yNegativeSign = -1;
        }
        int xPositiveSign;
        int xNegativeSign;
        // The mapped right value becomes the sign of positive X readings, so 1 keeps X as read and
        // -1 mirrors it.
        if (right != null) {
            if (right.intValue() > 1) {
                right = one;
            } else if (right.intValue() < -1) {
                right = negativeOne;
            }
            xPositiveSign = right;
            xNegativeSign = right.intValue() * -1;
        } else {
            xNegativeSign = -1;
            xPositiveSign = 1;
        }
        float x = InputDeviceHelper.getCenteredAxis(event, device, MotionEvent.AXIS_X);
        float y = InputDeviceHelper.getCenteredAxis(event, device, MotionEvent.AXIS_Y);
        if (x > 0.0F) {
            x = Math.abs(x) * xPositiveSign;
        } else if (x < 0.0F) {
            x = Math.abs(x) * xNegativeSign;
        }
        if (y > 0.0F) {
            y = Math.abs(y) * yPositiveSign;
        } else if (y < 0.0F) {
            y = Math.abs(y) * yNegativeSign;
        }
        double xSquared = Math.pow(x, 2.0);
        // The dead zone is applied after the signs. Mirroring does not change the vector length,
        // so the outcome matches zoning first.
        if (Math.sqrt(Math.pow(y, 2.0) + xSquared) <= mainDeadZone) {
            x = 0.0F;
            y = 0.0F;
        }
        int nX = Math.round(x * 32767.0F);
        int nY = Math.round(y * 32767.0F) * -1;
        int previousX = this.lastLeftX;
        JoystickType mainStick = JoystickType.MAIN_JOYSTICK;
        JoystickType secondStick = JoystickType.SECOND_JOYSTICK;
        if (previousX != nX || lastLeftY != nY) {
            this.lastLeftX = nX;
            lastLeftY = nY;
            // When both the up and right values lay beyond plus or minus 1, the left stick drives
            // the report's right stick. lastLeftX and lastLeftY still track it either way.
            if (routeToSecond) {
                setJoystickAxes(secondStick, nX, nY);
            } else {
                setJoystickAxes(mainStick, nX, nY);
            }
        }

        // Right analog stick
        int rightXAxis = context.rightStickXAxis;
        int rightYAxis = context.rightStickYAxis;
        if (rightXAxis != -1 || rightYAxis != -1) {
            Integer secondUp = joystickMappings.get(GamepadMappingInput.SECOND_JOYSTICK_UP);
            Integer secondRight = joystickMappings.get(GamepadMappingInput.SECOND_JOYSTICK_RIGHT);
            // Mapped values within +-1 route the right stick to the main joystick
            boolean routeToMain = secondUp != null && secondRight != null && secondUp.intValue() > -2 && secondUp.intValue() < 2
                    && secondRight.intValue() > -2 && secondRight.intValue() < 2;
            int secondYPositiveSign;
            int secondYNegativeSign;
            // Right stick signs follow the same rules, with a null value keeping the device's
            // sign. routeToMain is true only when both values lie within -1..1, and it sends this
            // stick to the report's left stick.
            if (secondUp != null) {
                if (secondUp.intValue() > 1) {
                    secondUp = 1;
                } else if (secondUp.intValue() < -1) {
                    secondUp = negativeOne;
                }
                secondYNegativeSign = secondUp;
                secondYPositiveSign = secondUp.intValue() * -1;
            } else {
                secondYPositiveSign = 1;
                secondYNegativeSign = -1;
            }
            int secondXNegativeSign;
            int secondXPositiveSign;
            if (secondRight != null) {
                if (secondRight.intValue() > 1) {
                    secondRight = 1;
                } else if (secondRight.intValue() < -1) {
                    secondRight = negativeOne;
                }
                secondXPositiveSign = secondRight;
                secondXNegativeSign = secondRight.intValue() * -1;
            } else {
                secondXPositiveSign = 1;
                secondXNegativeSign = -1;
            }
            float rightX = InputDeviceHelper.getCenteredAxis(event, device, rightXAxis);
            float rightY = InputDeviceHelper.getCenteredAxis(event, device, rightYAxis);
            // For the faulty mapping type, the readings are rebuilt from offset axis values,
            // dead-zoned and doubled as in the direct path, before the signs apply.
            if (InputDeviceHelper.DualSenseMappingType2.FAULTY_MAPPING_DUALSENSE.equals(context.gamepadType)) {
                float offsetX = InputDeviceHelper.getCenteredAxis(event, device, rightXAxis) - 0.5137255F;
                float offsetY = InputDeviceHelper.getCenteredAxis(event, device, rightYAxis) - 0.48627454F;
                double offsetXSquared = Math.pow(offsetX, 2.0);
                if (Math.sqrt(Math.pow(offsetY, 2.0) + offsetXSquared) <= secondDeadZone) {
                    offsetY = 0.0F;
                    offsetX = 0.0F;
                }
                if (offsetX > 0.0F) {
                    rightX = Math.min(1.0F, offsetX * 2.0F);
                } else {
                    rightX = Math.max(-1.0F, offsetX * 2.0F);
                }
                float scaledY = offsetY * 2.0F;
                rightY = offsetY > 0.0F ? Math.min(1.0F, scaledY) : Math.max(-1.0F, scaledY);
            }
            if (rightX > 0.0F) {
                rightX = Math.abs(rightX) * secondXPositiveSign;
            } else if (rightX < 0.0F) {
                rightX = Math.abs(rightX) * secondXNegativeSign;
            }
            if (rightY > 0.0F) {
                rightY = Math.abs(rightY) * secondYPositiveSign;
            } else if (rightY < 0.0F) {
                rightY = Math.abs(rightY) * secondYNegativeSign;
            }
            double rightXSquared = Math.pow(rightX, 2.0);
            if (Math.sqrt(Math.pow(rightY, 2.0) + rightXSquared) <= secondDeadZone) {
                rightX = 0.0F;
                rightY = 0.0F;
            }
            int nRightX = Math.round(rightX * 32767.0F);
            int nRightY = Math.round(rightY * 32767.0F) * -1;
            if (lastRightX != nRightX || lastRightY != nRightY) {
                lastRightX = nRightX;
                lastRightY = nRightY;
                if (routeToMain) {
                    setJoystickAxes(mainStick, nRightX, nRightY);
                } else {
                    setJoystickAxes(secondStick, nRightX, nRightY);
                }
            }
        }

        // Mapping entries bound to the left trigger axis
        collectMappingsFor(-435);
        // activeMappings now holds the entries bound to the left trigger axis code -435, and only
        // the first of them is used.
        ArrayList list = activeMappings;
        int size = list.size();
        float triggerDeadzone = context.triggerDeadzone;
        if (size >= 1) {
            int leftTriggerAxis = context.leftTriggerAxis;
            if (leftTriggerAxis != -1) {
                float axisValue = event.getAxisValue(leftTriggerAxis);
                if (axisValue != 0.0F) {
                    context.isUsingLeftTriggerAxis = true;
                }
                if (axisValue <= triggerDeadzone) {
                    axisValue = 0.0F;
                }
                if (!(axisValue > 1.0F) && !(axisValue < 0.0F)) {
                    // LT_BUTTON and RT_BUTTON mappings receive the analog value, so the left axis
                    // can drive the right trigger. Any other mapped input is treated as a button
                    // that is down at 0.75 or more.
                    boolean isDown = axisValue >= 0.75F;
                    int value = (int) (axisValue * 65535.0F);
                    GamepadMappingInput input = ((MappingEntry) list.get(0)).input;
                    if (input == GamepadMappingInput.LT_BUTTON) {
                        setTriggerAxis(65536, value);
                    } else if (input == GamepadMappingInput.RT_BUTTON) {
                        setTriggerAxis(131072, value);
                    } else {
                        // The flag makes press and release fire once per crossing. Example:
                        // readings 0.5, 0.8, 0.9, 0.6 give one press at 0.8 and one release at
                        // 0.6.
                        boolean pressed = isLeftTriggerPressed;
                        if (!pressed && isDown) {
                            isLeftTriggerPressed = true;
                            onButtonDown(InputDeviceHelper.inputToButton(input));
                        } else if (pressed && !isDown) {
                            isLeftTriggerPressed = false;
                            onButtonUp(InputDeviceHelper.inputToButton(input));
                        }
                    }
                }
            }
        }

        // Mapping entries bound to the right trigger axis
        collectMappingsFor(-445);
        // The right trigger axis uses code -445 and the same rules, with its own pressed flag.
        if (list.size() >= 1) {
            int rightTriggerAxis = context.rightTriggerAxis;
            if (rightTriggerAxis != -1) {
                float axisValue = event.getAxisValue(rightTriggerAxis);
                if (axisValue != 0.0F) {
                    context.isUsingRightTriggerAxis = true;
                }
                if (axisValue <= triggerDeadzone) {
                    axisValue = 0.0F;
                }
                if (!(axisValue > 1.0F) && !(axisValue < 0.0F)) {
                    boolean isDown = axisValue >= 0.75F;
                    int value = (int) (axisValue * 65535.0F);
                    GamepadMappingInput input = ((MappingEntry) list.get(0)).input;
                    if (input == GamepadMappingInput.LT_BUTTON) {
                        setTriggerAxis(65536, value);
                    } else if (input == GamepadMappingInput.RT_BUTTON) {
                        setTriggerAxis(131072, value);
                    } else {
                        boolean pressed = isRightTriggerPressed;
                        if (!pressed && isDown) {
                            isRightTriggerPressed = true;
                            onButtonDown(InputDeviceHelper.inputToButton(input));
                        } else if (pressed && !isDown) {
                            isRightTriggerPressed = false;
                            onButtonUp(InputDeviceHelper.inputToButton(input));
                        }
                    }
                }
            }
        }
    }

    /**
     * Decides whether one entry fires for a pressed key. A single-key entry fires unless a two-key
     * entry for this key has its other key held. A two-key entry fires only when its other key is
     * held, and before firing it releases the other key's own single-key mapping once. Example: A
     * on X, B on Y, C on X+Y. Pressing Y fires B; pressing X then skips A, releases B, marks Y
     * suppressed and fires C.
     */
    public final void pressSecondaryMapping(int translatedKeyCode, MappingEntry originEntry) {
        GamepadMappingInput input = originEntry.input;
        List<Integer> codes = originEntry.codes;
        if (codes.size() == 1 && !hasPairedMapping(translatedKeyCode, activeMappings)) {
            if (InputDeviceHelper.isDpadInput(input)) {
                onDirectionChanged(InputDeviceHelper.getMappedDpadDirection(input, pressedMappingInputs));
                pressedMappingInputs.add(input);
            } else {
                int button = InputDeviceHelper.inputToButton(input);
                if (input != GamepadMappingInput.LT_BUTTON && input != GamepadMappingInput.RT_BUTTON) {
                    onButtonDown(button);
                } else {
                    onTriggerPress(button);
                }
            }
        } else if (codes.size() == 2) {
            // The partner is whichever of the two codes is not the pressed key; if both codes are
            // equal, the second is taken.
            Integer secondKey = translatedKeyCode == codes.get(0).intValue() ? codes.get(1) : codes.get(0);
            if (isButtonHeld(secondKey)) {
                // Release a single-key mapping of the other key before firing the combination
                ArrayList list = secondaryMappings;
                // Entries for the partner key go into secondaryMappings because the caller may be
                // iterating activeMappings.
                list.clear();
                for (MappingEntry entry : mappingList) {
                    if (entry.codes.contains(secondKey)) {
                        list.add(entry);
                    }
                }
                for (MappingEntry entry : (ArrayList<MappingEntry>) list) {
                    if (entry.codes.size() != 1) {
                        continue;
                    }
                    // A suppressed partner has already had its single mapping released. Only the
                    // first single-key entry of the partner is released, and then the loop stops.
                    HashSet suppressed = suppressedButtons;
                    if (suppressed.contains(secondKey)) {
                        continue;
                    }
                    GamepadMappingInput otherInput = entry.input;
                    if (InputDeviceHelper.isDpadInput(otherInput)) {
                        pressedMappingInputs.remove(otherInput);
                        if (pressedMappingInputs.isEmpty()) {
                            onDirectionReleased();
                        } else {
                            onDirectionChanged(InputDeviceHelper.getMappedDpadDirection(
                                    pressedMappingInputs.iterator().next(), pressedMappingInputs));
                        }
                    } else {
                        int button = InputDeviceHelper.inputToButton(otherInput);
                        if (otherInput != GamepadMappingInput.LT_BUTTON && otherInput != GamepadMappingInput.RT_BUTTON) {
                            onButtonUp(button);
                        } else {
                            onTriggerRelease(button);
                        }
                    }
                    suppressed.add(secondKey);
                    break;
                }
                // The combination's own input fires after the partner's release, through
                // onButtonDown, or through onTriggerPress for LT_BUTTON and RT_BUTTON.
                int button = InputDeviceHelper.inputToButton(input);
                if (input != GamepadMappingInput.LT_BUTTON && input != GamepadMappingInput.RT_BUTTON) {
                    onButtonDown(button);
                    return;
                }
                onTriggerPress(button);
            }
        }
    }

    /**
     * Release counterpart of pressSecondaryMapping. A single-key entry is released only when no
     * two-key entry for this key has its partner held and this key is still in heldButtons. A
     * two-key entry is released when its partner is held, and both keys leave heldButtons.
     * Example: with the mappings above, releasing X releases C; releasing Y afterwards releases
     * nothing, because Y is no longer held.
     */
    public final void releaseSecondaryMapping(int translatedKeyCode, MappingEntry originEntry) {
        GamepadMappingInput input = originEntry.input;
        List<Integer> codes = originEntry.codes;
        if (codes.size() == 1 && !hasPairedMapping(translatedKeyCode, activeMappings) && isButtonHeld(translatedKeyCode)) {
            if (InputDeviceHelper.isDpadInput(input)) {
                pressedMappingInputs.remove(input);
                if (pressedMappingInputs.isEmpty()) {
                    onDirectionReleased();
                } else {
                    onDirectionChanged(InputDeviceHelper.getMappedDpadDirection(
                            pressedMappingInputs.iterator().next(), pressedMappingInputs));
                }
            } else {
                int button = InputDeviceHelper.inputToButton(input);
                if (input != GamepadMappingInput.LT_BUTTON && input != GamepadMappingInput.RT_BUTTON) {
                    onButtonUp(button);
                } else {
                    onTriggerRelease(button);
                }
            }
        } else if (codes.size() == 2) {
            Integer secondKey = translatedKeyCode == codes.get(0).intValue() ? codes.get(1) : codes.get(0);
            if (isButtonHeld(secondKey)) {
                int button = InputDeviceHelper.inputToButton(input);
                if (input != GamepadMappingInput.LT_BUTTON && input != GamepadMappingInput.RT_BUTTON) {
                    onButtonUp(button);
                } else {
                    onTriggerRelease(button);
                }
                HashSet heldButtons = this.heldButtons;
                heldButtons.remove(translatedKeyCode);
                heldButtons.remove(secondKey);
            }
        }
    }

    /**
     * True when some two-key entry in the list has its other code held; single-key entries never
     * match. Callers pass the entries collected for this key, so the other code is the partner.
     */
    public final boolean hasPairedMapping(int translatedKeyCode, ArrayList mappings) {
        for (MappingEntry entry : (ArrayList<MappingEntry>) mappings) {
            List<Integer> codes = entry.codes;
            if (codes.size() == 2 && isButtonHeld(translatedKeyCode == codes.get(0).intValue() ? codes.get(1) : codes.get(0))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at the first Bluetooth A2DP or SCO output whose id does not belong to both a
     * current input device and a tracked gamepad. Below API 23, or after any exception, it returns
     * false.
     */
    public final boolean hasExternalAudioOutput() {
        boolean result = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (AudioDeviceInfo info : ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    DisplayCompat.getDeviceId(info);
                    if ((InputDevice.getDevice(info.getId()) == null || inputDevices.get(info.getId()) == null)
                            && (info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                            || info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return result;
    }

    /**
     * With stopWithDoubleClick set, a first press sets stopRequested, shows a short toast and
     * posts stopRunnable after 2000 ms. A press while stopRequested is still set stops the stream
     * with the same steps as closeStreamSession. Without that setting, a confirmation dialog is
     * built and kept in exitDialog so that onPause can dismiss it.
     */
    @Override
    public final void onBackPressed() {
        if (stopWithDoubleClick) {
            boolean requested = stopRequested;
            ActivityActionRunnable runnable = stopRunnable;
            if (requested) {
                Logger.info("User requested close streaming session");
                WebRtcClient client = webRtcClient;
                if (client != null) {
                    client.stopConnection();
                }
                Thread thread = this.audioThread;
                if (thread != null) {
                    audioThreadRunning = false;
                    try {
                        thread.interrupt();
                    } catch (SecurityException ignore) {
                    }
                }
                Handler currentHandler = handler;
                if (currentHandler != null) {
                    currentHandler.removeCallbacks(runnable);
                    handler = null;
                }
                backToast.cancel();
                super.onBackPressed();
            } else {
                stopRequested = true;
                (backToast = Toast.makeText(this, getString(2131886444), Toast.LENGTH_SHORT)).show();
                handler.postDelayed(runnable, 2000L);
            }
        } else if (!isFinishing() && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(2131886545));
            builder.setPositiveButton(getString(2131886607), new DialogClickListener(this, 0))
                    .setNegativeButton(getString(2131886158), new DialogDismissListener(10));
            (exitDialog = builder.create()).show();
        }
    }

    /**
     * The state change is not handled on the calling thread; it is posted to the main looper
     * inside a TaskDispatcher.
     */
    @Override
    public final void onConnectionChange(PeerConnection.PeerConnectionState newConnectionState) {
        new Handler(Looper.getMainLooper()).post(new TaskDispatcher(this, 11, newConnectionState));
    }

    /**
     * Sets up the session. It checks multi-window mode, requires four non-empty extras, then
     * configures the window, input state, dead zones, the WebRtcClient, Wi-Fi locks and mapping
     * profiles, and finally waits for the first layout to connect. Missing extras or any empty
     * value finish the activity before this setup.
     */
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492906);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            boolean inMultiWindow;
            try {
                inMultiWindow = isInMultiWindowMode();
            } catch (Exception ignore) {
                inMultiWindow = false;
            }
            if (inMultiWindow) {
                Toast.makeText(this, getResources().getString(2131886422), Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        // Start time for the session length that onDestroy measures.
        startTimeNanos = System.nanoTime();
        preferences = PreferenceManager.getInstance(this);
        gamepadPreferences = com.bellarex.customgamepad.preference.PreferenceManager.getInstance(this);
        sessionHelper = XboxHomeClient.getInstance();
        timer = new Timer();
        BaseBundle bundle = getIntent().getExtras();

        if (bundle == null) {
            finish();
            return;
        }

        gamestreamToken = bundle.getString(IntentMsg.XBOX_GS_TOKEN.toString(), "");
        baseUri = bundle.getString(IntentMsg.XBOX_BASE_URI.toString(), "");
        playPath = bundle.getString(IntentMsg.XBOX_PLAY_PATH.toString(), "");
        serverId = bundle.getString(IntentMsg.XBOX_SERVER_ID.toString(), "");

        // All four session values must be non-empty; otherwise the activity finishes at the end of
        // the method.
        if (!gamestreamToken.isEmpty() && !baseUri.isEmpty() && !playPath.isEmpty() && !serverId.isEmpty()) {
            screenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            rootLayout = (RelativeLayout) findViewById(2131296524);
            // Native gamepad mode binds the USB service, and the request flag is set so that
            // onDestroy unbinds it.
            if (preferences.remotePreferenceModel.isNativeGamepadModeEnabled()) {
                bindService(new Intent(this, UsbService.class), usbConnection, BIND_AUTO_CREATE);
                usbServiceBindRequested = true;
            }

            stopWithDoubleClick = preferences.remotePreferenceModel.getStopWithDoubleClick();
            int sdk = Build.VERSION.SDK_INT;
            // Pointer capture counts as supported from API 29.
            pointerCaptureSupported = sdk >= Build.VERSION_CODES.Q;
            isTelevision = ByteUtil.isChromeOs(this);
            boolean emulate = emulateVibration = gamepadPreferences.vibrationSensorModel.getEmulateVibrationSensor();
            // The vibrator stays null unless vibration emulation is on, which rumble
            // checks.
            vibrator = emulate ? (Vibrator) getSystemService(VIBRATOR_SERVICE) : null;
            headsetReceiver = new HeadsetPlugReceiver();
            inputManager = (InputManager) getSystemService(INPUT_SERVICE);
            // These collections are created before attachInputDevices and before any input
            // dispatch can use them.
            outputQueue = new ArrayBlockingQueue<>(100);
            pressedDpadCodes = new LinkedHashSet<>();
            pressedDpadCodesMotion = new LinkedHashSet<>();
            pressedMappingInputs = new LinkedHashSet<>();
            // Both radii use the same formula: factor × 0.5 × 0.07.
            mainDeadZone = gamepadPreferences.mainAnalogStickModel.getAnalogStickDeadZoneFactor() * 0.5F * 0.07F;
            secondDeadZone = gamepadPreferences.secondAnalogStickModel.getAnalogStickDeadZoneFactor() * 0.5F * 0.07F;

            Resolution resolutionSelection = Resolution.BEST;
            int w = Objects.equals(resolutionSelection, resolutionSelection) ? 1920 : 1280;
            int h = Objects.equals(resolutionSelection, resolutionSelection) ? 1080 : 720;
            boolean useTiledEncoding = preferences.getRemotePlayStatus() && preferences.getXBoxLiveLoginStatus();
            boolean verbose = preferences.remotePreferenceModel.isVerboseLoggingEnabled();
            // The settings combine the fixed frame size, a flag that needs both the remote play
            // status and the sign-in status, and the verbose logging preference.
            StreamSettings settings = new StreamSettings(w, h, 3000, useTiledEncoding, verbose, false, false);

            // The client is created here, but startConnection only runs from layoutListener after
            // the first layout.
            webRtcClient = new WebRtcClient(
                    this,
                    getApplicationContext(),
                    EglBase.create(),
                    settings
            );

            // Immersive sticky full-screen flags; onWindowFocusChanged applies the same flags
            // again when focus returns.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            // prevent screen from turning off
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (sdk >= Build.VERSION_CODES.R) {
                SurfaceFrameRateUtils.apply(rootLayout);
            }

            StreamingMediaCodecHelper.initialize(this, preferences.glRendererPreferenceModel.getGlRendererInfo());

            if (sdk >= Build.VERSION_CODES.N) {
                getWindow().setSustainedPerformanceMode(true);
            }

            // Wi-Fi performance mode holds a high-performance lock and, from API 29, a low-latency
            // lock. Neither is reference counted, so the single release in onDestroy frees each
            // one. Failures are ignored, and streaming goes on without the lock.
            if (preferences.remotePreferenceModel.getUseWiFiPerformanceMode()) {
                WifiManager manager = null;

                try {
                    manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                } catch (Exception ignore) {
                }

                if (manager != null) {
                    try {
                        (wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "xbxplay")).setReferenceCounted(false);
                        wifiLock.acquire();

                        // Request that the Wi-Fi link operates with low latency mode
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            (lowLatencyWifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "xbxplay_lowlatency")).setReferenceCounted(false);
                            lowLatencyWifiLock.acquire();
                        }
                    } catch (Exception ignore) {
                    }
                }
            }

            // Gamepads already connected are tracked before the profiles load; dispatch picks a
            // profile per descriptor later.
            attachInputDevices();

            String defaultLayout = preferences.getGamepadMappingValue();
            // An empty default layout means per-device profiles: each stored profile with button
            // mappings is loaded under its descriptor and chosen at dispatch time. Otherwise the
            // named profile applies to every device.
            if (defaultLayout.isEmpty()) {
                usingProfile = false;

                // Load every profile bound to a device descriptor
                Map<String, MappingModel> map = preferences.getAllGamepadMappingProfilesWithDescriptors();
                if (!map.isEmpty()) {
                    for (Map.Entry<String, MappingModel> entry : map.entrySet()) {
                        String key = entry.getKey();
                        HashSet loadedProfiles = this.loadedProfiles;
                        if (!loadedProfiles.contains(key)) {
                            MappingModel mappingModel = entry.getValue();
                            Map<GamepadMappingInput, List<Integer>> entries = mappingModel.getButtonMappings();
                            if (entries != null) {
                                ArrayList list = new ArrayList<>();
                                for (GamepadMappingInput input : entries.keySet()) {
                                    list.add(new MappingEntry(entries.get(input), input));
                                }
                                profileButtonMappings.put(key, list);
                                profileDPadMappings.put(key, mappingModel.getDPadMappingsGenericMotion());
                                profileJoystickMappings.put(key, mappingModel.getJoystickMappingsGenericMotion());
                                loadedProfiles.add(key);
                            }
                        }
                    }
                }
            } else {
                // A missing named profile, or one without button mappings, leaves usingProfile
                // false and the per-descriptor maps empty, so gamepads get the fixed translation.
                MappingModel mappingModel = preferences.getGamepadMappingProfile(defaultLayout);

                if (mappingModel == null) {
                    usingProfile = false;
                } else {
                    Map<GamepadMappingInput, List<Integer>> entries = mappingModel.getButtonMappings();
                    if (entries != null) {
                        ArrayList<MappingEntry> list = new ArrayList<>();
                        for (GamepadMappingInput input : entries.keySet()) {
                            list.add(new MappingEntry(entries.get(input), input));
                        }
                        mappingList = list;
                        dpadMappings = mappingModel.getDPadMappingsGenericMotion();
                        joystickMappings = mappingModel.getJoystickMappingsGenericMotion();
                        usingProfile = true;
                    }
                }
            }

            // When isTelevision is set and this view is an ImageView, it gets a different image
            // resource.
            View containerView = findViewById(2131296728);
            if (containerView instanceof ImageView && isTelevision) {
                ((ImageView) containerView).setImageResource(2131231215);
            }

            // Registered last, after webRtcClient exists, because the listener calls
            // startConnection on it.
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            Logger.debug(new Object[]{settings}, "[WebRtcGamepadActivity] streaming settings {}");
            return;
        }
        finish();
    }

    /**
     * Tears the session down in this order: the pending stop callback, the client, the audio
     * thread, the timer, the audio mode work on a daemon thread, the Wi-Fi locks, the streaming
     * counter, the USB service binding, the phone vibrator and any pending log upload.
     */
    @Override
    public final void onDestroy() {
        Handler currentHandler = handler;
        if (currentHandler != null) {
            currentHandler.removeCallbacks(stopRunnable);
            handler = null;
        }

        WebRtcClient client = webRtcClient;
        if (client != null) {
            client.stopConnection();
        }

        Thread thread = this.audioThread;
        if (thread != null) {
            audioThreadRunning = false;
            try {
                thread.interrupt();
            } catch (SecurityException ignore) {
            }
        }

        timer.cancel();
        timer.purge();

        // For any audio mode other than STANDARD, the mode-specific work runs on a daemon thread,
        // so it does not keep the process alive.
        if (!Objects.equals(preferences.remotePreferenceModel.getAudioMode(), AudioMode.STANDARD)) {
            Thread audioModeThread = new Thread(new ActivityActionRunnable(this, 2));
            audioModeThread.setDaemon(true);
            audioModeThread.start();
        }

        WifiManager.WifiLock lock = wifiLock;
        if (lock != null) {
            lock.release();
        }
        WifiManager.WifiLock lowLatencyLock = lowLatencyWifiLock;
        if (lowLatencyLock != null) {
            lowLatencyLock.release();
        }

        try {
            // The counter only grows while it is below 15, and only for sessions of at least three
            // whole minutes. TimeUnit truncates, so 179 seconds counts as two minutes and is
            // skipped, while 180 seconds counts. Any failure is ignored.
            int currentCount = preferences.applicationInfoModel.getStreamingCounter();
            if (currentCount < 15) {
                long durationNanos = System.nanoTime() - startTimeNanos;
                // Count sessions lasting at least three minutes
                if (TimeUnit.MINUTES.convert(durationNanos, TimeUnit.NANOSECONDS) >= 3L) {
                    preferences.setStreamingCounter(currentCount + 1);
                }
            }
        } catch (Throwable ignore) {
        }

        // nativeServiceBound is true only between onServiceBound and onServiceDisconnected, so
        // the bind request is tracked too and unbinding covers the whole binding.
        if (nativeServiceBound || usbServiceBindRequested) {
            unbindService(usbConnection);
        }

        Vibrator currentVibrator = this.vibrator;
        if (currentVibrator != null) {
            try {
                currentVibrator.cancel();
            } catch (Exception ignore) {
            }
        }

        // The log is uploaded on its own thread with the session URI and token, and then cleared.
        if (!pendingLog.isEmpty()) {
            new Thread(new androidx.emoji2.text.ValuesActionRunnable(1, baseUri, pendingLog, gamestreamToken)).start();
            pendingLog = "";
        }

        super.onDestroy();
    }

    @Override
    public final void onIceCandidate(IceCandidate iceCandidate) {
        iceCandidates.add(iceCandidate);
    }

    /**
     * A null array is ignored. Each candidate is removed once if an equal one is present; unknown
     * ones leave the list unchanged.
     */
    @Override
    public final void onIceCandidatesRemoved(IceCandidate[] candidates) {
        if (candidates == null) {
            return;
        }
        ArrayList list = iceCandidates;
        for (IceCandidate candidate : candidates) {
            list.remove(candidate);
        }
    }

    /**
     * Tracks a newly connected gamepad the way attachInputDevices does, unless the activity is
     * finishing or the id is already tracked. A USB gamepad also starts an audio thread, and a
     * long toast reports the connection.
     */
    @Override
    public final void onInputDeviceAdded(int id) {
        if (isFinishing()) {
            return;
        }

        if (InputDeviceHelper.isGamepad(id)) {
            SparseArray<GamepadContext> devices = inputDevices;
            if (devices.get(id) == null) {
                InputDeviceHelper.DualSenseMappingType2 mappingType = InputDeviceHelper.getGamepadType(id,
                        DualSenseMappingConverter.toMappingType(preferences.remotePreferenceModel.getDualSenseMappingType()));
                InputDevice device = InputDevice.getDevice(id);
                if (device != null) {
                    boolean isUsbInputDevice = ByteUtil.hasUsbDevice(this, device);
                    devices.put(id, InputDeviceHelper.createGamepadContext(id, mappingType, device, isUsbInputDevice));
                    if (isUsbInputDevice) {
                        startAudioThread();
                    }
                    Toast.makeText(this, getString(2131886227), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Stops any vibration on the old context, then replaces the context with one rebuilt from the
     * current device. Untracked ids are ignored, so a device that is not yet tracked never becomes
     * tracked here.
     */
    @Override
    public final void onInputDeviceChanged(int id) {
        if (isFinishing()) {
            return;
        }

        SparseArray<GamepadContext> devices = inputDevices;
        GamepadContext context = devices.get(id);

        if (context == null) {
            return;
        }

        VibratorManager vibratorManager = context.vibratorManager;
        // The vibrator manager is used only from API 31; otherwise the plain vibrator, if any, is
        // cancelled.
        if (vibratorManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            vibratorManager.cancel();
        } else {
            Vibrator deviceVibrator = context.vibrator;
            if (deviceVibrator != null) {
                deviceVibrator.cancel();
            }
        }

        InputDeviceHelper.DualSenseMappingType2 mappingType = InputDeviceHelper.getGamepadType(id,
                DualSenseMappingConverter.toMappingType(preferences.remotePreferenceModel.getDualSenseMappingType()));
        InputDevice device = InputDevice.getDevice(id);
        if (device != null) {
            devices.put(id, InputDeviceHelper.createGamepadContext(id, mappingType, device, ByteUtil.hasUsbDevice(this, device)));
        }
    }

    /**
     * Stops tracking a removed gamepad and shows a disconnect toast. The exception is a USB
     * gamepad whose vendor and product id match a native session: then the method returns
     * silently. An exception while reading the sessions ends the search, and the toast is shown.
     */
    @Override
    public final void onInputDeviceRemoved(int id) {
        if (isFinishing()) {
            return;
        }

        SparseArray<GamepadContext> devices = inputDevices;
        GamepadContext context = devices.get(id);
        if (context != null) {
            devices.remove(id);
            int i = 0;
            while (true) {
                SparseArray<ControllerSession> sessions = this.controllers;
                int vendorId;
                int productId;
                boolean isUsbInputDevice;
                try {
                    if (i >= sessions.size()) {
                        break;
                    }
                    AbstractReportDevice reportDevice = (AbstractReportDevice) sessions.get(sessions.keyAt(i)).adapter.device;
                    vendorId = reportDevice.vendorId;
                    productId = reportDevice.productId;
                    isUsbInputDevice = context.isUsbInputDevice;
                } catch (Exception ignore) {
                    break;
                }
                // The device is still served by a native controller session
                if (isUsbInputDevice && context.vendorId == vendorId && context.productId == productId) {
                    return;
                }
                i++;
            }
            Toast.makeText(this, getString(2131886241), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Entering multi-window mode shows a toast and finishes the activity.
     */
    @Override
    public final void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        if (isInMultiWindowMode) {
            Toast.makeText(this, getResources().getString(2131886380), Toast.LENGTH_SHORT).show();
            finish();
        }

        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    /**
     * Dismisses each of the four stored dialogs that exists before pausing.
     */
    @Override
    public final void onPause() {
        Dialog dialog = infoDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        Dialog dialog1 = exitDialog;
        if (dialog1 != null) {
            dialog1.dismiss();
        }
        Dialog dialog2 = pendingDialog;
        if (dialog2 != null) {
            dialog2.dismiss();
        }
        Dialog dialog3 = errorDialog;
        if (dialog3 != null) {
            dialog3.dismiss();
        }
        super.onPause();
    }

    /**
     * Posted to the main looper, like the other client callbacks.
     */
    @Override
    public final void onRemotePlayNotInitialized() {
        new Handler(Looper.getMainLooper()).post(new ActivityActionRunnable(this, 4));
    }

    /**
     * Registers for input device changes on this thread's looper, picks up gamepads connected in
     * the meantime and listens for headset plug broadcasts. onStop unregisters the device listener
     * and the receiver.
     */
    @Override
    public final void onResume() {
        super.onResume();

        InputManager manager = inputManager;
        if (manager != null) {
            manager.registerInputDeviceListener(this, null);
            attachInputDevices();
        }

        if (headsetReceiver != null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(headsetReceiver, filter);
        }
    }

    /**
     * A failed local description is handled as a FAILED connection state.
     */
    @Override
    public final void onSessionDescriptionError(String error) {
        Logger.errorFormat(new Object[]{error}, "[WebRtcGamepadActivity]: local session description failed, error {}");
        onConnectionChange(PeerConnection.PeerConnectionState.FAILED);
    }

    /**
     * Sends the local description through a HomePlaySessionTask on a new thread, together with the
     * stored session values and whether the resolution preference is BEST. The two callbacks
     * receive the response and the result.
     */
    @Override
    public final void onSessionDescription(SessionDescription localSdp) {
        if (isFinishing()) {
            return;
        }

        Resolution resolutionSelection = preferences.remotePreferenceModel.getResolution();
        boolean useBestResolution = Objects.equals(Resolution.BEST, resolutionSelection);
        XboxHomeClient client = sessionHelper;
        ResultCallback resultCallback = new ResultCallback(this, localSdp, 2);
        ResponseCallback responseCallback = new ResponseCallback(1, this);
        new Thread(new HomePlaySessionTask(client, baseUri, playPath, serverId, gamestreamToken, useBestResolution,
                responseCallback, resultCallback)).start();
    }

    /**
     * Unregistration errors, such as unregistering a receiver that was never registered, are
     * ignored.
     */
    @Override
    public final void onStop() {
        InputManager manager = inputManager;
        if (manager != null) {
            try {
                manager.unregisterInputDeviceListener(this);
            } catch (Exception ignore) {
            }
        }

        HeadsetPlugReceiver receiver = headsetReceiver;
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception ignore) {
            }
        }

        super.onStop();
    }

    /**
     * Each time focus returns, the immersive flags are applied again, and, unless the activity is
     * finishing, a task is posted 500 ms later.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            if (!isFinishing()) {
                new Handler(Looper.getMainLooper()).postDelayed(new ActivityActionRunnable(this, 0), 500L);
            }
        }
    }

    /**
     * Linear scan of heldButtons comparing int values; the result equals a contains check on the
     * boxed key.
     */
    public final boolean isButtonHeld(int keyCode) {
        for (Integer key : (HashSet<Integer>) heldButtons) {
            if (key.intValue() == keyCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends rumble to every native session and every gamepad with a vibrator, or to the phone
     * vibrator when neither exists and emulation is on. Motor values are percentages scaled to
     * 0..255 with truncation, and both kinds of device receive right before left.
     */
    @Override
    public final void rumble(byte leftMotor, byte rightMotor, int duration) {
        if (isFinishing()) {
            return;
        }

        SparseArray<ControllerSession> sessions = this.controllers;
        int controllerCount = sessions.size();
        SparseArray<GamepadContext> devices = inputDevices;
        boolean hasVibratingDevice = false;
        for (int i = 0; i < devices.size(); i++) {
            GamepadContext context = devices.get(devices.keyAt(i));
            if (context.vibratorManager != null || context.vibrator != null) {
                hasVibratingDevice = true;
                break;
            }
        }

        // Nothing can vibrate, so the request is dropped.
        if (!emulateVibration && controllerCount == 0 && !hasVibratingDevice) {
            return;
        }

        // Example: 50 gives 127 (127.5 truncated), and 100 gives 255.
        short left = (short) (int) (leftMotor / 100.0F * 255.0F);
        short right = (short) (int) (rightMotor / 100.0F * 255.0F);

        // An exception from any device ends the remaining device loops but not the phone fallback
        // below.
        try {
            for (int i = 0; i < controllerCount; i++) {
                ControllerSession session = sessions.get(sessions.keyAt(i));
                if (session != null) {
                    ((AbstractReportDevice) session.adapter.device).sendRumble(right, left);
                }
            }

            for (int i = 0; i < devices.size(); i++) {
                GamepadContext context = devices.get(devices.keyAt(i));
                if (context.vibratorManager != null || context.vibrator != null) {
                    InputDeviceHelper.vibrate(context, right, left);
                }
            }
        } catch (Exception ignore) {
        }

        // Emulate rumble with the phone vibrator when no gamepad can vibrate
        if (controllerCount == 0 && !hasVibratingDevice && emulateVibration && vibrator != null) {
            // The phone uses the average of both motors, capped at 255. Example: 255 and 127 give
            // 191. Any previous vibration is cancelled first, and below API 26 only the duration
            // is used.
            int motor = Math.min(255, (right + left) / 2);
            vibrator.cancel();

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(ApiHelper.createVibration(motor, duration));
                } else {
                    vibrator.vibrate(duration);
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * True when a wired headset or headphones, or a Bluetooth A2DP or SCO output, exists (API 23
     * and above). Earlier versions check the sticky headset plug broadcast for a state extra of 1.
     * Errors give false.
     */
    public final boolean hasHeadphonesConnected() {
        boolean result = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (AudioDeviceInfo info : ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    if (info.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                            || info.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                            || info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                            || info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        return true;
                    }
                }
            } else {
                // Registering a null receiver only returns the last sticky broadcast for the
                // filter; nothing stays registered.
                Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                if (intent != null && intent.getIntExtra("state", 0) == 1) {
                    result = true;
                }
            }
        } catch (Exception ignore) {
        }
        return result;
    }

    /**
     * Releases by value: 65536 and 131072 zero a trigger; 262144 and 524288 are ignored; anything
     * else is XORed off and queued. Like onTriggerRelease, it must only be given a button that is
     * currently pressed.
     */
    @Override
    public final void onButtonUp(int button) {
        GamepadState state = reportState;
        if (button != 65536 && button != 131072) {
            if (button != 262144 && button != 524288) {
                short buttons = state.buttons = (short) (button ^ state.buttons);
                outputQueue.offer(Short.valueOf(buttons));
            }
        } else if (button == 65536) {
            state.leftTrigger = 0;
        } else {
            state.rightTrigger = 0;
        }
    }

    /**
     * Adds the eleven standard controls to rootLayout in list order, so later controls are drawn
     * above earlier ones. A null view is skipped, and an exception from any control stops the rest
     * and is logged.
     */
    public final void addDefaultLayout() {
        try {
            ArrayList list = new ArrayList<>();
            list.add(GamepadComponentType.JOYSTICK_MAIN);
            list.add(GamepadComponentType.JOYSTICK_SECOND);
            list.add(GamepadComponentType.POV);
            list.add(GamepadComponentType.XBOX_BUTTON);
            list.add(GamepadComponentType.MENU_BUTTON);
            list.add(GamepadComponentType.VIEW_BUTTON);
            list.add(GamepadComponentType.ACTION_BUTTONS_FOUR);
            list.add(GamepadComponentType.SHOULDER_BUTTON_LEFT);
            list.add(GamepadComponentType.SHOULDER_BUTTON_RIGHT);
            list.add(GamepadComponentType.TRIGGER_BUTTON_LEFT);
            list.add(GamepadComponentType.TRIGGER_BUTTON_RIGHT);

            for (GamepadComponentType type : (ArrayList<GamepadComponentType>) list) {
                View view = createComponent(type, createComponentLayoutParams(type));

                if (view == null) {
                    continue;
                }

                view.setVisibility(View.VISIBLE);
                rootLayout.addView(view);
            }
        } catch (Throwable e) {
            Logger.error("Could not load default layout", e);
        }
    }

    /**
     * Writes an analog trigger value: 65536 is left, 131072 is right, and any other value is
     * ignored. Nothing is queued.
     */
    public final void setTriggerAxis(int trigger, int value) {
        GamepadState state = reportState;
        if (trigger == 65536) {
            state.leftTrigger = value;
        } else if (trigger == 131072) {
            state.rightTrigger = value;
        }
    }

    /**
     * Centres one stick in the report; any non-MAIN type centres the right stick.
     */
    @Override
    public final void releaseJoystick(JoystickType id) {
        boolean isMain = JoystickType.MAIN_JOYSTICK.equals(id);
        GamepadState state = reportState;
        if (isMain) {
            state.leftStickX = 0;
            state.leftStickY = 0;
        } else {
            state.rightStickX = 0;
            state.rightStickY = 0;
        }
    }

    /**
     * Hides the overlay view with this id if it exists, then removes the given view from its
     * parent when that parent is a ViewGroup.
     */
    public final void removeComponentView(ViewParent parent, View view) {
        View overlay = findViewById(2131296835);
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
            overlay.onScreenStateChanged(0);
        }
        boolean hasParent = parent != null;
        if (parent instanceof ViewGroup && hasParent) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * Starts a daemon thread for the audio task when the audio mode is not STANDARD, and does
     * nothing for STANDARD. Each call starts its own thread.
     */
    public final void startAudioThread() {
        if (!Objects.equals(preferences.remotePreferenceModel.getAudioMode(), AudioMode.STANDARD)) {
            Thread thread = new Thread(new ActivityActionRunnable(this, 3));
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Press counterpart of onButtonUp, with the same value ranges. Other buttons are ORed in, so
     * pressing twice is harmless.
     */
    @Override
    public final void onButtonDown(int button) {
        GamepadState state = reportState;
        if (button != 65536 && button != 131072) {
            if (button != 262144 && button != 524288) {
                short buttons = state.buttons = (short) (button | state.buttons);
                outputQueue.offer(Short.valueOf(buttons));
            }
        } else if (button == 65536) {
            state.leftTrigger = 65535;
        } else {
            state.rightTrigger = 65535;
        }
    }

    /**
     * Reset events need no handling here.
     */
    @Override
    public final void onReset() {
    }

    /**
     * Refuses multi-window mode as the one-argument variant does. The superclass is only called
     * from API 26, where this variant exists.
     */
    @Override
    public final void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        if (isInMultiWindowMode) {
            Toast.makeText(this, getResources().getString(2131886380), Toast.LENGTH_SHORT).show();
            finish();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        }
    }

    /**
     * Registered in onResume for headset plug broadcasts. A plug or unplug (state 0 or 1) starts
     * an audio thread when a tracked gamepad has an audio device; other states are ignored.
     */
    public final class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "android.intent.action.HEADSET_PLUG")) {
                int state = intent.getIntExtra("state", -1);
                if (state == 0 || state == 1) {
                    WebRtcGamepadActivity activity = WebRtcGamepadActivity.this;
                    if (activity.inputDevices.size() > 0 && InputDeviceHelper.hasAudioDevice(activity.inputDevices)) {
                        activity.startAudioThread();
                    }
                }
            }
        }
    }

    /**
     * Gives the static closeStreamSession access to the superclass onBackPressed, which it cannot
     * reach through super itself.
     */
    private void callSuperOnBackPressed() {
        super.onBackPressed();
    }
}
