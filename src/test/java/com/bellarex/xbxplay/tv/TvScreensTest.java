/*
 * Robolectric tests of the TV screens: the consent and banner screen, the home screen's D-pad
 * drawer, About and Help, and sharing the log file. resetStatics runs in both setUp and tearDown,
 * clearing the preference singleton, TvHomeActivity's static flags and FileProvider's path cache.
 * Each test therefore starts like a fresh process. The helpers work together: idle drains due
 * tasks, settle advances the clock and redraws until the drawer's slide completes, and next pops
 * and checks the next started intent. openHome goes through the banner to a home screen that has
 * started nothing.
 */
package com.bellarex.xbxplay.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.provider.OpenableColumns;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;

import com.bellarex.xbxplay.HelpActivity;
import com.bellarex.xbxplay.IntroductionGuideActivity;
import com.bellarex.xbxplay.MappingActivity;
import com.bellarex.xbxplay.R;
import com.bellarex.xbxplay.enumeration.ActivityResult;
import com.bellarex.xbxplay.preference.PreferenceManager;
import com.bellarex.xbxplay.tv.fragment.TvProfileFragment;
import com.bellarex.xbxplay.tv.fragment.TvRemoteFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import warning.ConsoleWarningType;
import webhosts.WebHostsStandIn;

@RunWith(RobolectricTestRunner.class)
public class TvScreensTest {
    private Application app;
    private WebHostsStandIn webHosts;

