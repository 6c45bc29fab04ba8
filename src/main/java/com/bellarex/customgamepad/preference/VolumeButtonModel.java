/*
 * Subtype of ButtonModel that adds no fields or methods of its own.
 */
package com.bellarex.customgamepad.preference;

public class VolumeButtonModel extends ButtonModel {
}
