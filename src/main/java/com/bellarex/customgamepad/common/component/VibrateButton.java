/*
 * Turns an image view into a gamepad key that reports its configured key code to registered
 * StickListeners and can vibrate briefly. onTouchEvent maps touches to notifyDown and notifyUp.
 * Normally a press sends down and a release or cancel sends up. In toggle mode each new press
 * flips the pressed state and sends down or up, and releases are ignored. ButtonConfig fixes the
 * key code, toggle mode and vibration on press or release for the button's lifetime.
 */
package com.bellarex.customgamepad.common.component;

import listener.StickListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public final class VibrateButton extends AppCompatImageView {

    public static final class ButtonConfig {

        public final int keyCode;
        public final boolean toggleMode;
        public final boolean vibrateOnUp;
        public final boolean vibrateOnDown;

        public ButtonConfig(int keyCode_,
                            boolean toggleMode_,
                            boolean vibrateOnUp_,
                            boolean vibrateOnDown_) {
            this.keyCode = keyCode_;
            this.toggleMode = toggleMode_;
            this.vibrateOnUp = vibrateOnUp_;
            this.vibrateOnDown = vibrateOnDown_;
        }

    }

    /**
     * May be null if the system returns no vibrator service; both notify methods check before
     * vibrating.
     */
    public final Vibrator vibrator;

    public final ButtonConfig config;

    /**
     * Listeners are called in the order added; adding the same one twice makes it hear each event
     * twice.
     */
    public final ArrayList<StickListener> listeners = new ArrayList<>();

    public VibrateButton(Context context,
                         ButtonConfig buttonConfig) {
        super(context,null);

        this.config = buttonConfig;

        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        /*
         * Prepare ImageView
         * */
        setBackground(null);
        // Background is cleared and padding zeroed here, so callers such as GamepadButtonPanel set
        // the background drawable after construction.
        setPadding(0, 0, 0, 0);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
        setClickable(true);
    }

    public final void addListener(StickListener listener){
        listeners.add(listener);
    }

    public final void notifyDown(){
        // An exception from any listener ends the loop, so later listeners miss this event, but
        // the vibration below still runs.
        try {
            for (StickListener listener: this.listeners) {
                listener.onButtonDown(this.config.keyCode);
            }
        } catch (Exception ex){}
        // Vibrates for 15 ms at default amplitude, using VibrationEffect from API 26 and the older
        // duration-only call before that; vibration errors are ignored.
        if(this.config.vibrateOnDown && this.vibrator != null){
            try {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    // New vibrate method for API Level 26 or higher
                    this.vibrator.vibrate(VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE));
                } else{
                    // Deprecated in API 26
                    this.vibrator.vibrate(15);
                }
            } catch (Exception ex){}
        }
    }

    public final void notifyUp(){
        try {
            for (StickListener listener: this.listeners) {
                listener.onButtonUp(this.config.keyCode);
            }
        } catch (Exception ex){}
        if(this.config.vibrateOnUp && this.vibrator != null){
            try {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    // New vibrate method for API Level 26 or higher
                    this.vibrator.vibrate(VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE));
                } else{
                    // Deprecated in API 26
                    this.vibrator.vibrate(15);
                }
            } catch (Exception ex){}
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // The base handling, including pressed state, runs only in normal mode; toggle mode keeps
        // pressed state itself so a release does not clear it.
        if(!this.config.toggleMode){
            super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Example in toggle mode: the first tap sets pressed and sends down, and the
                // second clears it and sends up.
                if (this.config.toggleMode) {
                    if(this.isPressed()){
                        if (this.isPressed()) {
                            this.setPressed(false);
                            this.notifyUp();
                        }
                    } else {
                        if (!this.isPressed()) {
                            this.setPressed(true);
                            this.notifyDown();
                        }
                    }
                } else {
                    this.notifyDown();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(!this.config.toggleMode) {
                    this.notifyUp();
                }
                break;

        }
        // Always consumes the event so the view keeps receiving the rest of the gesture.
        return true;
    }

}
