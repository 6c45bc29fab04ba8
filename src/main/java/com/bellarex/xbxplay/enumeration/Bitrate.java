/*
 * Declares two constants, AUTO and MANUEL, compared by identity or name.
 */
package com.bellarex.xbxplay.enumeration;

public enum Bitrate
{
    AUTO,
    MANUEL
}
