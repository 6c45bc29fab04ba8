/*
 * Turns touches on a pad image into one of eight direction codes, swapping the background to a
 * matching image and notifying a TriggerListener. onTouchEvent reads the touch offset, and once it
 * leaves the square whose half-side is the radius, converts the angle to a code through
 * setDirection; ACTION_UP or ACTION_CANCEL resets to the idle image and direction -1. The config
 * picks eight- or four-way mapping, the image set, and whether a 15 ms vibration follows a press
 * or a release. activePointer and direction are the shared state: -1 means idle, 0 means pointer 0
 * holds the pad.
 */
package panel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.SparseIntArray;
import android.view.MotionEvent;

import listener.TriggerListener;

@SuppressLint({"ViewConstructor"})
public final class DirectionPadView extends BaseTouchView {
    // Only ever set to -1 (no touch) or 0 (pointer 0 holds the pad) here; setDirection proceeds
    // only in these two states.
    public int activePointer;
    public final DirectionPadConfig config;
    // Current direction code from 0 to 7, or -1 while idle; it is the key looked up in
    // directionImages.
    public int direction;
    // Maps each of the eight direction codes to a drawable, taken from one of two sets chosen by
    // useAlternateImages.
    public final SparseIntArray directionImages;
    public final int idleImageResource;
    public TriggerListener listener;

    public static final class DirectionPadConfig {
        public final boolean eightWayEnabled;
        public final boolean useAlternateImages;
        public final boolean vibrateOnPressEnabled;
        public final boolean vibrateOnReleaseEnabled;

        /**
         * The constructor takes vibrateOnReleaseEnabled before vibrateOnPressEnabled, unlike the
         * field order, so callers must pass the flags in this parameter order.
         */
        public DirectionPadConfig(boolean eightWayEnabled, boolean vibrateOnReleaseEnabled, boolean vibrateOnPressEnabled, boolean useAlternateImages) {
            this.eightWayEnabled = eightWayEnabled;
            this.vibrateOnReleaseEnabled = vibrateOnReleaseEnabled;
            this.vibrateOnPressEnabled = vibrateOnPressEnabled;
            this.useAlternateImages = useAlternateImages;
        }
    }

    public DirectionPadView(Context context, DirectionPadConfig directionPadConfig) {
        super(context);
        this.config = directionPadConfig;
        this.idleImageResource = directionPadConfig.useAlternateImages ? 2131231022 : 2131231017;
        this.directionImages = new SparseIntArray();
        // Both start at -1, so the first code from 0 to 7 passed to setDirection differs from the
        // current one and can claim the pad.
        this.activePointer = -1;
        this.direction = -1;
        if (directionPadConfig.useAlternateImages) {
            this.directionImages.put(0, 2131231028);
            this.directionImages.put(3, 2131231026);
            this.directionImages.put(2, 2131231023);
            this.directionImages.put(1, 2131231027);
            this.directionImages.put(7, 2131231029);
            this.directionImages.put(4, 2131231030);
            this.directionImages.put(6, 2131231024);
            this.directionImages.put(5, 2131231025);
        } else {
            this.directionImages.put(0, 2131231032);
            this.directionImages.put(3, 2131231021);
            this.directionImages.put(2, 2131231018);
            this.directionImages.put(1, 2131231031);
            this.directionImages.put(7, 2131231033);
            this.directionImages.put(4, 2131231034);
            this.directionImages.put(6, 2131231019);
            this.directionImages.put(5, 2131231020);
        }
        setBackgroundResource(this.idleImageResource);
    }

