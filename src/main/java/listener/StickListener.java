package listener;

/**
 * Receives the key code of an on-screen button when it is pressed and released.
 */
public interface StickListener {
    void onButtonDown(int keyCode);

    void onButtonUp(int keyCode);
}
