package app.util;

/**
 * Supplies the current state of an observed object.
 */
public interface StateSupplier<T> {
    T getObserverState();
}
