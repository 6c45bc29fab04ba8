package listener;

/**
 * Receives the direction pad's direction code (0 up, 1 right, 2 down, 3 left, 4 to 7 the
 * diagonals) and its release.
 */
public interface TriggerListener {
    void onDirectionChanged(int direction);

    void onDirectionReleased();
}
