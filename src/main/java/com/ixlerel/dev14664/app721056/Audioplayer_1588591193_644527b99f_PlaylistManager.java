/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, driven
 * by incoming intents, and reports each outcome as a local broadcast. Each job records a
 * PlaylistStatus in a volatile field and also in private shared preferences, so other components
 * can poll progress through the static status helpers without binding to the service. A loaded or
 * expanded playlist becomes the static current playlist, which later expand and save intents work
 * on, so those need a prior load or a setCurrentPlaylist call. Cancel intents are intercepted as
 * they arrive and flag the running store or expander, so the worker does not broadcast success
 * afterwards.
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

public class Audioplayer_1588591193_644527b99f_PlaylistManager extends IntentService {

    /**
     * Actions and broadcast names are private, so receivers match them through the prefix returned
     * by getActionPrefix rather than these constants.
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev14664.app721056.Audioplayer_1588591193_644527b99f.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev14664.app721056.Audioplayer_1588591193_644527b99f.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev14664.app721056.Audioplayer_1588591193_644527b99f.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev14664.app721056.Audioplayer_1588591193_644527b99f.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev14664.app721056.Audioplayer_1588591193_644527b99f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev14664.app721056.Audioplayer_1588591193_644527b99f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev14664.app721056.Audioplayer_1588591193_644527b99f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev14664.app721056.Audioplayer_1588591193_644527b99f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev14664.app721056.Audioplayer_1588591193_644527b99f.PlaylistManager.broadcast.ERROR";
    
    /**
     * Extra keys use a shorter namespace than the actions, so they do not start with the
     * getActionPrefix string.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.STATUS";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; once set, any later load on this instance reports CANCELLED_LOADING
     * and any later expand stops early.
     */
    private volatile boolean cancelled;
    /**
     * Holds the store of the most recent load or save; onDestroy and the cancel handling mark it
     * cancelled so that a load in progress can stop.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Static so it outlives one service instance: set by setCurrentPlaylist or after a successful
     * load or expand, and read by expand and save intents that may be handled by a later instance.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Assigned in onCreate, so broadcasts can only be sent once the service has been created.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * In-memory copy of the persisted status, read when building error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status;
    
    public Audioplayer_1588591193_644527b99f_PlaylistManager() {
        super("Audioplayer_1588591193_644527b99f_PlaylistManager");
        // Set in memory only; preferences are not written until the first setStatus, so getStatus
        // keeps returning whatever an earlier run stored.
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Sets the currently active playlist
     * 
     * @param playlist The playlist object to set as the current one
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Gets the currently active playlist
     * 
     * @return The playlist object of the current one
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers these intents only to receivers registered in this app's
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// If the service is destroyed the running task needs to be cancelled if that
    	// hasn't been done yet (unless it is saving, so don't interrupt it).
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
    	{
    		loader.state = Playlist.PlaylistStore.State.CANCELLED;
    	}
    	// The expander is cancelled even during a save, since savePlaylist works only through the
    	// store.
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// handle cancel intent by setting the cancelled flag, cancelling the running
    	// tasks and stopping the service itself.
    	if (intent != null)
    	{
	    	// onStartCommand runs on the main thread before the intent is queued, so a cancel acts
	    	// while an earlier load or expand is still running instead of waiting in line behind
	    	// it.
	    	final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action))
	        {
	        	cancelled = true;
	        	
	        	if (loader != null)
	        	{
	        		loader.state = Playlist.PlaylistStore.State.CANCELLED;
	        	}
	        	if (expander != null)
	        	{
	        		expander.cancel();
	        	}
	        	
	        	// Stopping the service leads to onDestroy, which repeats the cancellation for
	        	// anything still pending or running.
	        	stopSelf();
	        }
    	}
        // The cancel intent is still handed to the superclass, so it is queued and later reaches
        // onHandleIntent, where the CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work so that isLoadingOrExpanding reports true while the
                // file is being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms (1000 * 60 * 60 * 24) applies only when the extra
                // is absent; createLoadIntent always sets 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 1 day
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING; with a null name the
                // error broadcast carries no filename extra.
                if (filename != null && !"".equals(filename)) {
                	playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // if was cancelled we don't want to broadcast a LOADED broadcast obviously
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
	                setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    broadcastPlaylistLoaded(playlist, filename);
                }
                else
                {
                    // Reached for a missing, stale or unreadable file; the status set in
                    // loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING, or still LOADING if the
                    // store reported failure) goes into the broadcast so receivers can tell these
                    // apart.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding builds a new playlist from the current one's metadata plus tracks
                // taken from four string-array resources.
                setStatus(PlaylistStatus.EXPANDING);
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured up front so that error broadcasts after the build still name
                // the playlist the expand started from.
                final String currentPlaylistId = currentPlaylist.id;
                Playlist playlist = null;
                // find resources to be expanded from app specific playlist definitions
                final int files_resource_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles_resource_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptions_resource_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int track_types_resource_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty name; a null filename passes this test,
                // but savePlaylist then rejects it with ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null)
                {
                    final Resources res = getResources();
                    if (res != null)
                    {
                        // The expander takes its id, title and the metadata below from the current
                        // playlist; only the tracks come from resources.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null)
                        {
                            String[] files = res.getStringArray(files_resource_id);
                            String[] titles = res.getStringArray(titles_resource_id);
                            String[] descriptions = res.getStringArray(descriptions_resource_id);
                            String[] track_types = res.getStringArray(track_types_resource_id);
                            expander.description = currentPlaylist.description;
                            expander.publisher = currentPlaylist.publisher;
                            expander.author = currentPlaylist.author;
                            expander.imageUrl = currentPlaylist.imageUrl;
                            expander.ownerClassName = currentPlaylist.ownerClassName;
                            // A cancel that arrives during the build is detected just below
                            // through isCancelled, not here.
                            playlist = expander.addTracks(files, titles, descriptions, track_types).build();
                        }
                    }
                }
                // if was cancelled we don't want to broadcast an EXPANDED broadcast obviously
                if (expander != null && expander.isCancelled())
                {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, currentPlaylistId);
                }
                else if (playlist != null)
                {
                    // Set before saving, so with save requested the status then moves on to SAVING
                    // and ends as SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist just built, with its added tracks.
                    AudioService.onPlaylistExpanded(playlist);
                    // The broadcast also makes the expanded playlist current, so a later save
                    // intent writes the expanded version.
                    broadcastPlaylistExpanded(playlist);
                    // If save has been specified expand data needs to be saved
                    if (save) {
                        // Saves the playlist just built directly instead of going through
                        // currentPlaylist.
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING first also tells onDestroy to leave the store alone while it
                // writes.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with none, savePlaylist ends in ERROR_SAVING
                // and an error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handle action Loading in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String filename, long max_age_milliseconds) {
        Playlist playlist = null;
        // Replaces any earlier store, so onDestroy and cancel act only on this load.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // timestamp taken before loading, used to compute the age of the loaded file
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: a file stamped 10:00 and read at 10:30 has an age of 1,800,000 ms,
                    // within the one-day default, so it is fresh; a timestamp later than now gives
                    // a negative age and is treated as stale.
                    final long age = now - loader.timestamp;
                    // A max age of 0 or less skips the freshness test, so any readable file is
                    // accepted.
                    if (max_age_milliseconds > 0
                            && (age < 0 || age > max_age_milliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this fresh path builds the playlist and notifies AudioService; a
                        // stale file leaves the result null.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fex) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the general one to give missing files their own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Non-null only when the file loaded, was not cancelled or failed, and passed the age
        // check.
        return playlist;
    }

    /**
     * Handle action Saving in the provided background thread with the provided
     * parameters.
     */
    private void savePlaylist(Playlist playlist, String file) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && file != null && !"".equals(file)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to loader so onDestroy can see it, though it skips cancelling while the
            // status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, file);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(file);
                // Returning here skips the error path, which is reached only on invalid arguments
                // or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file, null);
    }
    
    /**
     * @param newStatus
     * status to set for playlist
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	// The field feeds the broadcasts in this service, and the preference feeds getStatus in
    	// other components.
    	status = newStatus;
        putStatus("STATUS", newStatus);
    }
    
    /**
     * @param key
     * string key to associate with status
     * @param status
     * status to set for playlist
     */
    private void putStatus(String key, PlaylistStatus status)
    {
    	SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev14664.app721056.Audioplayer_1588591193_644527b99f.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * @param w
     * context wrapper to get shared preferences from (e.g. main activity)
     * @return
     * status as indicated in persisted preferences or UNKNOWN if no status has been set
     */
    static PlaylistStatus getStatus(ContextWrapper w)
    {
    	// Stored strings always come from name() in putStatus, so valueOf maps them back to the
    	// same constant.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = w.getSharedPreferences("com.ixlerel.dev14664.app721056.Audioplayer_1588591193_644527b99f.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
        	result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * @param w
     * context wrapper to get shared preferences from (e.g. main activity)
     * @return
     * true if the current status is expanding
     */
    static boolean isExpanding(ContextWrapper w)
    {
    	// Only EXPANDING matches; LOADING and SAVING do not.
    	boolean loading = getStatus(w) == PlaylistStatus.EXPANDING;
        return loading;
    }
    
    /**
     * @param w
     * context wrapper to get shared preferences from (e.g. main activity)
     * @return
     * true if the current status is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper w)
    {
    	PlaylistStatus status = getStatus(w);
    	boolean loading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return loading;
    }
    
    /**
     * @param w
     * context wrapper to get shared preferences from (e.g. main activity)
     * @return
     * true if the current status is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper w)
    {
    	PlaylistStatus status = getStatus(w);
    	// Also covers the SAVING step that follows an expand with save requested.
    	boolean loading = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return loading;
    }

    /**
     * Helper method to create action Load intent.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service class, with the LOAD action and no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588591193_644527b99f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // max age is not important for reloading, get any accessible file!
        return intent;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    	if (playlist != null) {
	        final Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // The loaded playlist becomes current before the broadcast goes out, so receivers that
	        // call getCurrentPlaylist see it.
	        currentPlaylist = playlist;
	        intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
    	}
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set during loading so receivers know why no playlist arrived.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
    	if (playlist != null) {
	        final Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        currentPlaylist = playlist;
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
    	}
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the cause only from the status; the filename and playlist id below are
        // added only when known, so either may be missing.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
	        intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Every action and broadcast name starts with this string, letting receivers match them
     * without access to the private constants.
     */
    public static String getActionPrefix() {
    	return "com.ixlerel.dev14664.app721056.Audioplayer_1588591193_644527b99f.PlaylistManager.";
    }

}
