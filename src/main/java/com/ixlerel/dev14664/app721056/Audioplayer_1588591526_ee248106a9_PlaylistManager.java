/*
 * Loads, expands and saves playlists in the background, one queued request at a time, and reports
 * each outcome through local broadcasts. A load reads a stored playlist, checks its age and makes
 * it the current playlist. An expand builds a larger playlist from the current one plus four
 * string-array resources, and can save it afterwards. A save writes the current playlist to a
 * file. The current playlist sits in a static field shared with other classes, and every status
 * change is also written to shared preferences so the static readers can query progress without
 * binding to the service.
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

public class Audioplayer_1588591526_ee248106a9_PlaylistManager extends IntentService {

	// arguments
	private static final String ACTION_LOAD = "com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// broadcasts
	private static final String BR_PLAYLIST_LOADED = "com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BR_PLAYLIST_NOT_LOADED = "com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BR_PLAYLIST_EXPANDED = "com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BR_PLAYLIST_SAVED = "com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BR_ERROR = "com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.broadcast.ERROR";

	// broadcast extra
	private static final String EXTRA_STATUS = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14664.app721056.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread; once set it stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the store for both loading and saving, so cancel requests and onDestroy can reach
	 * whichever one is running.
	 */
	private volatile Playlist.PlaylistStore loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives any single service instance and is shared with the static getter and
	 * setter.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1588591526_ee248106a9_PlaylistManager()
	{
		super("Audioplayer_1588591526_ee248106a9_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the store is left alone so a write in progress is not marked cancelled;
		// only a pending or running load is stopped.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistStore.State.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is acted on here, on the main thread, because onHandleIntent would only see
			// it after the running job finished.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistStore.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a stored playlist older than 86400000 ms (24 hours) counts as
				// stale; a value of zero or less turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist pl = loadPlaylist(filename, maxAge);
					// Cancellation wins even if a playlist was loaded; the expander check also
					// catches a cancel left on the expander from an earlier expand.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl != null)
					{
						if (pl != null)
						{
							Intent bi = new Intent();
							bi.setAction(BR_PLAYLIST_LOADED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							bi.putExtra(EXTRA_FILENAME, filename);
							bi.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(bi);
						}
					}
					else
					{
						// The status set by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING, or
						// still LOADING if the store was cancelled or failed) tells receivers why
						// nothing was loaded.
						Intent bi = new Intent();
						bi.setAction(BR_PLAYLIST_NOT_LOADED);
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						bi.putExtra(EXTRA_STATUS, status.name());
						bi.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bi);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot so the base stays fixed even if the static field changes while
				// expanding.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null)
				{
					Playlist pl;
					final String basePlaylistId = basePlaylist.id;
					// All four ids must be supplied: getStringArray throws
					// Resources.NotFoundException for the default id 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveAfterFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
				  "".equals(saveAfterFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						pl = null;
						return;
					}
					else if (basePlaylist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// Stored in the field so a cancel request can stop it while addTracks
							// or build runs.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copies the base metadata so the expanded playlist keeps the base
								// playlist's description, image, author, publisher and owner.
								expander.description = basePlaylist.description;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.author = basePlaylist.author;
								expander.publisher = basePlaylist.publisher;
								expander.ownerClassName = basePlaylist.ownerClassName;
								pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else
								pl = null;
						}
						else
							pl = null;
					}
					else
						pl = null;

					// Checked first so a cancel that arrived during building is reported as
					// cancelled rather than as success or error.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else if (pl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out and before the static
						// current playlist is replaced.
						AudioService.onPlaylistExpanded(pl);
						if (pl != null)
						{
							Intent bi = new Intent();
							bi.setAction(BR_PLAYLIST_EXPANDED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							bi.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(bi);
						}
						// Saving happens after the expanded broadcast, so status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(pl, saveAfterFilename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}
				else
				{
					// No current playlist exists to expand, so the error carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing or empty filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist pl = null;
		// A fresh store is created for every load and kept in the field so cancellation can reach
		// it.
		loader = new Playlist.PlaylistStore();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so time spent reading the file does not add to
				// the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Example: timestamp 1000, now 5000, maxAge 3000 gives delta 4000, which is
					// over the limit, so STALE. A negative delta (timestamp after now) is also
					// stale unless maxAge is zero or less.
					final long delta = (now - loader.timestamp);
					if (maxAge <= 0L || (delta >= 0L && delta <= maxAge))
					{
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	private void savePlaylist(Playlist pl, String filename)
	{
		if (pl != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with a store wrapping pl; because status is SAVING,
			// onDestroy will not cancel it.
			loader = new Playlist.PlaylistStore(pl);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached on invalid input or when the write throws; a null filename is left out of the
		// error broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory copy used by the broadcasts and the shared-preferences copy read by
	 * readStatus; commit writes synchronously on the worker thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The file name and the "STATUS" key must match those used by putStatus; valueOf throws
	 * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		final String PLAYLIST_KEY_STATUS = "STATUS";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences("com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains(PLAYLIST_KEY_STATUS))
			{
				String statusValue = prefs.getString(PLAYLIST_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusValue);
			}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING ||
		status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING ||
		status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 disables the age check, so a stored playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1588591526_ee248106a9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename)
	{
		Intent bi = new Intent();
		bi.setAction(BR_PLAYLIST_SAVED);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bi);
	}

	/**
	 * The status is read from the field, so setStatus must run before this to report the right
	 * cause.
	 */
	private void broadcastError(String filename, String basePlaylistId)
	{
		Intent bi = new Intent();
		bi.setAction(BR_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bi.putExtra(EXTRA_FILENAME, filename);
		if (basePlaylistId != null)
			bi.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
		broadcastManager.sendBroadcast(bi);
	}

	/**
	 * Matches the start of the action and broadcast strings, but not the extra keys, which use a
	 * shorter prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.";
	}
}
