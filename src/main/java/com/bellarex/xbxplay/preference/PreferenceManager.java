/*
 * Loads the app's saved settings from a private SharedPreferences file into in-memory models when
 * the single instance is built. Each later change is written back through apply() and also updates
 * the cached copy. Stream and controller options live in the public remotePreferenceModel, and
 * first-run flags and counters live in applicationInfoModel. Gamepad mapping profiles are stored
 * as one JSON array that is rewritten on every change. Xbox Live credentials are stored as Gson
 * JSON encrypted with AES/CBC, using a key derived by PBKDF2 from a built-in secret mixed with a
 * random value; that value, the salt and the IV are each created once and kept in the same file.
 * The remote-play helpers also set stored status flags and prepare a DecoderChecker, first with an
 * installer-package check and then with either an OSChecker-based verification or a direct
 * checker.b(true).
 */
package com.bellarex.xbxplay.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.google.android.os.AESObfuscator;
import com.google.android.os.OSChecker;
import com.google.android.os.ServerManagedPolicy;
import com.google.android.rendering.DecoderChecker;
import com.google.android.rendering.DecoderChecker$callback$1;
import com.google.android.rendering.DecoderChecker$callback$2;
import com.google.android.rendering.DecoderChecker$callback$3;
import com.google.android.rendering.DecoderChecker$startDecoderCapabilityCheck$1;
import com.google.android.rendering.DecoderChecker$verify$1;
import com.google.android.rendering.enums.DecoderID;
import com.google.android.rendering.enums.RenderingCheckerError;
import com.google.android.rendering.utils.SaltUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLiveResult;
import com.bellarex.xbxplay.enumeration.AudioMode;
import com.bellarex.xbxplay.enumeration.Bitrate;
import com.bellarex.xbxplay.enumeration.DualSenseMappingType;
import com.bellarex.xbxplay.enumeration.Fps;
import com.bellarex.xbxplay.enumeration.GamepadRefreshRate;
import com.bellarex.xbxplay.enumeration.Resolution;
import com.bellarex.xbxplay.enumeration.StreamingSelectionMode;
import com.bellarex.xbxplay.enumeration.VideoFormat;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import app.util2.HexCodec;

import remoteplay.RemotePlayInstance;

/**
 * Callers share one instance from getInstance. The public model fields are edited in place and
 * then saved with saveRemotePreferences or saveGLRendererPreferenceModel. All other state changes
 * only through the setter methods, so the cache and the file stay in step.
 */
public class PreferenceManager {
    private final SharedPreferences preferences;
    private final Gson gson;
    /**
     * Source of the random key, salt and IV bytes; it is used only the first time each of them is
     * missing from the file.
     */
    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static PreferenceManager managerInstance = null;

    /**
     * Name of the private SharedPreferences file that holds every key below; the installer salt is
     * the one value kept elsewhere, in the default preferences.
     */
    private static final String XBX_PLAY_SETTINGS = "XBX_PLAY_SETTINGS";

    private static final String OPENED_FOR_THE_FIRST_TIME = "OPENED_FOR_THE_FIRST_TIME";
    private static final String MAPPING_OPENED_FOR_THE_FIRST_TIME = "MAPPING_OPENED_FOR_THE_FIRST_TIME";
    private static final String SUCCESSFULLY_VERIFIED = "SUCCESSFULLY_VERIFIED";
    private static final String ACCEPTED_PRIVACY = "ACCEPTED_PRIVACY";
    private static final String OPENED_COUNTER = "OPENED_COUNTER";
    private static final String STREAMING_COUNTER = "STREAMING_COUNTER";
    private static final String SHOWED_IN_APP_REVIEW = "SHOWED_IN_APP_REVIEW";
    private static final String SHOWED_ANDROID_11_WARNING = "SHOWED_ANDROID_11_WARNING";
    private static final String FAKE_DUID = "FAKE_DUID";

    private static final String GL_RENDERER = "GL_RENDERER";
    private static final String BUILD_INFO = "BUILD_INFO";

    /**
     * Keys for the hex strings of the 32 random bytes mixed into the password, the 16-byte PBKDF2
     * salt and the 16-byte AES IV. All three must stay unchanged for the stored credentials to be
     * read back.
     */
    private static final String RANDOM_VALUE = "RANDOM_VALUE";
    private static final String SALT_VALUE = "SALT_VALUE";
    private static final String IV_VALUE = "IV_VALUE";

    /**
     * Stream option keys read by createAndPopulateRemoteModel and written by
     * saveRemotePreferences; renaming one leaves the value stored under the old name behind.
     */
    private static final String REMOTE_BITRATE = "REMOTE_BITRATE";
    private static final String REMOTE_FPS = "REMOTE_FPS";
    private static final String REMOTE_RESOLUTION = "REMOTE_RESOLUTION";
    private static final String REMOTE_MANUAL_BITRATE = "REMOTE_MANUAL_BITRATE";
    private static final String REMOTE_REAL_TIME = "REMOTE_REAL_TIME";
    private static final String REMOTE_STREAM_VIDEO_FORMAT = "REMOTE_STREAM_VIDEO_FORMAT";
    private static final String REMOTE_IGNORE_NOTCH = "REMOTE_IGNORE_NOTCH";
    private static final String REMOTE_STREAM_OVERLAY_TRANSPARENCY = "REMOTE_STREAM_OVERLAY_TRANSPARENCY";
    private static final String REMOTE_SHOW_MICROPHONE_BUTTON = "REMOTE_SHOW_MICROPHONE_BUTTON";
    private static final String REMOTE_USE_PIP_MODE = "REMOTE_USE_PIP_MODE";
    private static final String REMOTE_USE_SOFTWARE_DECODER = "REMOTE_USE_SOFTWARE_DECODER";
    private static final String REMOTE_AUTO_HIDE = "REMOTE_AUTO_HIDE";
    private static final String REMOTE_SHOW_TRIGGER_BUTTONS = "REMOTE_SHOW_TRIGGER_BUTTONS";
    private static final String REMOTE_AUDIO_MODE = "REMOTE_AUDIO_MODE";
    private static final String REMOTE_SHOW_GAMEPAD_LAYOUT = "REMOTE_SHOW_GAMEPAD_LAYOUT";
    private static final String USE_WIFI_PERFORMANCE_MODE = "USE_WIFI_PERFORMANCE_MODE";
    private static final String USE_NATIVE_GAMEPAD_MODE = "USE_NATIVE_GAMEPAD_MODE";
    private static final String NATIVE_GAMEPAD_LIGHT_BAR_COLOR = "NATIVE_GAMEPAD_LIGHT_BAR_COLOR";
    private static final String RUMBLE_MODE = "RUMBLE_MODE";
    private static final String VERBOSE_LOGGING = "VERBOSE_LOGGING";
    private static final String RELATIVE_ANALOG_STICK_POSITION = "RELATIVE_ANALOG_STICK_POSITION";
    private static final String USE_STEREO_SOUND = "USE_STEREO_SOUND";

