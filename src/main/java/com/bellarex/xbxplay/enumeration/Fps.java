/*
 * Declares two constants: STANDARD has ordinal 0 and HIGH has ordinal 1.
 */
package com.bellarex.xbxplay.enumeration;

public enum Fps
{
    STANDARD,
    HIGH
}