    /** The process-wide state that a new start of the app would have fresh. */
    private static void resetStatics() throws Exception {
        // getDeclaredField throws if the field is renamed, so setUp fails loudly instead of
        // leaving a stale singleton.
        Field instance = PreferenceManager.class.getDeclaredField("managerInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        TvHomeActivity.firstRun = true;
        TvHomeActivity.layoutHandled = false;
        TvHomeActivity.backgroundWorkStarted = false;
        TvHomeActivity.lastXboxType = ConsoleWarningType.NONE;
        // FileProvider keeps the files folder of the first app it served
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before the preferences are written and before any activity exists, so the next
        // getInstance reads what this setUp writes.
        resetStatics();
        // what the home screen's GL renderer probe saves
        app.getSharedPreferences("XBX_PLAY_SETTINGS", 0).edit()
                .putString("GL_RENDERER", "stand-in renderer").putString("BUILD_INFO", Build.FINGERPRINT).commit();
        webHosts = WebHostsStandIn.start("127.0.0.1");
    }

    @After
    public void tearDown() throws Exception {
        webHosts.stop();
        resetStatics();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the drawer's slide: it moves on each drawing of the window. */
    private static void settle(Activity activity) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /**
     * Removes one started intent from the queue. When nothing was started, it fails with the
     * expected screen's simple name; otherwise it compares full class names.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** TV home after the consent was given and the intro was seen: only its own starts remain. */
    private TvHomeActivity openHome() {
        app.getSharedPreferences("XBX_PLAY_SETTINGS", 0).edit()
                .putBoolean("ACCEPTED_PRIVACY", true).putBoolean("OPENED_FOR_THE_FIRST_TIME", false).commit();
        TvMainActivity main = Robolectric.buildActivity(TvMainActivity.class).setup().get();
        // Two seconds is the banner's delay, after which the main screen starts TV home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TvHomeActivity home = Robolectric.buildActivity(TvHomeActivity.class, next(main, TvHomeActivity.class)).setup().get();
        idle();
        // With the first-time flag false, home starts nothing, so tests that use this helper see
        // only the starts they cause.
        assertNull(shadowOf(home).getNextStartedActivity());
        return home;
    }

    // Job 15: the first start shows the consent; accepted, it opens TV home, whose first opening starts the intro.
    @Test
    public void firstStartConsentThenHomeThenIntro() throws Exception {
        TvMainActivity main = Robolectric.buildActivity(TvMainActivity.class).setup().get();
        idle();
        // Without stored consent, the splash text with the consent controls shows and the banner
        // is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.splash_text).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.banner_image).getVisibility());
        TextView consentText = main.findViewById(R.id.consentText);
        ((Spanned) consentText.getText()).getSpans(0, consentText.length(), TermsOfUseSpan.class)[0].onClick(consentText);
        Dialog terms = ShadowDialog.getLatestDialog();
        assertEquals("Licences", ((TextView) terms.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        try (InputStream in = app.getResources().openRawResource(R.raw.terms_of_use)) {
            // The raw resource is decoded with the platform's default charset, and the dialog's
            // message must match that text exactly.
            assertEquals(new String(in.readAllBytes()), ((TextView) terms.findViewById(android.R.id.message)).getText().toString());
        }
        terms.dismiss();

        main.findViewById(R.id.consentButton).performClick();
        assertEquals(app.getString(R.string.consent_please_accept), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The click toggles the unchecked box to checked, so the next button click is accepted.
        main.acceptCheckBox.performClick();
        main.findViewById(R.id.consentButton).performClick();
        Intent homeIntent = next(main, TvHomeActivity.class);
        assertTrue(main.isFinishing());
        assertTrue(app.getSharedPreferences("XBX_PLAY_SETTINGS", 0).getBoolean("ACCEPTED_PRIVACY", false));

        TvHomeActivity home = Robolectric.buildActivity(TvHomeActivity.class, homeIntent).setup().get();
        idle();
        // On this first opening, home shows its register button and starts the guide for a result.
        assertEquals(View.VISIBLE, home.registerButton.getVisibility());
        ShadowActivity.IntentForResult intro = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(IntroductionGuideActivity.class.getName(), intro.intent.getComponent().getClassName());
        assertEquals(ActivityResult.INTRODUCTION.ordinal(), intro.requestCode);
        assertFalse(app.getSharedPreferences("XBX_PLAY_SETTINGS", 0).getBoolean("OPENED_FOR_THE_FIRST_TIME", true));
    }

    // Job 15: after the consent the banner shows for 2 s, a tap skips it; a later opening of home starts no intro.
    @Test
    public void acceptedStartShowsBannerThenHome() {
        app.getSharedPreferences("XBX_PLAY_SETTINGS", 0).edit()
                .putBoolean("ACCEPTED_PRIVACY", true).putBoolean("OPENED_FOR_THE_FIRST_TIME", false).commit();
        TvMainActivity main = Robolectric.buildActivity(TvMainActivity.class).setup().get();
        idle();
        // With consent stored, the banner shows instead of the consent text, and nothing starts
        // before the delay.
        assertEquals(View.VISIBLE, main.findViewById(R.id.banner_image).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.splash_text).getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent homeIntent = next(main, TvHomeActivity.class);
        assertTrue(main.isFinishing());

        TvMainActivity tapped = Robolectric.buildActivity(TvMainActivity.class).setup().get();
        idle();
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP touch starts home at once, without waiting for the two seconds.
        tapped.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        next(tapped, TvHomeActivity.class);

        // This home is built from the first screen's intent. Because the first-time flag is false,
        // it starts no guide.
        TvHomeActivity home = Robolectric.buildActivity(TvHomeActivity.class, homeIntent).setup().get();
        idle();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // Job 16: the menu button opens the D-pad drawer; each item starts its screen, exit and Back only close it.
    @Test
    public void drawerItemsStartTheirScreens() {
        TvHomeActivity home = openHome();
        // The menu button sets drawerOpen and opens the drawer at its START edge.
        home.menuButton.performClick();
        settle(home);
        assertTrue(home.drawerOpen);
        assertTrue(home.drawerLayout.isDrawerOpen(GravityCompat.START));
        // The play button is made unfocusable while the drawer is open, so D-pad focus stays in
        // the drawer.
        assertFalse(home.playButton.isFocusable());

        // Profile and remote both open TvProfileSettingsActivity. They differ only in the fragment
        // extra, and EXTRA_NO_HEADERS shows that fragment alone.
        Intent profile = select(home, R.id.menu_profile, TvProfileSettingsActivity.class);
        assertEquals(TvProfileFragment.class.getName(), profile.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        assertTrue(profile.getBooleanExtra(PreferenceActivity.EXTRA_NO_HEADERS, false));
        Intent remote = select(home, R.id.menu_xbox_remote, TvProfileSettingsActivity.class);
        assertEquals(TvRemoteFragment.class.getName(), remote.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        select(home, R.id.menu_mapping, MappingActivity.class);
        select(home, R.id.menu_reregister, TvRegisterActivity.class);
        select(home, R.id.menu_port_forwarding, TvPortForwardingActivity.class);
        select(home, R.id.menu_about, TvAboutActivity.class);
        select(home, R.id.menu_help, HelpActivity.class);

        home.menuButton.performClick();
        settle(home);
        assertTrue(home.drawerLayout.isDrawerOpen(GravityCompat.START));
        // Exit only closes the drawer: nothing starts and the home screen is not finished.
        home.navigationView.getMenu().performIdentifierAction(R.id.menu_exit, 0);
        settle(home);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertFalse(home.isFinishing());

        home.menuButton.performClick();
        settle(home);
        assertTrue(home.drawerLayout.isDrawerOpen(GravityCompat.START));
        // Back with the drawer open closes the drawer and leaves the activity running.
        home.onBackPressed();
        settle(home);
        assertFalse(home.drawerOpen);
        assertFalse(home.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertFalse(home.isFinishing());
    }

    /**
     * Opens the menu, fires the item and checks that the item was handled, that drawerOpen was
     * cleared and that play focus came back. It then returns the screen's intent. Only idle is
     * used here, not settle, because firing a menu item does not wait for the slide.
     */
    private static Intent select(TvHomeActivity home, int item, Class<?> screen) {
        home.menuButton.performClick();
        idle();
        assertTrue(home.navigationView.getMenu().performIdentifierAction(item, 0));
        idle();
        assertFalse(home.drawerOpen);
        assertTrue(home.playButton.isFocusable());
        return next(home, screen);
    }

    // Job 21: About lists its sections, the contributors row opens the changelog, the licence row (by D-pad) the licences; Help loads the help host's page.
    @Test
    public void aboutAndHelpFromTheDrawer() throws Exception {
        TvHomeActivity home = openHome();
        home.navigationView.getMenu().performIdentifierAction(R.id.menu_about, 0);
        TvAboutActivity about = Robolectric.buildActivity(TvAboutActivity.class, next(home, TvAboutActivity.class)).setup().get();
        ListView list = about.findViewById(R.id.list);
        // The list has three sections, and the contributors section comes first.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.title_about_contributors_section), list.getAdapter().getItem(0));
        // A click on row 0 opens the changelog dialog, whose message must equal the changelog raw
        // resource.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        Dialog changelog = ShadowDialog.getLatestDialog();
        assertTrue(changelog.isShowing());
        String text;
        try (InputStream in = app.getResources().openRawResource(R.raw.changelog)) {
            text = new String(in.readAllBytes());
        }
        assertEquals(text, ((TextView) changelog.findViewById(android.R.id.message)).getText().toString());
        changelog.dismiss();
        // With focus in the list, two DOWN keys move the selection from row 0 to row 2 and CENTER
        // picks it. Each key is sent as a down and an up, because the list fires the item click
        // when the center key is released.
        list.requestFocus();
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER}) {
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        idle();
        assertEquals("Licences", list.getAdapter().getItem(2));
        Dialog licences = ShadowDialog.getLatestDialog();
        assertTrue(licences.isShowing());
        // The licences dialog holds a WebView as the first child of its custom frame. That view
        // loads the bundled HTML asset.
        WebView page = (WebView) ((ViewGroup) licences.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("file:///android_asset/open_source_licences.html", shadowOf(page).getLastLoadedUrl());

        home.navigationView.getMenu().performIdentifierAction(R.id.menu_help, 0);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next(home, HelpActivity.class)).setup().get();
        WebView webView = help.findViewById(2131296602);
        // The expected URL is the help host's base, read from the xbxplay.host.help.example system
        // property, followed by /app/index.html. JavaScript must be enabled for that page.
        assertEquals(System.getProperty("xbxplay.host.help.example") + "/app/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    // Job 21: "save log" shares the log file through the app's FileProvider; without a log a toast says so.
    @Test
    public void saveLogSharesTheLogFile() throws Exception {
        TvHomeActivity home = openHome();
        // With no log file yet, the item only shows the missing-log toast and starts nothing.
        home.navigationView.getMenu().performIdentifierAction(R.id.menu_save_log, 0);
        assertEquals(app.getString(R.string.toast_logfile_missing), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        // This is the path the save-log item looks for, under the app's files folder; its parent
        // directory is created first.
        File log = new File(app.getFilesDir(), "xbxplay_logs/xbxplay_log.txt");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "2026-12-17 20:00:00.000 INFO [main] stand-in line\n".getBytes(StandardCharsets.UTF_8));
        home.navigationView.getMenu().performIdentifierAction(R.id.menu_save_log, 0);
        // The share is a chooser wrapping an ACTION_SEND whose stream is a content URI from the
        // app's FileProvider authority.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.bellarex.xbxplay.fileprovider", uri.getAuthority());
        // Querying the URI through the content resolver proves that the provider maps it back to
        // this file: the display name and the byte size must both match.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("xbxplay_log.txt", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(log.length(), cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }
}