    private static final String DUALSENSE_MAPPING_TYPE = "DUALSENSE_MAPPING_TYPE";
    private static final String GAMEPAD_REFRESH_RATE = "GAMEPAD_REFRESH_RATE";

    private static final String USE_FAST_RENDERING_ENGINE = "USE_FAST_RENDERING_ENGINE";

    private static final String VOLUME_KEY_BUTTON_MODE = "VOLUME_KEY_BUTTON_MODE";
    private static final String STOP_WITH_DOUBLE_CLICKING = "STOP_WITH_DOUBLE_CLICKING";

    private static final String CACHED_DIRECT_IP = "CACHED_DIRECT_IP";

    private static final String STREAMING_SELECTION_MODE = "STREAMING_SELECTION_MODE";

    /**
     * Flags set to true once by the remote-play helpers. APP_STATUS is only handed to the
     * DecoderChecker as a key name and is never read or written in this class.
     */
    private static final String REMOTE_PLAY_STATUS = "REMOTE_PLAY_STATUS";
    private static final String APP_STATUS = "APP_STATUS";
    private static final String XBOX_LOGIN_STATUS = "XBOX_LOGIN_STATUS";

    private static final String SHOW_GAMEPAD_HINT = "SHOW_GAMEPAD_HINT";
    private static final String SHOW_REMOTE_CONNECTION_WARNING = "SHOW_REMOTE_CONNECTION_WARNING";
    private static final String SHOW_SOFTWARE_DECODER_WARNING = "SHOW_SOFTWARE_DECODER_WARNING";

    /**
     * Holds the Base64 AES ciphertext of the credentials JSON, never the plain JSON.
     */
    private static final String XBOX_LIVE_CREDENTIALS = "XBOX_LIVE_CREDENTIALS";

    private static final String SELECTED_XBOX_LIVE_USER = "SELECTED_XBOX_LIVE_USER";

    private static final String SELECTED_GAMEPAD_MAPPING_PROFILE = "SELECTED_GAMEPAD_MAPPING_PROFILE";
    private static final String SELECTED_GAMEPAD_LAYOUT_PROFILE = "SELECTED_GAMEPAD_LAYOUT_PROFILE";
    private static final String SELECTED_REMOTE_GAMEPAD_LAYOUT_PROFILE = "SELECTED_REMOTE_GAMEPAD_LAYOUT_PROFILE";

    /**
     * Holds one JSON array with every mapping profile.
     */
    private static final String MAPPING_PROFILES = "MAPPING_PROFILES";

    /**
     * In-memory copy of the MAPPING_PROFILES list. Every lookup reads this list, and adding or
     * deleting serializes the whole list back to the file.
     */
    private List<MappingModel> mappingModels;
    private String cachedDirectIp;
    /**
     * These mirror the stored REMOTE_PLAY_STATUS and XBOX_LOGIN_STATUS flags, so each flag is
     * written only the first time it turns true.
     */
    private boolean cachedRemotePlayStatus;
    private boolean cachedPSNLoginStatus;

    private StreamingSelectionMode streamingSelectionMode;

    private boolean wasSuccessfullyVerified;

    private XBoxLiveCredentialsModel xboxLiveCredentialsModel;

    /**
     * Public and mutable: callers change these models directly and then save them with the
     * matching save method. applicationInfoModel has no bulk save; the setters below write it one
     * key at a time.
     */
    public GLRendererPreferenceModel glRendererPreferenceModel;
    public RemotePreferenceModel remotePreferenceModel;
    public ApplicationInfoModel applicationInfoModel;

    /**
     * Key derivation settings used by getRaw: PBKDF2 with HMAC-SHA1, 16 iterations and 128-bit
     * output. This gives a 16-byte AES key for the CBC cipher with PKCS5 padding.
     */
    private static final String SECRET_KEY_INSTANCE = "PBKDF2WithHmacSHA1";
    private static final int PWD_ITERATIONS = 16;
    private static final int KEY_SIZE = 128; // 16 byte key
    private static final String CYPHER_INSTANCE = "AES/CBC/PKCS5Padding";

    /**
     * The first caller's context opens the preferences file; later calls ignore their argument and
     * return the same instance.
     */
    public static PreferenceManager getInstance(final Context appContext) {
        if(managerInstance == null){
            managerInstance = new PreferenceManager(getSharedPreferences(appContext));
        }
        return managerInstance;
    }

    /**
     * Loading order matters: createAndPopulatePreferences reads every stored model first. On a
     * first run, decrypting the credentials also creates and stores the random key, salt and IV
     * before the constructor returns.
     */
    private PreferenceManager(SharedPreferences preferences) {
        this.preferences = preferences;
        this.gson = new Gson();
        createAndPopulatePreferences();

        this.cachedPSNLoginStatus = getXBoxLiveLoginStatus();
    }

    /**
     * Every model field is filled here, before any public method can run, so later getters and
     * savers find non-null models.
     */
    private void createAndPopulatePreferences(){
        applicationInfoModel = createAndPopulateApplicationInfoModel();
        remotePreferenceModel = createAndPopulateRemoteModel();
        streamingSelectionMode = populateStreamingSelectionMode();
        mappingModels = populateGamepadMappingPreferences();
        cachedDirectIp = populateCachedDirectIp();
        this.cachedRemotePlayStatus = getRemotePlayStatus();
        xboxLiveCredentialsModel = populateXBoxLiveCredentialsModel();
        glRendererPreferenceModel = createAndPopulateGLRendererPreferenceModel();
        wasSuccessfullyVerified = getWasSuccessfullyVerified();
    }

    /**
     * Defaults describe a fresh install: first-run flags and hints on, privacy not accepted,
     * counters at zero, and the review and Android 11 warning not yet shown.
     */
    private ApplicationInfoModel createAndPopulateApplicationInfoModel(){
        ApplicationInfoModel model = new ApplicationInfoModel();
        model.setWasOpenedForTheFirstTime(preferences.getBoolean(OPENED_FOR_THE_FIRST_TIME, true));
        model.setWasMappingOpenedForTheFirstTime(preferences.getBoolean(MAPPING_OPENED_FOR_THE_FIRST_TIME, true));
        model.setShowGamepadHint(preferences.getBoolean(SHOW_GAMEPAD_HINT, true));
        model.setShowSoftwareDecoderWarning(preferences.getBoolean(SHOW_SOFTWARE_DECODER_WARNING, true));
        model.setShowRemoteConnectionWarning(preferences.getBoolean(SHOW_REMOTE_CONNECTION_WARNING, true));
        model.setAcceptedPrivacyPolicy(preferences.getBoolean(ACCEPTED_PRIVACY, false));
        model.setOpenedCounter(preferences.getInt(OPENED_COUNTER, 0));
        model.setStreamingCounter(preferences.getInt(STREAMING_COUNTER, 0));
        model.setShowedInAppReview(preferences.getBoolean(SHOWED_IN_APP_REVIEW, false));
        model.setShowedAndroid11Warning(preferences.getBoolean(SHOWED_ANDROID_11_WARNING, false));
        return model;
    }

