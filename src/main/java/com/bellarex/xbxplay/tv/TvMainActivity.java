package com.bellarex.xbxplay.tv;

import ApplicazioniCR0.ApplicazioniCR;
import ApplicazioniCR0.hidden.Hidden0;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bellarex.xbxplay.R;

import app.dispatch.ActivityBase;

/**
 * Launch screen for TV. Most of its behaviour is native, so the static initializer must bind those
 * methods before any of them runs. An unbound native method throws UnsatisfiedLinkError.
 */
public class TvMainActivity extends ActivityBase {
    public static final int NO_FLAGS = 0;

    public Toast toast;

    public boolean started = false;
    public boolean splashVisible = true;
    public boolean finishing = false;

    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so the fade starts only on the first layout pass
            // and not on every relayout.
            splashImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // While the splash shows, the text replaces the banner and the whole splash layout
            // fades. Otherwise the banner shows, only the image fades, and the splash is hidden
            // after 2000 ms.
            if (splashVisible) {
                findViewById(R.id.banner_image).setVisibility(View.GONE);
                findViewById(R.id.splash_text).setVisibility(View.VISIBLE);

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

    public final com.google.android.material.datepicker.d_2 clickListener = new com.google.android.material.datepicker.d_2(11, this);

    public FrameLayout contentFrame;
    public ImageView splashImage;
    public RelativeLayout splashLayout;

    public Handler handler;
    public AlphaAnimation fadeAnimation;

    public androidx.activity.d_2 hideSplashTask;

    static {
        // Bind the native method implementations of this class
        ApplicazioniCR.registerNativesForClass(2, TvMainActivity.class);
        Hidden0.special_clinit_2_70(TvMainActivity.class);
    }

    @Override
    public final native void onCreate(Bundle savedInstanceState);

    @Override
    public final native boolean onTouchEvent(MotionEvent event);

    public final native void c0();

    @Override
    public final native void onDestroy();

    public final native void e0();

    public final native void d0();
}
