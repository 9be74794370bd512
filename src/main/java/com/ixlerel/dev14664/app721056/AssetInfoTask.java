/*
 * Reads the tags of one asset-backed audio file through a MediaMetadataRetriever in
 * doInBackground, and hands the resulting TrackInfo, or null on failure, to the callback in
 * onPostExecute.
 */
package com.ixlerel.dev14664.app721056;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio file.
 */
public class AssetInfoTask extends MetadataFetchTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; its start offset and length pick the asset's
            // bytes out of the file it lives in.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                // The descriptor is closed here whatever the outcome, so the caller must not use
                // it again after starting the task.
                files[0].close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