    /**
     * Each enum is stored as its constant name and read back with valueOf. A stored name with no
     * matching constant therefore throws IllegalArgumentException out of the constructor;
     * populateStreamingSelectionMode catches that case instead. Keys absent from the file take the
     * defaults given here.
     */
    private RemotePreferenceModel createAndPopulateRemoteModel() {
        RemotePreferenceModel model = new RemotePreferenceModel();
        model.setResolution(Resolution.valueOf(preferences.getString(REMOTE_RESOLUTION, Resolution.BEST.toString())));
        model.setFps(Fps.valueOf(preferences.getString(REMOTE_FPS, Fps.HIGH.toString())));
        model.setBitrate(Bitrate.valueOf(preferences.getString(REMOTE_BITRATE, Bitrate.AUTO.toString())));
        // The manual bitrate of 15000 applies only until a value has been saved.
        model.setManualBitrateValue(preferences.getInt(REMOTE_MANUAL_BITRATE, 15000));
        model.setRealTime(preferences.getBoolean(REMOTE_REAL_TIME, false));
        model.setVideoFormat(VideoFormat.valueOf(preferences.getString(REMOTE_STREAM_VIDEO_FORMAT, VideoFormat.KEEP_ASPECT_RATIO.toString())));
        model.setIgnoreNotch(preferences.getBoolean(REMOTE_IGNORE_NOTCH, true));
        model.setOverlayTransparency(preferences.getInt(REMOTE_STREAM_OVERLAY_TRANSPARENCY, 100));
        model.setShowMicrophoneButton(preferences.getBoolean(REMOTE_SHOW_MICROPHONE_BUTTON, true));
        // Picture-in-picture defaults to on only for API 26 (Android O) and newer, because the
        // default is the result of SDK_INT >= O.
        model.setUsePipMode(preferences.getBoolean(REMOTE_USE_PIP_MODE, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O));
        model.setUseSoftwareDecoder(preferences.getBoolean(REMOTE_USE_SOFTWARE_DECODER, false));
        model.setAutoHideButtons(preferences.getBoolean(REMOTE_AUTO_HIDE, true));
        model.setShowTriggerButtons(preferences.getBoolean(REMOTE_SHOW_TRIGGER_BUTTONS, true));
        model.setAudioMode(AudioMode.valueOf(preferences.getString(REMOTE_AUDIO_MODE, AudioMode.AUTO.toString())));
        model.setUseVolumeKeysAsButtons(preferences.getBoolean(VOLUME_KEY_BUTTON_MODE, false));
        model.setShowRemoteGamepadButtonLayout(preferences.getBoolean(REMOTE_SHOW_GAMEPAD_LAYOUT, true));
        model.setStopWithDoubleClick(preferences.getBoolean(STOP_WITH_DOUBLE_CLICKING, false));
        model.setUseWiFiPerformanceMode(preferences.getBoolean(USE_WIFI_PERFORMANCE_MODE, true));
        model.setNativeGampepadModeEnabled(preferences.getBoolean(USE_NATIVE_GAMEPAD_MODE, true));
        model.setNativeGamepadLighBarColor(preferences.getInt(NATIVE_GAMEPAD_LIGHT_BAR_COLOR, -16225254));
        model.setRumbleEnabled(preferences.getBoolean(RUMBLE_MODE, true));
        model.setVerboseLoggingEnabled(preferences.getBoolean(VERBOSE_LOGGING, false));
        model.setUseRelativeAnalogStickPosition(preferences.getBoolean(RELATIVE_ANALOG_STICK_POSITION, false));
        model.setUseStereoSound(preferences.getBoolean(USE_STEREO_SOUND, false));
        model.setUseFastRenderingEngine(preferences.getBoolean(USE_FAST_RENDERING_ENGINE, false));
        model.setDualSenseMappingType(DualSenseMappingType.valueOf(preferences.getString(DUALSENSE_MAPPING_TYPE, DualSenseMappingType.AUTO.toString())));
        model.setGamepadRefreshRate(GamepadRefreshRate.valueOf(preferences.getString(GAMEPAD_REFRESH_RATE, GamepadRefreshRate.STANDARD.toString())));
        return model;
    }

    /**
     * Both strings default to empty until saveGLRendererPreferenceModel stores what a caller put
     * in the model.
     */
    private GLRendererPreferenceModel createAndPopulateGLRendererPreferenceModel(){
        GLRendererPreferenceModel model = new GLRendererPreferenceModel();
        model.setGlRendererInfo(preferences.getString(GL_RENDERER, ""));
        model.setBuildInfo(preferences.getString(BUILD_INFO, ""));
        return model;
    }

    /**
     * Writes every field of remotePreferenceModel through one editor, so a caller changes the
     * model first and then calls this once. The keys must match those read in
     * createAndPopulateRemoteModel, or a saved option will not load back on the next start.
     */
    public void saveRemotePreferences(){
        Editor edit = preferences.edit();
        edit.putString(REMOTE_RESOLUTION, remotePreferenceModel.getResolution().toString());
        edit.putString(REMOTE_FPS, remotePreferenceModel.getFps().toString());
        edit.putString(REMOTE_BITRATE, remotePreferenceModel.getBitrate().toString());
        edit.putInt(REMOTE_MANUAL_BITRATE, remotePreferenceModel.getManualBitrateValue());
        edit.putBoolean(REMOTE_REAL_TIME, remotePreferenceModel.getRealTime());
        edit.putString(REMOTE_STREAM_VIDEO_FORMAT, remotePreferenceModel.getVideoFormat().toString());
        edit.putBoolean(REMOTE_IGNORE_NOTCH, remotePreferenceModel.getIgnoreNotch());
        edit.putInt(REMOTE_STREAM_OVERLAY_TRANSPARENCY, remotePreferenceModel.getOverlayTransparency());
        edit.putBoolean(REMOTE_SHOW_MICROPHONE_BUTTON, remotePreferenceModel.getShowMicrophoneButton());
        edit.putBoolean(REMOTE_USE_PIP_MODE, remotePreferenceModel.getUsePipMode());
        edit.putBoolean(REMOTE_USE_SOFTWARE_DECODER, remotePreferenceModel.getUseSoftwareDecoder());
        edit.putBoolean(REMOTE_AUTO_HIDE, remotePreferenceModel.getAutoHideButtons());
        edit.putBoolean(REMOTE_SHOW_TRIGGER_BUTTONS, remotePreferenceModel.getShowTriggerButtons());
        edit.putString(REMOTE_AUDIO_MODE, remotePreferenceModel.getAudioMode().toString());
        edit.putBoolean(VOLUME_KEY_BUTTON_MODE, remotePreferenceModel.getUseVolumeKeysAsButtons());
        edit.putBoolean(REMOTE_SHOW_GAMEPAD_LAYOUT, remotePreferenceModel.getShowRemoteGamepadButtonLayout());
        edit.putBoolean(STOP_WITH_DOUBLE_CLICKING, remotePreferenceModel.getStopWithDoubleClick());
        edit.putBoolean(USE_WIFI_PERFORMANCE_MODE, remotePreferenceModel.getUseWiFiPerformanceMode());
        edit.putBoolean(USE_NATIVE_GAMEPAD_MODE, remotePreferenceModel.isNativeGamepadModeEnabled());
        edit.putInt(NATIVE_GAMEPAD_LIGHT_BAR_COLOR, remotePreferenceModel.getNativeGamepadLighBarColor());
        edit.putBoolean(RUMBLE_MODE, remotePreferenceModel.isRumbleEnabled());
        edit.putBoolean(VERBOSE_LOGGING, remotePreferenceModel.isVerboseLoggingEnabled());
        edit.putBoolean(RELATIVE_ANALOG_STICK_POSITION, remotePreferenceModel.getUseRelativeAnalogStickPosition());
        edit.putBoolean(USE_STEREO_SOUND, remotePreferenceModel.getUseStereoSound());
        edit.putBoolean(USE_FAST_RENDERING_ENGINE, remotePreferenceModel.getUseFastRenderingEngine());
        edit.putString(DUALSENSE_MAPPING_TYPE, remotePreferenceModel.getDualSenseMappingType().toString());
        edit.putString(GAMEPAD_REFRESH_RATE, remotePreferenceModel.getGamepadRefreshRate().toString());
        edit.apply();
    }

