/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * to the app through local broadcasts. Every step records a PlaylistStatus through setStatus,
 * which keeps it in a field and also persists it to SharedPreferences, so other components can
 * query progress through readStatus and its helpers. The playlist being worked on lives in a
 * static field: expand and save read it, and a successful load or expansion replaces it just
 * before broadcasting. Cancel intents are acted on in onStartCommand on the main thread, which
 * flags the running store or expander, and the worker checks those flags after loading or
 * expanding.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * Handles the following actions:
 * <ul>
 *     <li>{@link #ACTION_SAVE}</li>
 *     <li>{@link #ACTION_LOAD}</li>
 *     <li>{@link #ACTION_EXPAND}</li>
 *     <li>{@link #ACTION_CANCEL}</li>
 * </ul>
 * and broadcasts the following actions:
 * <ul>
 *     <li>{@link #BROADCAST_PLAYLIST_SAVED}</li>
 *     <li>{@link #BROADCAST_PLAYLIST_LOADED}</li>
 *     <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED}</li>
 *     <li>{@link #BROADCAST_PLAYLIST_EXPANDED}</li>
 *     <li>{@link #BROADCAST_ERROR}</li>
 * </ul>
 */
public class Audioplayer_1588592434_75af604290_PlaylistManager extends IntentService {

    // IntentService can perform, e.g. ACTION_SAVE
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * All action and broadcast names share the prefix from getActionPrefix, so the static
     * initializers call that method while the class is loaded.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Some possible extra values
    public static final String EXTRA_STATUS = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * SharedPreferences file that holds the persisted status under PREFS_KEY_STATUS.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev14664.app721056.Audioplayer_1588592434_75af604290.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced by a new store for every load or save, so cancelling reaches only the most recent
     * one.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and not cleared in this class; onHandleIntent reads it to report
     * a load or expand as cancelled.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives a single service instance and is shared with other classes
     * in the package through the accessors below.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return "com.ixlerel.dev14664.app721056.Audioplayer_1588592434_75af604290.PlaylistManager.";
    }

    public Audioplayer_1588592434_75af604290_PlaylistManager() {
        super("Audioplayer_1588592434_75af604290_PlaylistManager");

        // Only the in-memory value starts as UNKNOWN; the persisted status keeps its previous
        // value until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get a handle to the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load store is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null &&
                    (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }

        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // Cancel is handled here because IntentService runs queued intents one at a time, so
            // in onHandleIntent it would wait until the current load or expand had finished.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelRequested = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Gets a predefined action
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the maximum age is one day, 1000 * 60 * 60 * 24 = 86,400,000 ms;
            // createLoadIntent passes 0 instead, which turns the age check off.
            long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

            // A null or empty filename ends the load with ERROR_LOADING; with a null name the
            // error broadcast carries no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(filename, null);
                return;
            }

            // loadPlaylist sets the status itself, for example FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING, before the result is broadcast.
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
            // broadcast the result unless loading was cancelled
            if (!cancelRequested && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // A null result is broadcast together with the status left by loadPlaylist, so
                    // receivers can tell STALE from NOT_FOUND.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            final Playlist toExpand = getCurrentPlaylist();
            if (toExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);
                return;
            }
            // The id is captured before expansion so that error broadcasts name the playlist that
            // was asked for.
            final String origPlaylistId = toExpand.id;
            // A missing resource id extra becomes 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a non-empty name; a null filename passes this check, but
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Rem: Processing may be cancelled by the cancel Intent or by the expander itself
            // A cancel that comes during the expansion is reported through the cancelled expander
            // below.
            final boolean cancelledBefore = cancelRequested;
            // When a cancel arrived before expansion began, cancelExpanding reports
            // CANCELLED_EXPANDING and returns null, and the early return skips everything else.
            Playlist expanded =
                    cancelledBefore ?
                            cancelExpanding(toExpand)
                            : expandPlaylist(toExpand, filesResId, titlesResId, descriptionsResId, trackTypesResId);
            if (cancelledBefore) {
                return;
            }

            // A cancel that arrives during expansion shows up here as a cancelled expander.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                final String playlistId = origPlaylistId;
                broadcastError(null, playlistId);
                return;
            }

            // The order is status, then AudioService, then the broadcast, which also makes the
            // result the current playlist, and the optional save last.
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Update AudioService with new playlist
                AudioService.onPlaylistExpanded(expanded);

                // let others know about the expanded playlist
                broadcastPlaylistExpanded(expanded);
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                final String playlistId = origPlaylistId;
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // A null current playlist or filename makes savePlaylist report ERROR_SAVING.
            final Playlist toSave = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(toSave, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // taken care of by onStartCommand
        }
    }

    /**
     * Load a playlist from a file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist result;
        // The store is kept in the field so that onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore == null) {
            return null;
        }

        result = null;
        try {
            // The time is taken before loading, so the time spent reading the file does not count
            // towards its age.
            long nowMillisec = System.currentTimeMillis();
            playlistStore.load(this, filename);
            // A cancelled or failed load returns null and leaves the status unchanged.
            if (playlistStore.isCancelled()) {
                return result;
            }
            if (playlistStore.isFailed()) {
                return result;
            }
            // Example: maxAge 86,400,000 and a file saved 90,000,000 ms ago gives an age above the
            // limit, so the status becomes STALE; a timestamp in the future gives a negative age
            // and is stale too.
            long fileAgeMillisec = nowMillisec - playlistStore.timestamp;
            // Rem: Playlist is stale only if maxAgeMillisec is >0, otherwise it never goes stale
            if (maxAgeMillisec > 0 && (fileAgeMillisec < 0 || fileAgeMillisec > maxAgeMillisec)) {
                setStatus(PlaylistStatus.STALE);
                return result;
            }
            result = playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Update AudioService with new playlist
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Save the playlist to a file.
     */
    private void savePlaylist(Playlist toSave, String filename) {
        // input check
        if (toSave != null && filename != null && !"".equals(filename)) {
            // The status is set again here because the expand path calls this method directly.
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy can see it, though onDestroy leaves the store alone
            // while the status is SAVING.
            playlistStore = new Playlist.PlaylistStore(toSave);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid input or after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Expand currently loaded playlist.
     * Uses the string array resources given by id for the expansion.
     */
    private Playlist expandPlaylist(
            Playlist toExpand,
            int filesResId,
            int titlesResId,
            int descriptionsResId,
            int trackTypesResId
    ) {
        if (toExpand == null) {
            return null;
        }
        Resources r = getResources();
        if (r == null) {
            return null;
        }
        // The expander starts from the source id and title; the other metadata is copied below.
        playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
        if (playlistExpander == null) {
            return null;
        }

        // Each id must name an existing string array, because getStringArray throws
        // Resources.NotFoundException otherwise, and it is not caught here.
        String[] files = r.getStringArray(filesResId);
        String[] titles = r.getStringArray(titlesResId);
        String[] descriptions = r.getStringArray(descriptionsResId);
        String[] trackTypes = r.getStringArray(trackTypesResId);

        playlistExpander.author = toExpand.author;
        playlistExpander.imageUrl = toExpand.imageUrl;
        playlistExpander.description = toExpand.description;
        playlistExpander.publisher = toExpand.publisher;
        playlistExpander.ownerClassName = toExpand.ownerClassName;
        // addTracks returns the expander, and build produces the new Playlist.
        return playlistExpander
                .addTracks(files, titles, descriptions, trackTypes)
                .build();
    }

    /**
     * Returns null so the caller's result is empty; the caller then returns at once.
     */
    private Playlist cancelExpanding(Playlist toExpand) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

        broadcastError(null, toExpand.id);
        return null;
    }

    /**
     * Every status change goes both to the field and to preferences, which keeps readStatus in
     * step with the service.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(PREFS_KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null) {
            return;
        }
        edit.putString(key, value.name());
        // commit writes synchronously on the worker thread, so a readStatus call after setStatus
        // returns sees the new value.
        edit.commit();
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * These helpers read the persisted status, so callers need no reference to a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus result = readStatus(context);
        return result == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus result = readStatus(context);
        return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus result = readStatus(context);
        return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service, with the age check off so any saved file
        // loads.
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1588592434_75af604290_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the max age check
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
        if (loadedPlaylist == null) {
            return;
        }

        Intent localIntent = new Intent();

        // The Intent contains the custom broadcast action for this service, the status
        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);

        // Puts the loaded playlist in the Intent
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is made current before sending, because the intent carries only its id and
        // receivers fetch it through getCurrentPlaylist.
        setCurrentPlaylist(loadedPlaylist);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        // Broadcasts the Intent
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent localIntent = new Intent();

        // The Intent contains the custom broadcast action for this service, the status
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

        // Puts the status and filename in the Intent
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name string.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcasts the Intent
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();

        // The Intent contains the custom broadcast action for this service, the status
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);

        // Puts the filename in the Intent
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcasts the Intent
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistExpanded(Playlist expanded) {
        if (expanded == null) {
            return;
        }

        Intent localIntent = new Intent();

        // The Intent contains the custom broadcast action for this service, the status
        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

        // Puts the expanded playlist in the Intent
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, receivers get the expanded playlist through getCurrentPlaylist, and the
        // intent carries only its id.
        setCurrentPlaylist(expanded);
        localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
        // Broadcasts the Intent
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcast errors, e.g. if the Intent extras are not ok, or while saving
     */
    private void broadcastError(String filename, String playlistId) {
        // The status is always included; filename and playlist id are added only when non-null.
        Intent localIntent = new Intent();

        // The Intent contains the custom broadcast action for this service, the status
        localIntent.setAction(BROADCAST_ERROR);

        // Puts the playlist filename and status in the Intent
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcasts the Intent
        broadcastManager.sendBroadcast(localIntent);
    }

}
