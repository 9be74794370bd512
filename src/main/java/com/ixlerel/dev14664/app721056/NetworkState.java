/*
 * Keeps the application context given to init and answers connectivity questions through
 * ConnectivityManager; until init runs, every check returns false.
 */
package com.ixlerel.dev14664.app721056;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the network can be used for streaming and downloads. Set up by AudioCacheService.
 */
public final class NetworkState {
    private static Context context;

    private NetworkState() {
    }

    static void init(Context anyContext) {
        // Keeps the application context so no activity is held past its lifetime.
        context = anyContext.getApplicationContext();
    }

    private static ConnectivityManager connectivity() {
        return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = connectivity();
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Caching works once the cache service has set up its directory. */
    public static boolean isCachingEnabled() {
        return context != null;
    }

    /** Queued downloads resume by themselves only on an unmetered network. */
    public static boolean isAutoDownloadEnabled() {
        ConnectivityManager manager = connectivity();
        // isAvailable is true only when a manager was found, so manager is non-null here.
        return isAvailable() && !manager.isActiveNetworkMetered();
    }
}
