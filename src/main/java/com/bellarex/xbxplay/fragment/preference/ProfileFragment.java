/*
 * Builds the four profile lists on the settings screen and keeps them in step with the app
 * preferences. The lists are the Xbox Live account, the button mapping profile, the local gamepad
 * layout and the remote gamepad layout, filled from stored profile names and stored Xbox Live
 * credentials. onCreatePreferences fills xboxLiveUsers before the console list is built, because
 * that list's entry values are positions in xboxLiveUsers. Long-pressing the account or mapping
 * list opens a confirmation dialog handled by ProfileActionClickListener. Every shared-preference
 * change writes all four current selections back.
 */
package com.bellarex.xbxplay.fragment.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.preference.ListPreference;

import com.bellarex.customgamepad.preference.PreferenceManager;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLiveResult;
import com.bellarex.xbxplay.ProfileActionClickListener;
import com.bellarex.xbxplay.R;
import com.bellarex.xbxplay.patch.CustomListPreference;
import app.compat.ApiHelper;
import converter.DualSenseMappingConverter;
import app.listeners.DialogDismissListener;
import app.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The console and mapping lists are CustomListPreference so long-presses reach
 * onPreferenceLongClick, while the two layout lists are plain ListPreference and get no long-press
 * handling.
 */
public class ProfileFragment extends CustomPreferenceFragment implements CustomListPreference.PreferenceLongClickListener {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Local gamepad layout names; each becomes both the entry label and the entry value of
     * gamepadPreference.
     */
    public List<String> profileNames;
    /**
     * Remote gamepad layout names, used the same way for remoteGamepadPreference.
     */
    public List<String> remoteProfileNames;
    public List<String> mappingProfileNames;
    public Vibrator vibrator;

    public CustomListPreference consoleProfilePreference;
    public CustomListPreference mappingProfilePreference;
    public ListPreference remoteGamepadPreference;
    public ListPreference gamepadPreference;

    /**
     * Raw list of XboxUserEntry in the credential map's iteration order; a console list value "i"
     * refers to element i, so this list must not be rebuilt or reordered while those values are in
     * use.
     */
    public ArrayList xboxLiveUsers;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        addPreferencesFromResource(R.xml.fragment_preference);

        gamepadPreferenceManager = PreferenceManager.getInstance(context.getApplicationContext());

        // Must run before updateConsoleProfilePreference, which sizes and fills the console list
        // from this list.
        xboxLiveUsers = buildUserList();
        profileNames = gamepadPreferenceManager.profileNameModel.getProfileNameList();
        remoteProfileNames = gamepadPreferenceManager.remoteProfileNameModel.getProfileNameList();
        mappingProfileNames = appPreferenceManager.getMappingProfileNames();

        consoleProfilePreference = (CustomListPreference) findPreference("console_profile_preference");
        mappingProfilePreference = (CustomListPreference) findPreference("mapping_profile_preference");
        remoteGamepadPreference = (ListPreference) findPreference("remote_gamepad_preference");
        gamepadPreference = (ListPreference) findPreference("gamepad_preference");

        // The fragment itself handles long-presses for both custom lists and tells them apart by
        // comparing the pressed preference with these fields.
        consoleProfilePreference.longClickListener = this;
        mappingProfilePreference.longClickListener = this;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        updateConsoleProfilePreference();
        updateMappingProfilePreference();

        // normal gamepad
        int counter = 0;

        // Both arrays are one longer than the name list because slot 0 holds the default entry
        // with an empty value, e.g. names ["A","B"] give entries [default label, "A", "B"] and
        // values ["", "A", "B"].
        CharSequence[] profileNameArray = new CharSequence[profileNames.size() + 1];
        CharSequence[] profileValueArray = new CharSequence[profileNames.size() + 1];
        profileNameArray[counter] = getString(R.string.preference_entry_default);
        profileValueArray[counter] = "";
        counter++;

        for (String name : profileNames) {
            profileNameArray[counter] = name;
            profileValueArray[counter] = name;
            counter++;
        }

        gamepadPreference.setEntries(profileNameArray);
        gamepadPreference.setEntryValues(profileValueArray);

