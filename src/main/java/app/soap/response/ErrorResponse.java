package app.soap.response;

import app.model.ErrorCode;

import net.evdelix.client.ByteUtil;

/**
 * A failed SOAP exchange. For a UPnPError, errorDescription holds the fault's errorCode text and
 * errorDetail its errorDescription; code is that errorCode as a number, 0 when there is none.
 */
public final class ErrorResponse extends ByteUtil {
    public final ErrorCode errorCode;
    public final String errorDescription;
    public final String errorDetail;
    public final int code;

    public ErrorResponse(final ErrorCode errorCode, final String errorDescription, final String errorDetail) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.errorDetail = errorDetail;
        int code = 0;
        try {
            code = Integer.parseInt(errorDescription.trim());
        } catch (NumberFormatException ignored) {
        }
        this.code = code;
    }
}
