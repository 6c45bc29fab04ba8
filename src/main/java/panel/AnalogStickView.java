/*
 * Draws a ring with a knob and turns the knob's offset from the centre into two axis values for a
 * DPadListener. A down event claims one pointer and jumps the knob to it. Moves of that pointer
 * drag the knob, clamped to the ring, and each change is sent through the dead zone, axis filters
 * and inversions. Lifting the pointer frees the stick and, if configured, recentres it at once or
 * in timed steps.
 */
package panel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.VibrationEffect;
import android.view.MotionEvent;

import com.bellarex.customgamepad.enumeration.InputMode;
import com.bellarex.xbxplay.enumeration.JoystickType;

import listener.DPadListener;

/**
 * On-screen analog stick. The knob follows one finger inside the stick's circle and the listener
 * gets both axes from -32767 to 32767, y up positive unless the y axis is inverted.
 */
@SuppressLint({"ViewConstructor"})
public final class AnalogStickView extends BaseTouchView {
    // Full deflection in either direction, the largest signed 16-bit value.
    public static final int MAX_AXIS_VALUE = 32767;

    // Id of the pointer moving the knob, -1 while no finger holds it.
    public int activePointer;
    // Fixed at construction. Every touch and notify step reads it.
    public final AnalogStickConfig config;
    // May be null, and every call checks for that.
    public DPadListener listener;
    // Knob position relative to the centre, in pixels.
    public float offsetX;
    // Knob offsets are changed only through applyOffset, which clamps them to the circle.
    public float offsetY;
    public final Paint basePaint;
    public final Paint knobPaint;

    public static final class AnalogStickConfig {
        public final InputMode inputMode;
        public final JoystickType stickId;
        public final boolean autoReturnToCenter;
        public final boolean xAxisInverted;
        /**
         * When true, y is negated, so a finger above the centre (a negative screen offset) reads
         * positive. When false, downward reads positive.
         */
        public final boolean yAxisNotInverted;
        public final boolean processTouchX;
        public final boolean processTouchY;
        public final float accelThreshold;
        public final boolean vibrate;
        // Percent of the full deflection that still reads as 0.
        public final float deadZone;
        public final boolean remoteDesign;
        public final boolean slowlyReturnToCenter;
        public final boolean floating;

        public AnalogStickConfig(InputMode inputMode, JoystickType stickId, boolean autoReturnToCenter, boolean xAxisInverted,
                                 boolean yAxisNotInverted, boolean processTouchX, boolean processTouchY, float accelThreshold,
                                 boolean vibrate, float deadZone, boolean remoteDesign, boolean slowlyReturnToCenter, boolean floating) {
            this.inputMode = inputMode;
            this.stickId = stickId;
            this.autoReturnToCenter = autoReturnToCenter;
            this.xAxisInverted = xAxisInverted;
            this.yAxisNotInverted = yAxisNotInverted;
            this.processTouchX = processTouchX;
            this.processTouchY = processTouchY;
            this.accelThreshold = accelThreshold;
            this.vibrate = vibrate;
            this.deadZone = deadZone;
            this.remoteDesign = remoteDesign;
            this.slowlyReturnToCenter = slowlyReturnToCenter;
            this.floating = floating;
        }
    }

    public AnalogStickView(Context context, AnalogStickConfig analogStickConfig) {
        super(context);
        this.config = analogStickConfig;
        this.activePointer = -1;
        this.basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.basePaint.setStyle(Paint.Style.STROKE);
        this.basePaint.setStrokeWidth(6.0f);
        // The remote design draws both circles at alpha 160 of 255, so they are partly
        // see-through.
        this.basePaint.setColor(analogStickConfig.remoteDesign ? Color.argb(160, 255, 255, 255) : Color.argb(255, 255, 255, 255));
        this.knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.knobPaint.setStyle(Paint.Style.FILL);
        this.knobPaint.setColor(analogStickConfig.remoteDesign ? Color.argb(160, 16, 124, 16) : Color.argb(255, 16, 124, 16));
    }

    /**
     * Largest distance of the knob from the centre: the stick's radius less the knob's.
     */
    public final float getMaxOffset() {
        // Example: a 200 by 300 view has a stick radius of 100 and a knob radius of 40, so the
        // knob centre may move 60 pixels.
        return Math.min(getWidth(), getHeight()) * 0.5f * 0.6f;
    }

    /**
     * Keeps the knob inside the circle and redraws it.
     */
    public final void applyOffset() {
        float maxOffset = getMaxOffset();
        double distance = Math.sqrt(this.offsetX * this.offsetX + this.offsetY * this.offsetY);
        // The distance > 0 test avoids dividing by zero. Example: with max 60, (90, 0) becomes
        // (60, 0), while (30, 40) at distance 50 stays.
        if (distance > maxOffset && distance > 0) {
            this.offsetX = (float) (this.offsetX * maxOffset / distance);
            this.offsetY = (float) (this.offsetY * maxOffset / distance);
        }
        invalidate();
    }