        // A stored layout is kept only while it is still a known profile name, so a stored "C"
        // that is no longer in the list falls back to the empty value, which selects the default
        // entry.
        if (profileNames.isEmpty()) {
            gamepadPreference.setDefaultValue(profileNameArray[0]);
            gamepadPreference.setValue("");
        } else {
            String value = appPreferenceManager.getGamepadLayoutValue();

            if (value.isEmpty() || !profileNames.contains(value)) {
                gamepadPreference.setDefaultValue(profileNameArray[0]);
                gamepadPreference.setValue("");
            } else {
                gamepadPreference.setDefaultValue(value);
                gamepadPreference.setValue(value);
            }
        }

        // remote gamepad
        counter = 0;

        // The remote list has the same shape, but slot 0 is the direct-touch entry rather than the
        // default entry.
        profileNameArray = new CharSequence[remoteProfileNames.size() + 1];
        profileValueArray = new CharSequence[remoteProfileNames.size() + 1];
        profileNameArray[counter] = getString(R.string.preference_entry_direct_touch);
        profileValueArray[counter] = "";
        counter++;

        for (String name : remoteProfileNames) {
            profileNameArray[counter] = name;
            profileValueArray[counter] = name;
            counter++;
        }

        remoteGamepadPreference.setEntries(profileNameArray);
        remoteGamepadPreference.setEntryValues(profileValueArray);