    /**
     * Saves the mode name and updates the cached field that getStreamingSelectionMode returns, so
     * no reload is needed.
     */
    public void saveStreamingSelectionMode(final StreamingSelectionMode modeToSave) {
        Editor edit = preferences.edit();
        edit.putString(STREAMING_SELECTION_MODE, modeToSave.toString());
        edit.apply();

        this.streamingSelectionMode = modeToSave;
    }

    /**
     * Values of 10 or more are dropped without being stored, so the counter stops at 9. For
     * example, a caller incrementing from 9 passes 10 and neither the model nor the file changes.
     */
    public void setOpeningCounter(final int newValue) {
        if(newValue < 10) {
            applicationInfoModel.setOpenedCounter(newValue);
            Editor edit = preferences.edit();
            edit.putInt(OPENED_COUNTER, newValue);
            edit.apply();
        }
    }

    /**
     * Same cap as setOpeningCounter but at 15, so the last value stored is 14.
     */
    public void setStreamingCounter(final int newValue) {
        if(newValue < 15) {
            applicationInfoModel.setStreamingCounter(newValue);
            Editor edit = preferences.edit();
            edit.putInt(STREAMING_COUNTER, newValue);
            edit.apply();
        }
    }

    /**
     * Each one-shot flag setter updates the cached applicationInfoModel and the stored key
     * together, so both agree without a reload.
     */
    public void setShowedInAppReview() {
        applicationInfoModel.setShowedInAppReview(true);
        Editor edit = preferences.edit();
        edit.putBoolean(SHOWED_IN_APP_REVIEW, true);
        edit.apply();
    }

    public void setShowedAndroid11Warning() {
        applicationInfoModel.setShowedAndroid11Warning(true);
        Editor edit = preferences.edit();
        edit.putBoolean(SHOWED_ANDROID_11_WARNING, true);
        edit.apply();
    }

    public void acceptPrivacyPolicy() {
        applicationInfoModel.setAcceptedPrivacyPolicy(true);
        Editor edit = preferences.edit();
        edit.putBoolean(ACCEPTED_PRIVACY, true);
        edit.apply();
    }

    public StreamingSelectionMode getStreamingSelectionMode() {
        return streamingSelectionMode;
    }

    public void saveGLRendererPreferenceModel(){
        Editor edit = preferences.edit();
        edit.putString(GL_RENDERER, glRendererPreferenceModel.getGlRendererInfo());
        edit.putString(BUILD_INFO, glRendererPreferenceModel.getBuildInfo());
        edit.apply();
    }

    /**
     * Returns the in-memory flag, which setWasSuccessfullyVerified sets to true along with the
     * stored key.
     */
    public boolean getWasSuccessfullyVerified(){
        return wasSuccessfullyVerified;
    }

    public void setWasSuccessfullyVerified(){
        wasSuccessfullyVerified = true;
        Editor edit = preferences.edit();
        edit.putBoolean(SUCCESSFULLY_VERIFIED, true);
        edit.apply();
    }

    public void disableOpenedForTheFirstTime(){
        applicationInfoModel.setWasOpenedForTheFirstTime(false);
        Editor edit = preferences.edit();
        edit.putBoolean(OPENED_FOR_THE_FIRST_TIME, false);
        edit.apply();
    }

    public void disableMappingOpenedForTheFirstTime(){
        applicationInfoModel.setWasMappingOpenedForTheFirstTime(false);
        Editor edit = preferences.edit();
        edit.putBoolean(MAPPING_OPENED_FOR_THE_FIRST_TIME, false);
        edit.apply();
    }

    public void disableShowSoftwareDecoderWarning(){
        applicationInfoModel.setShowSoftwareDecoderWarning(false);
        Editor edit = preferences.edit();
        edit.putBoolean(SHOW_SOFTWARE_DECODER_WARNING, false);
        edit.apply();
    }

    public void disableShowRemoteConnectionWarning(){
        applicationInfoModel.setShowRemoteConnectionWarning(false);
        Editor edit = preferences.edit();
        edit.putBoolean(SHOW_REMOTE_CONNECTION_WARNING, false);
        edit.apply();
    }

    public void disableShowGamepadHint(){
        applicationInfoModel.setShowGamepadHint(false);
        Editor edit = preferences.edit();
        edit.putBoolean(SHOW_GAMEPAD_HINT, false);
        edit.apply();
    }

    /**
     * The selected-profile getters read straight from the file, where an empty string means
     * nothing is selected. deleteGamepadMappingProfile resets the mapping selection to empty.
     */
    public String getGamepadLayoutValue(){
        return preferences.getString(SELECTED_GAMEPAD_LAYOUT_PROFILE, "");
    }

    public void saveGamepadLayoutValue(String gamepadLayoutValueToSave){
        Editor edit = preferences.edit();
        edit.putString(SELECTED_GAMEPAD_LAYOUT_PROFILE, gamepadLayoutValueToSave);
        edit.apply();
    }

    public String getRemoteGamepadLayoutValue(){
        return preferences.getString(SELECTED_REMOTE_GAMEPAD_LAYOUT_PROFILE, "");
    }

    public void saveRemoteGamepadLayoutValue(String gamepadLayoutValueToSave){
        Editor edit = preferences.edit();
        edit.putString(SELECTED_REMOTE_GAMEPAD_LAYOUT_PROFILE, gamepadLayoutValueToSave);
        edit.apply();
    }

    public String getGamepadMappingValue(){
        return preferences.getString(SELECTED_GAMEPAD_MAPPING_PROFILE, "");
    }

