/*
 * Static one-line wrappers around platform audio, pointer-icon, Optional and locale calls, each
 * passing its arguments straight through.
 */
package com.bellarex.xbxplay;

import android.content.Context;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.LocaleList;
import android.view.PointerIcon;

import java.util.Optional;

public final class AndroidCompat {

    /**
     * Requests a timestamp on the monotonic clock, which wall-clock changes do not shift; the
     * return value is the call's status code, and the time lands in the passed timestamp.
     */
    public static int getTimestamp(AudioRecord record, AudioTimestamp timestamp) {
        return record.getTimestamp(timestamp, AudioTimestamp.TIMEBASE_MONOTONIC);
    }

    public static PointerIcon getSystemIcon(Context context) {
        // TYPE_NULL is the icon that shows no pointer.
        return PointerIcon.getSystemIcon(context, PointerIcon.TYPE_NULL);
    }

    /**
     * An empty Optional gives null.
     */
    public static Object unwrapOptional(Optional optional) {
        return optional.orElse(null);
    }

    /**
     * The size is counted in frames, not bytes.
     */
    public static void setBufferSize(AudioTrack track, int buffer) {
        track.setBufferSizeInFrames(buffer);
    }

    /**
     * Equality is decided by the LocaleList's own equals, with other as its argument.
     */
    public static boolean localeEquals(Object other, LocaleList list) {
        return list.equals(other);
    }
}
