/*
 * Shared helpers for background tasks that read tags with a MediaMetadataRetriever: one copies
 * five tags into a TrackInfo, the other releases the retriever.
 */
package com.ixlerel.dev14664.app721056;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the tasks that fetch a track's details on a worker thread.
 */
public abstract class MetadataFetchTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** The tags of the retriever's file. */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a tag the file lacks, so any TrackInfo field may be null.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // Failures while releasing are swallowed so a release in a finally block never hides the
        // task's own result or exception.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing left to free
        }
    }
}
