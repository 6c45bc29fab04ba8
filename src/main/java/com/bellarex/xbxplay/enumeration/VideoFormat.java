/*
 * Declares three constants naming how a picture is fitted to the screen.
 */
package com.bellarex.xbxplay.enumeration;

public enum VideoFormat
{
    KEEP_ASPECT_RATIO,
    STRETCHED,
    ZOOMED
}
