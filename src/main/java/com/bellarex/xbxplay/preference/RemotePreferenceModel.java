/*
 * Holds streaming and controller settings, each behind a getter and setter, plus
 * resetToStandardValues, which writes a default into every field. Most setters store their
 * argument as is, but two add rules. HDR can only be on while HEVC is on, and overlay transparency
 * is kept within 0 to 100. Because of the HDR rule, the order of setter calls matters: HEVC must
 * be turned on before HDR.
 */
package com.bellarex.xbxplay.preference;

import android.os.Build;

import com.bellarex.xbxplay.enumeration.AudioMode;
import com.bellarex.xbxplay.enumeration.Bitrate;
import com.bellarex.xbxplay.enumeration.DualSenseMappingType;
import com.bellarex.xbxplay.enumeration.Fps;
import com.bellarex.xbxplay.enumeration.GamepadRefreshRate;
import com.bellarex.xbxplay.enumeration.Resolution;
import com.bellarex.xbxplay.enumeration.VideoFormat;

/**
 * A new instance has null enum settings, false flags and zero numbers until resetToStandardValues
 * or the setters fill them in.
 */
public class RemotePreferenceModel {

    private AudioMode audioMode;
    private boolean autoHideButtons;
    private Bitrate bitrate;
    private boolean doNotDropFrames;
    private DualSenseMappingType dualSenseMappingType;
    private Fps fps;
    private GamepadRefreshRate gamepadRefreshRate;
    private boolean hdrEnabled;
    private boolean hevcEnabled;
    private boolean ignoreNotch;
    private int manualBitrateValue;
    /**
     * Stored as a raw int with no validation. resetToStandardValues supplies its default.
     */
    private int nativeGamepadLighBarColor;
    private boolean nativeGamepadModeEnabled;
    /**
     * Within 0 to 100 whenever it is set through setOverlayTransparency, and the field default of
     * 0 is also in range.
     */
    private int overlayTransparency;
    private boolean realTime;
    private Resolution resolution;
    private boolean rumbleEnabled;
    private boolean showMicrophoneButton;
    private boolean showRemoteGamepadButtonLayout;
    private boolean showTriggerButtons;
    private boolean stopWithDoubleClick;
    private boolean useCompatibilityMode;
    private boolean useFastRenderingEngine;
    private boolean usePipMode;
    private boolean useRelativeAnalogStickPosition;
    private boolean useSoftwareDecoder;
    private boolean useStereoSound;
    private boolean useVolumeKeysAsButtons;
    private boolean useWiFiPerformanceMode;
    private boolean verboseLogging;
    private VideoFormat videoFormat;

    public AudioMode getAudioMode() {
        return audioMode;
    }

    public boolean getAutoHideButtons() {
        return autoHideButtons;
    }

    public Bitrate getBitrate() {
        return bitrate;
    }

    public boolean getDoNotDropFrames() {
        return doNotDropFrames;
    }

    public DualSenseMappingType getDualSenseMappingType() {
        return dualSenseMappingType;
    }

    public Fps getFps() {
        return fps;
    }

    public GamepadRefreshRate getGamepadRefreshRate() {
        return gamepadRefreshRate;
    }

    public boolean getIgnoreNotch() {
        return ignoreNotch;
    }

    public int getManualBitrateValue() {
        return manualBitrateValue;
    }

    public int getNativeGamepadLighBarColor() {
        return nativeGamepadLighBarColor;
    }

    public int getOverlayTransparency() {
        return overlayTransparency;
    }

