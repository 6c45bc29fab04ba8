/*
 * Binds the streaming settings screen to RemotePreferenceModel in both directions.
 * onCreatePreferences looks up every widget and removes those the OS version, device features or a
 * television device do not support. It then loads the model into the widgets and shows or hides
 * the manual bitrate list. On each shared-preference change, every widget is read back into the
 * model, with fallbacks for unparsable list values, several model fields are forced to fixed
 * values, and the model is saved once.
 */
package com.bellarex.xbxplay.fragment.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SeekBarPreference;

import callbacks.PreferenceChangeListener;
import net.evdelix.client.ByteUtil;

import com.bellarex.xbxplay.R;
import com.bellarex.xbxplay.enumeration.AudioMode;
import com.bellarex.xbxplay.enumeration.Bitrate;
import com.bellarex.xbxplay.enumeration.DualSenseMappingType;
import com.bellarex.xbxplay.enumeration.Fps;
import com.bellarex.xbxplay.enumeration.GamepadRefreshRate;
import com.bellarex.xbxplay.enumeration.Resolution;
import com.bellarex.xbxplay.enumeration.VideoFormat;
import com.bellarex.xbxplay.preference.RemotePreferenceModel;
import com.rarepebble.colorpicker.ColorPreference;

public class RemoteFragment extends CustomPreferenceFragment {
    public static final int DEFAULT_VALUE = 0;
    /**
     * Taken from appPreferenceManager near the end of onCreatePreferences; the load, visibility
     * and save methods all dereference it.
     */
    public RemotePreferenceModel remotePreferenceModel;

    public ListPreference resolutionPreference;
    public ListPreference bitratePreference;
    /**
     * Shown only while the model's bitrate is Bitrate.MANUEL; see updateManualBitrateVisibility.
     */
    public ListPreference bitrateManualPreference;
    public ListPreference videoFormatPreference;
    public ListPreference audioSourcePreference;
    public ListPreference gamepadRefreshRatePreference;
    public ListPreference dualSenseMappingPreference;
    public SeekBarPreference overlayTransparencyPreference;
    public ColorPreference nativeGamepadColorPreference;
    public CheckBoxPreference realTimePreference;
    public CheckBoxPreference pipModePreference;
    public CheckBoxPreference autoHideButtonPreference;
    public CheckBoxPreference showTriggerButtonPreference;
    public CheckBoxPreference verboseLoggingPreference;
    public CheckBoxPreference volumeKeysPreference;
    public CheckBoxPreference relativeAnalogStickPreference;
    public CheckBoxPreference ignoreNotchPreference;
    public CheckBoxPreference stopWithDoubleClickPreference;
    public CheckBoxPreference wifiPerformancePreference;
    public CheckBoxPreference stereoSoundPreference;
    public CheckBoxPreference fastRenderingPreference;
    public CheckBoxPreference nativeGamepadPreference;
    public CheckBoxPreference rumblePreference;
    public CheckBoxPreference onscreenLayoutPreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        addPreferencesFromResource(R.xml.fragment_preference_remote);

        resolutionPreference = (ListPreference) findPreference("resolution_preference");
        bitratePreference = (ListPreference) findPreference("bitrate_preference");
        bitrateManualPreference = (ListPreference) findPreference("bitrate_manual_preference");
        bitratePreference.setOnPreferenceChangeListener(new PreferenceChangeListener(this, 0));
        videoFormatPreference = (ListPreference) findPreference("video_format_preference");
        gamepadRefreshRatePreference = (ListPreference) findPreference("gamepad_refresh_rate");
        dualSenseMappingPreference = (ListPreference) findPreference("dualsense_mapping_type");
        overlayTransparencyPreference = (SeekBarPreference) findPreference("overlay_transparency");
        realTimePreference = (CheckBoxPreference) findPreference("real_time_preference");
        pipModePreference = (CheckBoxPreference) findPreference("picture_in_picture_preference");
        autoHideButtonPreference = (CheckBoxPreference) findPreference("auto_hide_button_preference");
        showTriggerButtonPreference = (CheckBoxPreference) findPreference("show_trigger_button_preference");
        volumeKeysPreference = (CheckBoxPreference) findPreference("use_volume_keys_preference");
        relativeAnalogStickPreference = (CheckBoxPreference) findPreference("use_relative_analog_stick_position");
        ignoreNotchPreference = (CheckBoxPreference) findPreference("ignore_notch_button");
        stopWithDoubleClickPreference = (CheckBoxPreference) findPreference("stop_with_double_clicking");
        wifiPerformancePreference = (CheckBoxPreference) findPreference("use_wifi_performance_mode");
        stereoSoundPreference = (CheckBoxPreference) findPreference("use_stereo_sound");
        fastRenderingPreference = (CheckBoxPreference) findPreference("use_fast_rendering_engine");
        nativeGamepadPreference = (CheckBoxPreference) findPreference("native_gamepad_mode");

