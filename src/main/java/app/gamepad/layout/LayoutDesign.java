/*
 * Gamepad layout designs: a plain and a remote variant each for PS and XBOX.
 */
package app.gamepad.layout;

public enum LayoutDesign {
    PS_DESIGN,
    PS_REMOTE_DESIGN,
    XBOX_DESIGN,
    XBOX_REMOTE_DESIGN
}
