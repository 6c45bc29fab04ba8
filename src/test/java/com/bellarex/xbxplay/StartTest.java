/*
 * Robolectric tests of the phone start flow. MainActivity's consent screen leads to HomeActivity,
 * whose first opening starts the introduction guide; once consent is accepted, a timed logo screen
 * appears instead. setUp clears the PreferenceManager singleton and HomeActivity's static flags so
 * each test starts like a fresh process. It also seeds the saved renderer preferences. Each step
 * builds the next activity from the intent that the previous one started, so the extras carry over
 * as they would on a device.
 */
package com.bellarex.xbxplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bellarex.xbxplay.enumeration.ActivityResult;
import com.bellarex.xbxplay.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import webhosts.WebHostsStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Context context;
    private WebHostsStandIn webHosts;

    @Before
    public void setUp() throws Exception {
        webHosts = WebHostsStandIn.start(null);
        context = RuntimeEnvironment.getApplication();
        // With the singleton cleared, getInstance builds a new manager over this test's
        // preferences instead of reusing one from an earlier test in the same JVM.
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
        // These static fields outlive any single activity, so they are set back to the values of a
        // first launch.
        HomeActivity.sIsFirstResume = true;
        HomeActivity.sHasShownPrompts = false;
        HomeActivity.sHasStartedStreamingThread = false;
        // What HomeActivity's GL renderer probe saves on a device.
        context.getSharedPreferences("XBX_PLAY_SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("GL_RENDERER", "stand-in renderer").putString("BUILD_INFO", Build.FINGERPRINT).commit();
    }

    @After
    public void tearDown() {
        webHosts.stop();
    }

    /**
     * Runs every task already due on the main looper without moving the clock; delayed tasks stay
     * queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstRunConsentThenHomeThenIntroduction() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // With no consent stored, the splash layout holding the consent controls is shown and the
        // main layout stays hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.splashRootLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.mainRootLayout).getVisibility());
        TextView consentText = main.findViewById(R.id.consentText);
        ClickableSpan[] links = ((Spanned) consentText.getText()).getSpans(0, consentText.length(), ClickableSpan.class);
        // The consent text has exactly two links. The first opens a dialog; the second starts a
        // VIEW intent for R.string.URL.
        assertEquals(2, links.length);
        links[0].onClick(consentText);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        links[1].onClick(consentText);
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(main.getString(R.string.URL), privacy.getDataString());

        // The box is still unchecked, so the click only shows a toast: nothing is started and the
        // activity keeps running.
        main.findViewById(R.id.consentButton).performClick();
        assertEquals(main.getString(R.string.consent_please_accept), ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity removes each intent it returns, so null here means the unchecked
        // click started nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());

        ((CheckBox) main.findViewById(R.id.consentCheckBox)).setChecked(true);
        // With the box checked, the same click starts HomeActivity, finishes MainActivity and
        // stores the acceptance.
        main.findViewById(R.id.consentButton).performClick();
        Intent homeIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), homeIntent.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(PreferenceManager.getInstance(context).applicationInfoModel.getAcceptedPrivacyPolicy());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        idle();
        // The first opening starts the guide for a result, with request code
        // ActivityResult.INTRODUCTION's ordinal, and clears the first-time flag.
        ShadowActivity.IntentForResult introRequest = shadowOf(home).getNextStartedActivityForResult();
        Intent introIntent = introRequest.intent;
        assertEquals(IntroductionGuideActivity.class.getName(), introIntent.getComponent().getClassName());
        assertEquals(ActivityResult.INTRODUCTION.ordinal(), introRequest.requestCode);
        assertFalse(PreferenceManager.getInstance(context).applicationInfoModel.getWasOpenedForTheFirstTime());

        ActivityController<IntroductionGuideActivity> introController = Robolectric.buildActivity(IntroductionGuideActivity.class, introIntent).setup();
        IntroductionGuideActivity intro = introController.get();
        idle();
        // The pager has four pages. Moving to the last one, index 3, does not finish the guide;
        // Back does.
        ViewPager pager = intro.findViewById(2131296942);
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        idle();
        assertFalse(intro.isFinishing());
        intro.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(intro.isFinishing());
        // The streaming thread starts only when home receives the guide's result, not when home
        // first opens.
        assertFalse(HomeActivity.sHasStartedStreamingThread);
        shadowOf(home).receiveResult(introIntent, shadowOf(intro).getResultCode(), null);
        assertTrue(HomeActivity.sHasStartedStreamingThread);
    }

    @Test
    public void acceptedConsentShowsLogoForTwoSecondsOrUntilTapped() {
        // Consent is accepted and the first-time flag is cleared beforehand, so neither the
        // consent screen nor the guide appears.
        PreferenceManager.getInstance(context).acceptPrivacyPolicy();
        PreferenceManager.getInstance(context).disableOpenedForTheFirstTime();

        long shown = SystemClock.uptimeMillis();
        MainActivity waiting = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.mainRootLayout).getVisibility());
        assertEquals(View.GONE, waiting.findViewById(R.id.splashRootLayout).getVisibility());
        // The wait is measured from the moment before the build. For example, if shown is 1000,
        // the clock moves to 2900, 1.9 s after the build, and nothing has started yet; the next
        // 300 ms reach 2.2 s, by which time home must have started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(shown + 1900 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(waiting).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(HomeActivity.class.getName(), shadowOf(waiting).getNextStartedActivity().getComponent().getClassName());
        assertTrue(waiting.isFinishing());

        MainActivity tapped = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP touch skips the wait at once. The three seconds idled afterwards check that
        // the pending timer does not start home a second time.
        tapped.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, 10f, 0));
        Intent homeIntent = shadowOf(tapped).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), homeIntent.getComponent().getClassName());
        assertTrue(tapped.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(tapped).getNextStartedActivity());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        idle();
        // A home opened with consent given and the first-time flag cleared starts nothing, not
        // even the guide.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
