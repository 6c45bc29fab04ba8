/*
 * Runs the TV home screen, first deciding in onCreate whether to render a throwaway GL surface
 * that records the GPU renderer name for the current build before the home layout is inflated by
 * initViews. The navigation drawer opens the settings, remote, mapping, registration, port
 * forwarding, about and help screens, and it can also share the app log or copy its newest part to
 * the clipboard. Request codes passed to startActivityForResult are ActivityResult ordinals, and
 * onActivityResult maps them back through a cached values array. Static flags outlive a single
 * activity instance so that startup dialogs, the layout pass work and background work run once
 * until the activity finishes, when onDestroy resets them. Token refresh and background work run
 * on their own threads and report back through callback objects.
 */
package com.bellarex.xbxplay.tv;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.rendering.DecoderChecker;
import com.bellarex.xboxremoteplay.web.api.data.XBoxServerHomeResult;
import com.bellarex.xboxremoteplay.web.oauth.OAuthManager;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLiveResult;
import com.bellarex.xbxplay.BooleanResultTask;
import com.bellarex.xbxplay.HelpActivity;
import com.bellarex.xbxplay.IntroductionGuideActivity;
import com.bellarex.xbxplay.MappingActivity;
import com.bellarex.xbxplay.OAuthErrorForwarder;
import com.bellarex.xbxplay.R;
import com.bellarex.xbxplay.ReviewCompleteListener;
import com.bellarex.xbxplay.ResultCallback;
import com.bellarex.xbxplay.WebRtcRemotePlayActivity;
import com.bellarex.xbxplay.enumeration.ActivityResult;
import com.bellarex.xbxplay.enumeration.IntentMsg;
import com.bellarex.xbxplay.infrastucture.AppManager;
import com.bellarex.xbxplay.preference.PreferenceManager;
import com.bellarex.xbxplay.tv.fragment.TvProfileFragment;
import com.bellarex.xbxplay.tv.fragment.TvRemoteFragment;

