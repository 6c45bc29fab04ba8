/*
 * Shoulder button settings: only ButtonModel's two vibration flags.
 */
package com.bellarex.customgamepad.preference;

public class ShoulderButtonModel extends ButtonModel {
}
