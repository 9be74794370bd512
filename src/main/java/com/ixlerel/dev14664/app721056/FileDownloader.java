package com.ixlerel.dev14664.app721056;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} subclass for handling asynchronous file download
 * This file download service supports canceling downloads.
 * To cancel a download, send an intent to ACTION_CANCEL.
 * Broadcasts are sent to FileDownloader.broadcast.XXXX
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.ixlerel.dev14664.app721056.FileDownloader.action.CANCEL";
    public static final String ACTION_DOWNLOADING = "com.ixlerel.dev14664.app721056.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.ixlerel.dev14664.app721056.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_PROGRESS = "com.ixlerel.dev14664.app721056.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_CANCELLED = "com.ixlerel.dev14664.app721056.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.ixlerel.dev14664.app721056.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_FROM_URI = "com.ixlerel.dev14664.app721056.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ixlerel.dev14664.app721056.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.ixlerel.dev14664.app721056.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev14664.app721056.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev14664.app721056.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.ixlerel.dev14664.app721056.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev14664.app721056.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev14664.app721056.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev14664.app721056.extra.TOTAL_BYTES";

    LocalBroadcastManager broadcastManager;
    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand, so they are volatile.
     */
    private volatile boolean cancelled;
    private volatile String currentUri;
    /**
     * A value of 0 means the request carried no timestamp.
     */
    private volatile long currentTimestamp;
    /**
     * Cancels of queued downloads, by URI with their timestamps. Each is taken when its download's
     * turn comes.
     */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the LocalBroadcastManager instance to send broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting the flags before the superclass tears down makes the running download stop at
        // its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once instead of waiting behind the running download.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && ACTION_CANCEL.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel stamped older than the running request is ignored, unless either side
                // has no stamp. For example, a cancel stamped 100 does not stop a download stamped
                // 150.
                boolean tsOk = timestamp == 0 || currentTimestamp == 0 || (timestamp >= currentTimestamp);
                // A null URI cancels whatever is running. An empty URI never matches, and
                // otherwise the running URI matches at once and a queued one when its turn comes.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && tsOk)) {
                    // The running download reports CANCELLED once it has stopped, and the
                    // queued downloads go on.
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                } else if (fromUri.length() > 0) {
                    queuedCancels.put(fromUri, timestamp);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        cancelled = false;
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        currentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A queued download cancelled before its turn is skipped; a cancel stamped older than the
        // request does not count, unless either side has no stamp.
        Long cancelledAt = currentUri != null ? queuedCancels.remove(currentUri) : null;
        if (cancelledAt != null && (cancelledAt == 0 || currentTimestamp == 0 || cancelledAt >= currentTimestamp)) {
            broadcastCancelled(currentUri, intent);
            return;
        }
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // An existing file is replaced unless the caller passes false.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (currentUri != null && toPath != null) {
            final File downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // This is checked before success, so an interrupted download reports CANCELLED even if
            // a file was returned.
            if (cancelled) {
                broadcastCancelled(currentUri, intent);
            } else if (downloadedFile != null) {
                String fromUri = currentUri;
                String toFilePath = downloadedFile.getAbsolutePath();

                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(ACTION_DOWNLOADED);
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadedIntent.putExtra(EXTRA_TO_PATH, toFilePath);
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        } else {
            // This is reported when either the source URI or the target path is missing.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Attempts to download the file at 'fromUri' to 'toPath'.
     * If 'toPath' is a directory, the filename is guessed from the URI.
     *
     * @param fromUri                The URI of the file to download.
     * @param toPath                 The path to save the file to.
     * @param acceptHeader           The Accept header for the request.
     * @param unacceptableMimeTypes  MIME types that are not acceptable.
     * @param overwrite              true to overwrite an existing file.
     * @param original               The original intent.
     * @return The downloaded file, or null on error.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent original) {
        if (fromUri != null && toPath != null) {
            File f = new File(toPath);
            if (f.isDirectory()) {
                // Only the URI is available here, so no Content-Disposition or MIME type is
                // passed.
                final String pathFromUrl = URLUtil.guessFileName(fromUri, null, null);
                if (pathFromUrl != null) {
                    f = new File(f, pathFromUrl);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // The existing file is kept and treated as downloaded. Only DOWNLOADED is broadcast,
            // with no DOWNLOADING or PROGRESS.
            if (f.exists() && !overwrite) {
                return f;
            }
            // Hold a wifi lock while downloading
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in the finally block frees
                    // the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String toFilePath = f.getAbsolutePath();
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(ACTION_DOWNLOADING);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (original != null) {
                    downloadingIntent.putExtras(original.getExtras());
                }
                downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadingIntent.putExtra(EXTRA_TO_PATH, toFilePath);
                broadcastManager.sendBroadcast(downloadingIntent);
                // Each download gets a fresh listener, so a cancel flag from an earlier listener
                // is not reused.
                progressListener = new ProgressListener(fromUri, new Intent(original));
                Downloader.download(fromUri, f, acceptHeader, unacceptableMimeTypes, progressListener);
                return f;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), original);
            } finally {
                // The lock is released only if it was actually acquired.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent original) {
        // Extras from the original request are copied first, so the URI put after them wins over
        // any copy in the original.
        Intent i = new Intent();
        i.setAction(ACTION_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null) {
            i.putExtras(original.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String error, Intent original) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null) {
            i.putExtras(original.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcasts download progress and tells the downloader when to stop.
     */
    final class ProgressListener implements Downloader.ProgressCallback {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        boolean cancelled;

        ProgressListener(String _fromUri, Intent _originalIntent) {
            fromUri = _fromUri;
            originalIntent = _originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int)(0.05 * totalBytes), 2097152);
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and returning true tells the
            // downloader to stop.
            if (!cancelled) {
                broadcastProgress(fromUri, originalIntent, downloadedBytes, totalBytes);
            }
            return cancelled;
        }
    }

    private void broadcastProgress(String fromUri, Intent original, long downloadedBytes, long totalBytes) {
        Intent i = new Intent();
        i.setAction(ACTION_PROGRESS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null) {
            i.putExtras(original.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
        i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(i);
    }
}
