/*
 * Pairs a caught exception with a free-text note, so a failed OAuth step can be passed back as
 * data instead of thrown; both values are stored as given and may be null.
 */
package com.bellarex.xboxremoteplay.web.oauth.data;

public class OAuthError {

    private final Exception exception;
    private final String additionalInformation;

    public OAuthError(Exception exception, String additionalInformation) {
        this.exception = exception;
        this.additionalInformation = additionalInformation;
    }

    public String getAdditionalInformation() {
        return additionalInformation;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Prints as OAuthError{exception=..., additionalInformation='...'} using the exception's own
     * toString, and writes null literally for an unset field.
     */
    @Override
    public String toString() {
        return "OAuthError{" +
                "exception=" + exception +
                ", additionalInformation='" + additionalInformation + '\'' +
                '}';
    }
}
