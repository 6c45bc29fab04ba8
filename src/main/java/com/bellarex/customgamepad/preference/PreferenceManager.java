/*
 * Only one instance is made, by getInstance. Its constructor fills every public model through
 * populate, which falls back to a fresh standard model. Callers change a model's fields and then
 * call its save method, which writes that model as JSON under its key. Layout profiles pair a name
 * list with one stored layout per name; local and remote profiles use separate lists and key
 * prefixes, and createProfile and deleteProfile update a list and a layout together.
 */
package com.bellarex.customgamepad.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.bellarex.customgamepad.model.GamepadComponentProfileModel;
import com.bellarex.customgamepad.model.GamepadProfileModel;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Store for the on-screen gamepad: the settings of each control and the layout profiles, local
 * and remote, kept as JSON in the CUSTOM_GAMEPAD_SETTINGS preference file. Models are read once
 * at construction and kept in memory; each save writes one model back.
 */
public class PreferenceManager {
    /**
     * Every read and write in this class goes through this one private file.
     */
    private final SharedPreferences preferences;
    private final Gson gson;

    private static PreferenceManager managerInstance = null;

    private static final String CUSTOM_GAMEPAD_SETTINGS = "CUSTOM_GAMEPAD_SETTINGS";

    /**
     * Each settings model is stored under its own key; changing a key string makes values saved
     * under the old key load as standard.
     */
    private static final String ACTION_BUTTON = "ACTION_BUTTON";
    private static final String DIGITAL_PAD = "DIGITAL_PAD";
    private static final String HOME_BUTTON = "HOME_BUTTON";
    private static final String MENU_BUTTON = "MENU_BUTTON";
    private static final String SHOULDER_BUTTON = "SHOULDER_BUTTON";
    private static final String TRIGGER_BUTTON = "TRIGGER_BUTTON";
    private static final String VOLUME_BUTTON = "VOLUME_BUTTON";
    private static final String MAIN_ANALOG_STICK = "MAIN_ANALOG_STICK";
    private static final String SECOND_ANALOG_STICK = "SECOND_ANALOG_STICK";
    private static final String ORIENTATION = "ORIENTATION";
    private static final String TOUCH = "TOUCH";
    private static final String VIBRATION_SENSOR = "VIBRATION_SENSOR";

    private static final String PROFILE_NAMES = "PROFILE_NAMES";
    private static final String REMOTE_PROFILE_NAMES = "REMOTE_PROFILE_NAMES";
    /**
     * A layout is stored at prefix plus name, so Racing becomes PROFILE_Racing locally and
     * REMOTE_PROFILE_Racing remotely, keeping the two apart.
     */
    private static final String PROFILE_PREFIX = "PROFILE_";
    private static final String REMOTE_PROFILE_PREFIX = "REMOTE_PROFILE_";

    /**
     * Shared mutable models: a change made here persists only after the matching save method is
     * called.
     */
    public ActionButtonModel actionButtonModel;
    public DigitalPadModel digitalPadModel;
    public HomeButtonModel homeButtonModel;
    public MenuButtonModel menuButtonModel;
    public ShoulderButtonModel shoulderButtonModel;
    public TriggerButtonModel triggerButtonModel;
    public VolumeButtonModel volumeButtonModel;
    /**
     * Both sticks share one class but each has its own instance and key.
     */
    public AnalogStickPreferenceModel mainAnalogStickModel;
    public AnalogStickPreferenceModel secondAnalogStickModel;
    public OrientationPreferenceModel orientationModel;
    public TouchPreferenceModel touchModel;
    public VibrationSensorModel vibrationSensorModel;
    /**
     * Within this class, these lists are written only by createProfile and deleteProfile.
     */
    public ProfileNameModel profileNameModel;
    public ProfileNameModel remoteProfileNameModel;

    /**
     * Lazily creates the one instance. The context is only used on the first call.
     */
    public static PreferenceManager getInstance(final Context appContext) {
        if (managerInstance == null) {
            managerInstance = new PreferenceManager(appContext.getSharedPreferences(CUSTOM_GAMEPAD_SETTINGS, Context.MODE_PRIVATE));
        }
        return managerInstance;
    }

    private PreferenceManager(SharedPreferences preferences) {
        // preferences and gson must be assigned first, because each populate call reads through
        // both.
        this.preferences = preferences;
        this.gson = new Gson();
        // Each call builds a fresh standard model, which is used only if nothing readable is
        // stored.
        actionButtonModel = populate(ACTION_BUTTON, ActionButtonModel.class, new ActionButtonModel());
        digitalPadModel = populate(DIGITAL_PAD, DigitalPadModel.class, new DigitalPadModel());
        homeButtonModel = populate(HOME_BUTTON, HomeButtonModel.class, new HomeButtonModel());
        menuButtonModel = populate(MENU_BUTTON, MenuButtonModel.class, new MenuButtonModel());
        shoulderButtonModel = populate(SHOULDER_BUTTON, ShoulderButtonModel.class, new ShoulderButtonModel());
        triggerButtonModel = populate(TRIGGER_BUTTON, TriggerButtonModel.class, new TriggerButtonModel());
        volumeButtonModel = populate(VOLUME_BUTTON, VolumeButtonModel.class, new VolumeButtonModel());
        mainAnalogStickModel = populate(MAIN_ANALOG_STICK, AnalogStickPreferenceModel.class, new AnalogStickPreferenceModel());
        secondAnalogStickModel = populate(SECOND_ANALOG_STICK, AnalogStickPreferenceModel.class, new AnalogStickPreferenceModel());
        orientationModel = populate(ORIENTATION, OrientationPreferenceModel.class, new OrientationPreferenceModel());
        touchModel = populate(TOUCH, TouchPreferenceModel.class, new TouchPreferenceModel());
        vibrationSensorModel = populate(VIBRATION_SENSOR, VibrationSensorModel.class, new VibrationSensorModel());
        profileNameModel = populate(PROFILE_NAMES, ProfileNameModel.class, new ProfileNameModel());
        remoteProfileNameModel = populate(REMOTE_PROFILE_NAMES, ProfileNameModel.class, new ProfileNameModel());
    }

