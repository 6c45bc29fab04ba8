/*
 * Checks the phone and TV profile settings screens under Robolectric. Accounts, a gamepad mapping
 * and custom layouts are saved into the stores first, and the screen is then opened through the
 * intent from a home drawer item. ListPreference changes and long presses are checked against the
 * app's PreferenceManager. setUp resets state through SettingsTest, starts the web hosts and the
 * Xbox service, seeds the GL probe and only then reads the store singleton; tearDown stops both
 * servers.
 */
package com.bellarex.xbxplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLiveResult;
import com.bellarex.xbxplay.enumeration.VideoFormat;
import com.bellarex.xbxplay.fragment.preference.ProfileFragment;
import com.bellarex.xbxplay.preference.MappingModel;
import com.bellarex.xbxplay.preference.PreferenceManager;
import com.bellarex.xbxplay.tv.TvHomeActivity;
import com.bellarex.xbxplay.tv.TvProfileSettingsActivity;
import com.bellarex.xbxplay.tv.fragment.TvProfileFragment;
import com.bellarex.xbxplay.tv.fragment.TvRemoteFragment;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;

import webhosts.WebHostsStandIn;
import xboxservice.XboxServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    private WebHostsStandIn webHosts;
    private XboxServiceStandIn xboxService;
    private PreferenceManager store;

    @Before
    public void setUp() throws Exception {
        SettingsTest.freshStart();
        webHosts = WebHostsStandIn.start(null);
        xboxService = new XboxServiceStandIn();
        xboxService.start();
        SettingsTest.seedGlProbe();
        store = PreferenceManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        webHosts.stop();
        xboxService.stop();
    }

    private void addAccount(String userId, String gamertag) {
        // Builds a minimal XBoxLiveResult: tokens, the user id and a current timestamp under
        // oAuthTokenResult, and the gamertag as the first xui display claim.
        store.saveOrUpdateXBoxLiveCredentials(new Gson().fromJson("{\"oAuthTokenResult\":{\"accessToken\":\"a\",\"refreshToken\":\"r\",\"userId\":\""
                + userId + "\",\"timestamp\":" + System.currentTimeMillis() + "},\"xBoxSisuTokenResult\":{\"AuthorizationToken\":{\"DisplayClaims\":{\"xui\":[{\"gtg\":\""
                + gamertag + "\"}]}}}}", XBoxLiveResult.class));
    }

    private static PreferenceFragmentCompat open(Intent intent, Class<? extends android.app.Activity> type) {
        // open first checks that the intent targets the expected class. It then casts the built
        // activity to ProfileSettingsActivity, so the TV screen type must be one as well. Once the
        // looper idles, the fragment is looked up by its container's numeric id.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ProfileSettingsActivity activity = (ProfileSettingsActivity) Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(2131296736);
    }

    /** The long press the user gives the preference's row in the list. */
    static void longPress(PreferenceFragmentCompat fragment, Preference preference) {
        RecyclerView list = fragment.getListView();
        // Rows are recycler view holders, so the preference's adapter position is looked up first.
        // Scrolling to it ensures findViewHolderForAdapterPosition returns a bound view instead of
        // null for an off-screen row.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(preference);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling after the long click lets any dialog or toast it posts appear before the caller
        // checks.
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * confirm presses OK on the most recent dialog, which must be an AlertDialog or the cast
     * fails.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 13: Home's profile item opens ProfileFragment; account, mapping and both layouts are saved as chosen;
     *  a long press signs an account out, another deletes a mapping. */
    @Test
    public void profileChoicesAreSavedAndLongPressSignsOutAndDeletesMapping() {
        // Two accounts with user-1 selected, one mapping named My pad, and one local and one
        // remote layout give each list a choice besides its default.
        addAccount("user-1", "Gamer One");
        addAccount("user-2", "Gamer Two");
        store.saveSelectedXBoxLiveUser("user-1");
        store.saveGamepadMappingPreferences(new MappingModel("pad", "My pad", new HashMap<>(), new HashMap<>(), new HashMap<>()));
        com.bellarex.customgamepad.preference.PreferenceManager layouts =
                com.bellarex.customgamepad.preference.PreferenceManager.getInstance(RuntimeEnvironment.getApplication());
        layouts.createProfile("Local layout");
        layouts.createRemoteProfile("Remote layout");

        Intent intent = SettingsTest.drawerIntent(SettingsTest.openHome(), R.id.nav_profile);
        ProfileFragment profile = (ProfileFragment) open(intent, ProfileSettingsActivity.class);
        ListPreference console = profile.findPreference("console_profile_preference");
        // There is one entry per saved account.
        assertEquals(2, console.getEntries().length);
        // The fragment's own order decides which account comes first, so the ids are read from
        // xboxLiveUsers instead of assuming user-1 leads.
        String first = ((ProfileFragment.XboxUserEntry) profile.xboxLiveUsers.get(0)).userId;
        String second = ((ProfileFragment.XboxUserEntry) profile.xboxLiveUsers.get(1)).userId;
        // Value "1" picks the second entry. The four asserts below show each setValue reaching the
        // store at once.
        console.setValue("1");
        ((ListPreference) profile.findPreference("mapping_profile_preference")).setValue("My pad");
        ((ListPreference) profile.findPreference("gamepad_preference")).setValue("Local layout");
        ((ListPreference) profile.findPreference("remote_gamepad_preference")).setValue("Remote layout");
        assertEquals(second, store.getSelectedXBoxLiveUser());
        assertEquals("My pad", store.getGamepadMappingValue());
        assertEquals("Local layout", store.getGamepadLayoutValue());
        assertEquals("Remote layout", store.getRemoteGamepadLayoutValue());

        // The long press removes the account currently chosen, second. The list then shrinks to
        // one entry and the selection falls back to the remaining account.
        longPress(profile, console);
        confirm();
        assertNull(store.getXBoxLiveCredentialsForUserId(second));
        assertEquals(1, console.getEntries().length);
        assertEquals(first, store.getSelectedXBoxLiveUser());

        // Deleting the selected mapping resets the mapping value to "" and leaves a single entry
        // in the list.
        longPress(profile, profile.findPreference("mapping_profile_preference"));
        confirm();
        assertTrue(store.getMappingProfileNames().isEmpty());
        assertEquals("", store.getGamepadMappingValue());
        assertEquals(1, ((ListPreference) profile.findPreference("mapping_profile_preference")).getEntries().length);
    }

    /** Defaults are never deleted: a long press on "use game default" only says so, one on the no-account
     *  placeholder does nothing. */
    @Test
    public void longPressOnDefaultsDeletesNothing() {
        // My pad is saved but never selected, so the mapping list still shows its default. No
        // account is added, so the console list holds only the placeholder.
        store.saveGamepadMappingPreferences(new MappingModel("pad", "My pad", new HashMap<>(), new HashMap<>(), new HashMap<>()));
        Intent intent = SettingsTest.drawerIntent(SettingsTest.openHome(), R.id.nav_profile);
        ProfileFragment profile = (ProfileFragment) open(intent, ProfileSettingsActivity.class);

        // The console long press shows no dialog. The mapping long press shows no dialog either,
        // only the not-deletable toast, and My pad survives, so deletion acts on the selected
        // value and not on any saved entry.
        longPress(profile, profile.findPreference("console_profile_preference"));
        assertNull(ShadowDialog.getLatestDialog());
        longPress(profile, profile.findPreference("mapping_profile_preference"));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(profile.getString(R.string.text_mapping_profile_not_deletable), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("My pad"), store.getMappingProfileNames());
    }

    /** Job 20: TV home's profile item opens TvProfileFragment (choices saved, long press deletes an account),
     *  its remote item opens TvRemoteFragment, whose change is saved to XBX_PLAY_SETTINGS. */
    @Test
    @Config(qualifiers = "land-television")
    public void tvProfileAndRemoteScreensSaveChoices() {
        addAccount("user-1", "Gamer One");
        store.saveGamepadMappingPreferences(new MappingModel("pad", "My pad", new HashMap<>(), new HashMap<>(), new HashMap<>()));
        TvHomeActivity home = Robolectric.buildActivity(TvHomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // On TV, drawerIntent takes the home activity and its navigationView and returns the
        // intent started by the chosen menu item.
        Intent intent = SettingsTest.drawerIntent(home, home, home.navigationView, R.id.menu_profile);
        TvProfileFragment profile = (TvProfileFragment) open(intent, TvProfileSettingsActivity.class);
        ListPreference mapping = profile.findPreference("mapping_profile_preference");
        mapping.setValue("My pad");
        assertEquals("My pad", store.getGamepadMappingValue());
        ListPreference console = profile.findPreference("console_profile_preference");
        // With a single account, long press plus confirm leave no credentials, and the list keeps
        // one entry, the no-account placeholder.
        longPress(profile, console);
        confirm();
        assertTrue(store.getAllXboxLiveCredentials().isEmpty());
        assertEquals(1, console.getEntries().length);

        intent = SettingsTest.drawerIntent(home, home, home.navigationView, R.id.menu_xbox_remote);
        TvRemoteFragment remote = (TvRemoteFragment) open(intent, TvProfileSettingsActivity.class);
        ((ListPreference) remote.findPreference("video_format_preference")).setValue(VideoFormat.ZOOMED.name());
        // The remote screen's choice is written under REMOTE_STREAM_VIDEO_FORMAT as the enum name,
        // and the store's in-memory remotePreferenceModel reflects it too.
        assertEquals("ZOOMED", SettingsTest.xbxPlaySettings().getString("REMOTE_STREAM_VIDEO_FORMAT", null));
        assertEquals(VideoFormat.ZOOMED, store.remotePreferenceModel.getVideoFormat());
    }
}
