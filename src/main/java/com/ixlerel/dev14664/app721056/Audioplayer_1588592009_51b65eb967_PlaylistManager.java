/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through local broadcasts. Every status change is also stored in private shared
 * preferences, which the static helpers read back. A load reads a queue file through
 * Playlist.PlaylistStore, checks its age and hands the playlist to AudioService. An expand builds
 * a playlist from four resource string arrays through Playlist.PlaylistExpander, starting from the
 * static current playlist, and can save the result. Cancel intents are acted on in onStartCommand,
 * so they can stop work that onHandleIntent is still running.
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
 */
public class Audioplayer_1588592009_51b65eb967_PlaylistManager extends IntentService {
	/**
	 * Store used by the latest load or save; volatile because onStartCommand and onDestroy mark it
	 * cancelled while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistStore mQueueFile;
	private volatile Playlist.PlaylistExpander mExpander;
	/**
	 * Only ever set to true, so once a cancel arrives it stays set for the lifetime of this
	 * service instance and later loads and expands report as cancelled.
	 */
	private volatile boolean mMediRetriverInterrupted;
	/**
	 * In-memory copy of the last status; setStatus keeps the persisted copy in step.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager mLocBroadcastMan;
	/**
	 * Static, so it is shared across service instances. Expand reads it as its source, save writes
	 * it, and broadcastLoaded and broadcastExpanded replace it.
	 */
	private static Playlist mCurrentPlaylist;
	
