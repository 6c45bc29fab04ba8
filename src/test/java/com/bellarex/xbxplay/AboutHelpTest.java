/*
 * Tests three drawer routes out of HomeActivity. The About item's list opens licences, changelog
 * and privacy policy; one header view opens HelpActivity on the page served by WebHostsStandIn;
 * another shares the log file, or copies it when nothing can receive it. Each test opens home,
 * acts, then builds the next activity from the intent the shadow recorded. setUp resets the
 * preference singleton and HomeActivity's static flags. It also saves the renderer details, policy
 * acceptance and first-open state before any screen starts.
 */
package com.bellarex.xbxplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellarex.xbxplay.preference.PreferenceManager;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import webhosts.WebHostsStandIn;

@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {

    private Context context;
    private WebHostsStandIn webHosts;

    @Before
    public void setUp() throws Exception {
        // One web host per test, stopped in tearDown; helpLoadsItsPageFromTheHelpHost reads its
        // port.
        webHosts = WebHostsStandIn.start(null);
        context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
        // Set outright because static values would otherwise carry over from whichever test ran
        // before.
        HomeActivity.sIsFirstResume = true;
        HomeActivity.sHasShownPrompts = false;
        HomeActivity.sHasStartedStreamingThread = false;
        // What HomeActivity's GL renderer probe saves on a device.
        context.getSharedPreferences("XBX_PLAY_SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("GL_RENDERER", "stand-in renderer").putString("BUILD_INFO", Build.FINGERPRINT).commit();
        // Stored before HomeActivity starts, so openHome finds the policy accepted and the first
        // opening already done.
        PreferenceManager.getInstance(context).acceptPrivacyPolicy();
        PreferenceManager.getInstance(context).disableOpenedForTheFirstTime();
    }

    @After
    public void tearDown() {
        webHosts.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup takes the activity through create, start and resume; the extra idle runs what those
     * steps posted to the main looper.
     */
    private static HomeActivity openHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    private static View header(HomeActivity home, int id) {
        return ((NavigationView) home.findViewById(R.id.home_nav_view)).getHeaderView(0).findViewById(id);
    }

    /**
     * Searches depth-first and returns the first WebView in child order, or null when the tree has
     * none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aboutShowsLicencesChangelogAndOpensPrivacyPolicy() throws Exception {
        HomeActivity home = openHome();
        ((NavigationView) home.findViewById(R.id.home_nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        // Builds AboutActivity from the intent the drawer item started, so it receives exactly
        // what home sent.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        ListView list = about.findViewById(2131296743);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Licences", list.getAdapter().getItem(0));

        shadowOf(list).performItemClick(0);
        idle();
        Dialog licences = ShadowDialog.getLatestDialog();
        assertTrue(licences.isShowing());
        // The licences dialog holds a WebView, whose shadow records the loaded URL; that URL must
        // be the bundled licences page.
        assertEquals("file:///android_asset/open_source_licences.html",
                shadowOf(findWebView(licences.getWindow().getDecorView())).getLastLoadedUrl());
        licences.dismiss();

        shadowOf(list).performItemClick(1);
        idle();
        Dialog changelog = ShadowDialog.getLatestDialog();
        assertTrue(changelog.isShowing());
        String changelogText;
        // The changelog dialog must show the whole raw resource unchanged, read here as UTF-8.
        try (InputStream in = about.getResources().openRawResource(2131820544)) {
            changelogText = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(changelogText, ((TextView) changelog.findViewById(android.R.id.message)).getText().toString());
        changelog.dismiss();

        // The third item opens no dialog. It starts a view intent whose data is the privacy policy
        // string resource.
        shadowOf(list).performItemClick(2);
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(about.getString(2131886446), privacy.getDataString());
    }

    @Test
    public void helpLoadsItsPageFromTheHelpHost() throws Exception {
        HomeActivity home = openHome();
        // Clicking the user name view in the drawer header is what opens help.
        header(home, R.id.nav_header_user_name_tv).performClick();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The WebView shadow only records the URL, so the test fetches the page over HTTP itself:
        // status 200 and the expected heading.
        String url = shadowOf((WebView) help.findViewById(2131296602)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:" + webHosts.server.getAddress().getPort() + "/app/index.html", url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>XBXPlay help</h1>"));
        }
    }

    @Test
    public void drawerHeaderSharesTheLogFileOrCopiesItWithoutReceiver() throws Exception {
        HomeActivity home = openHome();
        View shareLog = header(home, R.id.nav_header_xbox_tv);
        // The log lives in xbxplay_logs under the app's files directory. Deleting it first makes
        // the click take the not-found toast path.
        File logFile = new File(new File(home.getFilesDir(), "xbxplay_logs"), "xbxplay_log.txt");
        logFile.delete();
        shareLog.performClick();
        assertEquals(home.getString(R.string.share_log_file_not_found), ShadowToast.getTextOfLatestToast());

        logFile.getParentFile().mkdirs();
        String log = "2026-12-17 19:00:00.000 INFO [main] first line\n2026-12-17 19:00:01.000 INFO [main] second line\n";
        Files.write(logFile.toPath(), log.getBytes(StandardCharsets.UTF_8));
        shareLog.performClick();
        // With the file present, a chooser must wrap an ACTION_SEND whose stream is a content URI
        // from the app's file provider under /logs. Read permission is granted so the receiver can
        // open it.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.bellarex.xbxplay.fileprovider", stream.getAuthority());
        assertEquals("/logs/xbxplay_log.txt", stream.getPath());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // checkActivities(true) makes starting an activity that nothing resolves fail. The screen
        // must then copy the log text, newlines included, to the clipboard and show a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shareLog.performClick();
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(log, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
