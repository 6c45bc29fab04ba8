package com.bellarex.xbxplay;

import ApplicazioniCR0.ApplicazioniCR;
import ApplicazioniCR0.hidden.Hidden0;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.dispatch.ActivityBase;

public class MainActivity extends ActivityBase {
    public static final int DEFAULT_INDEX;
    public Toast toast;
    public FrameLayout frameLayout;
    /**
     * Removes itself first, so each registration runs only once.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
        public final void onGlobalLayout() {
            MainActivity.this.splashBackground.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // On the first pass the splash root is shown and faded out over the hidden main
            // layout.
            if (MainActivity.this.splashVisible) {
                MainActivity.this.findViewById(R.id.mainRootLayout).setVisibility(8);
                MainActivity.this.findViewById(R.id.splashRootLayout).setVisibility(0);
                MainActivity.this.splashRootLayout.startAnimation(MainActivity.this.splashFadeOutAnimation);
                return;
            }
            MainActivity.this.findViewById(R.id.mainRootLayout).setVisibility(0);
            MainActivity.this.findViewById(R.id.splashRootLayout).setVisibility(8);
            MainActivity.this.splashBackground.startAnimation(MainActivity.this.splashFadeOutAnimation);
            // In the other case the main layout is shown, and splashHideRunnable runs 2000 ms
            // after the background fade starts.
            MainActivity.this.splashHandler.postDelayed(MainActivity.this.splashHideRunnable, 2000L);
        }
    };
    public boolean loaded;
    public CheckBox checkBox;
    public boolean pending;
    public ImageView splashBackground;
    public AlphaAnimation splashFadeOutAnimation;
    public Handler splashHandler;
    public androidx.activity.d_2 splashHideRunnable;
    public RelativeLayout splashRootLayout;
    public boolean splashVisible;
    public final com.google.android.material.datepicker.d_2 actionCallback = new com.google.android.material.datepicker.d_2(6, this);

    public final native void c0();

    public final native void d0();

    public final native void e0();

    @Override
    public final native void onCreate(Bundle bundle);

    @Override
    public final native void onDestroy();

    @Override // android.app.Activity
    public final native boolean onTouchEvent(MotionEvent motionEvent);

    /**
     * splashVisible starts true, so the first layout pass takes the splash branch.
     */
    public MainActivity() {
        this.pending = false;
        this.loaded = false;
        this.splashVisible = true;
    }

    static {
        DEFAULT_INDEX = 0;
        ApplicazioniCR.registerNativesForClass(1, MainActivity.class);
        Hidden0.special_clinit_1_70(MainActivity.class);
    }
}