import warning.ConsoleWarningType;
import net.evdelix.client.ByteUtil;
import app.listeners.DialogDismissListener;
import app.logging.Logger;
import app.tasks.BackgroundTask;
import app.tv.listeners.DialogCancelClickListener;
import app.tv.listeners.HomeCancelListener;
import app.tv.listeners.HomeDialogClickListener;
import app.tv.listeners.HomeLogExportListener;
import app.tv.listeners.HomeResultCallback;
import app.tv.listeners.HomeViewClickListener;
import app.tv.listeners.HomeWarningRunnable;
import app.dispatch.ActivityBase;
import converter.DualSenseMappingConverter;
import app.xbox.tasks.XboxHomeClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TvHomeActivity extends ActivityBase implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Drawer and main widgets below stay null until initViews has run, which can be delayed by the
     * GL renderer query in onCreate.
     */
    public NavigationView navigationView;
    public CoordinatorLayout coordinatorLayout;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    public Button playButton;
    public Button registerButton;
    public OAuthManager oAuthClient;
    public XboxHomeClient xboxServiceManager;
    public PreferenceManager preferenceManager;
    public AppManager appManager;
    public ImageButton menuButton;
    /**
     * Delay in milliseconds before HomeWarningRunnable runs after a failed remote play session
     * returns.
     */
    private static final int AFTER_ACTIVITY_DELAY = 5000;
    /**
     * Byte budget for readLogTail, compared against summed UTF-8 line lengths, so 200000 keeps
     * roughly the newest 200 kB of log text.
     */
    private static final int LOG_TEXT_MB_LIMIT = 200000;
    /**
     * These statics survive activity recreation inside the same process, for example a rotation,
     * and are reset in onDestroy only when the activity is finishing.
     */
    public static boolean firstRun = true;
    public static boolean layoutHandled;
    public static boolean backgroundWorkStarted;
    /**
     * A value other than NONE makes the next non-first initViews show a console dialog and clear
     * it back to NONE, and makes onDestroy release the orientation lock.
     */
    public static ConsoleWarningType lastXboxType = ConsoleWarningType.NONE;
    public TextView loadingText;
    public TextView errorText;
    /**
     * Tracked so onBackPressed closes the drawer instead of leaving the activity; closeDrawer
     * clears it.
     */
    public boolean drawerOpen = false;
    /**
     * Cached ActivityResult.values(), indexed by request code in onActivityResult because every
     * request code here is an ordinal.
     */
    public ActivityResult[] activityResults;
    /**
     * Last toast shown by the log menu, kept so a new one cancels the old one instead of queueing
     * behind it.
     */
    public Toast toast;

    /**
     * Pins the screen to the sensor variant of its current orientation, so the device can flip 180
     * degrees but cannot switch between landscape and portrait while a dialog is open; any
     * orientation other than landscape, including undefined, is treated as portrait.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public final void lockOrientation()
    {
        int currentOrientation = getResources().getConfiguration().orientation;

        if( currentOrientation == Configuration.ORIENTATION_LANDSCAPE )
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The three managers come from getInstance calls and must be set before initViews or
        // onCreateOptionsMenu read them.
        oAuthClient = OAuthManager.getInstance();
        xboxServiceManager = XboxHomeClient.getInstance();
        preferenceManager = PreferenceManager.getInstance(getApplicationContext());

        // The cached renderer name is reused only while the stored build fingerprint still
        // matches, so a system update or an empty stored name triggers a new query.
        if( !preferenceManager.glRendererPreferenceModel.getBuildInfo().equals(Build.FINGERPRINT)
                || preferenceManager.glRendererPreferenceModel.getGlRendererInfo().isEmpty()
        )
        {
            //Query the GL renderer once per build before showing the home layout
            var glSurfaceView = new GLSurfaceView(this);
            var backgroundDrawable = AppCompatResources.getDrawable(this, R.drawable.background);
            glSurfaceView.setBackground(backgroundDrawable);

            // onSurfaceCreated runs on the GL thread, which is the only place a GL context exists
            // to read GL_RENDERER; the other two callbacks have nothing to do.
            glSurfaceView.setRenderer(new GLSurfaceView.Renderer()
            {
                @Override
                public void onSurfaceCreated(GL10 gl, EGLConfig config)
                {
                    var glRendererInfo = gl.glGetString(GL10.GL_RENDERER);
                    // Renderer and fingerprint are saved together so the check in onCreate skips
                    // this path on the next launch of the same build.
                    preferenceManager.glRendererPreferenceModel.setGlRendererInfo(glRendererInfo);
                    preferenceManager.glRendererPreferenceModel.setBuildInfo(Build.FINGERPRINT);
                    preferenceManager.saveGLRendererPreferenceModel();
                    // initViews calls setContentView and touches views, so it is posted back to
                    // the UI thread; it replaces the GL surface, which ends this renderer.
                    runOnUiThread(() -> initViews());
                }

                @Override
                public void onSurfaceChanged(GL10 gl, int width, int height)
                {
                }

                @Override
                public void onDrawFrame(GL10 gl)
                {
                }
            });

            // The GL surface with the background drawable is shown only until initViews swaps in
            // the home layout.
            setContentView(glSurfaceView);
        }
        else
        {
            initViews();
        }
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // drawerToggle is still null here when onCreate took the GL path, because initViews has
        // not run yet.
        if( drawerToggle != null )
        {
            try
            {
                drawerToggle.syncState();
            }
            catch( Exception e )
            {
                //Do nothing
            }

        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        // The logged-in menu is inflated only for a registered console and when ByteUtil.isWsl()
        // is false; otherwise the menu stays empty but true keeps it displayed, and
        // invalidateOptionsMenu after registration reruns this check.
        if( preferenceManager.isXBoxConsoleRegistered() && !ByteUtil.isWsl() )
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_tv_logged_in, menu);
        }

        return true;
    }

    @Override
    public final void onDestroy()
    {
        // NONE is the reference value for "no pending console warning" and the value lastXboxType
        // is reset to.
        final ConsoleWarningType backupXboxType = ConsoleWarningType.NONE;

        try
        {
            // appManager is null when initViews never ran, so this cleanup is skipped in that
            // case; any exception thrown while tearing down is swallowed so super.onDestroy still
            // runs.
            if( appManager != null && appManager.remotePlayStatus != null )
            {
                DecoderChecker decoderChecker = appManager.remotePlayStatus.decoderChecker;
                DialogFragment dialogFragment = decoderChecker.y;

                if( dialogFragment != null )
                {
                    dialogFragment.dismissAllowingStateLoss();
                }

                decoderChecker.y = null;
                decoderChecker.a();
                decoderChecker.a = null;
            }
        }
        catch( Exception e )
        {
            //Do nothing
        }

        try
        {
            // A console warning still pending means an orientation lock may be held for its
            // dialog, so the lock is released before the activity goes away.
            if( !backupXboxType.equals(lastXboxType) )
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
        catch( Exception e )
        {
            //Do nothing
        }

        // When the activity is only being recreated, for example on rotation, the flags keep their
        // values so startup work is not repeated.
        if( this.isFinishing() )
        {
            //In case we are leaving the application reset for future runs
            firstRun = true;
            layoutHandled = false;
            backgroundWorkStarted = false;
            lastXboxType = backupXboxType;
        }

        super.onDestroy();
    }

    /**
     * Each branch closes the drawer first; screens opened for a result pass the ActivityResult
     * ordinal so onActivityResult can identify them. Returning true for every id marks the item as
     * handled.
     */
    @Override
    public final boolean onNavigationItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        Intent intent;

        if( id == R.id.menu_profile )
        {
            closeDrawer();
            intent = new Intent(this, TvProfileSettingsActivity.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, TvProfileFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivityForResult(intent, ActivityResult.PROFILE_SETTINGS_ACTIVITY.ordinal());
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_movement_room);
        }
        else if( id == R.id.menu_xbox_remote )
        {
            closeDrawer();
            intent = new Intent(this, TvProfileSettingsActivity.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, TvRemoteFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_movement_room);
        }
        else if( id == R.id.menu_mapping )
        {
            closeDrawer();
            intent = new Intent(this, MappingActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_movement_room);
        }
        else if( id == R.id.menu_reregister )
        {
            closeDrawer();
            intent = new Intent(this, TvRegisterActivity.class);
            startActivityForResult(intent, ActivityResult.REGISTER_ACTIVITY.ordinal());
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_movement_room);
        }
        else if( id == R.id.menu_port_forwarding )
        {
            closeDrawer();
            intent = new Intent(this, TvPortForwardingActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_movement_room);
        }
        else if( id == R.id.menu_save_log )
        {
            closeDrawer();

            try
            {
                // The log path is the fixed file xbxplay_logs/xbxplay_log.txt under the app files
                // directory; a missing folder or missing file both give the same missing-log
                // toast.
                var logFilesDir = new File(getFilesDir(), "xbxplay_logs");
                if( !logFilesDir.exists() )
                {
                    if( toast != null )
                    {
                        toast.cancel();
                    }

                    toast = Toast.makeText(this, getString(R.string.toast_logfile_missing), Toast.LENGTH_SHORT);
                    toast.show();
                }
                else
                {
                    var logFile = new File(logFilesDir, "xbxplay_log.txt");

                    if( !logFile.exists() )
                    {
                        if( toast != null )
                        {
                            toast.cancel();
                        }

                        toast = Toast.makeText(this, getString(R.string.toast_logfile_missing), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    else
                    {
                        // getUriForFile throws if the file is outside the paths the provider is
                        // configured for, which lands in the outer catch and its toast.
                        var contentUri = FileProvider.getUriForFile(this, "com.bellarex.xbxplay.fileprovider", logFile);

                        var shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                        // Putting the URI into ClipData as well as EXTRA_STREAM lets the read
                        // permission grant travel through the chooser to the chosen app.
                        shareIntent.setClipData(ClipData.newRawUri("", contentUri));

                        try
                        {
                            // When no chooser can be started, the fallback below copies the newest
                            // log text to the clipboard instead, the same steps copyLogToClipboard
                            // takes plus an orientation lock.
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.send_logfile_text)));
                        }
                        catch( Exception e )
                        {
                            //If the file cannot be shared, copy the file content to the clipboard instead
                            try(FileInputStream inputStream = new FileInputStream(logFile))
                            {
                                var logContent = readLogTail(inputStream);

                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                if( clipboard != null )
                                {
                                    ClipData clip = ClipData.newPlainText("XBXPlay log file context", logContent);
                                    clipboard.setPrimaryClip(clip);

                                    if( !isFinishing() )
                                    {
                                        lockOrientation();
                                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

                                        dialogBuilder.setTitle(getString(R.string.dialog_logfile_clipboard_title));
                                        dialogBuilder.setMessage(getResources().getString(R.string.dialog_logfile_clipboard_content))
                                                .setCancelable(false)
                                                .setPositiveButton(getString(R.string.ok_text), new HomeDialogClickListener(this, 0));

                                        dialogBuilder.create().show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch( Exception e )
            {
                // Any failure in the log branch, including reading the file for the clipboard
                // fallback, ends with this toast.
                Toast.makeText(this, R.string.toast_save_logfile_issue, Toast.LENGTH_SHORT)
                        .show();
            }
        }
        else if( id == R.id.menu_about )
        {
            closeDrawer();
            intent = new Intent(this, TvAboutActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_movement_room);
        }
        else if( id == R.id.menu_help )
        {
            closeDrawer();
            startActivity(new Intent(this, HelpActivity.class));
        }
        else if( id == R.id.menu_exit )
        {
            // Exit only closes the drawer here; no activity is finished by this branch.
            closeDrawer();
        }

        return true;
    }

    /**
     * Restores TV focus handling after the drawer closes: the play button becomes focusable again
     * and focus returns to the menu button for D-pad navigation. Requires initViews to have set
     * the drawer and both buttons.
     */
    public final void closeDrawer()
    {
        drawerOpen = false;
        drawerLayout.closeDrawers();
        playButton.setFocusable(true);
        menuButton.requestFocus();
    }

    /**
     * Returns null when no user is selected, that is when the stored id is empty; callers treat
     * null as "no signed-in user" and skip header updates or token refresh.
     */
    public final XBoxLiveResult getSelectedUserCredentials()
    {
        String xboxLiveId = preferenceManager.getSelectedXBoxLiveUser();

        if( !xboxLiveId.isEmpty() )
        {
            return preferenceManager.getXBoxLiveCredentialsForUserId(xboxLiveId);
        }
        else
        {
            return null;
        }
    }

    /**
     * Builds the home screen and wires its listeners; it runs once per activity instance, either
     * directly from onCreate or from the GL thread via runOnUiThread. The order matters: views
     * must be found before updateConsoleViews and updateHeaderUserInfo use navigationView, and
     * firstRun is cleared only at the end because the review prompt and console dialog both test
     * it.
     */
    public final void initViews()
    {
        setContentView(R.layout.activity_tv_home);
        activityResults = ActivityResult.values();

        Toolbar toolbar = findViewById(R.id.tvHomeToolbar);
        setSupportActionBar(toolbar);

        if( firstRun )
        {
            // Both counters must have reached 5, and showStartupDialogs caps the opening counter
            // at 5, so this prompt appears only once that cap is reached and the review has not
            // been marked shown.
            int openingCounter = preferenceManager.applicationInfoModel.getOpenedCounter();
            int streamCounter = preferenceManager.applicationInfoModel.getStreamingCounter();

            if( openingCounter >= 5 && streamCounter >= 5 && !preferenceManager.applicationInfoModel.showedInAppReview() )
            {
                //Request the in-app review flow
                Context appContext = getApplicationContext();

                // Falls back to the activity as context if the application context is unavailable.
                if( appContext == null )
                {
                    appContext = this;
                }

                ReviewManager reviewManager = ReviewManagerFactory.create(appContext);

                // The review flow request is asynchronous; ReviewCompleteListener receives the
                // completed request together with the manager.
                reviewManager.requestReviewFlow().addOnCompleteListener(new ReviewCompleteListener(this, reviewManager, 1));
            }
        }

        coordinatorLayout = findViewById(R.id.tvHomeLayout);
        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle is created here, which is why onPostCreate can find it null when onCreate
        // deferred initViews.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        playButton = findViewById(R.id.playButton);
        registerButton = findViewById(R.id.registerButton);
        loadingText = findViewById(R.id.loadingText);
        errorText = findViewById(R.id.errorText);

        //register listeners
        playButton.setOnClickListener(playClickListener);
        registerButton.setOnClickListener(registerClickListener);
        drawerLayout.addDrawerListener(drawerToggle);

        final ActionBar supportActionBar = getSupportActionBar();

        if( supportActionBar != null )
        {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        navigationView = findViewById(R.id.nav_view);

        if( navigationView != null )
        {
            try
            {
                //Set the action view of every menu item
                for( int i = 0; i < navigationView.getMenu().size(); ++i )
                {
                    navigationView.getMenu().getItem(i).setActionView(R.layout.drawer_menu_action_item);
                }
            }
            catch( Exception e )
            {
                //Do nothing
            }
            navigationView.setNavigationItemSelectedListener(this);
        }

        updateConsoleViews();
        updateHeaderUserInfo();
        // The layout listener waits for the first layout pass before showing dialogs, so they open
        // over a measured screen.
        coordinatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        appManager = new AppManager(this);
        // The AppManager created here is the one onDestroy later uses for decoder cleanup.
        appManager.verifyRemotePlay();

        // The pending console warning is handled only on a later initViews in the same process,
        // never on the first run; each warning type maps to one console name, and the combined
        // type joins two names with "/ ".
        if( !firstRun )
        {
            final var backupXboxType = ConsoleWarningType.NONE;

            if( !backupXboxType.equals(lastXboxType) )
            {
                if( ConsoleWarningType.XBOX_SERIES_XBOX_ONE.equals(lastXboxType) )
                {
                    showConsoleDialog(getResources().getString(R.string.series_console_name).concat("/ ").concat(getResources().getString(R.string.xboxone_console_name)));
                }
                else if( ConsoleWarningType.XBOX_SERIES.equals(lastXboxType) )
                {
                    showConsoleDialog(getResources().getString(R.string.series_console_name));
                }
                else if( ConsoleWarningType.XBOX_ONE.equals(lastXboxType) )
                {
                    showConsoleDialog(getResources().getString(R.string.xboxone_console_name));
                }

                // Cleared after one dialog so the same warning is not shown again on the next
                // recreation.
                lastXboxType = backupXboxType;
            }
        }

        menuButton = findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new HomeViewClickListener(this, 0));

        firstRun = false;
    }

    /**
     * A registered console shows the play button and the login state block in the first drawer
     * header; otherwise the register button takes its place via showRegisterButton.
     */
    public final void updateConsoleViews()
    {
        if( preferenceManager.isXBoxConsoleRegistered() )
        {
            registerButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);

            if( navigationView.getHeaderCount() > 0 )
            {
                View headerView = navigationView.getHeaderView(0);

                if( headerView != null )
                {
                    View findView = headerView.findViewById(R.id.loginStateLayout);

                    if( findView != null )
                    {
                        findView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        else
        {
            showRegisterButton();
        }
    }

    /**
     * Hides the play button and the login title and subtitle in the first drawer header; each
     * lookup is null-checked so a header without those views is left alone.
     */
    public final void showRegisterButton()
    {
        playButton.setVisibility(View.GONE);
        registerButton.setVisibility(View.VISIBLE);

        if( navigationView.getHeaderCount() > 0 )
        {
            View headerView = navigationView.getHeaderView(0);
            if( headerView != null )
            {
                View findView = headerView.findViewById(R.id.stateLoginTitle);
                if( findView != null )
                {
                    findView.setVisibility(View.GONE);
                }

                findView = headerView.findViewById(R.id.stateLoginSubTitle);
                if( findView != null )
                {
                    findView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fills the drawer header with the gamertag, taken from the sisu token by
     * DualSenseMappingConverter.getUserName, and the selected user id. It returns early with no
     * user or no header, and any exception leaves the header text unchanged.
     */
    public final void updateHeaderUserInfo()
    {
        var userCredentials = getSelectedUserCredentials();

        if( userCredentials == null )
        {
            return;
        }

        if( navigationView.getHeaderCount() <= 0 )
        {
            return;
        }

        View headerView = navigationView.getHeaderView(0);

        if( headerView == null )
        {
            return;
        }

        try
        {
            String gamertag = DualSenseMappingConverter.getUserName(userCredentials.getXBoxSisuTokenResult());
            TextView stateLoginTitleText = headerView.findViewById(R.id.stateLoginTitle);
            TextView stateLoginSubTitleText = headerView.findViewById(R.id.stateLoginSubTitle);
            stateLoginTitleText.setText(getString(R.string.connected_login) + " " + gamertag);
            stateLoginSubTitleText.setText(getString(R.string.selected_login) + " " + preferenceManager.getSelectedXBoxLiveUser());
        }
        catch( Exception e )
        {
            //Ignore errors
        }
    }

    /**
     * Runs once per attached layout because it removes itself first; the static layoutHandled flag
     * also keeps the dialogs, token refresh and long-click setup from repeating after recreation.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public final void onGlobalLayout()
        {
            final TvHomeActivity parentActivity = TvHomeActivity.this;
            parentActivity.coordinatorLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            if( !layoutHandled )
            {
                layoutHandled = true;

                // SDK 30 is Android 11; on it, until the warning is marked shown, the warning
                // dialog replaces the normal startup dialogs on this pass.
                if( Build.VERSION.SDK_INT == 30 && !parentActivity.preferenceManager.applicationInfoModel.showedAndroid11Warning() )
                {
                    //Show the Android 11 warning dialog
                    if( !parentActivity.isFinishing() )
                    {
                        try
                        {
                            var textview = new TextView(parentActivity);
                            var s = new SpannableString(parentActivity.getText(R.string.download_microsoft_warning));
                            // Linkify turns web addresses in the warning text into spans, which
                            // only respond to taps once a LinkMovementMethod is set.
                            Linkify.addLinks(s, Linkify.WEB_URLS);
                            textview.setText(s);
                            textview.setMovementMethod(LinkMovementMethod.getInstance());

                            parentActivity.lockOrientation();
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(parentActivity);

                            dialogBuilder.setTitle(parentActivity.getString(R.string.dialog_microsoft_warning_title));
                            dialogBuilder.setCancelable(false)
                                    .setPositiveButton(parentActivity.getString(R.string.download), new HomeDialogClickListener(parentActivity, 3))
                                    .setNegativeButton(parentActivity.getString(R.string.ok_text), new HomeDialogClickListener(parentActivity, 4))
                                    .setOnCancelListener(new HomeCancelListener(parentActivity, 0))
                                    .setMessage(s);

                            // The dialog's message view exists only after show(), so its movement
                            // method is set afterwards to make the linkified text clickable.
                            AlertDialog alert = dialogBuilder.create();
                            alert.show();
                            ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                        }
                        catch( Exception e )
                        {
                            //Do nothing
                        }
                    }
                }
                else
                {
                    //Do the startup dialogs normally if no dialog has been shown
                    parentActivity.showStartupDialogs();
                }

                // Passing null means no caller waits on the result; the refresh still runs when
                // the stored token is old enough.
                parentActivity.refreshTokenIfNeeded(null);

                try
                {
                    // Reaches into the NavigationView's internal child views and takes the child
                    // at a fixed index to attach a HomeLogExportListener on long click; if the
                    // hierarchy differs, the cast or null access throws and is ignored.
                    var navigationMenu = parentActivity.navigationView.getChildAt(0);
                    var navigationMenuList = (ViewGroup) navigationMenu;
                    var navigationList = (ViewGroup) navigationMenuList.getChildAt(9);
                    navigationList.setOnLongClickListener(new HomeLogExportListener(parentActivity));
                }
                catch( Exception e )
                {
                    //Do nothing
                }
            }
        }
    };

    /**
     * One log line with its trailing newline and its UTF-8 byte count, computed once so the
     * trimming loop in readLogTail does not re-encode lines.
     */
    public static final class LogEntry
    {
        public final String text;
        public final int byteLength;

        public LogEntry(String logText, int logByteLength)
        {
            text = logText;
            byteLength = logByteLength;
        }
    }

    public final HomeViewClickListener registerClickListener = new HomeViewClickListener(this, 1);
    public final HomeViewClickListener playClickListener = new HomeViewClickListener(this, 2);

    /**
     * On the very first opening the flag is cleared and the introduction opens for a result, and
     * background work starts when it returns. Later openings step the counter: 0 becomes 1 and
     * starts work, 1 becomes 2 and shows a dialog then returns without starting work, 2 to 4 step
     * up, and 5 stays at 5.
     */
    public final void showStartupDialogs()
    {
        if( preferenceManager.applicationInfoModel.getWasOpenedForTheFirstTime() )
        {
            preferenceManager.disableOpenedForTheFirstTime();
            Intent intent = new Intent(this, IntroductionGuideActivity.class);
            startActivityForResult(intent, ActivityResult.INTRODUCTION.ordinal());
            overridePendingTransition(R.anim.slide_in_up, R.anim.no_movement_room);
        }
        else
        {
            int openedCounter = preferenceManager.applicationInfoModel.getOpenedCounter();

            if( openedCounter < 2 )
            {
                openedCounter = openedCounter + 1;
                preferenceManager.setOpeningCounter(openedCounter);

                if( openedCounter == 2 )
                {
                    if( !isFinishing() )
                    {
                        try
                        {
                            lockOrientation();
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

                            dialogBuilder.setTitle(getString(R.string.msg_connect_discord_title));
                            dialogBuilder.setMessage(getResources().getString(R.string.msg_connect_discord_desc))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.connect_text), new HomeDialogClickListener(this, 1))
                                    .setNegativeButton(getString(R.string.no_text), new HomeDialogClickListener(this, 2));

                            AlertDialog alert = dialogBuilder.create();
                            alert.show();
                        }
                        catch( Exception e )
                        {
                            //Do nothing
                        }
                    }

                    // Returning here skips startBackgroundWork for the launch that shows this
                    // dialog.
                    return;
                }
            }
            else if( openedCounter < 5 )
            {
                ++openedCounter;
                preferenceManager.setOpeningCounter(openedCounter);
            }

            startBackgroundWork();
        }
    }

    /**
     * Returns the newest lines of the log that fit under LOG_TEXT_MB_LIMIT, in file order,
     * preceded by a marker line if older lines were dropped. An empty file yields "", and a read
     * failure yields a message with the exception instead of throwing.
     */
    public static String readLogTail(FileInputStream inputStream)
    {
        String result = "";

        try(BufferedReader logReader = new BufferedReader(new InputStreamReader(inputStream)))
        {
            String tmpLine;
            var byteLength = 0;

            var logLines = new ArrayList<LogEntry>(5000);

            while( (tmpLine = logReader.readLine()) != null )
            {
                tmpLine = tmpLine + "\n";
                var logEntry = new LogEntry(tmpLine, tmpLine.getBytes(StandardCharsets.UTF_8).length);
                logLines.add(logEntry);
            }

            var returnLines = new ArrayList<String>(2000);
            // Reversed so the loop walks from the newest line backwards and the budget is spent on
            // recent entries.
            Collections.reverse(logLines);

            //Keep only the newest entries up to the byte limit
            for( var logEntry : logLines )
            {
                byteLength += logEntry.byteLength;

                // The line that pushes the total to or over the limit is dropped. Example with a
                // 200000 budget, walking newest first: lines of 150000 and 60000 bytes give
                // 150000, kept, then 210000, so the marker is added and the 60000-byte line is
                // left out.
                if( byteLength >= LOG_TEXT_MB_LIMIT )
                {
                    returnLines.add("----- log entries were shortened -----\n");
                    break;
                }

                returnLines.add(logEntry.text);
            }

            logLines.clear();
            var logBuilder = new StringBuilder();
            // Reversing again restores oldest-to-newest order, which places the shortening marker
            // at the top of the result.
            Collections.reverse(returnLines);

            for( var returnLine : returnLines )
            {
                logBuilder.append(returnLine);
            }

            result = logBuilder.toString();
        }
        catch( Exception e )
        {
            result = "Log text could not be queried. Exception was " + e.toString();
        }

        return result;
    }

    /**
     * Refreshes the selected user's OAuth token on a new thread when it is 30 or more minutes old.
     * With no user, or with a fresh token, it only posts a BooleanResultTask for the callback to
     * the main looper, using a different code for each case; a null callback gets nothing posted.
     */
    public final void refreshTokenIfNeeded(app.util.ResultCallback callback)
    {
        var userCredentials = getSelectedUserCredentials();

        if( userCredentials == null )
        {
            if( callback != null )
            {
                new Handler(Looper.getMainLooper())
                        .post(new BooleanResultTask(callback, 4));
            }

            return;
        }

        var oAuthTokenResult = userCredentials.getOAuthTokenResult();

        var currentTime = System.currentTimeMillis();
        var timeStamp = oAuthTokenResult.getTimestamp();
        var ms = currentTime - timeStamp;
        // Elapsed time in whole minutes, truncated toward zero. For example, 29 min 59 s gives 29
        // and no refresh, while 30 min gives a refresh. A negative value, meaning a stored
        // timestamp later than the current System.currentTimeMillis, also forces a refresh.
        var ns = TimeUnit.MINUTES.convert(ms, TimeUnit.MILLISECONDS);

        if( ns >= 30 || ns < 0 )
        {
            // The refresh runs on a plain new thread; ResultCallback receives the outcome with
            // this activity and the caller's callback, and OAuthErrorForwarder passes errors on to
            // the same callback.
            String refreshToken = oAuthTokenResult.getRefreshToken();
            var resultCallback = new ResultCallback(this, callback, 6);
            var errorForwarder = new OAuthErrorForwarder(callback, 1);
            new Thread(new BackgroundTask(oAuthClient, errorForwarder, refreshToken, resultCallback, 3)).start();
        }
        else
        {
            if( callback != null )
            {
                new Handler(Looper.getMainLooper())
                        .post(new BooleanResultTask(callback, 5));
            }
        }
    }

    /**
     * The static guard keeps HomeWarningRunnable from starting twice in one process until
     * onDestroy resets it on finish; the daemon flag keeps the thread from holding the VM open at
     * exit.
     */
    public final void startBackgroundWork()
    {
        if( !backgroundWorkStarted )
        {
            backgroundWorkStarted = true;
            var t = new Thread(new HomeWarningRunnable(this, 1));
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Fallback for shareLogFile: copies the trimmed log tail to the clipboard and explains that in
     * a dialog. Nothing is shown if the clipboard service is missing or the activity is finishing,
     * and a read failure ends in a toast.
     */
    public final void copyLogToClipboard(File f)
    {
        try(FileInputStream inputStream = new FileInputStream(f))
        {
            var logContent = readLogTail(inputStream);

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if( clipboard != null )
            {
                ClipData clip = ClipData.newPlainText("XBXPlay log file context", logContent);
                clipboard.setPrimaryClip(clip);

                if( isFinishing() )
                {
                    return;
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

                dialogBuilder.setTitle(getString(R.string.dialog_logfile_clipboard_title));
                dialogBuilder.setMessage(getResources().getString(R.string.dialog_logfile_clipboard_content))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok_text), new DialogDismissListener(29));

                AlertDialog alert = dialogBuilder.create();
                alert.show();
            }
        }
        catch( Exception e )
        {
            Toast.makeText(this, R.string.toast_save_logfile_issue, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Shows the console identification error with consoleName formatted into both title and
     * message; the orientation is locked first so the dialog is not lost to a rotation, and any
     * failure to show is ignored.
     */
    public final void showConsoleDialog(String consoleName)
    {
        try
        {
            if( !isFinishing() )
            {
                lockOrientation();
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

                dialogBuilder.setTitle(getString(R.string.dialog_error_consoleid_title, consoleName));
                dialogBuilder.setMessage(getResources().getString(R.string.dialog_error_consoleid_desc, consoleName))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok_text), new HomeDialogClickListener(this, 5));

                AlertDialog alert = dialogBuilder.create();
                alert.show();
            }
        }
        catch( Exception e )
        {
            //do nothing
        }
    }

    /**
     * Starts the remote play activity for a console. A null result, play path or server id each
     * abort with a log line, a toast, released orientation and hidden status views, while gsToken
     * and basePlayPath are passed through unchecked.
     */
    public final void launchRemotePlay(String gsToken, String basePlayPath, XBoxServerHomeResult.Result serverHomeResult)
    {
        if( serverHomeResult == null )
        {
            Logger.error("[HomeActivity]: No XBox home result!");
            Toast.makeText(this, getString(R.string.start_remote_play_issue_toast), Toast.LENGTH_LONG).show();
            //restore the auto rotation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            //Case of an error a connection could not be established
            hideStatusViews();
            return;
        }

        var playPath = serverHomeResult.getPlayPath();

        if( playPath == null )
        {
            Logger.error("[HomeActivity]: No XBox home play path!");
            Toast.makeText(this, getString(R.string.start_remote_play_issue_toast), Toast.LENGTH_LONG).show();
            //restore the auto rotation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            //Case of an error a connection could not be established
            hideStatusViews();
            return;
        }

        var serverId = serverHomeResult.getServerId();

        if( serverId == null )
        {
            Logger.error("[HomeActivity]: No XBox home server id!");
            Toast.makeText(this, getString(R.string.start_remote_play_issue_toast), Toast.LENGTH_LONG).show();
            //restore the auto rotation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            //Case of an error a connection could not be established
            hideStatusViews();
            return;
        }

        //restore the auto rotation
        hideStatusViews();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        Intent intent = new Intent(this, WebRtcRemotePlayActivity.class);
        // Extras are keyed by IntentMsg names; IS_TV_DEVICE tells the receiving activity it was
        // started from the TV home screen.
        intent.putExtra(IntentMsg.IS_TV_DEVICE.toString(), true);
        intent.putExtra(IntentMsg.XBOX_GS_TOKEN.toString(), gsToken);
        intent.putExtra(IntentMsg.XBOX_BASE_URI.toString(), basePlayPath);
        intent.putExtra(IntentMsg.XBOX_PLAY_PATH.toString(), playPath);
        intent.putExtra(IntentMsg.XBOX_SERVER_ID.toString(), serverId);
        // REMOTE_ACTIVITY as the request code routes the session's outcome to the first branch of
        // onActivityResult.
        startActivityForResult(intent, ActivityResult.REMOTE_ACTIVITY.ordinal());
    }

    /**
     * A non-cancelable confirmation with separate listeners for OK, cancel and back-cancel;
     * nothing is shown while finishing and show failures are ignored.
     */
    public final void showConfirmDialog()
    {
        if( this.isFinishing() )
        {
            return;
        }

        try
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            dialogBuilder.setTitle(getString(R.string.needs_confirmation_title));
            dialogBuilder.setMessage(getResources().getString(R.string.needs_confirmation_desc));
            dialogBuilder.setCancelable(false);

            dialogBuilder.setPositiveButton(getString(R.string.ok_text), new HomeDialogClickListener(this, 6))
                    .setNegativeButton(getString(R.string.cancel_text), new DialogCancelClickListener(0))
                    .setOnCancelListener(new HomeCancelListener(this, 1));

            AlertDialog alert = dialogBuilder.create();
            alert.show();
        }
        catch( Exception e )
        {
            //Do nothing
        }
    }

    /**
     * Clears the loading state before asking for confirmation, so the status views are not left
     * visible behind the dialog.
     */
    public final void onLoginResultMissing()
    {
        hideStatusViews();
        showConfirmDialog();
    }

    /**
     * Sends the log file through a share chooser using a FileProvider URI with a read grant; if no
     * chooser can start, it falls back to copyLogToClipboard, and a URI failure ends in a toast.
     */
    public final void shareLogFile(File logFile)
    {
        try
        {
            var contentUri = FileProvider.getUriForFile(this, "com.bellarex.xbxplay.fileprovider", logFile);

            var shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.setClipData(ClipData.newRawUri("", contentUri));

            try
            {
                startActivity(Intent.createChooser(shareIntent, getString(R.string.send_logfile_text)));
            }
            catch( Exception e )
            {
                copyLogToClipboard(logFile);
            }
        }
        catch( Exception e )
        {
            Toast.makeText(this, R.string.toast_save_logfile_issue, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Hides the loading text and the on-screen info block; errorText keeps its visibility.
     */
    public final void hideStatusViews()
    {
        loadingText.setVisibility(View.GONE);
        findViewById(R.id.onScreenInfoLayout).setVisibility(View.GONE);
    }

    /**
     * Clears the status views and shows a non-cancelable generic error dialog unless the activity
     * is finishing.
     */
    public final void showErrorDialog()
    {
        if( isFinishing() )
        {
            return;
        }

        try
        {
            hideStatusViews();
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            dialogBuilder.setTitle(R.string.dialog_error_title);
            dialogBuilder.setCancelable(false)
                    .setPositiveButton(getString(R.string.ok_text), new HomeDialogClickListener(this, 7))
                    .setMessage(R.string.dialog_error_desc);

            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        }
        catch( Exception e )
        {
            //Do nothing
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results arriving while finishing are dropped, since dialogs or views can no longer be
        // shown safely.
        if( this.isFinishing() )
        {
            return;
        }

        // requestCode is expected to be an ActivityResult ordinal, as every startActivityForResult
        // call here passes one.
        final var requestResult = activityResults[requestCode];

        if( requestResult == ActivityResult.REMOTE_ACTIVITY )
        {
            //OK -1 means success all other values mean some kind of issue
            if( resultCode != RESULT_OK )
            {
                lockOrientation();
                //Case of an error a connection could not be established
                errorText.setVisibility(View.VISIBLE);
                findViewById(R.id.onScreenInfoLayout).setVisibility(View.VISIBLE);
                var handler = new Handler();
                handler.postDelayed(new HomeWarningRunnable(this, 0), AFTER_ACTIVITY_DELAY);
            }
            else
            {
                if( data != null )
                {
                    if( data.getExtras() != null )
                    {
                        // getInt returns 0 for a missing key, which matches neither checked value,
                        // so no toast appears.
                        var resultCodeExtra = data.getExtras().getInt(IntentMsg.REMOTE_ACTIVITY_RESULT_CODE.toString());

                        if( resultCodeExtra == 99 )
                        {
                            Toast.makeText(this, getResources().getString(R.string.major_version_mismatch), Toast.LENGTH_SHORT).show();
                        }
                        else if( resultCodeExtra == 144 )
                        {
                            Toast.makeText(this, getResources().getString(R.string.remote_play_disabled), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            // Sessions can be long, so the token age is checked again whether the session
            // succeeded or not.
            refreshTokenIfNeeded(null);
        }
        else if( requestResult == ActivityResult.REGISTER_ACTIVITY )
        {
            if( resultCode == RESULT_OK )
            {
                updateConsoleViews();
                updateHeaderUserInfo();
                refreshTokenIfNeeded(null);
                // Rebuilds the options menu so onCreateOptionsMenu can inflate the logged-in menu
                // now that a console is registered.
                invalidateOptionsMenu();
            }
        }
        else if( requestResult == ActivityResult.PROFILE_SETTINGS_ACTIVITY )
        {
            // Checked regardless of the result code, since the settings screen may have removed or
            // changed the selected user.
            if( getSelectedUserCredentials() == null )
            {
                showRegisterButton();
            }
            else
            {
                updateHeaderUserInfo();
                refreshTokenIfNeeded(null);
            }
        }
        else if( requestResult == ActivityResult.INTRODUCTION )
        {
            // The introduction path of showStartupDialogs starts no background work itself, so it
            // starts once the introduction returns.
            startBackgroundWork();
        }
        else if( requestResult == ActivityResult.XBOX_LOGIN_ACTIVITY && resultCode != RESULT_OK )
        {
            Toast.makeText(this, getString(R.string.server_disconnect_toast), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onBackPressed()
    {
        // With the drawer open, back only closes it and keeps the activity.
        if( drawerOpen )
        {
            closeDrawer();
            return;
        }

        super.onBackPressed();
    }
}