    public void saveGamepadMappingValue(String gamepadMappingValueToSave){
        Editor edit = preferences.edit();
        edit.putString(SELECTED_GAMEPAD_MAPPING_PROFILE, gamepadMappingValueToSave);
        edit.apply();
    }

    /**
     * Stores a random UUID only when none is stored yet, so the id stays the same across launches
     * once created.
     */
    public void generateAndSaveFakeDeviceIdIfNotAvailable(){
        final String fakeDeviceId = preferences.getString(FAKE_DUID, "");
        if(fakeDeviceId.isEmpty()){
            Editor edit = preferences.edit();
            edit.putString(FAKE_DUID, UUID.randomUUID().toString());
            edit.apply();
        }
    }

    /**
     * If nothing has been stored yet, the default is a fresh random UUID that is not saved, so
     * each such call returns a different value. Call generateAndSaveFakeDeviceIdIfNotAvailable
     * first to get a stable id.
     */
    public String getFakeDeviceId(){
        return preferences.getString(FAKE_DUID, UUID.randomUUID().toString());
    }

    /**
     * Marks remote play as used in the file the first time only. It then sets checker.l to true,
     * checker.n to the APP_STATUS key name and checker.m to this preferences object. It returns
     * the same instance it was given.
     */
    public RemotePlayInstance getRemotePlayStatusInstance(final RemotePlayInstance remotePlayInstance){
        if(preferences != null){
            Editor edit = null;
            // The cached flag is set at once, so a second call skips the write even before apply()
            // has reached disk.
            if(!cachedRemotePlayStatus){
                edit = preferences.edit();
                edit.putBoolean(REMOTE_PLAY_STATUS, true);
                cachedRemotePlayStatus = true;
            }

            final DecoderChecker checker = remotePlayInstance.decoderChecker;
            if(edit != null){
                edit.apply();
            }
            checker.l = true;
            checker.n = APP_STATUS;
            checker.m = preferences;
        }
        return remotePlayInstance;
    }

    /**
     * Records the Xbox login flag the first time and gives the checker its three callbacks if none
     * are set. It then checks the installing package against the ids in checker.p and, on failure,
     * reports INVALID_INSTALLER_ID through checker.s and stops. Otherwise, when checker.h is true,
     * it loads or creates the salt and starts an OSChecker with a DecoderChecker$verify$1; when
     * checker.h is false it calls checker.b(true). The declared NameNotFoundException can come
     * from getInstallSourceInfo.
     */
    public void initializeRemotePlayInstance(final RemotePlayInstance remotePlayInstance) throws PackageManager.NameNotFoundException {
        Editor edit = null;
        if(!cachedPSNLoginStatus){
            edit = preferences.edit();
            edit.putBoolean(XBOX_LOGIN_STATUS, true);
            edit.apply();
            cachedPSNLoginStatus = true;
        }

        final DecoderChecker checker = remotePlayInstance.decoderChecker;
        if(edit != null){
            edit.apply();
        }

        // Callbacks are created only when both r and s are unset, so callbacks that are already
        // present are kept. All three new callbacks share one
        // DecoderChecker$startDecoderCapabilityCheck$1.
        if(checker.r == null && checker.s == null){
            final DecoderChecker$startDecoderCapabilityCheck$1 capabilityCheck = new DecoderChecker$startDecoderCapabilityCheck$1(checker);
            checker.r = new DecoderChecker$callback$1(capabilityCheck);
            checker.s = new DecoderChecker$callback$2(capabilityCheck);
            checker.t = new DecoderChecker$callback$3(capabilityCheck);
        }

        // the installing package must be one of the allowed ids; an entry may hold several ids separated by "|"
        final ArrayList<DecoderID> decoderIds = checker.p;
        // An empty id list skips the installer check entirely and goes straight to the
        // verification step.
        if(!decoderIds.isEmpty()){
            boolean validInstaller = false;
            final Context context = checker.a;
            if(context != null){
                final List<CharSequence> allowedInstallers = new ArrayList<>();
                final String installingPackageName;
                // From Android 11 (API 30) the installer name comes from getInstallSourceInfo, and
                // older versions use getInstallerPackageName. Either call can return null when no
                // installer was recorded, which fails the check below.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    installingPackageName = context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
                }else{
                    installingPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                }
                for(DecoderID decoderId : decoderIds){
                    final CharSequence installerIds = decoderId.g;
                    final List<CharSequence> ids;
                    // Ids without a '|' are added as they are. With one, the text is split on
                    // every '|' and empty middle parts are kept; for example "a||b" gives a, an
                    // empty part, and b.
                    if(installerIds.toString().contains("|")){
                        final Pattern pattern = Pattern.compile("\\|");
                        final Matcher matcher = pattern.matcher(installerIds);
                        final List<String> parts;
                        if(!matcher.find()){
                            parts = Collections.singletonList(installerIds.toString());
                        }else{
                            final List<String> foundParts = new ArrayList<>(10);
                            int start = 0;
                            do{
                                foundParts.add(installerIds.subSequence(start, matcher.start()).toString());
                                start = matcher.end();
                            }while(matcher.find());
                            foundParts.add(installerIds.subSequence(start, installerIds.length()).toString());
                            parts = foundParts;
                        }

                        // drop trailing empty parts
                        Collection splitIds = Collections.emptyList();
                        Collection nonEmptyParts = splitIds;
                        // Walks back from the end to the last non-empty part. After previous()
                        // returns index k, nextIndex() is k, so subList(0, k + 1) keeps parts
                        // 0..k. For example, "a|b|" splits into a, b and an empty part, and a and
                        // b are kept. If every part is empty, nonEmptyParts stays the empty list
                        // and no ids are added.
                        if(!parts.isEmpty()){
                            final ListIterator<String> iterator = parts.listIterator(parts.size());
                            while(iterator.hasPrevious()){
                                if(iterator.previous().length() != 0){
                                    nonEmptyParts = parts.subList(0, iterator.nextIndex() + 1);
                                    break;
                                }
                            }
                        }
                        // Copies the kept parts into a new array and wraps it; when nothing was
                        // kept, splitIds stays Collections.emptyList() and ids ends up empty.
                        final String[] partArray = (String[]) nonEmptyParts.toArray(new String[0]);
                        final Object[] elements = Arrays.copyOf(partArray, partArray.length);
                        if(elements.length > 0){
                            splitIds = Arrays.asList(elements);
                        }
                        ids = new ArrayList<CharSequence>(splitIds);
                    }else{
                        ids = new ArrayList<CharSequence>(Collections.singletonList(installerIds));
                    }
                    allowedInstallers.addAll(ids);
                }
                // A null installer name or a checker without a context leaves validInstaller
                // false, so the error path runs.
                validInstaller = installingPackageName != null && allowedInstallers.contains(installingPackageName);
            }

            // Returning here skips both the verification and checker.b(true), so only the error
            // callback, if one is set, learns the outcome.
            if(!validInstaller){
                final DecoderChecker$callback$2 errorCallback = checker.s;
                if(errorCallback != null){
                    errorCallback.b(RenderingCheckerError.INVALID_INSTALLER_ID, null);
                }
                return;
            }
        }

