package app.util;

/**
 * Receives the result of a step that ran elsewhere.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
