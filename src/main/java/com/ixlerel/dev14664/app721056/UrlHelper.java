/*
 * Sorts links by their lower-cased scheme into those the WebView loads, those sent to particular
 * kinds of app, and custom ones, and prepares links for display and dialing.
 */
package com.ixlerel.dev14664.app721056;

import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tells the kinds of link a page can hold apart, and shows them to the user.
 */
public final class UrlHelper {
    /** Schemes the WebView loads itself. */
    private static final Set<String> WEB = new HashSet<>(Arrays.asList("http", "https", "file", "about", "data", "javascript", "blob", "content"));
    /** Schemes the website screen hands to a particular kind of app. */
    private static final Set<String> HANDLED = new HashSet<>(Arrays.asList("tel", "sms", "smsto", "mailto", "geo", "market", "vnd.youtube"));

    private UrlHelper() {
    }

    private static String scheme(Uri uri) {
        // Lower-casing makes HTTP: and http: match; a relative link has no scheme and gives null.
        return uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : null;
    }

    /** A link to another app by its own scheme, which neither the WebView nor the screen handles. */
    public static boolean isCustomScheme(Uri uri) {
        String scheme = scheme(uri);
        // A link without a scheme is never custom, while intent: is custom because it is in
        // neither set.
        return scheme != null && !WEB.contains(scheme) && !HANDLED.contains(scheme);
    }

    /** A link the WebView can load. */
    public static boolean isFallbackUri(Uri uri) {
        String scheme = scheme(uri);
        // javascript and blob are excluded, so only http, https, file, about, data and content
        // qualify.
        return scheme != null && WEB.contains(scheme) && !"javascript".equals(scheme) && !"blob".equals(scheme);
    }

    /** The link as a person reads it. */
    public static String toDisplayUrl(Uri uri) {
        // Percent escapes are decoded, so %20 shows as a space; a null uri gives an empty string.
        return uri != null ? Uri.decode(uri.toString()) : "";
    }

    public static String normalize(String url) {
        return url != null ? url.trim() : "";
    }

    /** A tel: link with only the number: "tel://+1 234" gives "tel:+1234". */
    public static Uri getPhoneNumber(Uri uri) {
        String number = uri.getSchemeSpecificPart() != null ? uri.getSchemeSpecificPart() : "";
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.parse("tel:" + number.replaceAll("\\s", ""));
    }
}
