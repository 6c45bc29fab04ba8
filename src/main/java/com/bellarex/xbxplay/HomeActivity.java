package com.bellarex.xbxplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.rendering.DecoderChecker;
import com.bellarex.xboxremoteplay.web.api.data.XBoxServerHomeResult;
import com.bellarex.xboxremoteplay.web.oauth.OAuthManager;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLiveResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxOAuthTokenResult;
import com.bellarex.xbxplay.enumeration.ActivityResult;
import com.bellarex.xbxplay.enumeration.IntentMsg;
import com.bellarex.xbxplay.enumeration.StreamingSelectionMode;
import com.bellarex.xbxplay.fragment.preference.ProfileFragment;
import com.bellarex.xbxplay.infrastucture.AppManager;
import com.bellarex.xbxplay.preference.PreferenceManager;

import adapter.HomePagerAdapter;
import app.dispatch.ActivityBase;
import app.listeners.DialogDismissListener;
import app.logging.Logger;
import app.tasks.BackgroundTask;
import converter.DualSenseMappingConverter;
import net.evdelix.client.ByteUtil;
import app.xbox.tasks.XboxHomeClient;
import warning.ConsoleWarningType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Main activity for the XBXPlay app.
 * This activity handles the main user interface, including the streaming mode selection, navigation drawer,
 * and various dialogs for user interactions such as console information and feedback prompts.
 * It also launches the streaming activities.
 */
public class HomeActivity extends ActivityBase implements NavigationView.OnNavigationItemSelectedListener
{
    /** Flag indicating if it's the first time the activity is being resumed (used for one-time initializations). */
    public static boolean sIsFirstResume = true;
    /** Flag to track if the global layout listener for showing prompts has been executed. */
    public static boolean sHasShownPrompts;
    /** Flag to track if the background thread has been started. */
    public static boolean sHasStartedStreamingThread;
    /** Stores the console type for which a console dialog is shown when the views are initialized again. */
    public static ConsoleWarningType sSelectedConsole = ConsoleWarningType.NONE;

    /** The coordinator layout that contains the main content. */
    public CoordinatorLayout coordinator;
    /** The sliding drawer layout for navigation. */
    public DrawerLayout drawerLayout;
    /** The navigation view within the drawer layout. */
    public NavigationView navigationView;
    /** Toggle for the navigation drawer. */
    public ActionBarDrawerToggle drawerToggle;
    /** Button to start streaming. */
    public Button streamSelectedButton;
    /** Button to start register for streaming. */
    public Button registerConsoleButton;
    /** Text view to display stream information. */
    public TextView streamInfoTextView;
    /** Text view to display loading status. */
    public TextView loadingTextView;
    /** ViewPager2 for switching between streaming modes (RemotePlay or Gamepad). */
    public ViewPager2 streamModeViewPager;
    /** Image view shown when no Xbox console is registered. */
    public ImageView noConsoleImageView;

    /** Manager for OAuth tokens. */
    public OAuthManager oAuthManager;
    /** Client for Xbox Home API interactions. */
    public XboxHomeClient xboxHomeClient;
    /** Helper to manage app preferences. */
    public PreferenceManager preferenceManager;
    /** Enum representing different activity results codes. */
    public ActivityResult[] activityResults;
    /** Toast message to show log file status updates. */
    public Toast statusToast;
    /** Manager that holds the decoder checker. */
    public AppManager appManager;
    /** Toast message to show the selected streaming mode. */
    public Toast modeToast;

    /**
     * Listener that detects when the activity's root view layout is complete to show startup prompts.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public final void onGlobalLayout()
        {
            // The global layout callback fires on every layout pass. Unregistering first makes
            // this body run at most once per registration, even when a dialog shown below causes
            // more layout.
            HomeActivity.this.coordinator.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // The static flag outlives this activity instance, so a recreated activity (for
            // example after rotation) skips the prompts. It is cleared only in onDestroy when the
            // activity is finishing.
            if (!HomeActivity.sHasShownPrompts)
            {
                HomeActivity.sHasShownPrompts = true;

                // Only devices on exactly Android 11 (API 30) get this warning, and only until it
                // is recorded as shown. Every other path, including Android 11 after the warning
                // was recorded, runs the startup prompts instead.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R && !HomeActivity.this.preferenceManager.applicationInfoModel.showedAndroid11Warning())
                {
                    try
                    {
                        // Show a warning on Android 11
                        if (!HomeActivity.this.isFinishing())
                        {
                            TextView messageTV = new TextView(HomeActivity.this);
                            SpannableString styledText = new SpannableString(HomeActivity.this.getText(R.string.home_permission_warning_android11));
                            Linkify.addLinks(styledText, Linkify.WEB_URLS);
                            messageTV.setText(styledText);
                            messageTV.setMovementMethod(LinkMovementMethod.getInstance());

                            // Orientation is pinned before each dialog in this class and released
                            // again on the stream and teardown paths.
                            HomeActivity.this.lockOrientation();
                            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                            builder.setTitle(HomeActivity.this.getString(R.string.home_permission_warning_dialog_header));
                            builder
                                    .setCancelable(false)
                                    .setPositiveButton(HomeActivity.this.getString(R.string.home_permission_warning_dialog_dont_show_again_btn), new HomeDialogClickListener(HomeActivity.this, 3))
                                    .setNegativeButton(HomeActivity.this.getString(R.string.ok), new HomeDialogClickListener(HomeActivity.this, 4))
                                    .setOnCancelListener(new HomeCancelListener(HomeActivity.this, 0))
                                    .setMessage(styledText);
                            Dialog dialog = builder.create();
                            dialog.show();

                            // The dialog's message view exists only after show(). Giving it a
                            // movement method here is what lets the Linkify URLs in the message be
                            // tapped.
                            TextView dialogMessage = dialog.findViewById(android.R.id.message);
                            dialogMessage.setMovementMethod(LinkMovementMethod.getInstance());
                        }
                    }
                    catch (Exception localException)
                    {
                        // No need to do anything here
                    }
                }
                else
                {
                    HomeActivity.this.showStartupPrompts();
                }

                // This runs on every first layout, whichever prompt branch was taken. With no
                // selected user it returns without starting a thread.
                HomeActivity.this.refreshOAuthToken(null);
            }
        }
    };
    /** Click listener for secondary buttons/actions. */
    public final HomeClickListener secondaryClickListener = new HomeClickListener(this, 0);
    /** Click listener for primary buttons/actions. */
    public final HomeClickListener primaryClickListener = new HomeClickListener(this, 1);

