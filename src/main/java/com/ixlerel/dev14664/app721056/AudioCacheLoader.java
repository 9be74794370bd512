/*
 * Handles one load request at a time on the IntentService worker: it takes the file name extra,
 * loads that cache file into a fresh AudioCacheMap, registers the map with AudioCacheService
 * unless the load was cancelled, and broadcasts an action ending in LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR.
 */
package com.ixlerel.dev14664.app721056;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file into a new AudioCacheMap on its worker thread, registers the map with
 * AudioCacheService under the file name, and answers with a local broadcast that carries the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.ixlerel.dev14664.app721056.AudioCacheLoader.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.FILENAME");
        // Stays ERROR for a missing or empty file name and for any read failure other than a
        // missing file.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            SimpleCancellable token = new SimpleCancellable();
            // No delete listener is given, so records evicted while loading are dropped without
            // touching their files.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultMapSize(), null);
            try {
                map.load(this, filename, token);
                if (token.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(PREFIX + "broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            // The request's extras, the file name among them, ride along so a receiver can tell
            // which request this answers.
            answer.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
