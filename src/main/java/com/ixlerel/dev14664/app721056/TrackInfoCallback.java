/*
 * A single-method callback through which a tag read hands back its result.
 */
package com.ixlerel.dev14664.app721056;

/**
 * Receives a file's tags on the main thread, or null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