    /**
     * Initializes the activity's UI elements, navigation drawer, and listeners.
     */
    public final void initViews()
    {
        this.setContentView(R.layout.home_activity);
        // This is cached before any result can arrive. onActivityResult maps request codes to enum
        // constants through this array.
        this.activityResults = ActivityResult.values();

        // Initialize Toolbar
        Toolbar myToolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(myToolbar);

        // Request an in-app review after at least 5 openings and 5 streams
        if (HomeActivity.sIsFirstResume)
        {
            int openingCounter = this.preferenceManager.applicationInfoModel.getOpenedCounter();
            int streamingCounter = this.preferenceManager.applicationInfoModel.getStreamingCounter();
            // showStartupPrompts caps the opening counter at 5, so this test passes once both
            // counters reach 5. It is checked only on the first initViews of the process, before
            // the prompts for that opening run.
            if (openingCounter >= 5 && streamingCounter >= 5)
            {
                if (!this.preferenceManager.applicationInfoModel.showedInAppReview())
                {
                    // The application context is used when present, with the activity itself as a
                    // fallback if it is null.
                    Context context = this.getApplicationContext();
                    if (context == null)
                    {
                        context = this;
                    }
                    ReviewManager manager = ReviewManagerFactory.create(context);
                    manager.requestReviewFlow().addOnCompleteListener(new ReviewCompleteListener(this, manager, 0));
                }
            }
        }

        // Initialize the drawer layout
        this.coordinator = this.findViewById(R.id.home_drawer_coordinator);
        this.drawerLayout = this.findViewById(R.id.home_drawer_layout);
        this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, R.string.drawer_open, R.string.drawer_close);

        // Initialize various views
        this.streamSelectedButton = this.findViewById(R.id.home_view_stream_selected_btn);
        this.registerConsoleButton = this.findViewById(R.id.home_view_register_console_btn);
        this.streamModeViewPager = this.findViewById(R.id.home_stream_mode_vp);
        this.noConsoleImageView = this.findViewById(R.id.home_no_console_iv);
        this.streamInfoTextView = this.findViewById(R.id.home_view_waiting_for_stream_tv);
        this.loadingTextView = this.findViewById(R.id.home_view_stream_connecting_tv);

        // Set click listeners
        this.streamSelectedButton.setOnClickListener(this.primaryClickListener);
        this.registerConsoleButton.setOnClickListener(this.secondaryClickListener);

        // Register the drawer toggle as drawer listener
        this.drawerLayout.addDrawerListener(this.drawerToggle);