	public Audioplayer_1588592009_51b65eb967_PlaylistManager() {
		super("Audioplayer_1588592009_51b65eb967_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist pPlaylist) {
		mCurrentPlaylist = pPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return mCurrentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mLocBroadcastMan = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A store being saved is left alone, so a save already underway is not marked cancelled;
		// the expander is cancelled whatever the status.
		if (mStatus != PlaylistStatus.SAVING &&
			mQueueFile != null)
		{
			if (mQueueFile.isPending() ||
				mQueueFile.isRunning())
			{
				mQueueFile.state = Playlist.PlaylistStore.State.CANCELLED;
			}
		}
			
		if (mExpander != null &&
			(mExpander.isPending() ||
			mExpander.isRunning()))
		{
			mExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel reach work that
	 * onHandleIntent is executing. The cancel intent is still passed to super and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.action.CANCEL".equals(action)) {
				mMediRetriverInterrupted = true;
				if (mQueueFile != null) {
					mQueueFile.state = Playlist.PlaylistStore.State.CANCELLED;
				}
				if (mExpander != null) {
					mExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAge = intent.getLongExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A missing or empty name yields ERROR_LOADING; broadcastError then omits the file
				// name extra when it is null.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAge);

					// Cancellation is checked after loading, so it wins even when a playlist was
					// read, although loadPlaylist may already have passed that playlist to
					// AudioService.
					if (mMediRetriverInterrupted ||
							(mQueueFile != null &&
							mQueueFile.isCancelled()) ||
							(mExpander != null &&
							mExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						broadcastLoaded(fileName, playlist);
					} else {
						// Not cancelled but no playlist: the status extra carries whatever
						// loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING. It stays
						// LOADING if the store reported failure without throwing.
						final Intent evtIntent = new Intent();
						evtIntent.setAction("com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						evtIntent.addCategory(Intent.CATEGORY_DEFAULT);
						evtIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.STATUS", mStatus.name());
						evtIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME", fileName);
						mLocBroadcastMan.sendBroadcast(evtIntent);
					}
				}
			} else if ("com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist originPlaylist = getCurrentPlaylist();
				String originId = null;
				// var for saving an expanded queue:
				String queueTitle = "";
				Playlist playlist = null;
				boolean saveAfterExpanding = false;

				if (originPlaylist != null) {
					originId = originPlaylist.id;

					// Absent resource ids come through as 0 and are passed to getStringArray
					// unchanged.
					final int filesResId = intent.getIntExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrsResId = intent.getIntExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String fileName =
						intent.getStringExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME");
					// A null name passes this test, because "".equals(null) is false; a requested
					// save then reaches savePlaylist with null and ends in ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(
								"com.ixlerel.dev14664.app721056.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}
					
					if (mMediRetriverInterrupted) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originId);
						return;
					} else if (originPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							mExpander = new Playlist.PlaylistExpander(originPlaylist.id,
									originPlaylist.title);
							if (mExpander != null) {
								final String[] audioFiles = res.getStringArray(filesResId);
								final String[] audioTitles = res.getStringArray(titlesResId);
								final String[] audioDescrs = res.getStringArray(descrsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist inherits repeat, shuffle and owner
								// settings from the playlist it expands.
								mExpander.repeatMode = originPlaylist.repeatMode;
								mExpander.shuffleMode = originPlaylist.shuffleMode;
								mExpander.ownerClassName = originPlaylist.ownerClassName;

								playlist = mExpander
										.addTracks(audioFiles,
												audioTitles,
												audioDescrs,
												trackTypes).build();
								// The file name is kept as the save target for the optional save
								// below.
								queueTitle = fileName;
							}
						}
					}
					
					// Cancellation is tested before success, so a cancelled expander never reports
					// EXPANDED even if build returned a playlist.
					if (mExpander != null &&
							mExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originId);
					} else if (playlist != null) {
						// AudioService is told first, then broadcastExpanded replaces the current
						// playlist. An optional save follows, which moves the status on to SAVING
						// and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastExpanded(playlist);

						if (saveAfterExpanding) {
							savePlaylist(playlist, queueTitle);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originId);
					}
				} else {
					// No current playlist to expand, so the error carries neither a file name nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current at the moment the intent is handled; a null
				// playlist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), fileName);
			} else if ("com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null when the store is cancelled or failed, when the file is stale, or when reading
	 * throws; only a fresh load reaches AudioService.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist playlist = null;
		mQueueFile = new Playlist.PlaylistStore();
		if (mQueueFile != null) {
			try {
				// The time is taken before loading, so the age is measured from the request rather
				// than from when reading ended.
				final long now = System.currentTimeMillis();
				mQueueFile.load(this, fileName);
				if (!mQueueFile.isCancelled() &&
					!mQueueFile.isFailed())
				{
					final long millisSinceCreated = now -
						mQueueFile.timestamp;
					// A maxAge of 0 or less disables the age check, as createLoadIntent requests.
					// With the one-day default, a file stamped two hours earlier has an age of
					// 7,200,000 ms, which is at most 86,400,000, so it is FRESH. A timestamp in
					// the future gives a negative age, which counts as stale.
					final boolean honorMaxAge = (maxAge > 0);
					if (!honorMaxAge ||
						(
							millisSinceCreated >= 0
							&& millisSinceCreated <= maxAge)
					) {
						playlist = mQueueFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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

		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING with an
	 * error broadcast; the early return after a successful save skips that path.
	 */
	private void savePlaylist(final Playlist pPlaylist, final String fileName) {
		if (pPlaylist != null &&
			fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			mQueueFile = new Playlist.PlaylistStore(pPlaylist);

			if (mQueueFile == null) {
				return;
			}
			try {
				mQueueFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Every change is persisted so that getStatus, which reads only shared preferences, sees it.
	 */
	private void setStatus(PlaylistStatus pStatus) {
		mStatus = pStatus;
		saveStatus("STATUS", mStatus);
	}

	private void saveStatus(String pKey, PlaylistStatus pStatus) {
		final SharedPreferences sharedPref = this.getSharedPreferences(
				"com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(pKey, pStatus.name());
				// commit writes synchronously, so the stored status is up to date before the
				// following broadcast is sent.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads only the persisted value, so it can be called through any context without a service
	 * instance. A missing key gives UNKNOWN; a stored name that is not a constant makes valueOf
	 * throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper pContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPref = pContext.getSharedPreferences(
				"com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			final String statusStr = sharedPref.contains("STATUS") ?
					sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name())
					: null;
			if (statusStr != null) {
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper pContext) {
		return (getStatus(pContext) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper pContext) {
		final PlaylistStatus status = getStatus(pContext);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper pContext) {
		final PlaylistStatus status = getStatus(pContext);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Matches the action and broadcast names but not the extras, which use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.";
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context pContext, String pFileName) {
		Intent intent = new Intent("com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.action.LOAD",
				null, pContext, Audioplayer_1588592009_51b65eb967_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME", pFileName);
		// no maximum age
		intent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.MAX_AGE_MILLISECS",
						0L);
		return intent;
	}
	

	private void broadcastLoaded(final String pFileName, Playlist pPlaylist) {
		if (pPlaylist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is replaced before sending, so receivers that call
			// getCurrentPlaylist get the loaded one.
			mCurrentPlaylist = pPlaylist;
			intent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME", pFileName);
			intent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.PLAYLIST_ID", pPlaylist.id);
			mLocBroadcastMan.sendBroadcast(intent);
		}
	}
	
	private void broadcastExpanded(Playlist pExpandedPlaylist) {
		if (pExpandedPlaylist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			mCurrentPlaylist = pExpandedPlaylist;
			intent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.PLAYLIST_ID", pExpandedPlaylist.id);
			mLocBroadcastMan.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String pFileName) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME", pFileName);
		mLocBroadcastMan.sendBroadcast(intent);
	}
	
	/**
	 * The status extra is taken from mStatus, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String pFileName, String pPlaylistId) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.STATUS", mStatus.name());
		if (pFileName != null) {
			intent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME", pFileName);
		}
		if (pPlaylistId != null) {
			intent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.PLAYLIST_ID", pPlaylistId);
		}
		mLocBroadcastMan.sendBroadcast(intent);
	}
}
