/*
 * Entry screen that shows either a consent panel or a short splash before opening HomeActivity.
 * onCreate reads whether the privacy policy was accepted; the first global layout then shows the
 * consent panel when it was not, or shows the main layout and schedules the hide runnable after
 * two seconds when it was. Accepting consent stores it and starts home, and a tap can start home
 * early once the splash flag is clear. startHome is guarded by the loaded flag so these routes
 * launch HomeActivity at most once.
 */
package com.bellarex.xbxplay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.dispatch.ActivityBase;
import com.bellarex.xbxplay.preference.PreferenceManager;

public class MainActivity extends ActivityBase {
    public static final int DEFAULT_INDEX;
    public Toast toast;
    public FrameLayout frameLayout;
    /**
     * Runs once, after the first layout pass, because it removes itself before doing anything;
     * without that it would restart the animation on every layout change.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
        public final void onGlobalLayout() {
            MainActivity.this.splashBackground.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            if (MainActivity.this.splashVisible) {
                // Visibility 8 is View.GONE and 0 is View.VISIBLE, so exactly one of the two root
                // layouts shows.
                MainActivity.this.findViewById(R.id.mainRootLayout).setVisibility(8);
                MainActivity.this.findViewById(R.id.splashRootLayout).setVisibility(0);
                MainActivity.this.splashRootLayout.startAnimation(MainActivity.this.splashFadeOutAnimation);
                return;
            }
            MainActivity.this.findViewById(R.id.mainRootLayout).setVisibility(0);
            MainActivity.this.findViewById(R.id.splashRootLayout).setVisibility(8);
            MainActivity.this.splashBackground.startAnimation(MainActivity.this.splashFadeOutAnimation);
            // The hide runnable is posted with a 2000 ms delay on the main handler; onTouchEvent
            // and onDestroy remove it.
            MainActivity.this.splashHandler.postDelayed(MainActivity.this.splashHideRunnable, 2000L);
        }
    };
    public boolean loaded;
    public CheckBox checkBox;
    public boolean pending;
    public ImageView splashBackground;
    public AlphaAnimation splashFadeOutAnimation;
    public Handler splashHandler;
    public androidx.activity.ActionRunnable splashHideRunnable;
    public RelativeLayout splashRootLayout;
    public boolean splashVisible;
    public final com.google.android.material.datepicker.ActionClickListener actionCallback = new com.google.android.material.datepicker.ActionClickListener(6, this);

    public final void acceptConsent() {
        // Without the box checked nothing is saved and a short toast asks for acceptance instead.
        if (this.checkBox.isChecked()) {
            PreferenceManager.getInstance(getApplicationContext()).acceptPrivacyPolicy();
            startHome();
            return;
        }
        // The previous toast is cancelled first so repeated presses replace it instead of queueing
        // more.
        if (this.toast != null) {
            this.toast.cancel();
        }
        this.toast = Toast.makeText(this, getString(R.string.consent_please_accept), Toast.LENGTH_SHORT);
        this.toast.show();
    }

    public final void startHome() {
        // Only the first call starts HomeActivity and finishes this one; later calls return at
        // once.
        if (this.loaded) {
            return;
        }
        this.loaded = true;
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    public final void showConsentLinks() {
        String licence = getString(R.string.consent_licence_link);
        String privacy = getString(R.string.consent_privacy_link);
        SpannableString text = new SpannableString(licence + " / " + privacy);
        // Span ranges come from the string lengths: with a 7-character licence and 7-character
        // privacy text the joined text is 17 characters, the licence span covers 0 to 7 and the
        // privacy span 10 to 17.
        text.setSpan(new LicenseClickSpan(this), 0, licence.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new PrivacyPolicyClickSpan(this), text.length() - privacy.length(), text.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView consentText = findViewById(R.id.consentText);
        consentText.setText(text);
        // LinkMovementMethod lets the text view deliver taps to the clickable spans.
        consentText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        this.frameLayout = findViewById(R.id.mainFrameLayout);
        this.splashBackground = findViewById(R.id.splashBackground);
        this.splashRootLayout = findViewById(R.id.splashRootLayout);
        this.checkBox = findViewById(R.id.consentCheckBox);
        PreferenceManager preferenceManager = PreferenceManager.getInstance(getApplicationContext());
        preferenceManager.generateAndSaveFakeDeviceIdIfNotAvailable();
        // An accepted policy clears splashVisible, which sends the layout listener down the
        // main-layout and timed-hide path.
        this.splashVisible = !preferenceManager.applicationInfoModel.getAcceptedPrivacyPolicy();
        this.splashFadeOutAnimation = new AlphaAnimation(0.0f, 1.0f);
        this.splashFadeOutAnimation.setDuration(1000L);
        this.splashHandler = new Handler(Looper.getMainLooper());
        this.splashHideRunnable = new androidx.activity.ActionRunnable(16, this);
        Button button = findViewById(R.id.consentButton);
        this.checkBox.setOnCheckedChangeListener(new ToggleStyleListener(this, button, 0));
        button.setOnClickListener(this.actionCallback);
        showConsentLinks();
        // Registered last, after every view and animation field the listener reads has been set.
        this.splashBackground.getViewTreeObserver().addOnGlobalLayoutListener(this.listener);
    }

    @Override
    public final void onDestroy() {
        if (this.splashHandler != null) {
            // Removing the pending hide runnable keeps it from running after the activity is
            // destroyed.
            this.splashHandler.removeCallbacks(this.splashHideRunnable);
        }
        if (this.toast != null) {
            this.toast.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.Activity
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // Only an ACTION_UP with the consent panel not showing and pending clear skips the wait:
        // the timer is cancelled and home opens at once.
        if (!this.splashVisible && !this.pending && motionEvent.getAction() == MotionEvent.ACTION_UP) {
            this.splashHandler.removeCallbacks(this.splashHideRunnable);
            startHome();
            return true;
        }
        return super.onTouchEvent(motionEvent);
    }

    public MainActivity() {
        this.pending = false;
        this.loaded = false;
        this.splashVisible = true;
    }

    static {
        DEFAULT_INDEX = 0;
    }
}
