/*
 * Holds the mutable cache record for one URL. empty() hands each caller a fresh copy of a shared
 * template, so editing one record never changes another.
 */
package com.ixlerel.dev14664.app721056;

/**
 * The cache record of one track URL: its local file, whether that file holds the whole track,
 * its status, and the stored playback position.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * This shared template is only handed out through copy(), never directly.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public final String url;
    /** The file name in the cache directory, or an absolute path; "" when none. */
    public String localFilename = "";
    public boolean cached;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    public CacheItem(String url) {
        this.url = url;
    }

    /**
     * Copies field by field and keeps the same url. Later edits to either record leave the other
     * unchanged.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem(url);
        item.localFilename = localFilename;
        item.cached = cached;
        item.status = status;
        item.progress = progress;
        return item;
    }

    /** The record of an untracked URL. */
    public static CacheItem empty() {
        return EMPTY.copy();
    }
}
