/*
 * Selects one of two remote gamepad styles: PS_REMOTE or XBOX_REMOTE.
 */
package app.gamepad.layout;

public enum RemoteStyle {
    PS_REMOTE,
    XBOX_REMOTE
}
