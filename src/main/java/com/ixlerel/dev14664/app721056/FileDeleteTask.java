/*
 * Deletes the given paths off the main thread and hands one combined result to an optional
 * callback on the main thread.
 */
package com.ixlerel.dev14664.app721056;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a worker thread and reports on the main thread whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file already gone counts as deleted; one failed delete makes the result false
            // while the rest are still tried, and no paths yield true.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
