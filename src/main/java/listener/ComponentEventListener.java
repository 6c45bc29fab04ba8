package listener;

/**
 * Receives the id of a shoulder or trigger button when it is pressed and released.
 */
public interface ComponentEventListener {
    void onTriggerPress(int id);

    void onTriggerRelease(int id);
}
