/*
 * Keeps per-URL cache records (local file name, cached flag, status, progress) in an
 * access-ordered LinkedHashMap guarded by the map's own lock. Setters create a record on first use
 * through entry, which then evicts the least recently used records beyond maxSize, and status
 * listeners are called only after the lock is released. save and load write and read the records
 * in a versioned binary file among the app's private files, and merge folds in another map's
 * records.
 */
package com.ixlerel.dev14664.app721056;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.ixlerel.dev14664.app721056.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records of track URLs, kept in a private app file. Thread-safe: the saver writes it
 * on its worker while the app changes it. Past its size, the least recently used record goes,
 * with its file.
 */
public class AudioCacheMap {
    /**
     * Written first by save and checked first by load; a file holding any other value is rejected.
     */
    private static final int FILE_VERSION = 1;

    /**
     * With size 0 every record added is evicted at once, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Shared by every map and set by setCacheDirectory; toPath and setPath resolve relative file
     * names against it.
     */
    private static String cacheDirectory = "";

    /** Told when the map deletes a file itself. */
    public interface DeleteListener {
        void onFileDeleted(String url, String path, boolean success);
    }

    CacheCallbacks.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int maxSize;
    /**
     * Access order (true) moves a record to the end on every get or put, so iteration starts at
     * the least recently used record, which is what evict drops first; containsKey in isTracked
     * does not count as a use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultMapSize(), null);
    }

    public AudioCacheMap(int size, DeleteListener listener) {
        maxSize = size;
        deleteListener = listener;
    }

    /** The audio files' directory: "audio_cache" in the app's files. */
    static void setCacheDirectory(Context context) {
        cacheDirectory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
            // A new record may push the map past maxSize. Example: with maxSize 2 holding A then
            // B, adding C drops A, unless A was read after B, in which case B goes.
            evict();
        }
        return item;
    }

    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Removes from the front until the size fits; a removed record's file is deleted only when
        // it was cached and a delete listener is set, and the listener learns whether the delete
        // succeeded.
        while (items.size() > maxSize && it.hasNext()) {
            CacheItem eldest = it.next().getValue();
            it.remove();
            if (eldest.cached && deleteListener != null) {
                String path = pathOf(eldest);
                deleteListener.onFileDeleted(eldest.url, path, new File(path).delete());
            }
        }
    }

    private String pathOf(CacheItem item) {
        return toPath(item.localFilename);
    }

    /** The path of a record's local file name: an absolute name is its own path; "" for none. */
    static String toPath(String name) {
        if (name == null || name.length() == 0) {
            return "";
        }
        // Relative names live in cacheDirectory; absolute names, which setPath stores for files
        // elsewhere, are used as they are.
        return new File(name).isAbsolute() ? name : new File(cacheDirectory, name).getPath();
    }

    private void notifyStatus(String url, CacheStatus status) {
        // Read once so the null check and the call use the same listener; callers invoke this
        // outside the lock, so a listener may call back into the map.
        CacheCallbacks.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public boolean isTracked(String url) {
        synchronized (this) {
            return items.containsKey(url);
        }
    }

    public boolean isCached(String url) {
        synchronized (this) {
            CacheItem item = items.get(url);
            return item != null && item.cached;
        }
    }

    public CacheItem getItem(String url) {
        synchronized (this) {
            CacheItem item = items.get(url);
            return item != null ? item.copy() : CacheItem.empty();
        }
    }

    public CacheStatus getStatus(String url) {
        synchronized (this) {
            CacheItem item = items.get(url);
            return item != null ? item.status : CacheStatus.NONE;
        }
    }

    public String getFileName(String url) {
        synchronized (this) {
            CacheItem item = items.get(url);
            return item != null ? item.localFilename : "";
        }
    }

    /** The absolute path of the URL's file, "" when it has none. */
    public String getFilePath(String url) {
        synchronized (this) {
            CacheItem item = items.get(url);
            return item != null ? pathOf(item) : "";
        }
    }

    public void setStatus(String url, CacheStatus status) {
        synchronized (this) {
            // entry creates the record when needed, so setting a status also makes the URL
            // tracked.
            entry(url).status = status;
        }
        notifyStatus(url, status);
    }

    public void setProgressAndStatus(String url, int progress, CacheStatus status) {
        synchronized (this) {
            CacheItem item = entry(url);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(url, status);
    }

    public void setProgress(String url, int progress) {
        synchronized (this) {
            entry(url).progress = progress;
        }
    }

    public void setCached(String url, boolean cached) {
        CacheStatus status;
        synchronized (this) {
            CacheItem item = entry(url);
            item.cached = cached;
            status = item.status;
        }
        // Listeners get the record's current status, unchanged, so a change of the cached flag is
        // still announced through a status call.
        notifyStatus(url, status);
    }

    public void setDownloaded(String url, boolean downloaded) {
        setCached(url, downloaded);
    }

    public void setFileName(String url, String fileName) {
        synchronized (this) {
            entry(url).localFilename = fileName != null ? fileName : "";
        }
    }

    /** Records the file a download wrote: by name inside the cache directory, else by path. */
    public void setPath(String url, String path) {
        File file = new File(path);
        // Example: with cacheDirectory D, the path D/a.mp3 is stored as a.mp3 and rebuilt by
        // toPath; a path in any other directory is stored whole.
        setFileName(url, cacheDirectory.equals(file.getParent()) ? file.getName() : path);
    }

    /**
     * The URL's file name, kept once given: a hash of the URL with the URL's file extension.
     */
    public String resolveFileName(String url) {
        // The lock is held only for the lookup, and hashing runs without it. A computed name is
        // returned but not stored; it sticks once a caller records it with setFileName or setPath.
        synchronized (this) {
            CacheItem item = items.get(url);
            if (item != null && item.localFilename.length() > 0) {
                return item.localFilename;
            }
        }
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8))) {
                // Each digest byte becomes two lower-case hex digits, so the 20-byte SHA-1 gives
                // 40 characters; a URL ending in song.mp3 gets those plus ".mp3".
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return extension != null && extension.length() > 0 ? name + "." + extension : name.toString();
    }

    /** Takes in the records of other; for a URL in both, other's record wins. */
    public void merge(AudioCacheMap other) {
        // other's records are copied under other's lock before this map's lock is taken, so the
        // two locks are never held together.
        List<CacheItem> copies = other.snapshot();
        synchronized (this) {
            for (CacheItem item : copies) {
                items.put(item.url, item);
            }
            // Merged records count as the most recent uses, so this map's own older records are
            // the first to be evicted.
            evict();
        }
    }

    private List<CacheItem> snapshot() {
        synchronized (this) {
            List<CacheItem> copies = new ArrayList<>();
            for (CacheItem item : items.values()) {
                copies.add(item.copy());
            }
            return copies;
        }
    }

    /**
     * Writes the map to a private app file. A cancelled save leaves the old file as it was.
     */
    public void save(Context context, String filename, Cancellable task) throws IOException {
        // Working from the snapshot lets the file be written without holding the lock while the
        // app keeps changing the map.
        List<CacheItem> copies = snapshot();
        File target = context.getFileStreamPath(filename);
        // Writing a side file and renaming it over the target means the old file is only ever
        // replaced by a complete one.
        File temp = new File(target.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(temp))) {
            out.writeInt(FILE_VERSION);
            // The count is written before the loop; a cancel that breaks out early leaves a short
            // side file, which the check below deletes instead of renaming.
            out.writeInt(copies.size());
            for (CacheItem item : copies) {
                if (task != null && task.isCancelled()) {
                    break;
                }
                out.writeUTF(item.url);
                out.writeUTF(item.localFilename);
                out.writeBoolean(item.cached);
                // Status is stored by enum name and read back with valueOf, so a renamed
                // CacheStatus constant makes older files unreadable.
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
        if (task != null && task.isCancelled()) {
            temp.delete();
        } else if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Cannot write " + target);
        }
    }

    /**
     * Reads a map written by save. Throws FileNotFoundException when there is no such file.
     */
    public void load(Context context, String filename, Cancellable task) throws IOException {
        List<CacheItem> loaded = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(context.getFileStreamPath(filename)))) {
            // Fields are read in the order save writes them: url, file name, cached flag, status
            // name, progress.
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version in " + filename);
            }
            // A cancel stops reading early, and the records read so far are still added below.
            for (int i = in.readInt(); i > 0 && (task == null || !task.isCancelled()); i--) {
                CacheItem item = new CacheItem(in.readUTF());
                item.localFilename = in.readUTF();
                item.cached = in.readBoolean();
                item.status = CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                loaded.add(item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
        // Loaded records join any already present; for a URL in both, the file's record wins, and
        // the map is then trimmed to maxSize.
        synchronized (this) {
            for (CacheItem item : loaded) {
                items.put(item.url, item);
            }
            evict();
        }
    }
}
