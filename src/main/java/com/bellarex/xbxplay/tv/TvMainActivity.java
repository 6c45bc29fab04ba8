/*
 * Launch screen for TV that shows either a consent prompt or a splash banner, then moves on to
 * TvHomeActivity. onCreate reads the stored privacy-policy acceptance and sets splashVisible to
 * true when the policy has not been accepted. After the first layout pass, layoutListener fades in
 * the consent layout in that case. Otherwise it fades in the banner and posts hideSplashTask to
 * run 2000 ms later. A tap (ACTION_UP) in the banner case cancels that task and calls startHome;
 * acceptConsent stores acceptance and calls startHome once the checkbox is ticked.
 */
package com.bellarex.xbxplay.tv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellarex.xbxplay.R;
import com.bellarex.xbxplay.ToggleStyleListener;
import com.bellarex.xbxplay.preference.PreferenceManager;

import app.dispatch.ActivityBase;

/**
 * Launch screen for TV.
 */
public class TvMainActivity extends ActivityBase {
    public static final int NO_FLAGS = 0;

    public Toast toast;

    /**
     * Set by startHome on its first call, so TvHomeActivity is started and finish() is called at
     * most once, even if both a tap and acceptConsent reach it.
     */
    public boolean started = false;
    public boolean splashVisible = true;
    public boolean finishing = false;

    /**
     * Runs once: it unregisters itself first, so later layout passes neither restart the fade nor
     * post another delayed task.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            splashImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            if (splashVisible) {
                findViewById(R.id.banner_image).setVisibility(View.GONE);
                findViewById(R.id.splash_text).setVisibility(View.VISIBLE);

                // Nothing is posted in this branch, and onTouchEvent ignores taps while
                // splashVisible is true, so within this class only acceptConsent leads on to
                // startHome.
                splashLayout.startAnimation(fadeAnimation);
            } else {
                findViewById(R.id.banner_image).setVisibility(View.VISIBLE);
                findViewById(R.id.splash_text).setVisibility(View.GONE);

                splashImage.startAnimation(fadeAnimation);
                handler.postDelayed(hideSplashTask, 2000L);
            }
        }
    };

    public CheckBox acceptCheckBox;

    public final com.google.android.material.datepicker.ActionClickListener clickListener = new com.google.android.material.datepicker.ActionClickListener(11, this);

    public FrameLayout contentFrame;
    public ImageView splashImage;
    public RelativeLayout splashLayout;

    public Handler handler;
    public AlphaAnimation fadeAnimation;

    public androidx.activity.ActionRunnable hideSplashTask;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_main);
        contentFrame = findViewById(R.id.contentFrame);
        splashImage = findViewById(R.id.banner_image);
        splashLayout = findViewById(R.id.splashLayout);
        acceptCheckBox = findViewById(R.id.consentCheckBox);

        PreferenceManager preferenceManager = PreferenceManager.getInstance(getApplicationContext());
        preferenceManager.generateAndSaveFakeDeviceIdIfNotAvailable();
        // The consent layout shows only until the policy has been accepted; after that, launches
        // take the banner path.
        splashVisible = !preferenceManager.applicationInfoModel.getAcceptedPrivacyPolicy();

        fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeAnimation.setDuration(1000L);
        handler = new Handler(Looper.getMainLooper());
        // Created before the layout listener is registered at the end of onCreate, so the task
        // exists when onGlobalLayout posts it.
        hideSplashTask = new androidx.activity.ActionRunnable(17, this);

        Button acceptButton = findViewById(R.id.consentButton);
        acceptCheckBox.setOnCheckedChangeListener(new ToggleStyleListener(this, acceptButton, 1));
        acceptButton.setOnClickListener(clickListener);
        showConsentLinks();

        // Registered last, after every view field, the animation and the handler are assigned,
        // because onGlobalLayout uses all of them.
        splashImage.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!splashVisible && !finishing && event.getAction() == MotionEvent.ACTION_UP) {
            // Removes the pending delayed task before leaving, so it cannot still run after the
            // home activity has been started.
            handler.removeCallbacks(hideSplashTask);
            startHome();
            return true;
        }
        return super.onTouchEvent(event);
    }

    public final void acceptConsent() {
        if (acceptCheckBox.isChecked()) {
            PreferenceManager.getInstance(getApplicationContext()).acceptPrivacyPolicy();
            startHome();
            return;
        }
        // Cancels the previous toast so that repeated presses without the box ticked replace the
        // message instead of queueing several.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, getString(R.string.consent_please_accept), Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public final void onDestroy() {
        if (handler != null) {
            // Stops the delayed task from firing after the activity is destroyed.
            handler.removeCallbacks(hideSplashTask);
        }
        if (toast != null) {
            toast.cancel();
        }
        super.onDestroy();
    }

    public final void showConsentLinks() {
        String terms = getString(R.string.consent_terms_link);
        String privacy = getString(R.string.consent_privacy_link);
        // Example: with "Terms" and "Privacy", the text is "Terms / Privacy" (15 chars). The terms
        // span covers 0 to 5 and the privacy span covers 8 to 15, counted back from the end, so
        // the " / " separator is not clickable.
        SpannableString text = new SpannableString(terms + " / " + privacy);
        text.setSpan(new TermsOfUseSpan(this), 0, terms.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new PrivacyPolicySpan(this), text.length() - privacy.length(), text.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView consentText = findViewById(R.id.consentText);
        consentText.setText(text);
        // LinkMovementMethod routes taps to the ClickableSpans; setFocusable lets the text view
        // take focus from the remote.
        consentText.setMovementMethod(LinkMovementMethod.getInstance());
        consentText.setFocusable(true);
    }

    public final void startHome() {
        if (started) {
            return;
        }
        started = true;
        startActivity(new Intent(this, TvHomeActivity.class));
        finish();
    }
}
