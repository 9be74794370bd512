/*
 * Downloads one URL into a ".part" file beside the target and renames it over the target only when
 * the whole body was written and the callback did not stop it. open follows redirects itself and
 * returns a connection already known to answer 2xx. download then checks the media type, copies
 * the body in 8 KB reads and reports progress to the optional callback. Every path out of download
 * disconnects, and unless the rename succeeded it deletes the partial file.
 */
package com.ixlerel.dev14664.app721056;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP GET. The file appears only when the whole body arrived.
 */
public final class Downloader {
    /**
     * open makes at most MAX_REDIRECTS + 1 requests, so with 5 a sixth redirect answer fails.
     */
    private static final int MAX_REDIRECTS = 5;

    /** Told of the size and of each chunk; asks the download to stop. */
    public interface ProgressCallback {
        /**
         * Bytes that must pile up between two onProgress calls; 0 or less makes every read report.
         */
        int getChunkSize();

        void setTotalBytes(long bytes);

        /** @return true to stop the download */
        boolean onProgress(long downloadedBytes);
    }

    private Downloader() {
    }

    /**
     * Follows redirects, refuses an answer that is not 2xx or whose media type is unacceptable,
     * and reports progress each chunk. A stop asked for by the callback returns normally and
     * leaves no file.
     */
    public static void download(String url, File target, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = open(url, acceptHeader);
        File temp = new File(target.getPath() + ".part");
        boolean complete = false;
        try {
            String type = connection.getContentType();
            // Drops parameters and case: "Text/HTML; charset=UTF-8" becomes "text/html".
            String mediaType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            if (unacceptableMimeTypes != null) {
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mediaType)) {
                        throw new IOException("Unacceptable content type " + mediaType + " from " + url);
                    }
                }
            }
            // An unknown length (-1) reaches the callback as a total of 0.
            long total = Math.max(0, connection.getContentLengthLong());
            if (callback != null) {
                callback.setTotalBytes(total);
            }
            long done = 0;
            long reported = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                // The stop flag is tested after the next read, so after a stop one more buffer is
                // read but never written.
                for (int n = in.read(buffer); n != -1 && !stopped; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    // With a chunk size of 10000, nothing is reported at 8192 bytes, 16384 is
                    // reported at the second read, and the next report needs 26384.
                    if (callback != null && done - reported >= callback.getChunkSize()) {
                        reported = done;
                        stopped = callback.onProgress(done);
                    }
                }
            }
            // Reports the tail that did not fill a chunk, so the last call carries the exact byte
            // count; the callback can still stop here and discard the file.
            if (!stopped && callback != null && reported != done) {
                stopped = callback.onProgress(done);
            }
            if (!stopped) {
                // A failed rename throws while complete is still false, so the finally block
                // deletes the partial file.
                if (!temp.renameTo(target)) {
                    throw new IOException("Cannot write " + target);
                }
                complete = true;
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                temp.delete();
            }
        }
    }

    private static HttpURLConnection open(String url, String acceptHeader) throws IOException {
        URL location = new URL(url);
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            HttpURLConnection connection = (HttpURLConnection) location.openConnection();
            // Redirects are handled here so each hop is counted and a relative Location is
            // resolved.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // A 3xx without a Location header is not followed and fails as an HTTP error below.
            if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
                location = new URL(location, connection.getHeaderField("Location"));
                connection.disconnect();
                continue;
            }
            if (code / 100 != 2) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + location);
            }
            return connection;
        }
        // Reached only when the last permitted hop also answered with a redirect.
        throw new IOException("Too many redirects for " + url);
    }
}
