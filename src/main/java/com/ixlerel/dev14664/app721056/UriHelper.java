/*
 * Both methods return the uri they are given unchanged, and withFlags ignores its flags argument.
 */
package com.ixlerel.dev14664.app721056;

import android.net.Uri;

/**
 * Prepares links before they are handed to another app.
 */
public final class UriHelper {
    private UriHelper() {
    }

    /** The link for an app of the given kind; a link carries no flags, so it stays as it is. */
    public static Uri withFlags(Uri uri, int flags) {
        return uri;
    }

    /** The link an app opens; a web link is opened as it is. */
    public static Uri toAppUri(Uri uri) {
        return uri;
    }
}
