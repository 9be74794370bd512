/*
 * Declares the listener through which the cache holder learns each cached URL's status changes.
 */
package com.ixlerel.dev14664.app721056;

/**
 * Implemented by the holder of the current audio cache.
 */
public interface CacheCallbacks {

    /** Told of each status change of a cached URL. */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheStatus status);
    }
}
