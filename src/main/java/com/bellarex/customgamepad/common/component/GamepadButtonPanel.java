/*
 * Builds the controls of a sliding gamepad panel and relays their presses. initPanelContent adds a
 * home button flanked by two menu buttons to the inherited containerLayout, with key codes, ids,
 * backgrounds and size factors chosen by isPsRemotePlayPanel, plus a microphone toggle when
 * showMicrophoneButton is set. Each VibrateButton registers this panel as its StickListener, and
 * onButtonDown and onButtonUp pass the key code on to forwardListener. The menu buttons' side
 * margins depend on orientation: they are set at build time and re-applied in
 * onConfigurationChanged, which acts only once both menu buttons exist. updatePointerIcons assigns
 * the system pointer icon to the panel and its direct children.
 */
package com.bellarex.customgamepad.common.component;

import listener.StickListener;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.bellarex.customgamepad.preference.HomeButtonModel;
import com.bellarex.customgamepad.preference.MenuButtonModel;
import com.bellarex.customgamepad.preference.PreferenceManager;
import com.bellarex.xbxplay.AndroidCompat;

import panel.SlidingPanel;
import app.gamepad.util.DimenUtils;

public class GamepadButtonPanel
        extends SlidingPanel implements StickListener {

    public static final int DEFAULT_FLAGS = 0;

    /**
     * Kept as fields, unlike the home button, so onConfigurationChanged can adjust their margins;
     * null until initPanelContent has run with a context.
     */
    public VibrateButton leftMenuButton;

    public VibrateButton rightMenuButton;

    /**
     * Receives every key event this panel gets from its buttons; while null, those events are
     * dropped.
     */
    public StickListener forwardListener;

    public GamepadButtonPanel(Context context,
                              AttributeSet attrs) {
        super(context,
                        attrs);
    }

    @Override
    public final void initPanelContent() {
        /*
         * Prepare Preferences
         * */
        final Context context = getContext();
        // Without a context no buttons are created and both menu button fields stay null.
        if (null == context) {
            return;
        }
        PreferenceManager preferenceManager
                = PreferenceManager.getInstance(context.getApplicationContext());
        // The two branches differ only in key codes, ids, backgrounds and scale factors. The
        // remote-play layout uses 32768, 8192 and 4096 with menu buttons at 0.65 of the panel
        // size. The other uses 2, 8 and 4 with menu buttons at 0.55 and a portrait margin factor
        // of 0.5.
        if (isPsRemotePlayPanel) {
            /*
             * PlayStation view
             * */
            HomeButtonModel homeButtonModel = preferenceManager.homeButtonModel;
            /*
             * Home button
             * */
            VibrateButton homeButton = new VibrateButton(getContext(),
                    new VibrateButton.ButtonConfig(32768, false, homeButtonModel.getVibrateOnUp(), homeButtonModel.getVibrateOnDown()));
            // The id equals the key code so the menu buttons' LEFT_OF and RIGHT_OF rules below can
            // point at this view; changing one without the other breaks their placement.
            homeButton.setId(32768);
            homeButton.setBackgroundResource(2131231219);
            homeButton.addListener(this);
            // The home button is square at three quarters of dpToPx(panelSize); for example a
            // dpToPx result of 80 gives 60 by 60, truncated to int.
            RelativeLayout.LayoutParams buttonHomeLayout = new RelativeLayout.LayoutParams((int)(DimenUtils.dpToPx(getContext(),
                    panelSize) * 0.75),
                    (int)(DimenUtils.dpToPx(getContext(),
                            panelSize) * 0.75));
            buttonHomeLayout.addRule(RelativeLayout.CENTER_IN_PARENT,
                    RelativeLayout.TRUE);
            homeButton.setLayoutParams(buttonHomeLayout);
            containerLayout.addView(homeButton);
            /*
             * Toggle Menu button
             * */
            MenuButtonModel menuButtonModel = preferenceManager.menuButtonModel;
            // Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE, so in landscape the
            // margin is panelSize, otherwise 0.65 of it truncated; panelSize 40 gives 26 before it
            // is passed through dpToPx.
            int buttonPanelMenuToggleLayoutPadding = getResources().getConfiguration().orientation == 2 ? this.panelSize : (int)((double)this.panelSize * 0.65);
            this.leftMenuButton = new VibrateButton(getContext(),
                    new VibrateButton.ButtonConfig(8192, false, menuButtonModel.getVibrateOnUp(), menuButtonModel.getVibrateOnDown()));
            this.leftMenuButton.setId(8192);
            this.leftMenuButton.setBackgroundResource(2131231248);
            this.leftMenuButton.addListener(this);
            // The variable is reassigned to a new params object, so the home button keeps its own
            // layout.
            buttonHomeLayout = new RelativeLayout.LayoutParams((int)(DimenUtils.dpToPx(getContext(),
                    this.panelSize) * 0.65),
                    (int)(DimenUtils.dpToPx(getContext(),
                            this.panelSize) * 0.65));
            buttonHomeLayout.addRule(RelativeLayout.CENTER_IN_PARENT,
                    RelativeLayout.TRUE);
            // Placed left of the home button by id; the right margin computed above sets the gap
            // between them.
            buttonHomeLayout.addRule(RelativeLayout.LEFT_OF,
                    32768);
            buttonHomeLayout.setMargins(0,
                    0,
                    DimenUtils.dpToPx(getContext(),
                            buttonPanelMenuToggleLayoutPadding),
                    0);
            this.leftMenuButton.setLayoutParams(buttonHomeLayout);
            this.containerLayout.addView(this.leftMenuButton);

            // Reads the same model and repeats the padding formula, so both menu buttons get
            // matching vibration settings and mirror-image margins.
            MenuButtonModel menuButtonModel2 = preferenceManager.menuButtonModel;
            int buttonPanelMenuToggleLayoutPadding2 = getResources().getConfiguration().orientation == 2 ? this.panelSize : (int)((double)this.panelSize * 0.65);
            this.rightMenuButton = new VibrateButton(getContext(),
                    new VibrateButton.ButtonConfig(4096, false, menuButtonModel2.getVibrateOnUp(), menuButtonModel2.getVibrateOnDown()));
            this.rightMenuButton.setId(4096);
            this.rightMenuButton.setBackgroundResource(2131231201);
            this.rightMenuButton.addListener(this);
            buttonHomeLayout = new RelativeLayout.LayoutParams((int)(DimenUtils.dpToPx(getContext(),
                    this.panelSize) * 0.65),
                    (int)(DimenUtils.dpToPx(getContext(),
                            this.panelSize) * 0.65));
            buttonHomeLayout.addRule(RelativeLayout.CENTER_IN_PARENT,
                    RelativeLayout.TRUE);
            // Mirror of the left button: right of home, with the gap as a left margin.
            buttonHomeLayout.addRule(RelativeLayout.RIGHT_OF,
                    32768);
            buttonHomeLayout.setMargins(DimenUtils.dpToPx(getContext(),
                    buttonPanelMenuToggleLayoutPadding2),
                    0,
                    0,
                    0);
            this.rightMenuButton.setLayoutParams(buttonHomeLayout);
            this.containerLayout.addView(this.rightMenuButton);
        } else {
            HomeButtonModel homeButtonModel = preferenceManager.homeButtonModel;
            /*
             * Home button
             * */
            VibrateButton homeButton = new VibrateButton(getContext(),
                    new VibrateButton.ButtonConfig(2, false, homeButtonModel.getVibrateOnUp(),homeButtonModel.getVibrateOnDown()));
            homeButton.setId(2);
            homeButton.setBackgroundResource(2131231481);
            homeButton.addListener(this);
            RelativeLayout.LayoutParams buttonHomeLayout = new RelativeLayout.LayoutParams((int)(DimenUtils.dpToPx(getContext(),
                    panelSize) * 0.75),
                    (int)(DimenUtils.dpToPx(getContext(),
                            panelSize) * 0.75));
            buttonHomeLayout.addRule(RelativeLayout.CENTER_IN_PARENT,
                    RelativeLayout.TRUE);
            homeButton.setLayoutParams(buttonHomeLayout);
            containerLayout.addView(homeButton);
            /*
             * Toggle Menu button
             * */
            MenuButtonModel menuButtonModel = preferenceManager.menuButtonModel;
            // Same landscape rule, but the portrait factor here is 0.5, so panelSize 40 gives 20;
            // onConfigurationChanged uses the same factor for this layout.
            int buttonPanelMenuToggleLayoutPadding = getResources().getConfiguration().orientation == 2 ? this.panelSize : (int)((double)this.panelSize * 0.5);
            this.leftMenuButton = new VibrateButton(getContext(),
                    new VibrateButton.ButtonConfig(8, false, menuButtonModel.getVibrateOnUp(), menuButtonModel.getVibrateOnDown()));
            this.leftMenuButton.setId(8);
            this.leftMenuButton.setBackgroundResource(2131230983);
            this.leftMenuButton.addListener(this);
            // Menu buttons here are 0.55 of dpToPx(panelSize), slightly smaller than the 0.65 used
            // in the remote-play layout.
            buttonHomeLayout = new RelativeLayout.LayoutParams((int)(DimenUtils.dpToPx(getContext(),
                    this.panelSize) * 0.55),
                    (int)(DimenUtils.dpToPx(getContext(),
                            this.panelSize) * 0.55));
            buttonHomeLayout.addRule(RelativeLayout.CENTER_IN_PARENT,
                    RelativeLayout.TRUE);
            buttonHomeLayout.addRule(RelativeLayout.LEFT_OF,
                    2);
            buttonHomeLayout.setMargins(0,
                    0,
                    DimenUtils.dpToPx(getContext(),
                            buttonPanelMenuToggleLayoutPadding),
                    0);
            this.leftMenuButton.setLayoutParams(buttonHomeLayout);
            this.containerLayout.addView(this.leftMenuButton);


            /*
             * Menu Button
             * */
            MenuButtonModel menuButtonModel2 = preferenceManager.menuButtonModel;
            int buttonPanelMenuToggleLayoutPadding2 = getResources().getConfiguration().orientation == 2 ? this.panelSize : (int)((double)this.panelSize * 0.5);
            this.rightMenuButton = new VibrateButton(getContext(),
                    new VibrateButton.ButtonConfig(4, false, menuButtonModel2.getVibrateOnUp(), menuButtonModel2.getVibrateOnDown()));
            this.rightMenuButton.setId(4);
            this.rightMenuButton.setBackgroundResource(2131230940);
            this.rightMenuButton.addListener(this);
            buttonHomeLayout = new RelativeLayout.LayoutParams((int)(DimenUtils.dpToPx(getContext(),
                    this.panelSize) * 0.55),
                    (int)(DimenUtils.dpToPx(getContext(),
                            this.panelSize) * 0.55));
            buttonHomeLayout.addRule(RelativeLayout.CENTER_IN_PARENT,
                    RelativeLayout.TRUE);
            buttonHomeLayout.addRule(RelativeLayout.RIGHT_OF,
                    2);
            buttonHomeLayout.setMargins(DimenUtils.dpToPx(getContext(),
                    buttonPanelMenuToggleLayoutPadding2),
                    0,
                    0,
                    0);
            this.rightMenuButton.setLayoutParams(buttonHomeLayout);
            this.containerLayout.addView(this.rightMenuButton);
        }

        /*
         * Microphone toggle
         * */
        if (showMicrophoneButton) {
            ToggleButton microphoneButton = new ToggleButton(getContext());
            microphoneButton.setBackgroundResource(2131231149);
            microphoneButton.setId(262144);
            // All three texts are cleared so the toggle shows only its background drawable in both
            // states.
            microphoneButton.setText(null);
            microphoneButton.setTextOn(null);
            microphoneButton.setTextOff(null);
            // Checked-state changes go to a listener constructed with 1 and this panel rather than
            // through onButtonDown or onButtonUp.
            microphoneButton.setOnCheckedChangeListener(new com.google.android.material.chip.ActionCheckedChangeListener(1, this));
            RelativeLayout.LayoutParams buttonMicrophoneLayout = new RelativeLayout.LayoutParams(
                    (int) (DimenUtils.dpToPx(getContext(),panelSize) * 0.8),
                    (int) (DimenUtils.dpToPx(getContext(),panelSize) * 0.8));
            // Pinned to the container's left edge and vertically centred, independent of the home
            // and menu buttons.
            buttonMicrophoneLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            buttonMicrophoneLayout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            // applyDimension turns 15 dp into pixels with the current display metrics, truncated
            // to int.
            buttonMicrophoneLayout.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            microphoneButton.setLayoutParams(buttonMicrophoneLayout);
            containerLayout.addView(microphoneButton);
        }
    }

    /**
     * Fetches the icon from AndroidCompat separately for every view it sets.
     */
    public final void updatePointerIcons() {
        // Everything is skipped below API 29, leaving default pointer icons.
        if (Build.VERSION.SDK_INT >= 29) {
            Context context = getContext();
            setPointerIcon(AndroidCompat.getSystemIcon(context));
            containerLayout.setPointerIcon(AndroidCompat.getSystemIcon(context));
            // Only direct children get the icon; views nested deeper inside them are not touched.
            for (int childCounter = 0; childCounter < containerLayout.getChildCount(); childCounter++) {
                containerLayout.getChildAt(childCounter).setPointerIcon(AndroidCompat.getSystemIcon(context));
            }
            panelLayout.setPointerIcon(AndroidCompat.getSystemIcon(context));
            for (int childCounter = 0; childCounter < panelLayout.getChildCount(); childCounter++) {
                panelLayout.getChildAt(childCounter).setPointerIcon(AndroidCompat.getSystemIcon(context));
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfiguration) {
        // Both menu buttons must exist, which holds only after initPanelContent ran with a
        // context.
        if (null != rightMenuButton && null != leftMenuButton) {
            // Other orientation values leave the margins unchanged.
            if (newConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // The existing params object is modified in place; the instanceof check skips
                // buttons whose params are not RelativeLayout params.
                ViewGroup.LayoutParams menuButtonLayoutParams = leftMenuButton.getLayoutParams();
                if (menuButtonLayoutParams instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams)menuButtonLayoutParams).setMargins(0, 0, DimenUtils.dpToPx(getContext(), panelSize), 0);
                }
                menuButtonLayoutParams = rightMenuButton.getLayoutParams();
                if (menuButtonLayoutParams instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams)menuButtonLayoutParams).setMargins(DimenUtils.dpToPx(getContext(), panelSize), 0, 0, 0);
                }
            } else if (newConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // The portrait factor matches the build-time formula for each layout: 0.65 for
                // remote play, 0.5 otherwise; panelSize 40 gives 26 or 20.
                ViewGroup.LayoutParams menuButtonLayoutParams = leftMenuButton.getLayoutParams();
                if (menuButtonLayoutParams instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams)menuButtonLayoutParams).setMargins(0, 0, DimenUtils.dpToPx(getContext(), (int) (panelSize * (isPsRemotePlayPanel ? 0.65 : 0.5))), 0);
                }
                menuButtonLayoutParams = rightMenuButton.getLayoutParams();
                if (menuButtonLayoutParams instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams)menuButtonLayoutParams).setMargins(DimenUtils.dpToPx(getContext(), (int) (panelSize * (isPsRemotePlayPanel ? 0.65 : 0.5))), 0, 0, 0);
                }
            }
        }
    }

    @Override
    public final void onButtonUp(int keyCode) {
        if (null != this.forwardListener) {
            this.forwardListener.onButtonUp(keyCode);
        }
    }

    @Override
    public final void onButtonDown(int keyCode) {
        if (null != this.forwardListener) {
            this.forwardListener.onButtonDown(keyCode);
        }
    }

    /**
     * Only panelLayout fades; the buttons in containerLayout keep their alpha.
     */
    public void setAlphaForPanelIcon(float alpha) {
        panelLayout.setAlpha(alpha);
    }
}
