package listener;

/**
 * Receives the id of an action button when it is pressed and released.
 */
public interface ButtonListener {
    void onButtonPressed(int id);

    void onButtonReleased(int id);
}
