/*
 * Home button settings: only ButtonModel's two vibration flags.
 */
package com.bellarex.customgamepad.preference;

public class HomeButtonModel extends ButtonModel {
}