    // Switches image and notifies only when the code changes, so repeated ACTION_MOVE events
    // inside one sector do nothing and the listener and vibration fire once per sector change. The
    // guard returns while activePointer is 1 or more; at -1 or 0 it claims the pad for pointer 0.
    public final void setDirection(int direction) {
        if (this.direction != direction) {
            if (this.activePointer != 0 && this.activePointer >= 0) {
                return;
            }
            this.activePointer = 0;
            this.direction = direction;
            // State and image change before the try block, so a listener or vibrator that throws
            // cannot leave the view showing a stale direction.
            setBackgroundResource(getDirectionPadImageResource());
            // Any exception from the listener or vibrator is swallowed. Vibration happens only
            // when a listener is set and vibrateOnPressEnabled is on: a 15 ms one-shot at default
            // amplitude on API 26 and later, the legacy 15 ms call below that.
            try {
                TriggerListener triggerListener = this.listener;
                if (triggerListener != null) {
                    triggerListener.onDirectionChanged(direction);
                    if (this.config.vibrateOnPressEnabled) {
                        Vibrator vibrator = this.vibrator;
                        if (vibrator != null) {
                            if (Build.VERSION.SDK_INT >= 26) {
                                vibrator.vibrate(VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                vibrator.vibrate(15L);
                            }
                        }
                    }
                }
            } catch (Exception unused) {
            }
        }
    }

    // SparseIntArray.get returns 0 for a missing key, such as -1, and that 0 is replaced by a
    // fixed resource.
    private final int getDirectionPadImageResource() {
        int imageResource = this.directionImages.get(this.direction);
        return imageResource == 0 ? 2131231022 : imageResource;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        DirectionPadConfig directionPadConfig = this.config;
        // The base class sees the event first; its return value is ignored and this method decides
        // what to report.
        super.onTouchEvent(motionEvent);
        int actionMasked = motionEvent.getActionMasked();
        // ACTION_DOWN and ACTION_MOVE use pointer index 0 only.
        if (actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_MOVE) {
            updateTouch(motionEvent, 0);
            // The horizontal test comes first: when touchX lies outside [-radius, radius] the
            // angle decides the direction even if touchY is inside; the vertical test below runs
            // only when touchX is inside.
            if (this.touchX < -this.radius || this.touchX > this.radius) {
                int touchDegree = (int) getTouchDegree();
                // Eight-way sectors: (30,60] gives 5, (60,120] gives 2, (120,150] gives 6,
                // (150,210] gives 3, (210,240] gives 7, (240,300] gives 0, (300,330] gives 4, and
                // anything else, including 30 or less and above 330, gives 1. For example, 45
                // gives 5 and 350 gives 1. The angle is truncated to int first, so 60.9 counts as
                // 60.
                if (directionPadConfig.eightWayEnabled) {
                    if (touchDegree > 30 && touchDegree <= 60) {
                        setDirection(5);
                        return true;
                    }
                    if (touchDegree > 60 && touchDegree <= 120) {
                        setDirection(2);
                        return true;
                    }
                    if (touchDegree > 120 && touchDegree <= 150) {
                        setDirection(6);
                        return true;
                    }
                    if (touchDegree > 150 && touchDegree <= 210) {
                        setDirection(3);
                        return true;
                    }
                    if (touchDegree > 210 && touchDegree <= 240) {
                        setDirection(7);
                        return true;
                    }
                    if (touchDegree > 240 && touchDegree <= 300) {
                        setDirection(0);
                        return true;
                    }
                    if (touchDegree > 300 && touchDegree <= 330) {
                        setDirection(4);
                        return true;
                    }
                    setDirection(1);
                    return true;
                }
                // Four-way mapping: (45,135] gives 2, (225,315] gives 0, (135,225] gives 3, and
                // anything else gives 1. For example, 200 gives 3.
                if (touchDegree > 45 && touchDegree <= 135) {
                    setDirection(2);
                    return true;
                }
                if (touchDegree > 225 && touchDegree <= 315) {
                    setDirection(0);
                    return true;
                }
                if (touchDegree > 135 && touchDegree <= 225) {
                    setDirection(3);
                    return true;
                }
                setDirection(1);
                return true;
            }
            // Same mapping as above, reached when touchX is within the radius but touchY is
            // outside it.
            if (this.touchY < -this.radius || this.touchY > this.radius) {
                int touchDegree2 = (int) getTouchDegree();
                if (directionPadConfig.eightWayEnabled) {
                    if (touchDegree2 > 30 && touchDegree2 <= 60) {
                        setDirection(5);
                        return true;
                    }
                    if (touchDegree2 > 60 && touchDegree2 <= 120) {
                        setDirection(2);
                        return true;
                    }
                    if (touchDegree2 > 120 && touchDegree2 <= 150) {
                        setDirection(6);
                        return true;
                    }
                    if (touchDegree2 > 150 && touchDegree2 <= 210) {
                        setDirection(3);
                        return true;
                    }
                    if (touchDegree2 > 210 && touchDegree2 <= 240) {
                        setDirection(7);
                        return true;
                    }
                    if (touchDegree2 > 240 && touchDegree2 <= 300) {
                        setDirection(0);
                        return true;
                    }
                    if (touchDegree2 > 300 && touchDegree2 <= 330) {
                        setDirection(4);
                        return true;
                    }
                    setDirection(1);
                    return true;
                }
                if (touchDegree2 > 45 && touchDegree2 <= 135) {
                    setDirection(2);
                    return true;
                }
                if (touchDegree2 > 225 && touchDegree2 <= 315) {
                    setDirection(0);
                    return true;
                }
                if (touchDegree2 > 135 && touchDegree2 <= 225) {
                    setDirection(3);
                    return true;
                }
                setDirection(1);
                return true;
            }
            // Inside the square on both axes, the current direction and image are kept and the
            // event is still consumed.
            return true;
        }
        // Only ACTION_UP and ACTION_CANCEL release. Every other action, such as a
        // secondary pointer, returns false.
        if (actionMasked != MotionEvent.ACTION_UP && actionMasked != MotionEvent.ACTION_CANCEL) {
            return false;
        }
        // Only a pad held by pointer 0 is released, so a second release does nothing. The reset
        // mirrors setDirection, with vibration governed by vibrateOnReleaseEnabled.
        if (this.activePointer == 0) {
            this.activePointer = -1;
            this.direction = -1;
            setBackgroundResource(this.idleImageResource);
            try {
                TriggerListener triggerListener = this.listener;
                if (triggerListener != null) {
                    triggerListener.onDirectionReleased();
                    if (directionPadConfig.vibrateOnReleaseEnabled) {
                        Vibrator vibrator = this.vibrator;
                        if (vibrator != null) {
                            if (Build.VERSION.SDK_INT >= 26) {
                                vibrator.vibrate(VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                vibrator.vibrate(15L);
                            }
                        }
                    }
                }
            } catch (Exception unused2) {
            }
        }
        // UP and CANCEL are consumed even when the pad was already idle.
        return true;
    }
}
