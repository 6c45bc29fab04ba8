/*
 * Manages two list preferences: stored XBox Live accounts read from appPreferenceManager, and
 * gamepad mapping profiles by name. onCreatePreferences loads accountEntries and
 * mappingProfileNames once and fills both lists. Account values are positions in accountEntries as
 * strings, while mapping values are profile names, with an empty string for none.
 * onSharedPreferenceChanged turns the chosen position back into a user id and saves it along with
 * the mapping name. A long press on a non-empty value opens a confirmation dialog whose Yes button
 * hands the account's user id, or the mapping preference, to ProfileActionClickListener.
 */
package com.bellarex.xbxplay.tv.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.Toast;

import com.bellarex.customgamepad.preference.PreferenceManager;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLiveResult;
import com.bellarex.xbxplay.ProfileActionClickListener;
import com.bellarex.xbxplay.R;
import com.bellarex.xbxplay.fragment.preference.CustomPreferenceFragment;
import com.bellarex.xbxplay.patch.CustomListPreference;

import converter.DualSenseMappingConverter;

import app.tv.listeners.DialogCancelClickListener;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TvProfileFragment extends CustomPreferenceFragment implements  CustomListPreference.PreferenceLongClickListener{

    /**
     * Built once in onCreatePreferences in the credentials map's iteration order. The account
     * list's values are indices into it, so it must stay in the order used to fill that list.
     */
    public ArrayList<AccountEntry> accountEntries;
    public List<String> mappingProfileNames;
    public CustomListPreference consoleProfilePreference;
    public CustomListPreference mappingProfilePreference;
    public static final int NO_OP_FLAG = 0;
    public Vibrator vibrator;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        addPreferencesFromResource(R.xml.profile_preferences);

        // Stored in the inherited gamepadPreferenceManager field. All reads and writes in this
        // fragment go through appPreferenceManager.
        gamepadPreferenceManager = PreferenceManager.getInstance(this.context.getApplicationContext());
        accountEntries = buildAccountEntries();
        mappingProfileNames = appPreferenceManager.getMappingProfileNames();

        consoleProfilePreference = findPreference("console_profile_preference");
        mappingProfilePreference = findPreference("mapping_profile_preference");

        consoleProfilePreference.longClickListener = this;
        mappingProfilePreference.longClickListener = this;

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // accountEntries and mappingProfileNames must already be loaded here, because both
        // populate methods index into them.
        populateConsoleProfilePreference();
        populateMappingProfilePreference();
    }

    @Override
    public boolean onPreferenceLongClick(CustomListPreference preference) {
        // An empty mapping value is the none entry, so it shows a toast and is consumed. The
        // account list never stores "" (its none value is the none string), so a null or empty
        // value there returns false.
        if ((preference.getValue() == null) || (preference.getValue().isEmpty())) {
            if (preference.equals(mappingProfilePreference)) {
                Toast.makeText(getActivity(), getString(R.string.mapping_profiles_empty_delete), Toast.LENGTH_SHORT).show();
                return true;
            }

            return false;
        }

        if (preference.equals(consoleProfilePreference)){
            // With no stored credentials the list only holds the none entry, so there is nothing
            // to delete.
            if (appPreferenceManager.getAllXboxLiveCredentials().isEmpty()){
                return false;
            }

            String selectedValue = preference.getValue();

            // The none string fails parseInt and leaves -1. A position past the end is also
            // rejected, for example 3 when there are three entries.
            int deleteUserIndex = -1;
            try {
                deleteUserIndex = Integer.parseInt(selectedValue);
            }
            catch (NumberFormatException ignored) { }

            if ((deleteUserIndex < 0) || deleteUserIndex >= accountEntries.size()){
                return false;
            }

            AccountEntry accountEntry = null;
            // After the bounds check this yields the same entry as
            // accountEntries.get(deleteUserIndex).
            for (int i = 0; i < accountEntries.size(); i++) {
                AccountEntry entry = accountEntries.get(i);
                if (i == deleteUserIndex) {
                    accountEntry = entry;
                }
            }

            if (accountEntry == null || accountEntry.credentials == null){
                return false;
            }

            // Vibrate to provide haptic feedback
            if (vibrator != null) {
                try {
                    // From API 26 the vibration built by ApiHelper is used; earlier devices use
                    // the 100 ms duration overload. Any failure is swallowed so the dialog still
                    // opens.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        vibrator.vibrate(app.compat.ApiHelper.createDefaultVibration());
                    } else {
                        vibrator.vibrate(100);
                    }
                } catch (Exception ignored){}
            }


            // The name read from the account's sisu token is what the delete message shows.
            String controllerMappingType = DualSenseMappingConverter.getUserName(accountEntry.credentials.getXBoxSisuTokenResult());

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.remote_delete_account_title));
            builder.setMessage(getResources().getString(R.string.remote_delete_account, controllerMappingType))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dialog_yes), new ProfileActionClickListener(this, 4, accountEntry.userId))
                    .setNegativeButton(getString(R.string.dialog_cancel), new DialogCancelClickListener(4));

            final AlertDialog alert = builder.create();
            alert.show();

            return true;
        }
        else if(preference.equals(mappingProfilePreference)) {
            try {
                // Vibrate to provide haptic feedback
                if (vibrator != null) {
                    try {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            vibrator.vibrate(app.compat.ApiHelper.createDefaultVibration());
                        } else {
                            vibrator.vibrate(100);
                        }
                    } catch (Exception ignored){}
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.remote_delete_mapping_title));
                // Mapping values equal their names, so getValue() is the profile name shown in the message
                // and passed with the preference.
                builder.setMessage(getResources().getString(R.string.remote_delete_mapping, preference.getValue()))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.dialog_yes), new ProfileActionClickListener(this, 5, preference))
                        .setNegativeButton(getString(R.string.dialog_cancel), new DialogCancelClickListener(5));

                final AlertDialog alert = builder.create();
                alert.show();
            } catch (Exception e) {
                Logger.error("Unexpected exception wile opening mapping delete dialog in ProfileFragment", e);
            }

            return true;
        }

        return false;
    }

    /**
     * The label starts with a line separator, then the controller-type label and the name from the
     * sisu token. A second line holds the user-id label and the id. It requires non-null
     * credentials.
     */
    public String describeAccount(AccountEntry accountEntry){
        return System.lineSeparator() +
                getString(R.string.remote_controller_type) + " " + DualSenseMappingConverter.getUserName(accountEntry.credentials.getXBoxSisuTokenResult()) +
                System.lineSeparator() + getString(R.string.remote_user_id) + " " + accountEntry.userId;
    }

    public ArrayList<AccountEntry> buildAccountEntries(){
        ArrayList<AccountEntry> result = new ArrayList<>();
        // Keys are user ids and values their stored credentials, so each AccountEntry pairs the
        // two.
        for (Map.Entry<String, XBoxLiveResult> entry : appPreferenceManager.getAllXboxLiveCredentials().entrySet()) {
            result.add(new AccountEntry(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    public void populateConsoleProfilePreference(){
        // With no accounts, the single entry and value are the same none string.
        // onSharedPreferenceChanged cannot parse it as an index and skips saving a user.
        if (accountEntries.isEmpty()) {
            String noneValue = getString(R.string.remote_accounts_none);

            CharSequence[] entries = { noneValue };
            CharSequence[] values = { noneValue };

            consoleProfilePreference.setEntries(entries);
            consoleProfilePreference.setEntryValues(values);
            consoleProfilePreference.setDefaultValue(noneValue);
            consoleProfilePreference.setValue(noneValue);
        }
        else{
            final CharSequence[] entries = new CharSequence[accountEntries.size()];
            final CharSequence[] values = new CharSequence[accountEntries.size()];
            final String selectedXBoxLiveUser = appPreferenceManager.getSelectedXBoxLiveUser();

            // Falls back to position 0 when the saved user is not among the entries. Accounts [a,
            // b] with b saved select value "1".
            int selectedEntryIndex = 0;
            for (int i = 0; i < accountEntries.size(); i++) {
                AccountEntry accountEntry = accountEntries.get(i);
                entries[i] = describeAccount(accountEntry);
                values[i] = Integer.toString(i);
                if (Objects.equals(selectedXBoxLiveUser, accountEntry.userId)) {
                    selectedEntryIndex = i;
                }
            }

            consoleProfilePreference.setEntries(entries);
            consoleProfilePreference.setEntryValues(values);
            // The default is the first account's label, while setValue uses an index string.
            consoleProfilePreference.setDefaultValue(describeAccount(accountEntries.get(0)));
            consoleProfilePreference.setValue(Integer.toString(selectedEntryIndex));
        }
    }

    public void populateMappingProfilePreference(){
        // One extra slot holds the none entry at index 0, so profile i sits at i + 1.
        final CharSequence[] entries = new CharSequence[mappingProfileNames.size() + 1];
        final CharSequence[] values = new CharSequence[mappingProfileNames.size() + 1];

        String noneValue = this.getString(R.string.remote_mapping_none);

        entries[0] = noneValue;
        values[0] = "";

        for (int i = 0; i < mappingProfileNames.size(); i++){
            String mappingProfile = mappingProfileNames.get(i);
            entries[i + 1] = mappingProfile;
            values[i + 1] = mappingProfile;
        }

        mappingProfilePreference.setEntries(entries);
        mappingProfilePreference.setEntryValues(values);

        if (mappingProfileNames.isEmpty()) {
            mappingProfilePreference.setDefaultValue(noneValue);
            // "" selects the none entry at index 0.
            mappingProfilePreference.setValue("");
        }
        else{
            String activeMappingProfile = appPreferenceManager.getGamepadMappingValue();

            // A saved name that no longer exists falls back to none. A saved "Race" with names
            // [Shooter] selects "".
            if (activeMappingProfile.isEmpty() || !mappingProfileNames.contains(activeMappingProfile)){
                mappingProfilePreference.setDefaultValue(noneValue);
                mappingProfilePreference.setValue("");
            }
            else{
                mappingProfilePreference.setDefaultValue(activeMappingProfile);
                mappingProfilePreference.setValue(activeMappingProfile);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        if (appPreferenceManager == null)
            return;

        if (resetting)
            return;

        String selectedValue = consoleProfilePreference.getValue();

        int selectedIndex = -1;
        try {
            selectedIndex = Integer.parseInt(selectedValue);
        }
        catch (NumberFormatException ignored) { }

        // The none string parses to -1 and is skipped, leaving the saved user unchanged.
        if ((selectedIndex >= 0) && selectedIndex < accountEntries.size()){
            AccountEntry entry = accountEntries.get(selectedIndex);
            appPreferenceManager.saveSelectedXBoxLiveUser(entry.userId);
        }

        String mappingIdentifier = mappingProfilePreference.getValue();
        // An empty value, meaning none, is saved as is.
        appPreferenceManager.saveGamepadMappingValue(mappingIdentifier);
    }

    /**
     * Pairs a stored user id with its credentials; both references are final.
     */
    public static final class AccountEntry {
        public final String userId;
        public final XBoxLiveResult credentials;

        public AccountEntry(String userId, XBoxLiveResult credentials){
            this.userId = userId;
            this.credentials = credentials;
        }
    }
}