    /**
     * A missing or unreadable value gives the standard values.
     */
    private <T> T populate(final String key, final Class<T> type, final T standard) {
        // Gson returns null for a null or empty string, which covers a missing key; malformed JSON
        // or a type mismatch throws and is caught here. Where the class has a no-arg constructor,
        // Gson builds through it, so fields absent from the JSON keep their standard values.
        try {
            T model = gson.fromJson(preferences.getString(key, null), type);
            return model != null ? model : standard;
        } catch (Exception e) {
            return standard;
        }
    }

    private void save(final String key, final Object model) {
        Editor edit = preferences.edit();
        edit.putString(key, gson.toJson(model));
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // without reporting failure.
        edit.apply();
    }

    public void saveActionButtonPreferences() {
        save(ACTION_BUTTON, actionButtonModel);
    }

    public void saveDigitalPadPreferences() {
        save(DIGITAL_PAD, digitalPadModel);
    }

    /**
     * Writes homeButtonModel under the HOME_BUTTON key.
     */
    public void savePsButtonPreferences() {
        save(HOME_BUTTON, homeButtonModel);
    }

    public void saveMenuButtonPreferences() {
        save(MENU_BUTTON, menuButtonModel);
    }

    public void saveShoulderButtonPreferences() {
        save(SHOULDER_BUTTON, shoulderButtonModel);
    }

    public void saveMainAnalogStickPreferences() {
        save(MAIN_ANALOG_STICK, mainAnalogStickModel);
    }

    public void saveSecondAnalogStickPreferences() {
        save(SECOND_ANALOG_STICK, secondAnalogStickModel);
    }

    public void saveOrientationPreferences() {
        save(ORIENTATION, orientationModel);
    }

    public void saveTouchPreferences() {
        save(TOUCH, touchModel);
    }

    public void saveTriggerButtonPreferences() {
        save(TRIGGER_BUTTON, triggerButtonModel);
    }

    public void saveVolumeButtonPreferences() {
        save(VOLUME_BUTTON, volumeButtonModel);
    }

    public void saveVibrationSensorPreferences() {
        save(VIBRATION_SENSOR, vibrationSensorModel);
    }

    //region Layout profiles
    public void createProfile(final String profileName) {
        createProfile(profileName, profileNameModel, PROFILE_NAMES, PROFILE_PREFIX);
    }

    public void createRemoteProfile(final String profileName) {
        createProfile(profileName, remoteProfileNameModel, REMOTE_PROFILE_NAMES, REMOTE_PROFILE_PREFIX);
    }

    /**
     * A new profile is stored at once, empty, so it can be opened before its first save.
     */
    private void createProfile(final String profileName, final ProfileNameModel names, final String namesKey, final String prefix) {
        // The contains check keeps each name in the list only once.
        if (!names.getProfileNameList().contains(profileName)) {
            names.getProfileNameList().add(profileName);
            save(namesKey, names);
        }
        // Runs even when the name exists, so creating an existing profile replaces its layout with
        // an empty one: 0 by 0 and no components.
        save(prefix + profileName, new GamepadProfileModel(0, 0, new ArrayList<GamepadComponentProfileModel>()));
    }

    /**
     * Does not touch the name list; a profile saved without createProfile can be loaded by name
     * but is missing from profileNameModel.
     */
    public void saveProfilePreferences(final String profileName, final GamepadProfileModel gamepadProfileModel) {
        save(PROFILE_PREFIX + profileName, gamepadProfileModel);
    }

    public void saveRemoteProfilePreferences(final String profileName, final GamepadProfileModel gamepadProfileModel) {
        save(REMOTE_PROFILE_PREFIX + profileName, gamepadProfileModel);
    }

    /**
     * An empty or unknown name gives a model that asks for the default layout, never null.
     */
    public GamepadProfileModel loadProfilePreferences(final String profileName) {
        return loadProfile(PROFILE_PREFIX + profileName);
    }

    public GamepadProfileModel loadRemoteProfilePreferences(final String profileName) {
        return loadProfile(REMOTE_PROFILE_PREFIX + profileName);
    }

    private GamepadProfileModel loadProfile(final String key) {
        // Only a missing or unreadable key yields defaultLayout(); the empty profile that
        // createProfile stores loads as saved, with loadDefaultLayout false.
        return populate(key, GamepadProfileModel.class, GamepadProfileModel.defaultLayout());
    }

    public void deleteProfile(final String profileName) {
        deleteProfile(profileName, profileNameModel, PROFILE_NAMES, PROFILE_PREFIX);
    }

    public void deleteRemoteProfile(final String profileName) {
        deleteProfile(profileName, remoteProfileNameModel, REMOTE_PROFILE_NAMES, REMOTE_PROFILE_PREFIX);
    }

    private void deleteProfile(final String profileName, final ProfileNameModel names, final String namesKey, final String prefix) {
        // Removes the first match; an unknown name leaves the list unchanged, but the list is
        // still rewritten and the key removed, so a repeated delete changes nothing.
        names.getProfileNameList().remove(profileName);
        save(namesKey, names);
        // A separate edit from the one in save, so the name list and the layout removal are two
        // apply calls, not one.
        Editor edit = preferences.edit();
        edit.remove(prefix + profileName);
        edit.apply();
    }
    //endregion
}
