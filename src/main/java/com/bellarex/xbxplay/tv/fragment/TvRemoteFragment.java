/*
 * Keeps the remote-streaming settings in step between the shared RemotePreferenceModel and their
 * preference widgets. onCreatePreferences looks up each widget and wires PreferenceListener to
 * bitrate, colour and reset. It removes options the API level or device cannot offer, copies the
 * model into the widgets, and shows the manual bitrate field only for MANUEL. Each shared
 * preference change outside a reset reads the widgets back into the model, pinning several fields
 * to fixed values, and saves it through appPreferenceManager.
 */
package com.bellarex.xbxplay.tv.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import prefs.PreferenceListener;

import com.bellarex.xbxplay.R;
import com.bellarex.xbxplay.enumeration.AudioMode;
import com.bellarex.xbxplay.enumeration.Bitrate;
import com.bellarex.xbxplay.enumeration.DualSenseMappingType;
import com.bellarex.xbxplay.enumeration.Fps;
import com.bellarex.xbxplay.enumeration.GamepadRefreshRate;
import com.bellarex.xbxplay.enumeration.Resolution;
import com.bellarex.xbxplay.enumeration.VideoFormat;
import com.bellarex.xbxplay.fragment.preference.CustomPreferenceFragment;
import com.bellarex.xbxplay.preference.RemotePreferenceModel;
import com.rarepebble.colorpicker.ColorPreference;

public class TvRemoteFragment extends CustomPreferenceFragment {

    public ColorPreference nativeGamepadColorPreference;
    public CheckBoxPreference stereoSoundPreference;
    public CheckBoxPreference pictureInPicturePreference;
    public CheckBoxPreference nativeGamepadPreference;
    public CheckBoxPreference rumblePreference;
    public CheckBoxPreference realTimePreference;
    public CheckBoxPreference stopWithDoubleClickPreference;
    public CheckBoxPreference wifiPerformancePreference;
    public CheckBoxPreference fastRenderingPreference;
    public ListPreference audioSourceModePreference;
    public ListPreference resolutionPreference;
    public ListPreference bitratePreference;
    public ListPreference manualBitratePreference;
    public ListPreference videoFormatPreference;
    public ListPreference gamepadRefreshRatePreference;
    public ListPreference dualSenseMappingPreference;
    public CheckBoxPreference verboseLoggingPreference;
    /**
     * The instance held by appPreferenceManager. This fragment changes it in place and then calls
     * saveRemotePreferences.
     */
    public RemotePreferenceModel remoteModel;

    public static final int NO_OP_FLAG = 0;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        addPreferencesFromResource(R.xml.remote_preferences);

        resolutionPreference = findPreference("resolution_preference");
        bitratePreference = findPreference("bitrate_preference");
        manualBitratePreference = findPreference("bitrate_manual_preference");

        // Each PreferenceListener gets this fragment and a number: 0 here, 1 for the colour and 2
        // for reset.
        bitratePreference.setOnPreferenceChangeListener(new PreferenceListener(this, 0));
        videoFormatPreference = findPreference("video_format_preference");
        gamepadRefreshRatePreference = findPreference("gamepad_refresh_rate");
        dualSenseMappingPreference = findPreference("dualsense_mapping_type");
        realTimePreference = findPreference("real_time_preference");
        pictureInPicturePreference = findPreference("picture_in_picture_preference");
        stopWithDoubleClickPreference = findPreference("stop_with_double_clicking");
        wifiPerformancePreference = findPreference("use_wifi_performance_mode");
        stereoSoundPreference = findPreference("use_stereo_sound");
        fastRenderingPreference = findPreference("use_fast_rendering_engine");
        nativeGamepadPreference = findPreference("native_gamepad_mode");
        nativeGamepadColorPreference = findPreference("native_gamepad_color");
        nativeGamepadColorPreference.setOnPreferenceChangeListener(new PreferenceListener(this, 1));
        rumblePreference = findPreference("rumble_mode_preference");
        audioSourceModePreference = findPreference("audio_source_mode_preference");
        verboseLoggingPreference = findPreference("verbose_logging_preference");

