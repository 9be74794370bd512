/*
 * Reads a track's tags and hands them to a TrackInfoCallback. doInBackground reads AudioService's
 * cached path when there is one and otherwise reads the uri itself. The retriever is released on
 * every path, and any RuntimeException becomes a null result, which onPostExecute passes on
 * unchanged.
 */
package com.ixlerel.dev14664.app721056;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track by its uri: from its cached copy when there is one, else remotely.
 */
public class CacheMetadataTask extends MetadataFetchTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public CacheMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first uri is read, and any further arguments are ignored.
            String cached = AudioService.getCachedPath(uris[0]);
            if (cached != null) {
                retriever.setDataSource(cached);
            } else {
                // The empty header map means the remote request carries no extra headers.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The callback must accept null, which means reading the tags failed.
        callback.onTrackInfo(info);
    }
}
