package app.network;

/**
 * A response that was not successful or not usable; the message says why.
 */
public class ResponseException extends Exception {

    public ResponseException(String message) {
        super(message);
    }
}