        if (remoteProfileNames.isEmpty()) {
            remoteGamepadPreference.setDefaultValue(profileNameArray[0]);
            remoteGamepadPreference.setValue("");
        } else {
            String remoteValue = appPreferenceManager.getRemoteGamepadLayoutValue();

            // An empty or unknown stored remote layout selects the direct-touch entry through the
            // empty value.
            if (remoteValue.isEmpty() || !remoteProfileNames.contains(remoteValue)) {
                remoteGamepadPreference.setDefaultValue(profileNameArray[0]);
                remoteGamepadPreference.setValue("");
            } else {
                remoteGamepadPreference.setDefaultValue(remoteValue);
                remoteGamepadPreference.setValue(remoteValue);
            }
        }
    }

    /**
     * Returns true when the press was consumed. An empty value, which is the first entry of the
     * mapping list, only shows a not-deletable toast there and is not consumed for the console
     * list.
     */
    @Override
    public final boolean onPreferenceLongClick(CustomListPreference preference) {
        String profileName = preference.getValue();

        if (profileName == null || profileName.isEmpty()) {
            if (preference.equals(mappingProfilePreference)) {
                Toast.makeText(getActivity(), getString(R.string.text_mapping_profile_not_deletable), Toast.LENGTH_SHORT).show();

                return true;
            }

            return false;
        }

        if (preference.equals(consoleProfilePreference)) {
            // With no stored credentials there is no account to log out, which also covers the
            // none-selected list whose value is a label rather than a number.
            if (appPreferenceManager.getAllXboxLiveCredentials().isEmpty()) {
                return false;
            }

            // Stays -1 when the value is not a number, so the range check below rejects it.
            int selectedIndex = -1;

            // the values of the console profile list are indices into xboxLiveUsers
            try {
                selectedIndex = Integer.parseInt(profileName);
            } catch (NumberFormatException ex) {
                // ignore
            }

            if (selectedIndex < 0 || selectedIndex >= xboxLiveUsers.size()) {
                return false;
            }

            // Picks the entry whose position equals selectedIndex. This is the same element
            // get(selectedIndex) would return, since the index is already range-checked.
            XboxUserEntry selectedUser = null;
            for (int i = 0; i < xboxLiveUsers.size(); i++) {
                XboxUserEntry user = (XboxUserEntry) xboxLiveUsers.get(i);

                if (i == selectedIndex) {
                    selectedUser = user;
                }
            }

            // Both the dialog text and getUserName read the credentials, so an entry without them
            // is not offered for logout.
            if (selectedUser == null || selectedUser.credentials == null) {
                return false;
            }

            // Short haptic cue before the dialog: API 26 and newer use
            // ApiHelper.createDefaultVibration, older versions vibrate for 100 ms, and any failure
            // is swallowed so the dialog still opens.
            if (vibrator != null) {
                try {
                    if (Build.VERSION.SDK_INT >= 26) {
                        vibrator.vibrate(ApiHelper.createDefaultVibration());
                    } else {
                        vibrator.vibrate(100);
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }

            String userName = DualSenseMappingConverter.getUserName(selectedUser.credentials.getXBoxSisuTokenResult());

            // The dialog cannot be dismissed by tapping outside it. Yes hands the user id to
            // ProfileActionClickListener, and No goes to a DialogDismissListener.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.preference_title_xbox_live_logout));
            builder.setMessage(requireContext().getString(R.string.preference_desc_xbox_live_logout, userName))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.text_yes), new ProfileActionClickListener(this, 2, selectedUser.userId))
                    .setNegativeButton(getString(R.string.text_no), new DialogDismissListener(19));
            builder.create().show();

            return true;
        } else if (preference.equals(mappingProfilePreference)) {
            // The whole vibrate-and-dialog sequence is guarded, so a failure is only logged and
            // the press still counts as consumed.
            try {
                if (vibrator != null) {
                    try {
                        if (Build.VERSION.SDK_INT >= 26) {
                            vibrator.vibrate(ApiHelper.createDefaultVibration());
                        } else {
                            vibrator.vibrate(100);
                        }
                    } catch (Exception ex) {
                        // ignore
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.preference_title_delete_mapping));
                // The value of a mapping entry is the profile name itself, so it can go straight
                // into the message.
                builder.setMessage(requireContext().getString(R.string.preference_desc_delete_mapping, preference.getValue()))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.text_yes), new ProfileActionClickListener(this, 3, preference))
                        .setNegativeButton(getString(R.string.text_no), new DialogDismissListener(20));
                builder.create().show();
            } catch (Exception ex) {
                Logger.error("Unexpected exception wile opening mapping delete dialog in ProfileFragment", ex);
            }

            return true;
        }

        return false;
    }

    /**
     * Produces two lines, each starting with the platform line separator: the username label with
     * the name taken from the Sisu token result, then the user-id label with the stored id, e.g.
     * "\n<username label> Alex\n<user-id label> 123". It needs non-null credentials.
     */
    public final String describeUser(XboxUserEntry user) {
        return System.lineSeparator() + getString(R.string.preference_desc_xbox_live_user_username) + " " + DualSenseMappingConverter.getUserName(user.credentials.getXBoxSisuTokenResult())
                + System.lineSeparator() + getString(R.string.preference_desc_xbox_live_user_userid) + " " + user.userId;
    }

    /**
     * One entry per stored credential, with the map key used as the user id. Order follows the
     * map's iteration order, so console list indices are only stable for the lifetime of this
     * list.
     */
    public final ArrayList buildUserList() {
        ArrayList<XboxUserEntry> users = new ArrayList<>();

        for (Map.Entry<String, XBoxLiveResult> entry : appPreferenceManager.getAllXboxLiveCredentials().entrySet()) {
            String userId = entry.getKey();
            XBoxLiveResult xBoxLiveResult = entry.getValue();

            users.add(new XboxUserEntry(userId, xBoxLiveResult));
        }

        return users;
    }

    /**
     * With no accounts, a single entry whose label and value are both the none-selected text is
     * shown. Otherwise labels come from describeUser and values are "0", "1", and so on. The
     * selection is the position of the stored user id, falling back to 0 when that id is null or
     * not found, e.g. users [u1,u2,u3] with stored u2 gives value "1".
     */
    public final void updateConsoleProfilePreference() {
        if (xboxLiveUsers.isEmpty()) {
            String nonSelected = getString(R.string.preference_desc_xbox_live_none_selected_label);
            CharSequence[] entries = new CharSequence[]{nonSelected};
            CharSequence[] values = new CharSequence[]{nonSelected};
            consoleProfilePreference.setEntries(entries);
            consoleProfilePreference.setEntryValues(values);
            consoleProfilePreference.setDefaultValue(nonSelected);
            consoleProfilePreference.setValue(nonSelected);
        } else {
            CharSequence[] entries = new CharSequence[xboxLiveUsers.size()];
            CharSequence[] values = new CharSequence[xboxLiveUsers.size()];
            String userId = appPreferenceManager.getSelectedXBoxLiveUser();
            int selectedIndex = 0;

            for (int i = 0; i < xboxLiveUsers.size(); i++) {
                XboxUserEntry user = (XboxUserEntry) xboxLiveUsers.get(i);

                entries[i] = describeUser(user);
                values[i] = Integer.toString(i);

                // Objects.equals tolerates a null stored id. Ids are map keys, so at most one
                // entry can match.
                if (Objects.equals(userId, user.userId)) {
                    selectedIndex = i;
                }
            }

            consoleProfilePreference.setEntries(entries);
            consoleProfilePreference.setEntryValues(values);
            consoleProfilePreference.setDefaultValue(describeUser((XboxUserEntry) xboxLiveUsers.get(0)));
            consoleProfilePreference.setValue(Integer.toString(selectedIndex));
        }
    }

    /**
     * Same layout as the gamepad list: slot 0 is the use-game-default entry with an empty value,
     * and each mapping name is both label and value.
     */
    public final void updateMappingProfilePreference() {
        int counter = 0;

        CharSequence[] profileNameArray = new CharSequence[mappingProfileNames.size() + 1];
        CharSequence[] profileValueArray = new CharSequence[mappingProfileNames.size() + 1];
        profileNameArray[counter] = getString(R.string.preference_entry_use_game_default);
        profileValueArray[counter] = "";
        counter++;

        for (String name : mappingProfileNames) {
            profileNameArray[counter] = name;
            profileValueArray[counter] = name;
            counter++;
        }

        mappingProfilePreference.setEntries(profileNameArray);
        mappingProfilePreference.setEntryValues(profileValueArray);

        if (mappingProfileNames.isEmpty()) {
            mappingProfilePreference.setDefaultValue(profileNameArray[0]);
            mappingProfilePreference.setValue("");
        } else {
            String value = appPreferenceManager.getGamepadMappingValue();

            // An empty stored mapping, or one that no longer exists, selects the game-default
            // entry through the empty value.
            if (value.isEmpty() || !mappingProfileNames.contains(value)) {
                mappingProfilePreference.setDefaultValue(profileNameArray[0]);
                mappingProfilePreference.setValue("");
            } else {
                mappingProfilePreference.setDefaultValue(value);
                mappingProfilePreference.setValue(value);
            }
        }
    }

    /**
     * Runs for any key and rewrites all four selections. It is skipped while resetting or before
     * appPreferenceManager exists.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (appPreferenceManager != null && !resetting) {
            int selectedIndex = -1;

            try {
                // The console value is an index string. The none-selected label fails to parse and
                // stays -1, so the stored account is left unchanged.
                selectedIndex = Integer.parseInt(consoleProfilePreference.getValue());
            } catch (NumberFormatException ex) {
                // ignore
            }

            if (selectedIndex >= 0 && selectedIndex < xboxLiveUsers.size()) {
                XboxUserEntry user = (XboxUserEntry) xboxLiveUsers.get(selectedIndex);
                appPreferenceManager.saveSelectedXBoxLiveUser(user.userId);
            }

            // The empty value of a slot-0 entry is saved as-is, and onCreatePreferences later maps
            // that back to the default entry.
            appPreferenceManager.saveGamepadMappingValue(mappingProfilePreference.getValue());
            appPreferenceManager.saveGamepadLayoutValue(gamepadPreference.getValue());
            appPreferenceManager.saveRemoteGamepadLayoutValue(remoteGamepadPreference.getValue());
        }
    }

    /**
     * Pairs a stored Xbox Live user id with its credential result; both fields are fixed at
     * construction.
     */
    public static final class XboxUserEntry {
        public final String userId;
        public final XBoxLiveResult credentials;

        public XboxUserEntry(String userId, XBoxLiveResult credentials) {
            this.userId = userId;
            this.credentials = credentials;
        }
    }
}
