/*
 * Fetches and parses a stream server's status page in doInBackground, then reports the result
 * through onPostExecute. doInBackground leaves the stream uri and an error code in fields, and
 * onPostExecute reads them, so the two must run on the same task instance in that order. A parsed
 * page goes to onInfo; anything else goes to onError with ERROR_UNREACHABLE or
 * ERROR_NOT_STATUS_PAGE.
 */
package com.ixlerel.dev14664.app721056;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page (/7.html on the stream's server).
 */
public class PlaylistMetadataTask extends MetadataFetchTask<String, ShoutcastInfo> {
    /** The server could not be reached or answered with an error. */
    static final int ERROR_UNREACHABLE = -1;
    /** The answer is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    /** Receives the status, or the stream's uri and an error code. */
    public interface TaskListener {
        void onInfo(ShoutcastInfo info);

        void onError(String streamUri, int code);
    }

    private final TaskListener listener;
    private String streamUri;
    private int errorCode;

    public PlaylistMetadataTask(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        streamUri = uris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
            // SHOUTcast servers answer the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A server that stays silent past 15 seconds, whether connecting or reading, raises a
            // SocketTimeoutException, which is handled as unreachable below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200 counts as unreachable, and the body is not read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_UNREACHABLE;
                    return null;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    // Reading stops once at least 65536 bytes are collected; the last buffer can
                    // carry the page up to 1023 bytes past that.
                    for (int n = in.read(buffer); n != -1 && page.size() < 65536; n = in.read(buffer)) {
                        page.write(buffer, 0, n);
                    }
                }
                ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
                // Zero marks success; onPostExecute reads the code only when info is null.
                errorCode = info == null ? ERROR_NOT_STATUS_PAGE : 0;
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Malformed uris and timeouts end here too, since both are IOExceptions.
            errorCode = ERROR_UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onInfo(info);
        } else {
            listener.onError(streamUri, errorCode);
        }
    }
}
