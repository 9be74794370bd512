/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, reporting each
 * outcome as a local broadcast and writing a status name to SharedPreferences. Other components
 * can read that status through the static helpers. LOAD reads a stored playlist through
 * Playlist.PlaylistStore and accepts it only if its timestamp is within a maximum age. EXPAND
 * builds a new playlist from the current one plus four string-array resources, and can save the
 * result afterwards. The accepted or expanded playlist is kept in a static field that SAVE and
 * EXPAND read back. CANCEL is caught in onStartCommand on the main thread so it can reach the
 * store or expander while a worker task is still running.
 */
package com.ixlerel.dev14664.app721056;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588592248_3bcc780114_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from this prefix, and getActionPrefix exposes it to
     * callers.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev14664.app721056.Audioplayer_1588592248_3bcc780114.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.ixlerel.dev14664.app721056.PlaylistManager.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Holds the single "STATUS" key, so the last status outlives this service instance and can be
     * read by getStatus from any ContextWrapper.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev14664.app721056.Audioplayer_1588592248_3bcc780114.PlaylistManager";

    /**
     * Shared by all instances and static callers; it is set only after a successful load or
     * expand, and SAVE and EXPAND take their input from it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent is running on the worker thread.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    private volatile PlaylistStatus status;
    /**
     * Only ever set to true, so once a CANCEL arrives, every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled = false;

    public Audioplayer_1588592248_3bcc780114_PlaylistManager() {
        super(Audioplayer_1588592248_3bcc780114_PlaylistManager.class.getSimpleName());

        // This in-memory status is not persisted until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is left alone while SAVING so that tearing the service down does not cancel a
        // write that is in progress.
        if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistStore.State.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs before the intent is queued, which is why it can flag work that is already
            // running on the worker thread; the CANCEL intent is still queued and is a no-op in
            // onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (store != null) {
                    store.state = Playlist.PlaylistStore.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent and supplies the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
                // passes 0, and loadPlaylist treats that as no age limit.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);

                Playlist playlist = null;

                // A null or empty filename never reaches the store; it ends as ERROR_LOADING with
                // an error broadcast.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                // Checked after loading, so a playlist read just before the cancel is dropped: it
                // is neither made current nor broadcast.
                if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist is made current before the broadcast, so receivers that
                        // call getCurrentPlaylist see the new one.
                        setCurrentPlaylist(playlist);

                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // The STATUS extra tells receivers why nothing loaded, for example STALE when
                    // the file is too old or NOT_FOUND when it is missing.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the shared current playlist; if none exists,
                // ERROR_EXPANDING is broadcast with neither a filename nor an id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String id = playlist.id;

                    // Each id must name a string-array resource; the four arrays are passed
                    // together to addTracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving after expansion needs both the flag and a filename that is not the
                    // empty string.
                    boolean saveAfter = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
                    Playlist expanded = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Kept in the field rather than a local so that CANCEL or onDestroy
                            // can cancel it while tracks are being built.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] types = r.getStringArray(trackTypesResId);

                                // Metadata comes from the source playlist; only the tracks come
                                // from the resource arrays.
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.publisher = playlist.publisher;
                                expander.ownerClassName = playlist.ownerClassName;

                                expanded = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // If cancelled during the build, the result is discarded and the error carries
                    // the source playlist's id.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, id);

                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist before the broadcast goes
                        // out and before any save.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(expanded);

                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            broadcastManager.sendBroadcast(i);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers get that first
                        // and then either SAVED or ERROR.
                        if (saveAfter) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // A fresh store is created for each load and held in the field so that cancellation can
        // reach it.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before reading, so read time does not count toward the age.
                // Example: maxAge 86400000 and a timestamp 1000 ms before now gives age 1000,
                // which is FRESH. A timestamp after now gives a negative age, which is STALE
                // unless maxAge <= 0.
                long now = System.currentTimeMillis();

                store.load(this, filename);
                if (!store.isCancelled() && !store.isFailed()) {
                    long age = now - store.timestamp;
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = store.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified only when the playlist is fresh; a stale
                        // playlist is neither returned nor announced.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass; otherwise a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The new store replaces any earlier one in the field, so later cancel or destroy
            // calls act on this save.
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);

                    // Returning here skips the shared failure path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached when the playlist is null, the filename is null or empty, or the write throws an
        // IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // The status is persisted on every change, so the static query methods track progress from
        // outside the service.
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());

                // commit writes synchronously on the worker thread, so a reader that runs after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it parses the stored enum
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        // These helpers read the persisted status, not the instance field, so callers need no
        // reference to the running service.
        return Audioplayer_1588592248_3bcc780114_PlaylistManager.getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audioplayer_1588592248_3bcc780114_PlaylistManager.getStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audioplayer_1588592248_3bcc780114_PlaylistManager.getStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588592248_3bcc780114_PlaylistManager.class);

        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check, so any stored playlist that reads without
        // error is accepted.
        i.putExtra(EXTRA_MAX_AGE_MS, 0L);

        return i;
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // The current status name lets receivers tell a cancellation from a failure; the filename
        // and id are added only when they are non-null.
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