        // Initialize ViewPager2 for streaming modes
        this.streamModeViewPager.setAdapter(new HomePagerAdapter());
        // With swiping off, the page changes only through the calls in onOptionsItemSelected and
        // updateConsoleViews.
        this.streamModeViewPager.setUserInputEnabled(false);
        this.streamModeViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
        {
            @Override
            public final void onPageSelected(int position)
            {
                // Page 0 is remote play, every other page is gamepad
                if (position == 0)
                {
                    // Programmatic page changes land here too, so the saved mode follows the page
                    // shown. startStreamActivity reads it back to pick the activity.
                    HomeActivity.this.preferenceManager.saveStreamingSelectionMode(StreamingSelectionMode.REMOTE_PLAY);
                }
                else
                {
                    HomeActivity.this.preferenceManager.saveStreamingSelectionMode(StreamingSelectionMode.GAMEPAD);
                }
            }
        });

        // Draw home button
        final ActionBar ab = this.getSupportActionBar();
        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Set navigation view listener
        this.navigationView = this.findViewById(R.id.home_nav_view);
        // The alternative menu replaces the drawer menu before action views are attached below, so
        // the replacement items get them as well.
        if (ByteUtil.isWsl())
        {
            this.navigationView.getMenu().clear();
            this.navigationView.inflateMenu(R.menu.navigation_menu);
        }
        if (this.navigationView != null)
        {
            // Add action views to all menu items
            try
            {
                for (int i = 0; i < this.navigationView.getMenu().size(); i++)
                {
                    // Every item gets the same action view layout. An exception stops the loop but
                    // does not abort view setup.
                    this.navigationView.getMenu().getItem(i).setActionView(R.layout.home_drawer_view);
                }
            }
            catch (Exception ex)
            {
                // no need to do anything here
            }

            this.navigationView.setNavigationItemSelectedListener(this);
        }
        this.updateConsoleViews();

        if (this.navigationView.getHeaderCount() > 0)
        {
            View header = this.navigationView.getHeaderView(0);
            if (header != null)
            {
                try
                {
                    TextView xboxSettings = header.findViewById(R.id.nav_header_xbox_tv);
                    TextView xboxNames = header.findViewById(R.id.nav_header_user_name_tv);
                    TextView xboxLogin = header.findViewById(R.id.nav_header_xbox_reg_tv);

                    xboxSettings.setOnClickListener(new HomeClickListener(this, 2));
                    xboxSettings.setOnClickListener(new HomeClickListener(this, 3));
                    xboxNames.setOnClickListener(new HomeClickListener(this, 4));
                    xboxLogin.setOnClickListener(new HomeClickListener(this, 5));
                }
                catch (Exception e)
                {
                    // No need to do anything here
                }
            }
        }

        this.updateHeaderInfo();

        // Show the startup prompts once the layout is complete
        final ViewTreeObserver vto2 = this.coordinator.getViewTreeObserver();
        // Prompts wait until the coordinator has been laid out, and the listener then unregisters
        // itself.
        vto2.addOnGlobalLayoutListener(this.onGlobalLayoutListener);

        // Initialize app manager
        this.appManager = new AppManager(this);
        this.appManager.verifyRemotePlay();

        // Show choose console dialog
        if (!HomeActivity.sIsFirstResume &&
                    !ConsoleWarningType.NONE.equals(HomeActivity.sSelectedConsole))
        {
            if (ConsoleWarningType.XBOX_SERIES_XBOX_ONE.equals(HomeActivity.sSelectedConsole))
            {
                // Both headlines are joined with "/ ", giving "<series headline>/ <one headline>".
                // The joined text becomes the format argument of the dialog title and body.
                String message = this.getResources().getString(R.string.home_choose_console_help_xbox_series_headline) + "/ " +
                        this.getResources().getString(R.string.home_choose_console_help_xbox_one_headline);

                this.showConsoleDialog(message);
            }
            else if (ConsoleWarningType.XBOX_SERIES.equals(HomeActivity.sSelectedConsole))
            {
                String message = this.getResources().getString(R.string.home_choose_console_help_xbox_series_headline);

                this.showConsoleDialog(message);
            }
            else if (ConsoleWarningType.XBOX_ONE.equals(HomeActivity.sSelectedConsole))
            {
                String message = this.getResources().getString(R.string.home_choose_console_help_xbox_one_headline);

                this.showConsoleDialog(message);
            }
            HomeActivity.sSelectedConsole = ConsoleWarningType.NONE;
        }

        // Set the first resume flag to false, so dialogs can't be opened again when user rotates screen
        HomeActivity.sIsFirstResume = false;
    }

    @Override
    public final void onBackPressed()
    {
        // Close navigation drawer if it is open
        if (this.drawerLayout.isDrawerOpen(this.navigationView))
        {
            this.drawerLayout.closeDrawers();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialize instances
        this.oAuthManager = OAuthManager.getInstance();
        this.xboxHomeClient = XboxHomeClient.getInstance();

        this.preferenceManager = PreferenceManager.getInstance(this.getApplicationContext());
        // The GL probe is skipped only when the stored fingerprint equals the current
        // Build.FINGERPRINT and a non-empty renderer string is stored. A system update changes the
        // fingerprint and forces a new probe.
        boolean knownBuildInfo = this.preferenceManager.glRendererPreferenceModel.getBuildInfo().equals(Build.FINGERPRINT);
        if (knownBuildInfo && !this.preferenceManager.glRendererPreferenceModel.getGlRendererInfo().isEmpty())
        {
            this.initViews();
        }
        else
        {
            // Query the GL renderer once per build fingerprint before the views are initialized
            GLSurfaceView glSurfaceView = new GLSurfaceView(this);
            glSurfaceView.setBackground(AppCompatResources.getDrawable(this, R.drawable.body_background_grey));
            glSurfaceView.setRenderer(new GLSurfaceView.Renderer()
            {
                @Override
                public final void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig)
                {
                    // Save the GL renderer of the device in the preferences
                    HomeActivity.this.preferenceManager.glRendererPreferenceModel.setGlRendererInfo(gl10.glGetString(GL10.GL_RENDERER));
                    HomeActivity.this.preferenceManager.glRendererPreferenceModel.setBuildInfo(Build.FINGERPRINT);
                    HomeActivity.this.preferenceManager.saveGLRendererPreferenceModel();

                    HomeActivity.this.runOnUiThread(new androidx.activity.ActionRunnable(11, HomeActivity.this));
                }

                @Override
                public final void onSurfaceChanged(GL10 gl10, int width, int height)
                {
                }

                @Override
                public final void onDrawFrame(GL10 gl10)
                {
                }
            });
            // The surface has to be attached as content, or it never gets a surface and
            // onSurfaceCreated is never called.
            this.setContentView(glSurfaceView);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (this.preferenceManager.isXBoxConsoleRegistered() && !ByteUtil.isWsl())
        {
            this.getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        return true;
    }

    @Override
    public final void onDestroy()
    {
        try
        {
            // Teardown errors are swallowed so the remaining cleanup and super.onDestroy always
            // run.
            if (this.appManager != null && this.appManager.remotePlayStatus != null && this.appManager.remotePlayStatus.decoderChecker != null)
            {
                DecoderChecker decoderChecker = this.appManager.remotePlayStatus.decoderChecker;
                if (decoderChecker.y != null)
                {
                    decoderChecker.y.dismissAllowingStateLoss();
                }
                decoderChecker.y = null;
                decoderChecker.a();
                decoderChecker.a = null;
            }
        }
        catch (Exception q)
        {
            // no need to catch this error
        }

        try
        {
            // If a console dialog was still pending at teardown, the orientation lock taken by
            // showConsoleDialog is released here.
            if (!ConsoleWarningType.NONE.equals(HomeActivity.sSelectedConsole))
            {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
        catch (Exception q)
        {
            // no need to catch this error
        }

        // Statics are reset only on a real finish. On a configuration-change destroy they keep
        // their values, which stops the prompts, the background thread start and the console
        // dialog from repeating on the new instance.
        if (this.isFinishing())
        {
            HomeActivity.sIsFirstResume = true;
            HomeActivity.sHasShownPrompts = false;
            HomeActivity.sHasStartedStreamingThread = false;
            HomeActivity.sSelectedConsole = ConsoleWarningType.NONE;
        }

        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        // Let the drawer toggle handle the home button
        if (item != null && item.getItemId() == android.R.id.home)
        {
            this.drawerToggle.onOptionsItemSelected(item);
            return true;
        }

        try
        {
            if (item.getItemId() == R.id.nav_toggle_remote_play)
            {
                int previousItem = this.streamModeViewPager.getCurrentItem();
                // The previous page is read first, so the toast appears only on a real mode
                // change. The old toast is cancelled so quick repeats do not queue.
                this.streamModeViewPager.setCurrentItem(0);
                if (previousItem != 0)
                {
                    if (this.modeToast != null)
                    {
                        this.modeToast.cancel();
                    }
                    this.modeToast = Toast.makeText(this, this.getResources().getString(R.string.home_nav_toast_off_mode_selected), Toast.LENGTH_SHORT);
                    this.modeToast.show();
                }
            }
            else if (item.getItemId() == R.id.nav_toggle_gamepad)
            {
                int previousItem = this.streamModeViewPager.getCurrentItem();
                this.streamModeViewPager.setCurrentItem(1);
                if (previousItem != 1)
                {
                    if (this.modeToast != null)
                    {
                        this.modeToast.cancel();
                    }
                    this.modeToast = Toast.makeText(this, this.getResources().getString(R.string.home_nav_toast_gamepad_mode_selected), Toast.LENGTH_SHORT);
                    this.modeToast.show();
                }
            }
        }
        catch (Exception ex)
        {
            // no need to do anything here
        }

        // Mode items fall through to super as well, because only the home button returns early.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem)
    {
        if (menuItem.getItemId() == R.id.nav_profile)
        {
            Intent intent = new Intent(HomeActivity.this, ProfileSettingsActivity.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ProfileFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            this.startActivityForResult(intent, ActivityResult.PROFILE_SETTINGS_ACTIVITY.ordinal());
            this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            this.closeDrawerDelayed();
        }
        else if (menuItem.getItemId() == R.id.nav_settings)
        {
            Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
            this.startActivity(intent);
            this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            this.closeDrawerDelayed();
        }
        else if (menuItem.getItemId() == R.id.claim_account)
        {
            // This entry and customize_controls open the same screen and differ only in
            // IS_REMOTE_CUSTOMIZATION_INTENT.
            this.closeDrawerDelayed();
            Intent customizeIntent = new Intent(this, EnhancedCustomizeActivity.class);
            customizeIntent.putExtra("IS_REMOTE_CUSTOMIZATION_INTENT", true);
            customizeIntent.putExtra("USE_PLAYSTATION_LAYOUT", false);
            this.startActivity(customizeIntent);
        }
        else if (menuItem.getItemId() == R.id.customize_controls)
        {
            this.closeDrawerDelayed();
            Intent customizeIntent = new Intent(this, EnhancedCustomizeActivity.class);
            customizeIntent.putExtra("IS_REMOTE_CUSTOMIZATION_INTENT", false);
            customizeIntent.putExtra("USE_PLAYSTATION_LAYOUT", false);
            this.startActivity(customizeIntent);
        }
        else if (menuItem.getItemId() == R.id.mapping_assistent)
        {
            Intent intent = new Intent(HomeActivity.this, MappingActivity.class);
            this.startActivity(intent);
            this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            this.closeDrawerDelayed();
        }
        else if (menuItem.getItemId() == R.id.register_console)
        {
            Intent intent = new Intent(HomeActivity.this, RegisterActivity.class);
            this.startActivityForResult(intent, ActivityResult.REGISTER_ACTIVITY.ordinal());
            this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            this.closeDrawerDelayed();
        }
        else if (menuItem.getItemId() == R.id.nav_remote_forward)
        {
            Intent i = new Intent(HomeActivity.this, PortForwardingActivity.class);
            this.startActivity(i);
            this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            this.closeDrawerDelayed();
        }
        else if (menuItem.getItemId() == R.id.nav_about)
        {
            Intent i = new Intent(HomeActivity.this, AboutActivity.class);
            this.startActivity(i);
            this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            this.closeDrawerDelayed();
        }
        return true;
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        if (this.drawerToggle != null)
        {
            try
            {
                this.drawerToggle.syncState();
            }
            catch (Exception ex)
            {
                // No need to do anything here
            }
        }
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        super.onActivityResult(requestCode, resultCode, result);

        // Results that arrive while the activity is finishing are ignored.
        if (this.isFinishing())
        {
            return;
        }

        // Every startActivityForResult call in this class passes an ActivityResult ordinal, so the
        // request code indexes straight back into the cached values(). A new request code must
        // follow the same scheme and stay inside the enum's range. initViews must have filled
        // activityResults before any result arrives.
        ActivityResult enumResult = this.activityResults[requestCode];
        if (enumResult == ActivityResult.REMOTE_ACTIVITY)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (result != null && result.getExtras() != null)
                {
                    int activityResult = result.getExtras().getInt(IntentMsg.REMOTE_ACTIVITY_RESULT_CODE.toString());
                    // Only codes 99 and 144 produce a toast. Any other code is accepted silently.
                    if (activityResult == 99)
                    {
                        Toast.makeText(this, this.getResources().getString(R.string.home_xbox_login_failed), Toast.LENGTH_SHORT).show();
                    }
                    else if (activityResult == 144)
                    {
                        Toast.makeText(this, this.getResources().getString(R.string.home_register_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else
            {
                // Any non-OK return from the stream keeps orientation pinned, shows the loading
                // views and schedules HomeStatusRunnable after 5000 ms (5 s).
                this.lockOrientation();
                this.loadingTextView.setVisibility(View.VISIBLE);
                this.findViewById(R.id.home_background_image_iv).setVisibility(View.VISIBLE);
                new Handler().postDelayed(new HomeStatusRunnable(this, 1), 5000L);
            }

            // The token is refreshed after every stream return, OK or not.
            this.refreshOAuthToken(null);
        }
        else if (enumResult == ActivityResult.REGISTER_ACTIVITY)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                this.updateConsoleViews();
                this.updateHeaderInfo();
                this.refreshOAuthToken(null);
                this.invalidateOptionsMenu();
            }
        }
        else if (enumResult == ActivityResult.PROFILE_SETTINGS_ACTIVITY)
        {
            // The profile screen may leave no user selected. In that case the home view falls back
            // to the register state.
            XBoxLiveResult userLiveCredentials = this.getSelectedLoginResult();
            if (userLiveCredentials == null)
            {
                this.showRegisterPrompt();
            }
            else
            {
                this.updateHeaderInfo();
                this.refreshOAuthToken(null);
            }
        }
        else if (enumResult == ActivityResult.INTRODUCTION)
        {
            // The first launch does not start the background thread in showStartupPrompts. It
            // starts here when the introduction returns.
            this.startBackgroundThread();
        }
        else if (enumResult == ActivityResult.XBOX_LOGIN_ACTIVITY)
        {
            if (resultCode != Activity.RESULT_OK)
            {
                Toast.makeText(this, this.getString(R.string.footer_registration_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Locks the screen orientation based on the current device configuration.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public final void lockOrientation()
    {
        // The SENSOR_ variants pin portrait or landscape but still allow the 180-degree flip
        // within it. Any orientation that is not landscape, including undefined, locks to
        // portrait.
        int currentOrientation = this.getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Starts the background daemon thread once per activity lifetime.
     */
    public final void startBackgroundThread()
    {
        // A static flag guards this, so at most one thread starts until a finishing onDestroy
        // clears the flag. As a daemon thread it does not keep the JVM alive.
        if (!HomeActivity.sHasStartedStreamingThread)
        {
            HomeActivity.sHasStartedStreamingThread = true;
            Thread t = new Thread(new HomeStatusRunnable(this, 2));
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Show the in-app prompts on startup. Show the introduction screen only for the first time
     * to show users the basic functions. Show a feedback prompt on the second counted opening.
     */
    public final void showStartupPrompts()
    {
        // Check if the app was opened for the first time
        if (this.preferenceManager.applicationInfoModel.getWasOpenedForTheFirstTime())
        {
            // Show the introduction guide for the first time
            this.preferenceManager.disableOpenedForTheFirstTime();

            // The first-open flag is cleared before the introduction launches, so the introduction
            // is shown only once.
            Intent intent = new Intent(HomeActivity.this, IntroductionGuideActivity.class);
            this.startActivityForResult(intent, ActivityResult.INTRODUCTION.ordinal());
            this.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        }
        else
        {
            int openingCounter = this.preferenceManager.applicationInfoModel.getOpenedCounter();

            // Counter walk-through after the introduction: 0→1 starts the thread, 1→2 shows the
            // feedback dialog instead, and 2→3, 3→4 and 4→5 each start it. From 5 on, the counter
            // stays put. Launching the introduction does not count as an opening.
            if (openingCounter < 2)
            {
                // Count the opening
                int newOpeningCounter = openingCounter + 1;
                this.preferenceManager.setOpeningCounter(newOpeningCounter);

                // Check if a dialog should be shown
                if (newOpeningCounter == 2)
                {
                    if (!this.isFinishing())
                    {
                        try
                        {
                            // No background thread is started on this path.
                            this.lockOrientation();
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(this.getString(R.string.startup_feedback_dialog_header));
                            builder.setMessage(this.getResources().getString(R.string.startup_feedback_dialog_body))
                                    .setCancelable(false)
                                    .setPositiveButton(this.getString(R.string.startup_feedback_dialog_open_issue_btn), new HomeDialogClickListener(this, 0))
                                    .setNegativeButton(this.getString(R.string.no), new HomeDialogClickListener(this, 1));
                            builder.create().show();
                        }
                        catch (Exception q)
                        {
                            // no need to catch this error
                        }
                    }
                }
                else
                {
                    // Only start the thread if no dialog should be shown
                    this.startBackgroundThread();
                }
            }
            else
            {
                // Stop counting after 5 openings
                if (openingCounter < 5)
                {
                    this.preferenceManager.setOpeningCounter(openingCounter + 1);
                }
                this.startBackgroundThread();
            }
        }
    }

    /**
     * Refresh the oauth token
     *
     * @param onThreadCompleteListener Listener where the result will be send once the thread has finished. Can be null.
     */
    public final void refreshOAuthToken(final app.util.ResultCallback onThreadCompleteListener)
    {
        // Get the active user credentials
        XBoxLiveResult credentials = this.getSelectedLoginResult();
        if (credentials == null)
        {
            if (onThreadCompleteListener != null)
            {
                // Even without a selected user the listener gets an answer. It is posted to the
                // main looper, so it never runs inside this call.
                new Handler(Looper.getMainLooper()).post(new BooleanResultTask(onThreadCompleteListener, 0));
            }
            return;
        }

        // The token timestamp is measured against System.currentTimeMillis(), so the difference is
        // in milliseconds. A negative age fails the >= 0 test and is refreshed too, so a timestamp
        // lying ahead of the current time is never treated as fresh.
        XBoxOAuthTokenResult token = credentials.getOAuthTokenResult();

        // Get timestamp and convert it to minutes
        long difference = System.currentTimeMillis() - token.getTimestamp();
        // TimeUnit.convert truncates toward zero. A token 29 min 59 s old counts as 29 minutes and
        // is kept, while one exactly 30 minutes old is refreshed.
        long minutesSinceLastUpdate = TimeUnit.MINUTES.convert(difference, TimeUnit.MILLISECONDS);

        // Only refresh tokens that are at least 30 minutes old
        if (minutesSinceLastUpdate < 30 && minutesSinceLastUpdate >= 0)
        {
            if (onThreadCompleteListener != null)
            {
                // Fresh tokens skip the network call but still answer the listener on the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new BooleanResultTask(onThreadCompleteListener, 1));
            }
            return;
        }

        // Refresh the token in a background thread
        OAuthManager manager = this.oAuthManager;
        String refreshToken = token.getRefreshToken();
        ResultCallback resultCallback = new ResultCallback(this, onThreadCompleteListener, 0);
        OAuthErrorForwarder errorForwarder = new OAuthErrorForwarder(onThreadCompleteListener, 0);
        // The refresh runs on a new plain thread. ResultCallback and OAuthErrorForwarder receive
        // its outcome, and either may be given a null listener.
        new Thread(new BackgroundTask(manager, errorForwarder, refreshToken, resultCallback, 3)).start();
    }

    /**
     * Pairs a log line with its UTF-8 byte size, so the tail budget counts bytes, not characters.
     */
    public static final class LogEntry
    {
        public final String text;
        public final int byteLength;

        public LogEntry(String text, int byteLength)
        {
            this.text = text;
            this.byteLength = byteLength;
        }
    }

    /**
     * Reads the most recent entries from the log file.
     *
     * @param fis Input stream of the log file
     * @return Tail of the log or read error.
     */
    public static String readLogTail(FileInputStream fis)
    {
        String logBody;
        // Budget for the kept tail, counted in UTF-8 bytes including newlines.
        int maxBytes = 200000; // 200 kb
        // The whole file is read into memory before trimming. The reader decodes with the platform
        // default charset, while sizes are measured in UTF-8. Closing the reader also closes fis.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(fis));)
        {
            // Create a list to store the lines from the buffered reader
            List<LogEntry> sb = new ArrayList<LogEntry>();
            String line;
            // Read the buffer and get the Strings
            while ((line = br.readLine()) != null)
            {
                // readLine drops the line terminator, so one "\n" is added back. This makes it
                // count toward the size and turns CRLF lines into LF. Example: "abc" becomes
                // "abc\n", which is 4 bytes.
                line = line + "\n";
                int lineSize = line.getBytes(StandardCharsets.UTF_8).length;
                sb.add(new LogEntry(line, lineSize));
            }

            // Create a list which will store the returned log file content
            List<String> sbString = new ArrayList<>();

            // Iterate in reverse to get the tail of the log file
            Collections.reverse(sb);
            int totalBytes = 0;
            for (LogEntry entry : sb)
            {
                // Check how many bytes were added. If the last processed entry means it exceeds the max bytes limit, do not add it to the return string
                totalBytes += entry.byteLength;
                // The entry that reaches or passes the limit is dropped and replaced by the
                // marker. Example, newest first: 150000 + 60000 = 210000 ≥ 200000, so only the
                // 150000-byte entry is kept. An empty file yields an empty string without a
                // marker.
                if (totalBytes >= maxBytes)
                {
                    String message = "----- log entries were shortened -----\n";
                    sbString.add(message);
                    break;
                }
                else
                {
                    sbString.add(entry.text);
                }
            }

            // Cleanup the array list after each entry is stored inside the string list
            sb.clear();

            // Create string builder and reverse so the newest log entries are on the bottom
            StringBuilder logTextStringBuilder= new StringBuilder();
            // This restores oldest-first order. The marker, added last, ends up as the first line.
            Collections.reverse(sbString);
            for (String logString : sbString)
            {
                logTextStringBuilder.append(logString);
            }
            logBody = logTextStringBuilder.toString();
        }
        catch(Exception e)
        {
            // The method never throws. A read failure becomes the returned text, and the caller
            // copies it as-is.
            logBody = "Log text could not be queried. Exception was " + e.toString();
        }
        return logBody;
    }

    /**
     * Updates the visibility of views related to an available Xbox console (e.g., stream buttons, console images).
     * If no console is registered, calls showRegisterPrompt().
     */
    public final void updateConsoleViews()
    {
        if (this.preferenceManager.isXBoxConsoleRegistered())
        {
            // Update visibility of the streaming views
            this.registerConsoleButton.setVisibility(View.GONE);
            this.noConsoleImageView.setVisibility(View.GONE);
            this.streamModeViewPager.setVisibility(View.VISIBLE);
            this.streamSelectedButton.setVisibility(View.VISIBLE);

            // The wifi settings header view is shown only while a console is registered.
            // showRegisterPrompt hides it again.
            if (this.navigationView.getHeaderCount() > 0)
            {
                View header = this.navigationView.getHeaderView(0);
                if (header != null)
                {
                    View wifiSettingsView = header.findViewById(R.id.nav_header_wifi_settings_view);
                    if (wifiSettingsView != null)
                    {
                        wifiSettingsView.setVisibility(View.VISIBLE);
                    }
                }
            }

            StreamingSelectionMode streamingMode = this.preferenceManager.getStreamingSelectionMode();
            // Modes other than REMOTE_PLAY and GAMEPAD leave the pager page unchanged.
            switch (streamingMode)
            {
                case REMOTE_PLAY:
                {
                    this.streamModeViewPager.setCurrentItem(0, false);
                    break;
                }
                case GAMEPAD:
                {
                    this.streamModeViewPager.setCurrentItem(1, false);
                    break;
                }
            }
        }
        else
        {
            this.showRegisterPrompt();
        }
    }

    /**
     * Gets the currently selected {@link XBoxLiveResult}.
     * Returns null if no user is selected.
     */
    @Nullable public final XBoxLiveResult getSelectedLoginResult()
    {
        String activeXBoxLiveUser = this.preferenceManager.getSelectedXBoxLiveUser();
        // An empty stored id means no user is selected, and then no credential lookup is done.
        if (!activeXBoxLiveUser.isEmpty())
        {
            return this.preferenceManager.getXBoxLiveCredentialsForUserId(activeXBoxLiveUser);
        }

        return null;
    }

    /**
     * Closes the navigation drawer after a short delay.
     * Used to give a visual effect after a navigation item is selected.
     */
    public final void closeDrawerDelayed()
    {
        // The 400 ms delay keeps the drawer visible while the next screen starts.
        this.coordinator.postDelayed(new HomeStatusRunnable(this, 0), 400L);
    }

    /**
     * Starts the streaming activity of the selected streaming mode for the given Xbox home result.
     * Shows an error toast if the home result is incomplete.
     */
    public final void startStreamActivity(String gsToken, String baseUri, XBoxServerHomeResult.Result result)
    {
        // All three checks share one exit: log a distinct line, show the same toast, release the
        // orientation lock and hide the waiting views, then return without launching.
        if (result == null)
        {
            Logger.log("[HomeActivity]: No XBox home result!");
            Toast.makeText(this, this.getString(R.string.home_xbox_home_error), Toast.LENGTH_LONG).show();
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            this.hideStreamViews();
            return;
        }

        if (result.getPlayPath() == null)
        {
            Logger.log("[HomeActivity]: No XBox home play path!");
            Toast.makeText(this, this.getString(R.string.home_xbox_home_error), Toast.LENGTH_LONG).show();
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            this.hideStreamViews();
            return;
        }

        if (result.getServerId() == null)
        {
            Logger.log("[HomeActivity]: No XBox home server id!");
            Toast.makeText(this, this.getString(R.string.home_xbox_home_error), Toast.LENGTH_LONG).show();
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            this.hideStreamViews();
            return;
        }

        // The success path also releases the orientation lock before launching.
        this.hideStreamViews();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        Intent intent;
        // Any mode other than REMOTE_PLAY opens the gamepad activity.
        if (this.preferenceManager.getStreamingSelectionMode().equals(StreamingSelectionMode.REMOTE_PLAY))
        {
            intent = new Intent(this, WebRtcRemotePlayActivity.class);
        }
        else
        {
            intent = new Intent(this, WebRtcGamepadActivity.class);
        }
        // This launch always reports a non-TV device.
        intent.putExtra(IntentMsg.IS_TV_DEVICE.toString(), false);
        intent.putExtra(IntentMsg.XBOX_GS_TOKEN.toString(), gsToken);
        intent.putExtra(IntentMsg.XBOX_BASE_URI.toString(), baseUri);
        intent.putExtra(IntentMsg.XBOX_PLAY_PATH.toString(), result.getPlayPath());
        intent.putExtra(IntentMsg.XBOX_SERVER_ID.toString(), result.getServerId());
        // The REMOTE_ACTIVITY ordinal routes the return to the stream branch in onActivityResult.
        this.startActivityForResult(intent, ActivityResult.REMOTE_ACTIVITY.ordinal());
    }

    /**
     * Shares the log file. If no app can receive it, the tail of the log is copied to the clipboard.
     */
    public final void shareLogFile()
    {
        try
        {
            File logDirectory = new File(this.getFilesDir(), "xbxplay_logs");
            if (logDirectory.exists())
            {
                File logFile = new File(logDirectory, "xbxplay_log.txt");
                if (logFile.exists())
                {
                    Uri logUri = FileProvider.getUriForFile(this, "com.bellarex.xbxplay.fileprovider", logFile);

                    // Add the URI to the clip data to grant the read permission to the receiver
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, logUri);
                    shareIntent.setClipData(ClipData.newRawUri("", logUri));

                    try
                    {
                        // If no app can take the chooser, startActivity throws and the log tail is
                        // copied to the clipboard instead.
                        this.startActivity(Intent.createChooser(shareIntent, this.getString(R.string.share_bundle_intent_chooser_text)));
                    }
                    catch (Exception e)
                    {
                        // Copy the log text to the clipboard instead
                        try (FileInputStream fis = new FileInputStream(logFile))
                        {
                            // Only the last 200000 bytes reach the clipboard.
                            String logText = readLogTail(fis);

                            ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
                            // Without a clipboard service, nothing is copied and no dialog is
                            // shown.
                            if (clipboard != null)
                            {
                                clipboard.setPrimaryClip(ClipData.newPlainText("XBXPlay log file context", logText));

                                if (!this.isFinishing())
                                {
                                    this.lockOrientation();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                    builder.setTitle(this.getString(R.string.share_log_file_content_clipboard_dialog_header));
                                    builder.setMessage(this.getResources().getString(R.string.share_log_file_content_clipboard_dialog_body))
                                            .setCancelable(false)
                                            .setPositiveButton(this.getString(R.string.ok), new HomeDialogClickListener(this, 6));
                                    builder.create().show();
                                }
                            }
                        }
                    }
                }
                else
                {
                    // A missing directory and a missing file show the same toast. The previous
                    // status toast is cancelled so repeated taps do not stack.
                    if (this.statusToast != null)
                    {
                        this.statusToast.cancel();
                    }
                    this.statusToast = Toast.makeText(this, this.getString(R.string.share_log_file_not_found), Toast.LENGTH_SHORT);
                    this.statusToast.show();
                }
            }
            else
            {
                if (this.statusToast != null)
                {
                    this.statusToast.cancel();
                }
                this.statusToast = Toast.makeText(this, this.getString(R.string.share_log_file_not_found), Toast.LENGTH_SHORT);
                this.statusToast.show();
            }
        }
        catch (Exception e)
        {
            // Any other failure on this path, including during the clipboard fallback, ends here
            // with a separate toast that is not tracked in statusToast.
            Toast.makeText(this, R.string.share_log_file_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the waiting text view and the background image.
     */
    public final void hideStreamViews()
    {
        this.streamInfoTextView.setVisibility(View.GONE);
        this.findViewById(R.id.home_background_image_iv).setVisibility(View.GONE);
    }

    public final void handleInvalidCredentials()
    {
        this.hideStreamViews();
        this.showErrorDialog();
    }

    /**
     * Updates the header of the navigation drawer with the current user's alias and linked account.
     */
    public final void updateHeaderInfo()
    {
        XBoxLiveResult credentials = this.getSelectedLoginResult();
        if (credentials == null)
        {
            // No active user is selected, do not show user information
            return;
        }

        // Without a header view, nothing is updated.
        if (this.navigationView.getHeaderCount() <= 0)
        {
            return;
        }

        View headerView = this.navigationView.getHeaderView(0);
        if (headerView == null)
        {
            return;
        }

        try
        {
            // If the alias lookup throws, both lines stay as they were. A failure after the first
            // setText leaves that line updated.
            String selectedUser = DualSenseMappingConverter.getUserName(credentials.getXBoxSisuTokenResult());

            TextView xboxNamesTV = headerView.findViewById(R.id.nav_header_xbox_names_tv);
            TextView xboxRegTV = headerView.findViewById(R.id.nav_header_xbox_linked_tv);

            xboxNamesTV.setText(this.getString(R.string.home_nav_header_alias_text_alias) + ' ' + selectedUser);
            // The linked line shows the stored selected user id string.
            xboxRegTV.setText(this.getString(R.string.home_nav_header_alias_text_linked) + ' ' +this.preferenceManager.getSelectedXBoxLiveUser());
        }
        catch (Exception e)
        {
            // Do not break the operation, if one client info is empty
        }
    }

    /**
     * Shows a dialog about the given Xbox console type.
     */
    public final void showConsoleDialog(String consoleType)
    {
        try
        {
            if (!this.isFinishing())
            {
                this.lockOrientation();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // consoleType is the formatted headline, used as the argument of both the title
                // and the body format strings.
                builder.setTitle(this.getString(R.string.home_xbox_console_detection_header_dialog, consoleType));
                builder.setMessage(this.getResources().getString(R.string.home_xbox_console_detection_body_dialog, consoleType))
                        .setCancelable(false)
                        .setPositiveButton(this.getString(R.string.ok), new HomeDialogClickListener(this, 2));
                builder.create().show();
            }
        }
        catch (Exception ex)
        {
            // No need to do anything here
        }
    }

    /**
     * Shows the register state and hides all stream related views
     */
    public final void showRegisterPrompt()
    {
        this.streamSelectedButton.setVisibility(View.GONE);
        this.streamModeViewPager.setVisibility(View.GONE);

        // Add console button and image to the layout for a visual explanation
        this.registerConsoleButton.setVisibility(View.VISIBLE);
        this.noConsoleImageView.setVisibility(View.VISIBLE);

        if (this.navigationView.getHeaderCount() > 0)
        {
            View header = this.navigationView.getHeaderView(0);
            if (header != null)
            {
                View wifiView = header.findViewById(R.id.nav_header_wifi_settings_view);
                if (wifiView != null)
                {
                    wifiView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows a dialog that no console data is available.
     */
    public final void showNoConsoleDialog()
    {
        if (!this.isFinishing())
        {
            try
            {
                // The waiting views are hidden before the dialog. Unlike the other dialogs here,
                // orientation is not pinned.
                this.hideStreamViews();
                AlertDialog.Builder invalidLoginData = new AlertDialog.Builder(this);
                invalidLoginData.setTitle(R.string.no_sg_data);
                invalidLoginData.setCancelable(false)
                        .setPositiveButton(this.getString(R.string.ok), new HomeDialogClickListener(this, 7))
                        .setMessage(R.string.no_sg_error_body);
                invalidLoginData.create().show();
            }
            catch (Exception e)
            {
                // No need to do anything here
            }
        }
    }

    /**
     * Shows a dialog that the Xbox console was detected as offline.
     */
    public final void showErrorDialog()
    {
        // Check if activity is not finishing to prevent window leak
        if (this.isFinishing())
        {
            return;
        }

        try
        {
            AlertDialog.Builder genericErrorDialog = new AlertDialog.Builder(this);
            genericErrorDialog.setTitle(this.getString(R.string.home_xbox_offline_detected_dialog_header));
            genericErrorDialog.setMessage(this.getResources().getString(R.string.home_xbox_offline_detected_dialog_body));
            genericErrorDialog.setCancelable(false);

            genericErrorDialog
                    .setPositiveButton(this.getString(R.string.ok), new HomeDialogClickListener(this, 5))
                    .setNegativeButton(this.getString(R.string.dialog_toast_do_not_ask_again), new DialogDismissListener(5))
                    .setOnCancelListener(new HomeCancelListener(this, 1));
            genericErrorDialog.create().show();
        }
        catch (Exception ex)
        {
            // No need to do anything here
        }
    }

}