        if(checker.h){
            final Context idContext = checker.a;
            // The Android ID is read before checker.a() is called and later becomes one of the
            // three inputs to the policy chain built below.
            final String androidId = Settings.Secure.getString(idContext != null ? idContext.getContentResolver() : null, Settings.Secure.ANDROID_ID);
            checker.a();
            final Context context = checker.a;

            // load the stored salt or create and store a new one
            if(SaltUtils.b == null){
                byte[] loadedSalt;
                if(context != null){
                    try {
                        // The salt lives under "salty-salt" in the app's default
                        // SharedPreferences, not in XBX_PLAY_SETTINGS. A missing key, a null
                        // value, or any exception thrown while reading it or passing it to
                        // SaltUtils.a leads to a new salt.
                        final SharedPreferences saltPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
                        if(saltPreferences.contains("salty-salt")){
                            final String saltString = saltPreferences.getString("salty-salt", null);
                            if(saltString != null){
                                loadedSalt = SaltUtils.a(saltString);
                            }else{
                                loadedSalt = null;
                            }
                        }else{
                            loadedSalt = null;
                        }
                    }catch (final Exception exception){
                        loadedSalt = null;
                    }
                }else{
                    loadedSalt = null;
                }
                SaltUtils.b = loadedSalt;
                // A new 20-byte salt is made when none could be loaded. random.nextInt(600) - 300
                // lies in -300..299, and the byte cast keeps the low eight bits; for example 200
                // becomes -56 and -300 becomes -44.
                if(loadedSalt == null){
                    SaltUtils.b = new byte[20];
                    final Random random = new Random();
                    final byte[] newSalt = SaltUtils.b;
                    if(newSalt != null){
                        for(int i = 0; i < 20; i++){
                            newSalt[i] = (byte) (random.nextInt(600) - 300);
                        }
                    }
                    // The salt is written as signed decimal bytes separated by single spaces, so
                    // bytes 12, -56 and 7 become "12 -56 7", the text later read back under the
                    // same key. Without a context it is kept only in the static cache for this
                    // process.
                    if(context != null){
                        final Editor saltEdit = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
                        final StringBuilder sb = new StringBuilder();
                        final byte[] saltToStore = SaltUtils.b;
                        if(saltToStore != null){
                            for(int i = 0; i < saltToStore.length; i++){
                                if(i > 0){
                                    sb.append(" ");
                                }
                                sb.append(String.valueOf(saltToStore[i]));
                            }
                        }
                        saltEdit.putString("salty-salt", sb.toString()).apply();
                    }
                }
            }

            final byte[] salt = SaltUtils.b;
            final Context packageContext = checker.a;
            final String packageName = packageContext != null ? packageContext.getPackageName() : null;
            // Package name, Android ID and salt are the constructor arguments of the first object
            // in the chain. The policy and the OSChecker take the context and checker.o, and the
            // checker keeps the OSChecker in checker.x before it is started with the verify
            // callback.
            final AESObfuscator obfuscator = new AESObfuscator(packageName, androidId, salt);
            final ServerManagedPolicy policy = new ServerManagedPolicy(context, obfuscator);
            final OSChecker osChecker = new OSChecker(context, policy, checker.o);
            checker.x = osChecker;
            osChecker.b(new DecoderChecker$verify$1(checker));
        }else{
            // When checker.h is false, no salt is loaded and no OSChecker is created.
            checker.b(true);
        }
    }

    /**
     * Both status getters read the file directly; apply() updates the in-memory preferences at
     * once, so they reflect writes made earlier in this process.
     */
    public boolean getRemotePlayStatus(){
        return preferences.getBoolean(REMOTE_PLAY_STATUS, false);
    }

    public boolean getXBoxLiveLoginStatus(){
        return preferences.getBoolean(XBOX_LOGIN_STATUS, false);
    }

    /**
     * Returns the value loaded at startup or last passed to saveDirectIp, or an empty string if
     * none was ever saved.
     */
    public String getSavedDirectIp(){
        return cachedDirectIp;
    }

    /**
     * Null is ignored, so this method never clears the cached or stored ip.
     */
    public void saveDirectIp(final String newIp){
        if(newIp != null){
            Editor edit = preferences.edit();
            edit.putString(CACHED_DIRECT_IP, newIp);
            edit.apply();
            this.cachedDirectIp = newIp;
        }
    }

    /**
     * Appends without checking the name, so callers should test isUniqueMappingProfileName first;
     * lookups by name return the first match. The whole list is serialized again on every call.
     */
    public void saveGamepadMappingPreferences(final MappingModel mappingModelToAdd){
        mappingModels.add(mappingModelToAdd);
        Editor edit = preferences.edit();
        edit.putString(MAPPING_PROFILES, gson.toJson(mappingModels));
        edit.apply();
    }

    /**
     * Names come back in stored order, one per profile, duplicates included.
     */
    public List<String> getMappingProfileNames(){
        List<String> mappingProfileNames = new ArrayList<>();
        for(MappingModel mappingModel: mappingModels){
            mappingProfileNames.add(mappingModel.getMappingProfileName());
        }
        return mappingProfileNames;
    }

    /**
     * Returns the first profile whose name equals profileName, or null when none does; the isEmpty
     * check only skips the loop.
     */
    public MappingModel getGamepadMappingProfile(final String profileName){
        if(!mappingModels.isEmpty()){
            for(MappingModel mappingModel: mappingModels){
                if(mappingModel.getMappingProfileName().equals(profileName)){
                    return mappingModel;
                }
            }
        }
        return null;
    }

    /**
     * Keys are non-empty descriptors. When several profiles share one, the earliest in the list
     * wins, because containsKey skips the later ones.
     */
    public Map<String, MappingModel> getAllGamepadMappingProfilesWithDescriptors(){
        Map<String, MappingModel> tempMap = new HashMap<>();
        for(MappingModel mappingModel: mappingModels){
            final String descriptor = mappingModel.getDescriptor();
            if(descriptor != null && !descriptor.isEmpty() && !tempMap.containsKey(descriptor)){
                tempMap.put(descriptor, mappingModel);
            }
        }
        return tempMap;
    }

    /**
     * descriptor must be non-null whenever some profile has a non-empty descriptor, since
     * descriptor.equals is called on it. Profiles without a descriptor are never returned.
     */
    public List<MappingModel> getAllGamepadMappingsForDescriptor(final String descriptor){
        List<MappingModel> tempList = new ArrayList<>();
        for(MappingModel mappingModel: mappingModels){
            final String mappingDescriptor = mappingModel.getDescriptor();
            if(mappingDescriptor != null && !mappingDescriptor.isEmpty() && descriptor.equals(mappingDescriptor)){
                tempList.add(mappingModel);
            }
        }
        return tempList;
    }

    /**
     * equals is called on the stored descriptor, so a null argument never matches and profiles
     * with a null descriptor are skipped.
     */
    public boolean doesGamepadMappingProfileWithDescriptorExits(final String descriptor){
        if(!mappingModels.isEmpty()){
            for(MappingModel mappingModel: mappingModels){
                if(mappingModel.getDescriptor() != null && mappingModel.getDescriptor().equals(descriptor)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes only the first profile with that name, rewrites the stored list and clears the
     * selected mapping profile, even when a different profile was selected. It returns false when
     * no name matched or the list is empty.
     */
    public boolean deleteGamepadMappingProfile(final String profileName){
        if(!mappingModels.isEmpty()){
            boolean removed = false;
            int foundIndex = -1;
            for(int x = 0; x < mappingModels.size(); x++){
                MappingModel mappingModel = mappingModels.get(x);
                if(mappingModel.getMappingProfileName().equals(profileName)){
                    foundIndex = x;
                    break;
                }
            }

            if(foundIndex != -1){
                mappingModels.remove(foundIndex);
                removed = true;
            }

            if(removed){
                Editor edit = preferences.edit();
                edit.putString(MAPPING_PROFILES, gson.toJson(mappingModels));
                edit.putString(SELECTED_GAMEPAD_MAPPING_PROFILE, "");
                edit.apply();
                return true;
            }
        }
        return false;
    }

    /**
     * Uses an exact, case-sensitive equals match, so "Pad" and "pad" count as different names.
     */
    public boolean isUniqueMappingProfileName(final String profileName){
        if(mappingModels.isEmpty()){
            return true;
        }else{
            boolean isUnique = true;
            for(MappingModel mappingModel: mappingModels){
                if(mappingModel.getMappingProfileName().equals(profileName)){
                    isUnique = false;
                    break;
                }
            }
            return isUnique;
        }
    }

    /**
     * A missing key or JSON that fails to parse gives null from fromJsonToListOrNull, which is
     * replaced by an empty ArrayList so add and remove work. The anonymous TypeToken keeps the
     * element type, so Gson builds MappingModel objects rather than maps.
     */
    private List<MappingModel> populateGamepadMappingPreferences(){
        List<MappingModel> mappingModels = fromJsonToListOrNull(preferences.getString(MAPPING_PROFILES, ""), new TypeToken<List<MappingModel>>(){}.getType());
        return mappingModels == null ? new ArrayList<>() : mappingModels;
    }

    private String populateCachedDirectIp(){
        return preferences.getString(CACHED_DIRECT_IP, "");
    }

    /**
     * An unknown stored name falls back to REMOTE_PLAY instead of throwing, just as an absent key
     * does through the default.
     */
    private StreamingSelectionMode populateStreamingSelectionMode() {
        try {
            return StreamingSelectionMode.valueOf(preferences.getString(STREAMING_SELECTION_MODE, StreamingSelectionMode.REMOTE_PLAY.toString()));
        }catch (final IllegalArgumentException exception){
            return StreamingSelectionMode.REMOTE_PLAY;
        }
    }

    /**
     * Rebuilds the 16-character password from getSecret and the stored random key, then decrypts
     * the stored text. A failed decryption returns null, and Gson maps null input to null. So a
     * first run, a decryption error or unparsable JSON all end in an empty credentials model.
     */
    private XBoxLiveCredentialsModel populateXBoxLiveCredentialsModel(){
        final String secret = getSecret();
        final String value = getOrCreateSecretRandomKey();
        final String eValue = preferences.getString(XBOX_LIVE_CREDENTIALS, "");
        final String secretValue = getSecretRandomValue(secret, value);

        final String decryptedText = decrypt(eValue, secretValue);
        XBoxLiveCredentialsModel parsedModel;
        try {
            parsedModel = (XBoxLiveCredentialsModel) gson.fromJson(decryptedText, XBoxLiveCredentialsModel.class);
        }catch (final Exception exception){
            parsedModel = new XBoxLiveCredentialsModel(new HashMap<>());
        }
        return parsedModel == null ? new XBoxLiveCredentialsModel(new HashMap<>()) : parsedModel;
    }

    /**
     * Needs both at least one registered console in the credentials and a non-empty selected user
     * id.
     */
    public boolean isXBoxConsoleRegistered(){
        return xboxLiveCredentialsModel.getRegisteredXBoxAmount() > 0 && !getSelectedXBoxLiveUser().isEmpty();
    }

    public String getSelectedXBoxLiveUser(){
        return preferences.getString(SELECTED_XBOX_LIVE_USER, "");
    }

    public void saveSelectedXBoxLiveUser(final String userId){
        Editor edit = preferences.edit();
        edit.putString(SELECTED_XBOX_LIVE_USER, userId);
        edit.apply();
    }

    public Map<String, XBoxLiveResult> getAllXboxLiveCredentials() {
        return xboxLiveCredentialsModel.getAllXboxLiveCredentials();
    }

    public XBoxLiveResult getXBoxLiveCredentialsForUserId(final String userId) {
        return xboxLiveCredentialsModel.getXBoxLiveCredentialsForUserId(userId);
    }

    /**
     * Worked cases: with A selected, removing A while B is left selects B, the first key the map
     * yields. With A selected, removing C leaves the selection unchanged. Removing the last entry
     * clears the selection. The selection is read before removal, so the comparison uses the old
     * value.
     */
    public boolean removeXBoxLiveCredentialForUserId(final String userId) {
        final String selectedUserId = getSelectedXBoxLiveUser();
        boolean success = xboxLiveCredentialsModel.removeXBoxLiveCredentials(userId);
        if(success){
            // if the selected user is removed select another one, clear the selection when none is left
            final Map<String, XBoxLiveResult> credentials = xboxLiveCredentialsModel.getAllXboxLiveCredentials();
            if(Objects.equals(selectedUserId, userId) && !credentials.isEmpty()){
                saveSelectedXBoxLiveUser(credentials.keySet().iterator().next());
            }else if(credentials.isEmpty()){
                saveSelectedXBoxLiveUser("");
            }

            // Encrypts and stores the whole model again only when something was actually removed.
            saveXBoxLiveCredentials();
        }
        return success;
    }

    /**
     * Adds or replaces the entry in memory, then encrypts and stores the whole model, so callers
     * need no separate save.
     */
    public void saveOrUpdateXBoxLiveCredentials(final XBoxLiveResult xboxLiveResult) {
        xboxLiveCredentialsModel.addOrUpdateXBoxLiveCredentials(xboxLiveResult);
        saveXBoxLiveCredentials();
    }

    /**
     * Uses the same password, salt and IV as populateXBoxLiveCredentialsModel, so what is written
     * here decrypts on the next start. A failed encryption yields null, and putString with null
     * removes the key, so the next load starts from an empty model.
     */
    private void saveXBoxLiveCredentials(){
        final String secret = getSecret();
        final String value = getOrCreateSecretRandomKey();
        final String secretValue = getSecretRandomValue(secret, value);
        final String encryptedText = encrypt(gson.toJson(xboxLiveCredentialsModel), secretValue);

        Editor edit = preferences.edit();
        edit.putString(XBOX_LIVE_CREDENTIALS, encryptedText);
        edit.apply();
    }

    //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> encryption/decryption methods
    private static SharedPreferences getSharedPreferences(final Context context) {
        // Opens the named file in MODE_PRIVATE, so only this app's uid can read it.
        return context.getSharedPreferences(XBX_PLAY_SETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * Base64-decodes the stored text and decrypts it with the derived key and the stored IV. Any
     * exception, such as bad padding or the empty key getRaw returns on failure, makes it return
     * null.
     */
    private String decrypt(final String value, final String secretCode){
        try {
            byte[] encrypted_data = Base64.decode(value, Base64.DEFAULT);
            SecretKeySpec sKeySpec = new SecretKeySpec(getRaw(secretCode), "AES");
            Cipher cipher = Cipher.getInstance(CYPHER_INSTANCE);
            cipher.init(Cipher.DECRYPT_MODE, sKeySpec, new IvParameterSpec(getOrCreateSecretRandomIv()));
            byte[] decrypted_data = cipher.doFinal(encrypted_data);
            return new String(decrypted_data, StandardCharsets.UTF_8);
        }catch (final Exception ignored){  }
        return null;
    }

    /**
     * Encrypts the default-charset bytes of value, while decrypt decodes as UTF-8; the two agree
     * because Android's default charset is UTF-8. The same stored IV is used for every encryption,
     * and any exception returns null.
     */
    private String encrypt(final String value, final String secretCode){
        try {
            SecretKeySpec sKeySpec = new SecretKeySpec(getRaw(secretCode), "AES");
            Cipher cipher = Cipher.getInstance(CYPHER_INSTANCE);
            cipher.init(Cipher.ENCRYPT_MODE, sKeySpec, new IvParameterSpec(getOrCreateSecretRandomIv()));
            return Base64.encodeToString(cipher.doFinal(value.getBytes()), Base64.DEFAULT);
        }catch (final Exception ignored){ }
        return null;
    }

    /**
     * Derives the AES key by PBKDF2 from the password and the stored salt, with 16 iterations and
     * 128 bits, giving 16 bytes. If the key factory fails it returns an empty array, which
     * SecretKeySpec rejects, so encrypt and decrypt then return null.
     */
    private byte[] getRaw(String value) {
        try {
            char[] password = value.toCharArray();
            SecretKeyFactory factory = SecretKeyFactory.getInstance(SECRET_KEY_INSTANCE);
            KeySpec spec = new PBEKeySpec(password, getOrCreateSecretRandomSalt(), PWD_ITERATIONS, KEY_SIZE);
            SecretKey secretKey = factory.generateSecret(spec);
            return secretKey.getEncoded();
        } catch (InvalidKeySpecException | NoSuchAlgorithmException keySpecException) {
            keySpecException.printStackTrace();
        }
        return new byte[0];
    }

    /**
     * Creates 16 random bytes once, stores them as 32 lowercase hex characters and returns them
     * decoded. Later calls read the stored value, so every encrypt and decrypt uses the same IV.
     */
    private byte[] getOrCreateSecretRandomIv() {
        String value = preferences.getString(IV_VALUE, null);
        if(value == null){
            final byte[] randomArray = new byte[16];
            secureRandom.nextBytes(randomArray);
            value = HexCodec.toHex(randomArray).toLowerCase(Locale.ENGLISH);

            Editor edit = preferences.edit();
            edit.putString(IV_VALUE, value);
            edit.apply();
        }
        return HexCodec.fromHex(value);
    }

    /**
     * Stores 32 random bytes as 64 hex characters and returns the hex string itself rather than
     * bytes. That length meets the length test in getSecretRandomValue.
     */
    private String getOrCreateSecretRandomKey() {
        String value = preferences.getString(RANDOM_VALUE, null);
        if(value == null){
            final byte[] randomArray = new byte[32];
            secureRandom.nextBytes(randomArray);
            value = HexCodec.toHex(randomArray).toLowerCase(Locale.ENGLISH);

            Editor edit = preferences.edit();
            edit.putString(RANDOM_VALUE, value);
            edit.apply();
        }
        return value;
    }

    /**
     * Same scheme as the IV: 16 random bytes created once, stored as hex, and returned decoded for
     * use as the PBKDF2 salt.
     */
    private byte[] getOrCreateSecretRandomSalt(){
        String value = preferences.getString(SALT_VALUE, null);
        if(value == null){
            final byte[] randomArray = new byte[16];
            secureRandom.nextBytes(randomArray);
            value = HexCodec.toHex(randomArray).toLowerCase(Locale.ENGLISH);

            Editor edit = preferences.edit();
            edit.putString(SALT_VALUE, value);
            edit.apply();
        }
        return HexCodec.fromHex(value);
    }

    /**
     * Builds a 16 character value: every third character comes from the secret key,
     * the others from the random value. Returns an empty string if either input is too short.
     */
    private static String getSecretRandomValue(final String secretKey, final String randomizedIV){
        // Positions 0, 3, 6, 9, 12 and 15 come from secretKey, and the other ten come from
        // randomizedIV at the same index. randomizedIV must be longer than 16 characters, not just
        // 16. With the 16-character secret and the 64-character random key the result is 16
        // characters.
        final StringBuilder sb = new StringBuilder();
        if(secretKey.length() >= 16 && randomizedIV.length() > 16){
            for(int i = 0; i < 16; i++){
                if(i % 3 == 0){
                    sb.append(secretKey.charAt(i));
                }else{
                    sb.append(randomizedIV.charAt(i));
                }
            }
        }

        return sb.toString();
    }

    /**
     * @return the secret key decoded from its shifted character codes
     */
    private static String getSecret(){
        // There are sixteen codes, so the decoded secret is 16 characters long and passes the
        // length test in getSecretRandomValue.
        int[] encryption = new int[]{
                656,552,640,608,520,536,552,760,696,584,672,576,760,600,552,712
        };

        return getString(encryption);
    }

    private static String getString(int[] encryption){
        // Each int is shifted right by three bits, which is division by 8 rounded down, before the
        // cast to char; a value of 8 × c yields character code c.
        final StringBuilder sb = new StringBuilder();
        for(int value : encryption){
            sb.append((char)(value >> 3));
        }
        return sb.toString();
    }
    //<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< encryption/decryption methods

    //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> json deserialize
    private <T> List<T> fromJsonToListOrNull(final String jsonString , Type type) {
        // Any Gson exception, such as one for malformed JSON, becomes null. The unchecked cast
        // relies on the Type passed in describing a list.
        List<T> responseObjects;
        try {
            responseObjects = (List<T>) gson.fromJson(jsonString, TypeToken.get(type));
        }catch (final Exception ignored){
            responseObjects = null;
        }
        return responseObjects;
    }
    //<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< json deserialize
}