        nativeGamepadColorPreference = (ColorPreference) findPreference("native_gamepad_color");
        nativeGamepadColorPreference.setOnPreferenceChangeListener(new PreferenceChangeListener(this, 1));

        rumblePreference = (CheckBoxPreference) findPreference("rumble_mode_preference");
        onscreenLayoutPreference = (CheckBoxPreference) findPreference("show_streaming_onscreen_gamepad_layout_preference");

        audioSourcePreference = (ListPreference) findPreference("audio_source_mode_preference");
        verboseLoggingPreference = (CheckBoxPreference) findPreference("verbose_logging_preference");

        // getContext can be null, and then the feature check below is skipped, so on API 26 and
        // newer the PiP option stays when no PackageManager is available.
        Context context = getContext();
        PackageManager packageManager = (context != null) ? context.getPackageManager() : null;

        // Below API 23 both real-time and PiP are removed. API 23 to 25 removes only PiP, and API
        // 26 and newer removes PiP only when the device lacks the picture-in-picture feature, e.g.
        // API 24 takes the second branch and keeps real-time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PreferenceCategory cat = (PreferenceCategory) findPreference("category_remote");
            cat.removePreference(realTimePreference);
            cat.removePreference(pipModePreference);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                packageManager != null && !packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            PreferenceCategory cat = (PreferenceCategory) findPreference("category_remote");
            cat.removePreference(pipModePreference);
        }

        // The notch option is removed below API 28. It may be removed again by the television
        // check, which targets the same category.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            PreferenceCategory cat = (PreferenceCategory) findPreference("category_remote");
            cat.removePreference(ignoreNotchPreference);
        }

        // The DualSense mapping list lives in the experimental category and is only kept on API 31
        // and newer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            PreferenceCategory cat = (PreferenceCategory) findPreference("category_experimental");
            cat.removePreference(dualSenseMappingPreference);
        }

        // When ByteUtil.isTelevision() is true, the notch option and the on-screen gamepad options
        // are removed.
        if (ByteUtil.isTelevision()) {
            // Removed widgets stay referenced by the fields, so loadPreferenceValues still sets
            // them and onSharedPreferenceChanged still copies their loaded values back into the
            // model.
            PreferenceCategory cat = (PreferenceCategory) findPreference("category_remote");
            cat.removePreference(ignoreNotchPreference);

            cat = (PreferenceCategory) findPreference("onscreen_gamepad_layout");
            cat.removePreference(onscreenLayoutPreference);
            cat.removePreference(overlayTransparencyPreference);
            cat.removePreference(autoHideButtonPreference);
            cat.removePreference(showTriggerButtonPreference);
            cat.removePreference(volumeKeysPreference);
            cat.removePreference(relativeAnalogStickPreference);
        }

        Preference resetPreference = findPreference("remote_preferences_reset");
        resetPreference.setOnPreferenceClickListener(new PreferenceChangeListener(this, 2));

        // Must be assigned before the next two calls, which both read the model.
        remotePreferenceModel = appPreferenceManager.remotePreferenceModel;
        loadPreferenceValues();
        updateManualBitrateVisibility();
    }

    /**
     * Decides from the model's bitrate, not the list's current value, so the model must be updated
     * first for a change to show. Add and remove failures are ignored.
     */
    public final void updateManualBitrateVisibility() {
        PreferenceCategory cat = (PreferenceCategory) findPreference("category_remote");

        try {
            if (Bitrate.MANUEL.equals(remotePreferenceModel.getBitrate())) {
                cat.addPreference(bitrateManualPreference);
            } else {
                cat.removePreference(bitrateManualPreference);
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Copies the model into every widget, including removed ones. List values are the enums'
     * toString output, which onSharedPreferenceChanged parses back with valueOf, so a round trip
     * only works while toString returns the constant name.
     */
    public final void loadPreferenceValues() {
        resolutionPreference.setValue(remotePreferenceModel.getResolution().toString());
        bitratePreference.setValue(remotePreferenceModel.getBitrate().toString());
        // The manual bitrate is stored in the list as a decimal string and parsed back with
        // Integer.parseInt on save.
        bitrateManualPreference.setValue(Integer.toString(remotePreferenceModel.getManualBitrateValue()));
        videoFormatPreference.setValue(remotePreferenceModel.getVideoFormat().toString());
        overlayTransparencyPreference.setValue(remotePreferenceModel.getOverlayTransparency());
        realTimePreference.setChecked(remotePreferenceModel.getRealTime());
        pipModePreference.setChecked(remotePreferenceModel.getUsePipMode());
        autoHideButtonPreference.setChecked(remotePreferenceModel.getAutoHideButtons());
        showTriggerButtonPreference.setChecked(remotePreferenceModel.getShowTriggerButtons());
        volumeKeysPreference.setChecked(remotePreferenceModel.getUseVolumeKeysAsButtons());
        relativeAnalogStickPreference.setChecked(remotePreferenceModel.getUseRelativeAnalogStickPosition());
        ignoreNotchPreference.setChecked(remotePreferenceModel.getIgnoreNotch());
        stopWithDoubleClickPreference.setChecked(remotePreferenceModel.getStopWithDoubleClick());
        wifiPerformancePreference.setChecked(remotePreferenceModel.getUseWiFiPerformanceMode());
        stereoSoundPreference.setChecked(remotePreferenceModel.getUseStereoSound());
        fastRenderingPreference.setChecked(remotePreferenceModel.getUseFastRenderingEngine());
        onscreenLayoutPreference.setChecked(remotePreferenceModel.getShowRemoteGamepadButtonLayout());
        audioSourcePreference.setValue(remotePreferenceModel.getAudioMode().toString());
        nativeGamepadPreference.setChecked(remotePreferenceModel.isNativeGamepadModeEnabled());
        rumblePreference.setChecked(remotePreferenceModel.isRumbleEnabled());
        nativeGamepadColorPreference.setColor(remotePreferenceModel.getNativeGamepadLighBarColor());
        gamepadRefreshRatePreference.setValue(remotePreferenceModel.getGamepadRefreshRate().toString());
        dualSenseMappingPreference.setValue(remotePreferenceModel.getDualSenseMappingType().toString());
        verboseLoggingPreference.setChecked(remotePreferenceModel.isVerboseLoggingEnabled());
    }

    @Override
    public final void onDisplayPreferenceDialog(Preference preference) {
        // Color pickers open their own dialog hosted by this fragment, and all other dialog
        // preferences use the default handling.
        if (preference instanceof ColorPreference) {
            ((ColorPreference) preference).showDialog(this);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Runs for any changed key and rebuilds every model field from the widgets. It is skipped
        // while resetting, so a reset can rewrite widgets without triggering partial saves.
        if (appPreferenceManager != null && !resetting) {
            // Each enum list starts from a fallback constant that is kept when valueOf rejects the
            // stored string.
            Resolution resolution = Resolution.BEST;

            try {
                resolution = Resolution.valueOf(resolutionPreference.getValue());
            } catch (IllegalArgumentException ex) {
                // ignore
            }

            remotePreferenceModel.setResolution(resolution);
            // No FPS widget exists, so every save sets HIGH.
            remotePreferenceModel.setFps(Fps.HIGH);

            Bitrate bitrate = Bitrate.AUTO;

            try {
                bitrate = Bitrate.valueOf(bitratePreference.getValue());
            } catch (IllegalArgumentException ex) {
                // ignore
            }

            remotePreferenceModel.setBitrate(bitrate);

            int manualBitrate = 15000;

            // NumberFormatException extends IllegalArgumentException, so non-numeric text such as
            // "abc" keeps the fallback of 15000.
            try {
                manualBitrate = Integer.parseInt(bitrateManualPreference.getValue());
            } catch (IllegalArgumentException ex) {
                // ignore
            }

            remotePreferenceModel.setManualBitrateValue(manualBitrate);
            remotePreferenceModel.setRealTime(realTimePreference.isChecked());

            VideoFormat videoFormat = VideoFormat.KEEP_ASPECT_RATIO;

            try {
                videoFormat = VideoFormat.valueOf(videoFormatPreference.getValue());
            } catch (IllegalArgumentException ex) {
                // ignore
            }

            remotePreferenceModel.setVideoFormat(videoFormat);
            remotePreferenceModel.setOverlayTransparency(overlayTransparencyPreference.getValue());
            // These model fields have no widget and are overwritten with fixed values on every
            // save, whatever was stored before: frames are kept, compatibility mode and the
            // software decoder are off, and so are the microphone button, HEVC and HDR.
            remotePreferenceModel.setDoNotDropFrames(true);
            remotePreferenceModel.setUsePipMode(pipModePreference.isChecked());
            remotePreferenceModel.setUseCompatibilityMode(false);
            remotePreferenceModel.setUseSoftwareDecoder(false);
            remotePreferenceModel.setAutoHideButtons(autoHideButtonPreference.isChecked());
            remotePreferenceModel.setShowTriggerButtons(showTriggerButtonPreference.isChecked());
            remotePreferenceModel.setUseVolumeKeysAsButtons(volumeKeysPreference.isChecked());
            remotePreferenceModel.setUseRelativeAnalogStickPosition(relativeAnalogStickPreference.isChecked());
            remotePreferenceModel.setShowMicrophoneButton(false);
            remotePreferenceModel.setIgnoreNotch(ignoreNotchPreference.isChecked());
            remotePreferenceModel.setStopWithDoubleClick(stopWithDoubleClickPreference.isChecked());
            remotePreferenceModel.setUseWiFiPerformanceMode(wifiPerformancePreference.isChecked());
            remotePreferenceModel.setUseStereoSound(stereoSoundPreference.isChecked());
            remotePreferenceModel.setUseFastRenderingEngine(fastRenderingPreference.isChecked());
            remotePreferenceModel.setHevcEnabled(false);
            remotePreferenceModel.setHdrEnabled(false);
            remotePreferenceModel.setShowRemoteGamepadButtonLayout(onscreenLayoutPreference.isChecked());

            AudioMode audioMode = AudioMode.AUTO;

            try {
                audioMode = AudioMode.valueOf(audioSourcePreference.getValue());
            } catch (IllegalArgumentException ex) {
                // ignore
            }

            remotePreferenceModel.setAudioMode(audioMode);
            remotePreferenceModel.setNativeGampepadModeEnabled(nativeGamepadPreference.isChecked());
            remotePreferenceModel.setRumbleEnabled(rumblePreference.isChecked());
            remotePreferenceModel.setNativeGamepadLighBarColor(nativeGamepadColorPreference.getColor());

            GamepadRefreshRate refreshRate = GamepadRefreshRate.STANDARD;

            try {
                refreshRate = GamepadRefreshRate.valueOf(gamepadRefreshRatePreference.getValue());
            } catch (IllegalArgumentException ex) {
                // ignore
            }

            remotePreferenceModel.setGamepadRefreshRate(refreshRate);

            DualSenseMappingType mappingType = DualSenseMappingType.AUTO;

            try {
                mappingType = DualSenseMappingType.valueOf(dualSenseMappingPreference.getValue());
            } catch (IllegalArgumentException ex) {
                // ignore
            }

            remotePreferenceModel.setDualSenseMappingType(mappingType);
            remotePreferenceModel.setVerboseLoggingEnabled(verboseLoggingPreference.isChecked());

            // A single save after all fields are set, so the stored preferences are written from a
            // fully updated model.
            appPreferenceManager.saveRemotePreferences();
        }
    }
}
