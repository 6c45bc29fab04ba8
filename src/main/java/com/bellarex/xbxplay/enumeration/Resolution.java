/*
 * Declares two constants, BEST and HIGH, with ordinals 0 and 1.
 */
package com.bellarex.xbxplay.enumeration;

public enum Resolution
{
    BEST,
    HIGH
}