    public final int toAxisValue(float offset) {
        float maxOffset = getMaxOffset();
        // Before layout the size is 0, so the axis reads 0 instead of dividing by zero.
        if (maxOffset <= 0) {
            return 0;
        }
        // Example: max 60 and offset 30 give 16383. With deadZone 10 the cut-off is 3276.7, so
        // 16383 passes, but offset 5 (2730) reads 0. The clamp keeps the range even for an offset
        // outside the circle.
        int value = (int) (offset / maxOffset * MAX_AXIS_VALUE);
        if (Math.abs(value) < this.config.deadZone * 0.01f * MAX_AXIS_VALUE) {
            return 0;
        }
        return Math.max(-MAX_AXIS_VALUE, Math.min(MAX_AXIS_VALUE, value));
    }

    public final void notifyPosition() {
        // A disabled axis always reports 0. Inversion is applied after the dead zone.
        int x = this.config.processTouchX ? toAxisValue(this.offsetX) : 0;
        int y = this.config.processTouchY ? toAxisValue(this.offsetY) : 0;
        if (this.config.xAxisInverted) {
            x = -x;
        }
        if (this.config.yAxisNotInverted) {
            y = -y;
        }
        // Listener failures are dropped so a touch event never throws.
        try {
            if (this.listener != null) {
                this.listener.setJoystickAxes(this.config.stickId, x, y);
            }
        } catch (Exception unused) {
        }
    }

    // Buzzes for 15 ms only when the config allows it. The VibrationEffect form needs API 26.
    public final void vibrate() {
        if (this.config.vibrate && this.vibrator != null) {
            try {
                if (Build.VERSION.SDK_INT >= 26) {
                    this.vibrator.vibrate(VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    this.vibrator.vibrate(15L);
                }
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Returns the knob to the centre, at once or in four steps 40 ms apart, and tells the listener
     * the stick is released.
     */
    public final void release() {
        // This branch only posts the four runnables at 40, 80, 120 and 160 ms, each with a quarter
        // of the current offset. It changes no offset and calls no listener itself. Example:
        // offset (60, -20) gives steps of (-15, 5).
        if (this.config.slowlyReturnToCenter) {
            double dx = -this.offsetX / 4.0;
            double dy = -this.offsetY / 4.0;
            for (int step = 1; step <= 4; step++) {
                postDelayed(new PositionUpdater(this, dx, dy, step), step * 40L);
            }
            return;
        }
        // Immediate recentre: the knob is redrawn at the centre, then releaseJoystick is sent.
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        applyOffset();
        try {
            if (this.listener != null) {
                this.listener.releaseJoystick(this.config.stickId);
            }
        } catch (Exception unused) {
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() * 0.5f;
        float centerY = getHeight() * 0.5f;
        float size = Math.min(getWidth(), getHeight()) * 0.5f;
        // The ring is inset by its stroke width so it stays inside the view. The knob radius is
        // 0.4 of the half size, which leaves the 0.6 travel that getMaxOffset returns.
        canvas.drawCircle(centerX, centerY, size - this.basePaint.getStrokeWidth(), this.basePaint);
        canvas.drawCircle(centerX + this.offsetX, centerY + this.offsetY, size * 0.4f, this.knobPaint);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        int actionMasked = motionEvent.getActionMasked();
        int actionIndex = motionEvent.getActionIndex();
        if (actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            // Only the first finger drives the stick. Other fingers are ignored until it lifts.
            if (this.activePointer != -1) {
                return true;
            }
            this.activePointer = motionEvent.getPointerId(actionIndex);
            updateTouch(motionEvent, actionIndex);
            // The knob jumps straight to the finger rather than following a drag from its last
            // spot.
            this.offsetX = this.touchX;
            this.offsetY = this.touchY;
            applyOffset();
            notifyPosition();
            vibrate();
            return true;
        }
        if (actionMasked == MotionEvent.ACTION_MOVE) {
            // A move that does not include the tracked pointer is ignored.
            int pointerIndex = motionEvent.findPointerIndex(this.activePointer);
            if (pointerIndex < 0) {
                return true;
            }
            updateTouch(motionEvent, pointerIndex);
            this.offsetX = this.touchX;
            this.offsetY = this.touchY;
            applyOffset();
            notifyPosition();
            return true;
        }
        // Up and cancel end tracking for any pointer, but a secondary pointer's lift ends it only
        // if that pointer is the tracked one.
        if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL
                || (actionMasked == MotionEvent.ACTION_POINTER_UP && motionEvent.getPointerId(actionIndex) == this.activePointer)) {
            if (this.activePointer == -1) {
                return true;
            }
            this.activePointer = -1;
            // Without auto-return the knob stays put and no release is sent, so the listener keeps
            // the last axes.
            if (this.config.autoReturnToCenter) {
                release();
            }
            return true;
        }
        // Every event is consumed so later events in the gesture come to this view.
        return true;
    }
}
