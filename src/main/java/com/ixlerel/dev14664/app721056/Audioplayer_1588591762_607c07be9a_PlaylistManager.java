/*
 * Runs playlist loading, expanding from string-array resources and saving as queued background
 * work, one request at a time, and reports each outcome through local broadcasts. Callers send an
 * intent whose action is the prefix plus action.LOAD, action.EXPAND, action.SAVE or action.CANCEL.
 * onHandleIntent passes each of these to a handler on the worker thread, while CANCEL also takes
 * effect at once in onStartCommand by flagging the running store or expander. The current playlist
 * lives in a static field that other code reaches through getPlaylist and setPlaylist, and an
 * expand needs that field filled by an earlier load or set. Each status change is kept both in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static getStatus helpers.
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

public class Audioplayer_1588591762_607c07be9a_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and callers; replaced after a successful load or expand, or through
	 * setPlaylist, and read as the source for expand and save.
	 */
	private static Playlist playlist;
	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while the handlers
	 * write it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the store for the current load or save; savePlaylist replaces it, and onDestroy leaves
	 * it running while status is SAVING.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request and never cleared, so once set, every later load or expand handled
	 * by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	static void setPlaylist(Playlist playlist) {
		Audioplayer_1588591762_607c07be9a_PlaylistManager.playlist = playlist;
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	public Audioplayer_1588591762_607c07be9a_PlaylistManager() {
		super("Audioplayer_1588591762_607c07be9a_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a handle to the LocalBroadcastManager
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a load store and the expander are interrupted
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistStore.State.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a store or
		// expander still busy on the worker thread; the intent still goes on to super, where the
		// cancel handler does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			final String cancel_action = getActionPrefix() + "action.CANCEL";
			if (cancel_action.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistStore.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			final String load_action = getActionPrefix() + "action.LOAD";
			final String expand_action = getActionPrefix() + "action.EXPAND";
			final String save_action = getActionPrefix() + "action.SAVE";
			final String cancel_action = getActionPrefix() + "action.CANCEL";

			// A missing max-age extra defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day,
			// while createLoadIntent passes 0 instead.
			if (load_action.equals(action))
				handleActionLoad(
						intent.getStringExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME"),
						intent.getLongExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L)
				);
			else if (expand_action.equals(action))
				handleActionExpand(
						intent.getIntExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILES_RES_ID", 0),
						intent.getIntExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.TITLES_RES_ID", 0),
						intent.getIntExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
						intent.getIntExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0),
						intent.getStringExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME"),
						"".equals(intent.getStringExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME"))? false :
								intent.getBooleanExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
				);
			else if (save_action.equals(action))
				handleActionSave(intent.getStringExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME"));
			else if (cancel_action.equals(action))
				handleActionCancel();
		}
	}

	/**
	 * A null or empty filename fails before any store is made; otherwise the outcome is one of
	 * three broadcasts: ERROR when cancelled, PLAYLIST_LOADED with the playlist id, or
	 * PLAYLIST_NOT_LOADED with the status.
	 */
	private void handleActionLoad(String filename, long fresh_time_max) {
		setStatus(PlaylistStatus.LOADING);

		Playlist _playlist = null;
		// A null or empty filename fails at once, without creating a PlaylistStore.
		if (filename != null && !"".equals(filename)) {
			_playlist = loadPlaylist(filename, fresh_time_max);
		} else {
			setStatus(PlaylistStatus.ERROR_LOADING);
			sendErrorBroadcast(filename, null);
			return;
		}

		// Cancellation outranks any result, even a playlist that did load, so the static playlist
		// is not replaced in that case.
		if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			sendErrorBroadcast(filename, null);
		} else if (_playlist != null) {
			if (_playlist != null) {
				// Transmit a broadcast
				Intent bcIntent = new Intent();
				bcIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static playlist is replaced before the broadcast goes out, so receivers that
				// call getPlaylist see the new one; status is already FRESH, set in loadPlaylist.
				setPlaylist(_playlist);
				bcIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME", filename);
				bcIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.PLAYLIST_ID", _playlist.id);
				broadcaster.sendBroadcast(bcIntent);
			}
		} else {
			// Transmit a broadcast
			Intent bcIntent = new Intent();
			bcIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
			// LOADING when the store reported failure without throwing.
			bcIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.STATUS", status.name());
			bcIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(bcIntent);
		}
	}

	/**
	 * Rebuilds the current static playlist with tracks from four resource arrays, keeping its id,
	 * title and metadata, then publishes it and can save it to filename.
	 */
	private void handleActionExpand(int files_res_id, int titles_res_id, int desc_res_id, int ttypes_res_id, String filename, boolean save_after_expanding) {
		setStatus(PlaylistStatus.EXPANDING);

		Playlist pList = getPlaylist();
		if (pList == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			sendErrorBroadcast(null, null);
			return;
		}
		String playlist_id = pList.id;
		Playlist _playlist = null;
		// An empty filename turns the follow-up save off; a null filename does not, and
		// savePlaylist then ends with ERROR_SAVING.
		save_after_expanding = !"".equals(filename) ? save_after_expanding : false;

		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			_playlist = null;
			sendErrorBroadcast(null, playlist_id);
			return;
		} else if (pList != null) {
			Resources res = getResources();
			if (res != null) {
				// The expander takes only id and title, so the remaining metadata is copied across
				// below.
				expander = new Playlist.PlaylistExpander(pList.id, pList.title);

				if (expander != null) {
					// Each id must name a string-array resource, and getStringArray throws for one
					// that does not; ids left out of the intent arrive as 0.
					String[] files = res.getStringArray(files_res_id);
					String[] titles = res.getStringArray(titles_res_id);
					String[] descriptions = res.getStringArray(desc_res_id);
					String[] ttypes = res.getStringArray(ttypes_res_id);

					// Copy the playlist's details
					expander.description = pList.description;
					expander.publisher = pList.publisher;
					expander.author = pList.author;
					expander.imageUrl = pList.imageUrl;
					expander.ownerClassName = pList.ownerClassName;

					_playlist = expander
							.addTracks(files, titles, descriptions, ttypes)
							.build();
				}
			}
		}

		// The expander can be cancelled from the main thread while build runs, and that outcome
		// outranks a built playlist.
		if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			sendErrorBroadcast(null, playlist_id);
		} else if (_playlist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService is told before the broadcast and before any save, with status already
			// EXPANDED.
			AudioService.onPlaylistExpanded(_playlist);
			if (_playlist != null) {
				// Transmit a broadcast
				Intent bcIntent = new Intent();
				bcIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
				setPlaylist(_playlist);
				bcIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.PLAYLIST_ID", _playlist.id);
				broadcaster.sendBroadcast(bcIntent);
			}
			// The save moves status on from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
			if (save_after_expanding)
				savePlaylist(_playlist, filename);
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			sendErrorBroadcast(null, playlist_id);
		}
	}

	/**
	 * Saves the playlist currently in the static field; with none there, savePlaylist reports
	 * ERROR_SAVING.
	 */
	private void handleActionSave(String filename) {
		setStatus(PlaylistStatus.SAVING);

		savePlaylist(getPlaylist(), filename);
	}

	private void handleActionCancel() {
		// Cancelling is handled in onStartCommand
	}

	/**
	 * Returns the playlist only when the store loaded without cancel or failure and its timestamp
	 * is fresh enough; otherwise it returns null with FRESH never set.
	 */
	private Playlist loadPlaylist(String filename, long fresh_time_max) {
		loader = new Playlist.PlaylistStore();
		Playlist _playlist = null;
		if (loader != null) {
			try {
				// now is read before load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long the_age = now - loader.timestamp;
					// && binds tighter than ||, so a max of 0 or less accepts any age, and
					// otherwise the age must lie in 0..max. With max 86,400,000 and a timestamp
					// one hour old, age 3,600,000 passes; a timestamp ahead of the clock gives a
					// negative age and is STALE.
					if (fresh_time_max <= 0 || the_age >= 0 && the_age <= fresh_time_max) {
						_playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(_playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return _playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// The saving store becomes the loader, which onDestroy leaves alone while status is
			// SAVING.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached for a null playlist, a null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Keeps the field and the persisted value in step; commit writes synchronously, before
	 * setStatus returns, so getStatus elsewhere then sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(
				"com.ixlerel.dev14664.app721056.Audioplayer_1588591762_607c07be9a.PlaylistManager", Context.MODE_PRIVATE
		);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status saved by saveStatus, falling back to UNKNOWN when nothing was stored;
	 * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				"com.ixlerel.dev14664.app721056.Audioplayer_1588591762_607c07be9a.PlaylistManager", Context.MODE_PRIVATE
		);
		if (sp != null && sp.contains("STATUS"))
			ret = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return ret;
	}

	/**
	 * These helpers read only the persisted status, so callers need no reference to a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds a LOAD request with no staleness limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1588591762_607c07be9a_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 disables the staleness check
		return intent;
	}

	private void sendSavedBroadcast(String filename) {
		// Transmit a broadcast
		Intent bcIntent = new Intent();
		bcIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(bcIntent);
	}

	/**
	 * STATUS comes from the field at send time, so callers set the status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlist_id) {
		// Transmit a broadcast
		Intent bcIntent = new Intent();
		bcIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			bcIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME", filename);
		if (playlist_id != null)
			bcIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		broadcaster.sendBroadcast(bcIntent);
	}

	/**
	 * Each action and broadcast name is this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev14664.app721056.Audioplayer_1588591762_607c07be9a.PlaylistManager.";
	}
}
