/*
 * Plain holder for one-time flags and usage counters about the app. It has no logic of its own:
 * every setter stores its argument unchanged, and every field starts as false or 0 until set. Two
 * flags, showedAndroid11Warning and showedInAppReview, are read through methods without the get
 * prefix.
 */
package com.bellarex.xbxplay.preference;

public class ApplicationInfoModel {

    private boolean showedAndroid11Warning;
    private boolean showSoftwareDecoderWarning;
    private boolean showRemoteConnectionWarning;

    private boolean showedInAppReview;

    private boolean acceptedPrivacyPolicy;
    private boolean showGamepadHint;

    private boolean wasOpenedForTheFirstTime;
    private boolean wasMappingOpenedForTheFirstTime;

    /**
     * There is no increment method here, so a caller must read a counter, change it and store it
     * again through its setter. No range is checked on either counter.
     */
    private int streamingCounter;
    private int openedCounter;

    public boolean getAcceptedPrivacyPolicy() {
        return acceptedPrivacyPolicy;
    }

    public int getOpenedCounter() {
        return openedCounter;
    }

    public boolean getShowGamepadHint() {
        return showGamepadHint;
    }

    public boolean getShowRemoteConnectionWarning() {
        return showRemoteConnectionWarning;
    }

    public boolean getShowSoftwareDecoderWarning() {
        return showSoftwareDecoderWarning;
    }

    public int getStreamingCounter() {
        return streamingCounter;
    }

    public boolean getWasMappingOpenedForTheFirstTime() {
        return wasMappingOpenedForTheFirstTime;
    }

    public boolean getWasOpenedForTheFirstTime() {
        return wasOpenedForTheFirstTime;
    }

    public void setAcceptedPrivacyPolicy(boolean newValue) {
        acceptedPrivacyPolicy = newValue;
    }

    public void setOpenedCounter(int newValue) {
        openedCounter = newValue;
    }

    public void setShowGamepadHint(boolean newValue) {
        showGamepadHint = newValue;
    }

    public void setShowRemoteConnectionWarning(boolean newValue) {
        showRemoteConnectionWarning = newValue;
    }

    public void setShowSoftwareDecoderWarning(boolean newValue) {
        showSoftwareDecoderWarning = newValue;
    }

    public void setShowedAndroid11Warning(boolean newValue) {
        showedAndroid11Warning = newValue;
    }

    public void setShowedInAppReview(boolean newValue) {
        showedInAppReview = newValue;
    }

    public void setStreamingCounter(int newValue) {
        streamingCounter = newValue;
    }

    public void setWasMappingOpenedForTheFirstTime(boolean newValue) {
        wasMappingOpenedForTheFirstTime = newValue;
    }

    public void setWasOpenedForTheFirstTime(boolean newValue) {
        wasOpenedForTheFirstTime = newValue;
    }

    /**
     * Reads showedAndroid11Warning. The name lacks the get prefix the other readers use, and
     * showedInAppReview below does the same.
     */
    public boolean showedAndroid11Warning() {
        return showedAndroid11Warning;
    }

    public boolean showedInAppReview() {
       return showedInAppReview;
    }
}
