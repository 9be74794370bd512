/*
 * Static helpers that read the app's name from its manifest label and report its ad state.
 */
package com.ixlerel.dev14664.app721056;

import android.content.Context;

/**
 * Facts about the app itself.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's name, 0 when it has none. */
    public static int getAppNameIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameIndex) {
        // With no label resource (0), the package name is returned in place of a display name.
        return nameIndex != 0 ? context.getString(nameIndex) : context.getPackageName();
    }

    /** Ads are never shown by this build: the state is always 0, off. */
    public static int loadAdState(Context context) {
        return 0;
    }
}
