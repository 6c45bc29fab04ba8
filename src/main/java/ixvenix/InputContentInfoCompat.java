/*
 * Gives content committed by an input method one interface, ContentInfo, for its content URI,
 * description, link URI, permission request and underlying platform object. The URI-based
 * constructor picks PlatformInfo on API 25 and above and LegacyInfo below it. PlatformInfo
 * delegates each call to android's InputContentInfo, while LegacyInfo only stores the three
 * values. The other constructor wraps an existing PlatformInfo directly, as
 * CommitContentConnection does.
 */
package ixvenix;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.InputContentInfo;

public final class InputContentInfoCompat {
    /**
     * Chosen once at construction. CallbackDispatcher.commitContentInfo reads every content value
     * through it.
     */
    public final ContentInfo impl;

    public InputContentInfoCompat(Uri uri, ClipDescription description, Uri linkUri) {
        if (Build.VERSION.SDK_INT >= 25) {
            this.impl = new PlatformInfo(uri, description, linkUri);
        } else {
            this.impl = new LegacyInfo(uri, description, linkUri);
        }
    }

    public interface ContentInfo {
        ClipDescription getDescription();

        Object getUnwrapped();

        Uri getContentUri();

        void requestPermission();

        Uri getLinkUri();
    }

    public static final class PlatformInfo implements ContentInfo {
        public final InputContentInfo info;

        public PlatformInfo(Uri uri, ClipDescription description, Uri linkUri) {
            this.info = new InputContentInfo(uri, description, linkUri);
        }

        /**
         * Takes an Object and casts it, so anything other than an InputContentInfo throws
         * ClassCastException here rather than at first use.
         */
        public PlatformInfo(Object inputContentInfo) {
            this.info = (InputContentInfo) inputContentInfo;
        }

        @Override // ixvenix.InputContentInfoCompat.ContentInfo
        public final Uri getContentUri() {
            return this.info.getContentUri();
        }

        @Override // ixvenix.InputContentInfoCompat.ContentInfo
        public final ClipDescription getDescription() {
            return this.info.getDescription();
        }

        @Override // ixvenix.InputContentInfoCompat.ContentInfo
        public final Uri getLinkUri() {
            return this.info.getLinkUri();
        }

        @Override // ixvenix.InputContentInfoCompat.ContentInfo
        public final Object getUnwrapped() {
            return this.info;
        }

        @Override // ixvenix.InputContentInfoCompat.ContentInfo
        public final void requestPermission() {
            this.info.requestPermission();
        }
    }

    public static final class LegacyInfo implements ContentInfo {
        public final Uri contentUri;
        public final ClipDescription description;
        public final Uri linkUri;

        public LegacyInfo(Uri contentUri, ClipDescription description, Uri linkUri) {
            this.contentUri = contentUri;
            this.description = description;
            this.linkUri = linkUri;
        }

        @Override // ixvenix.InputContentInfoCompat.ContentInfo
        public final Uri getContentUri() {
            return this.contentUri;
        }

        @Override // ixvenix.InputContentInfoCompat.ContentInfo
        public final ClipDescription getDescription() {
            return this.description;
        }

        @Override // ixvenix.InputContentInfoCompat.ContentInfo
        public final Uri getLinkUri() {
            return this.linkUri;
        }

        @Override // ixvenix.InputContentInfoCompat.ContentInfo
        public final Object getUnwrapped() {
            // No platform object exists below API 25, so the unwrapped value is null and a
            // receiver finds null under the extras key.
            return null;
        }

        /**
         * Does nothing, since there is no platform grant to request below API 25;
         * CallbackDispatcher asks for one only on API 25 and above.
         */
        @Override // ixvenix.InputContentInfoCompat.ContentInfo
        public final void requestPermission() {
        }
    }

    /**
     * Wraps an existing PlatformInfo without checking the API level. CommitContentConnection
     * builds one only on API 25 and above.
     */
    public InputContentInfoCompat(PlatformInfo inputContentInfo) {
        this.impl = inputContentInfo;
    }
}