        // When the fragment has no context, packageManager stays null. The PiP feature check below
        // is then skipped, so the option stays unless the API level removes it.
        Context context = getContext();
        PackageManager packageManager = null;
        if (context != null){
            packageManager = context.getPackageManager();
        }

        int apiLevel = android.os.Build.VERSION.SDK_INT;
        // The branches are exclusive: below API 23 both options go, and the PiP feature check only
        // runs from API 23 up.
        if (apiLevel < android.os.Build.VERSION_CODES.M) {
            // Remove the real-time and picture-in-picture options below API 23
            PreferenceCategory category = findPreference("category_remote");
            // Removed widgets stay in their fields, so loadPreferenceValues and
            // onSharedPreferenceChanged still set and read them.
            category.removePreference(realTimePreference);
            category.removePreference(pictureInPicturePreference);
        } else if (apiLevel < android.os.Build.VERSION_CODES.O ||
                (packageManager != null && !packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))) {
            // Hide the picture-in-picture option below API 26 or without PiP support
            PreferenceCategory category = findPreference("category_remote");
            category.removePreference(pictureInPicturePreference);
        }

        if (apiLevel < android.os.Build.VERSION_CODES.S) {
            // Remove the DualSense mapping type option below API 31
            PreferenceCategory category = findPreference("category_experimental");
            category.removePreference(dualSenseMappingPreference);
        }

        Preference resetPreference = findPreference("remote_preferences_reset");
        resetPreference.setOnPreferenceClickListener(new PreferenceListener(this, 2));

        // remoteModel must be set before loadPreferenceValues and updateBitrateManualVisibility,
        // which both read from it.
        remoteModel = appPreferenceManager.remotePreferenceModel;
        loadPreferenceValues();
        updateBitrateManualVisibility();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // A ColorPreference shows its own dialog hosted by this fragment; every other type uses
        // the default dialog.
        if (preference instanceof ColorPreference) {
            ((ColorPreference) preference).showDialog(this);
        }
        else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        if (appPreferenceManager == null)
            return;

        if (resetting)
            return;

        Resolution selectedResolution;
        try {
            // valueOf throws IllegalArgumentException for an unknown name, so each enum falls back
            // to a default. A stored value that is not a Resolution constant becomes BEST.
            selectedResolution = Resolution.valueOf(resolutionPreference.getValue());
        } catch (IllegalArgumentException e) {
            selectedResolution = Resolution.BEST;
        }
        remoteModel.setResolution(selectedResolution);
        // Fps has no widget and is set to HIGH on every save.
        remoteModel.setFps(Fps.HIGH);

        Bitrate selectedBitrate;
        try {
            selectedBitrate = Bitrate.valueOf(bitratePreference.getValue());
        } catch (IllegalArgumentException e) {
            selectedBitrate = Bitrate.AUTO;
        }
        remoteModel.setBitrate(selectedBitrate);

        // 15000 is kept when the manual value does not parse. NumberFormatException is an
        // IllegalArgumentException, so it is caught here.
        int customBitrate = 15000;
        try {
            customBitrate = Integer.parseInt(manualBitratePreference.getValue());
        } catch (IllegalArgumentException ignored) { }

        remoteModel.setManualBitrateValue(customBitrate);
        remoteModel.setRealTime(realTimePreference.isChecked());

        VideoFormat videoFormat;
        try {
            videoFormat = VideoFormat.valueOf(videoFormatPreference.getValue());
        } catch (IllegalArgumentException e) {
            videoFormat = VideoFormat.KEEP_ASPECT_RATIO;
        }

        remoteModel.setVideoFormat(videoFormat);
        // Frame dropping, compatibility mode and the software decoder are fixed here, not read
        // from widgets.
        remoteModel.setDoNotDropFrames(true);

        remoteModel.setUsePipMode(pictureInPicturePreference.isChecked());
        remoteModel.setUseCompatibilityMode(false);
        remoteModel.setUseSoftwareDecoder(false);

        // Never show the microphone button
        remoteModel.setShowMicrophoneButton(false);

        remoteModel.setStopWithDoubleClick(stopWithDoubleClickPreference.isChecked());
        remoteModel.setUseWiFiPerformanceMode(wifiPerformancePreference.isChecked());
        remoteModel.setUseStereoSound(stereoSoundPreference.isChecked());
        remoteModel.setUseFastRenderingEngine(fastRenderingPreference.isChecked());
        // HEVC and HDR are switched off on every save, whatever was stored before.
        remoteModel.setHevcEnabled(false);
        remoteModel.setHdrEnabled(false);

        AudioMode audioMode;
        try {
            audioMode = AudioMode.valueOf(audioSourceModePreference.getValue());
        } catch (IllegalArgumentException e) {
            audioMode = AudioMode.AUTO;
        }
        remoteModel.setAudioMode(audioMode);

        remoteModel.setNativeGampepadModeEnabled(nativeGamepadPreference.isChecked());
        remoteModel.setRumbleEnabled(rumblePreference.isChecked());

        // The raw colour int from the picker is stored unchanged.
        remoteModel.setNativeGamepadLighBarColor(nativeGamepadColorPreference.getColor());

        GamepadRefreshRate gamepadRefreshRate;
        try {
            gamepadRefreshRate = GamepadRefreshRate.valueOf(gamepadRefreshRatePreference.getValue());
        } catch (IllegalArgumentException e) {
            gamepadRefreshRate = GamepadRefreshRate.STANDARD;
        }
        remoteModel.setGamepadRefreshRate(gamepadRefreshRate);

        DualSenseMappingType dualSenseMappingType;
        try {
            dualSenseMappingType = DualSenseMappingType.valueOf(dualSenseMappingPreference.getValue());
        } catch (IllegalArgumentException e) {
            dualSenseMappingType = DualSenseMappingType.AUTO;
        }
        remoteModel.setDualSenseMappingType(dualSenseMappingType);
        remoteModel.setVerboseLoggingEnabled(verboseLoggingPreference.isChecked());
        // Runs after every field is written, so any single change persists the whole model.
        appPreferenceManager.saveRemotePreferences();
    }

    /**
     * Enum values are written with toString(), and onSharedPreferenceChanged parses them back with
     * valueOf. Both sides therefore rely on toString returning the constant name, or the read
     * falls back to the defaults.
     */
    public void loadPreferenceValues() {
        resolutionPreference.setValue(remoteModel.getResolution().toString());
        bitratePreference.setValue(remoteModel.getBitrate().toString());
        manualBitratePreference.setValue(Integer.toString(remoteModel.getManualBitrateValue()));
        videoFormatPreference.setValue(remoteModel.getVideoFormat().toString());
        realTimePreference.setChecked(remoteModel.getRealTime());
        pictureInPicturePreference.setChecked(remoteModel.getUsePipMode());

        stopWithDoubleClickPreference.setChecked(remoteModel.getStopWithDoubleClick());
        wifiPerformancePreference.setChecked(remoteModel.getUseWiFiPerformanceMode());
        stereoSoundPreference.setChecked(remoteModel.getUseStereoSound());
        fastRenderingPreference.setChecked(remoteModel.getUseFastRenderingEngine());
        audioSourceModePreference.setValue(remoteModel.getAudioMode().toString());
        nativeGamepadPreference.setChecked(remoteModel.isNativeGamepadModeEnabled());
        rumblePreference.setChecked(remoteModel.isRumbleEnabled());
        nativeGamepadColorPreference.setColor(remoteModel.getNativeGamepadLighBarColor());
        gamepadRefreshRatePreference.setValue(remoteModel.getGamepadRefreshRate().toString());
        dualSenseMappingPreference.setValue(remoteModel.getDualSenseMappingType().toString());
        verboseLoggingPreference.setChecked(remoteModel.isVerboseLoggingEnabled());
    }

    /**
     * Visibility follows the model's bitrate, not the widget value. Exceptions while adding or
     * removing are ignored.
     */
    public void updateBitrateManualVisibility() {
        PreferenceCategory category = findPreference("category_remote");

        try {
            if (Bitrate.MANUEL.equals(remoteModel.getBitrate())) {
                category.addPreference(manualBitratePreference);
            } else {
                category.removePreference(manualBitratePreference);
            }
        }catch (Exception ignored){}
    }
}