    public boolean getRealTime() {
        return realTime;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public boolean getShowMicrophoneButton() {
        return showMicrophoneButton;
    }

    public boolean getShowRemoteGamepadButtonLayout() {
        return showRemoteGamepadButtonLayout;
    }

    public boolean getShowTriggerButtons() {
        return showTriggerButtons;
    }

    public boolean getStopWithDoubleClick() {
        return stopWithDoubleClick;
    }

    public boolean getUseCompatibilityMode() {
        return useCompatibilityMode;
    }

    public boolean getUseFastRenderingEngine() {
        return useFastRenderingEngine;
    }

    public boolean getUsePipMode() {
        return usePipMode;
    }

    public boolean getUseRelativeAnalogStickPosition() {
        return useRelativeAnalogStickPosition;
    }

    public boolean getUseSoftwareDecoder() {
        return useSoftwareDecoder;
    }

    public boolean getUseStereoSound() {
        return useStereoSound;
    }

    public boolean getUseVolumeKeysAsButtons() {
        return useVolumeKeysAsButtons;
    }

    public boolean getUseWiFiPerformanceMode() {
        return useWiFiPerformanceMode;
    }

    public VideoFormat getVideoFormat() {
        return videoFormat;
    }

    public boolean isHdrEnabled() {
        return hdrEnabled;
    }

    public boolean isHevcEnabled() {
        return hevcEnabled;
    }

    public boolean isNativeGamepadModeEnabled() {
        return nativeGamepadModeEnabled;
    }

    public boolean isRumbleEnabled() {
        return rumbleEnabled;
    }

    /**
     * Reads the verboseLogging field, whose setter is setVerboseLoggingEnabled.
     */
    public boolean isVerboseLoggingEnabled() {
        return verboseLogging;
    }

    /**
     * Assigns every field through its setter, so the setter rules apply here too. The HDR line
     * runs before the HEVC line, and both end false. setHdrEnabled(false) stores false either way,
     * and setHevcEnabled(false) clears HDR again.
     */
    public void resetToStandardValues() {
        setResolution(Resolution.BEST);
        setFps(Fps.HIGH);
        setBitrate(Bitrate.AUTO);
        setManualBitrateValue(15000);
        setRealTime(false);
        // Picture-in-picture starts on only from API level 26 (Android O) upward, the level where
        // Android added it for phones. On older devices it starts off.
        setUsePipMode(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
        setUseCompatibilityMode(false);
        setUseSoftwareDecoder(false);
        setVideoFormat(VideoFormat.KEEP_ASPECT_RATIO);

        setIgnoreNotch(true);
        setOverlayTransparency(100);
        setShowMicrophoneButton(false);
        setDoNotDropFrames(true);
        setAutoHideButtons(true);
        setShowTriggerButtons(true);

        setAudioMode(AudioMode.AUTO);
        setUseVolumeKeysAsButtons(false);

        setShowRemoteGamepadButtonLayout(true);
        setStopWithDoubleClick(false);

        setUseWiFiPerformanceMode(true);

        // This call alone would store false whatever hevcEnabled currently holds, because the
        // argument is false.
        setHdrEnabled(false);
        setHevcEnabled(false);
        setNativeGampepadModeEnabled(true);
        // Default light bar colour kept as a raw int. The setter does no checking.
        setNativeGamepadLighBarColor(-16225254);
        setRumbleEnabled(true);
        setVerboseLoggingEnabled(false);
        setUseRelativeAnalogStickPosition(false);
        setUseStereoSound(false);
        setUseFastRenderingEngine(false);
        setGamepadRefreshRate(GamepadRefreshRate.STANDARD);
        setDualSenseMappingType(DualSenseMappingType.AUTO);
    }

    public void setAudioMode(AudioMode newValue) {
        audioMode = newValue;
    }

    public void setAutoHideButtons(boolean newValue) {
        autoHideButtons = newValue;
    }

    public void setBitrate(Bitrate newValue) {
        bitrate = newValue;
    }

    public void setDoNotDropFrames(boolean newValue) {
        doNotDropFrames = newValue;
    }

    public void setDualSenseMappingType(DualSenseMappingType dualSenseMappingType) {
        this.dualSenseMappingType = dualSenseMappingType;
    }

    public void setFps(Fps newValue) {
        fps = newValue;
    }

    public void setGamepadRefreshRate(GamepadRefreshRate gamepadRefreshRate) {
        this.gamepadRefreshRate = gamepadRefreshRate;
    }


    /**
     * Keeps HDR off whenever HEVC is off: with hevcEnabled false, any argument stores false. For
     * example, setHevcEnabled(false) then setHdrEnabled(true) leaves hdrEnabled false.
     * setHevcEnabled(true) then setHdrEnabled(true) stores true.
     */
    public void setHdrEnabled(boolean newValue) {
        if (hevcEnabled) {
            hdrEnabled = newValue;
        }
        else {
            hdrEnabled = false;
        }
    }

    /**
     * Turning HEVC off also clears HDR. Turning it back on does not restore an earlier HDR value,
     * so HDR must be set again afterwards.
     */
    public void setHevcEnabled(boolean newValue) {
        hevcEnabled = newValue;

        if (!newValue) {
            setHdrEnabled(false);
        }
    }

    public void setIgnoreNotch(boolean newValue) {
        ignoreNotch = newValue;
    }

    public void setManualBitrateValue(int newValue) {
        manualBitrateValue = newValue;
    }

    public void setNativeGamepadLighBarColor(int nativeGamepadLighBarColor) {
        this.nativeGamepadLighBarColor = nativeGamepadLighBarColor;
    }

    /**
     * The method name is spelled setNativeGampepadModeEnabled. It writes nativeGamepadModeEnabled,
     * which is read by isNativeGamepadModeEnabled.
     */
    public void setNativeGampepadModeEnabled(boolean nativeGampepadModeEnabled) {
        this.nativeGamepadModeEnabled = nativeGampepadModeEnabled;
    }

    public void setOverlayTransparency(int newValue) {
        // Out-of-range values are replaced by 100 rather than moved to the nearest bound. Both 150
        // and -5 become 100, while 0 and 100 are kept.
        if (newValue < 0 || newValue > 100) {
            newValue = 100;
        }

        overlayTransparency = newValue;
    }

    public void setRealTime(boolean newValue) {
        realTime = newValue;
    }

    public void setResolution(Resolution newValue) {
        resolution = newValue;
    }

    public void setRumbleEnabled(boolean newValue) {
        rumbleEnabled = newValue;
    }

    public void setShowMicrophoneButton(boolean newValue) {
        showMicrophoneButton = newValue;
    }

    public void setShowRemoteGamepadButtonLayout(boolean newValue) {
        showRemoteGamepadButtonLayout = newValue;
    }

    public void setShowTriggerButtons(boolean newValue) {
        showTriggerButtons = newValue;
    }

    public void setStopWithDoubleClick(boolean newValue) {
        stopWithDoubleClick = newValue;
    }

    public void setUseCompatibilityMode(boolean newValue) {
        useCompatibilityMode = newValue;
    }

    public void setUseFastRenderingEngine(boolean useFastRenderingEngine) {
        this.useFastRenderingEngine = useFastRenderingEngine;
    }

    public void setUsePipMode(boolean newValue) {
        usePipMode = newValue;
    }

    public void setUseRelativeAnalogStickPosition(boolean useRelativeAnalogStickPosition) {
        this.useRelativeAnalogStickPosition = useRelativeAnalogStickPosition;
    }

    public void setUseSoftwareDecoder(boolean newValue) {
        useSoftwareDecoder = newValue;
    }

    public void setUseStereoSound(boolean useStereoSound) {
        this.useStereoSound = useStereoSound;
    }

    public void setUseVolumeKeysAsButtons(boolean newValue) {
        useVolumeKeysAsButtons = newValue;
    }

    public void setUseWiFiPerformanceMode(boolean newValue) {
        useWiFiPerformanceMode = newValue;
    }

    public void setVerboseLoggingEnabled(boolean newValue) {
        verboseLogging = newValue;
    }

    public void setVideoFormat(VideoFormat newValue) {
        videoFormat = newValue;
    }
}
