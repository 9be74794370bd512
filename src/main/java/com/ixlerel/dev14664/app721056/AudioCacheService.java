/*
 * Keeps a map from audio URLs to cached local files, starts downloads into that cache, and has
 * that map loaded, saved and updated by separate loader, saver and updater services. Requests come
 * in as started-service actions through onStartCommand or as direct calls through the binder.
 * Results come back as local broadcasts that four inner receivers turn into status changes,
 * pending-download bookkeeping and this service's own AudioCache broadcasts. A save is due
 * whenever lastLoadTime is later than lastSaveTime, and pendingSaveName and loadingFileName stop a
 * second save or load of the same file while one is in flight. Maps for file names other than the
 * current one stay in a static registry, so the saver and later cache switches can find them.
 */
package com.ixlerel.dev14664.app721056;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ixlerel.dev14664.app721056.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheCallbacks {
	/**
	 * Capacity given to each AudioCacheMap this service creates; getDefaultMapSize returns the
	 * same value.
	 */
	private static final int DEFAULT_MAP_SIZE = 1024;

	/**
	 * Each receiver stays null until onCreate registers it, and onDestroy sets it back to null
	 * after unregistering it, so the null checks register each receiver once per instance.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	//region Class members
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Static registry of maps keyed by cache file name, so entries outlive a single service
	 * instance. ConcurrentHashMap rejects null values, which is why registerMap turns a null map
	 * into a removal.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * File name the active cacheMap belongs to. It is empty until a switch sets it, it is the
	 * default for SAVE_CACHE and LOAD_CACHE, and it goes with each download request so downloader
	 * replies can be matched against it.
	 */
	private String currentFileName = "";
	/**
	 * Name of the save in flight. startCacheSaver drops a second request for the same name, and
	 * the saver receiver clears the field when SAVED, CANCELLED or ERROR arrives for that name.
	 */
	private String pendingSaveName;
	/**
	 * Name of the plain load in flight. startCacheLoader drops a repeat request, and the loader
	 * receiver clears the field when that load ends.
	 */
	private String loadingFileName;
	/**
	 * Load to start once the pending save ends; each saver outcome starts it and clears it.
	 */
	private String queuedLoadName = "";
	/**
	 * needsSave compares the two timestamps. Every status change and every completed load or merge
	 * stamps lastLoadTime, and only a confirmed SAVED stamps lastSaveTime.
	 */
	private long lastLoadTime;
	private long lastSaveTime;
	/**
	 * URLs handed to the downloader and not yet finished. The set is stored as null rather than
	 * empty once its last URL is removed, so reads go through isPendingDownload or check for null
	 * first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of startForeground calls made for downloads. Each finish path decrements it, and at
	 * zero or below it is clamped to zero, the cache is saved if needed and the service leaves the
	 * foreground.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	/**
	 * Built once and reused by every notification this service posts, so settings from an earlier
	 * build carry over unless they are set again.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Optional extra listener, called after the local broadcast for each status change when it is
	 * non-null.
	 */
	private CacheCallbacks.StatusListener externalListener;
	//endregion

	//region Map listeners
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onFileDeleted(String url, String path, boolean success) {
			// Turns a delete result reported by the map into a DELETED broadcast carrying URL and
			// path, or into an ERROR broadcast whose message names the path.
			if (success) {
				broadcastDeleted(url, path);
			} else {
				broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * The map that every accessor works on. It exists from construction, is replaced by
	 * switchCache and by merges, and is set to null in onDestroy, which is why the accessors check
	 * for null.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_MAP_SIZE, deleteListener);

	/**
	 * Attached to each map this service makes current. Every status change stamps lastLoadTime,
	 * which makes needsSave true, and is then sent out as STATUS_CHANGE with the status enum name
	 * and the URL.
	 */
	private StatusListener statusChangeListener = new StatusListener() {
		@Override
		public void onStatusChanged(String url, CacheStatus status) {
			lastLoadTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.ixlerel.dev14664.app721056.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.ixlerel.dev14664.app721056.extra.STATUS", status.name());
			intent.putExtra("com.ixlerel.dev14664.app721056.extra.FILE", url);
			localBroadcastManager.sendBroadcast(intent);
			if (externalListener != null) {
				externalListener.onStatusChanged(url, status);
			}
		}
	};
	//endregion

	//region Cache access
	public final void setProgressAndStatus(String url, int max, CacheStatus status) {
		// This and the accessors below forward to cacheMap. Once onDestroy has nulled the map they
		// do nothing or return an empty, false or empty-item result.
		if (cacheMap != null) {
			cacheMap.setProgressAndStatus(url, max, status);
		}
	}

	public final String getCachedFilePath(String url) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(url);
		}
		// Empty string rather than null, so callers can test its length without a null check.
		return "";
	}

	public final String getCachedFileName(String url) {
		if (cacheMap != null) {
			return cacheMap.getFileName(url);
		}
		return "";
	}

	/**
	 * The path of a cache record's local file name; an absolute name is its own path.
	 */
	public final String getLocalPath(String localFilename) {
		return AudioCacheMap.toPath(localFilename);
	}

	public final String getCacheDirectory() {
		if (cacheMap != null) {
			return cacheMap.getCacheDirectory();
		}
		return "";
	}

	public final boolean isTrackedUrl(String url) {
		if (cacheMap != null) {
			return cacheMap.isTracked(url);
		}
		return false;
	}

	public final boolean isCachedUrl(String url) {
		if (cacheMap != null) {
			return cacheMap.isCached(url);
		}
		return false;
	}

	public final void setIsCached(String url, boolean isCached) {
		if (cacheMap != null) {
			cacheMap.setCached(url, isCached);
		}
	}

	public final CacheItem getCacheFile(String url) {
		if (cacheMap != null) {
			return cacheMap.getItem(url);
		}
		return CacheItem.empty();
	}

	final boolean isPendingDownload(String url) {
		// Returns false when nothing is pending (the set is null) and when url is null.
		return pendingDownloads != null && url != null && pendingDownloads.contains(url);
	}

	public final boolean download(String fromUrl) {
		// Plain download with no overwrite and no autoplay. Like startDownload it returns true
		// when the URL is already cached or already pending.
		return startDownload(fromUrl, false, false, null);
	}

	public final void cancelDownload(String url) {
		// Only QUEUED or DOWNLOADING entries get a CANCEL request, which carries the URL, a
		// timestamp and the current cache file name. Status, pending set and counter change only
		// when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
		if (cacheMap != null && url != null && url.length() > 0) {
			CacheStatus status = cacheMap.getStatus(url);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				// Cancel active download
				Intent intent = new Intent("com.ixlerel.dev14664.app721056.FileDownloader.action.CANCEL",
						null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.ixlerel.dev14664.app721056.extra.FROM_URI", url);
				intent.putExtra("com.ixlerel.dev14664.app721056.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.ixlerel.dev14664.app721056.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	public final boolean deleteCachedFile(final String url) {
		// Needs a non-empty URL, an available network and an entry marked cached, otherwise it
		// returns false. True means only that the deletion started or the flag was cleared, and it
		// is also returned when the stored path is empty, in which case nothing changes.
		if (cacheMap != null && url != null && url.length() > 0
				&& NetworkState.isAvailable() && cacheMap.isCached(url)) {
			final String path = cacheMap.getFilePath(url);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				// A file already gone needs no task, so the entry is just marked uncached and
				// READY.
				if (file.exists()) {
					// Delete asynchronously
					FileDeleteTask task = new FileDeleteTask(
							// Callback
							new FileDeleteTask.DeleteCallback() {
								@Override
								public void onDeleted(boolean success) {
									// Runs when the background delete finishes. On success the
									// entry is reset before DELETED is sent, so listeners reacting
									// to the broadcast already see it as uncached and READY.
									if (success) {
										// Update cached file flag
										cacheMap.setCached(url, false);
										cacheMap.setStatus(url, CacheStatus.READY);
										broadcastDeleted(url, path);
									} else {
										broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
					// Execute on worker thread
					task.execute(path);

				} else {
					// Just update cached file flag
					cacheMap.setCached(url, false);
					cacheMap.setStatus(url, CacheStatus.READY);
				}
			}
			return true;
		}
		return false;
	}


	public final void setProgress(String url, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(url, progress);
		}
	}

	public final void setStatus(String url, CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(url, status);
		}
	}

	public final void requestMerge(String filename) {
		// filename must not be null, because its length is read before any other check. A merge
		// load is skipped when preferences hold the notfound_ flag for that name, or when it is
		// the current file.
		if (filename.length() > 0) {
			boolean fileNotFound = false;

			// Check if file was flagged as missing earlier
			if (filename.length() > 0) {
				// Get shared preferences
				SharedPreferences sharedPrefs = getSharedPreferences(
						"AudioCacheService", Context.MODE_PRIVATE);
				if (sharedPrefs != null) {
					// Written by markNotFound; it is false for a name that was never flagged.
					fileNotFound = sharedPrefs.getBoolean("notfound_" + filename, false);
				}
			}

			// Load it for merging
			if (!fileNotFound && !filename.equals(currentFileName)) {
				Context context = AudioCacheService.this;
				final Intent intent = new Intent(context, AudioCacheLoader.class);
				intent.putExtra("com.ixlerel.dev14664.app721056.extra.FILENAME", filename);
				// The loader receiver tells merge replies apart by this same extra on the loader's
				// broadcast and sends them down its merge branch, which leaves currentFileName as
				// it is.
				intent.putExtra("com.ixlerel.dev14664.app721056.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
	//endregion

	//region Lifecycle methods
	@Override
	public void onCreate() {
		super.onCreate();

		// Set first because the receiver registration below and every broadcast helper use it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkState.init(this);
		AudioCacheMap.setCacheDirectory(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Channels exist only from API 26. The id matches the one getNotificationBuilder uses, and
		// low importance with no lights, vibration, badge or lock-screen content keeps the
		// progress notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// No usable map? Create a new instance with the delete listener.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(DEFAULT_MAP_SIZE, deleteListener);
		}
		// Make sure cache map status change listener set
		cacheMap.statusListener = statusChangeListener;

		// Register receiver for file downloader broadcasts
		if (downloaderReceiver == null) {
			// Each filter lists exactly the actions its receiver's onReceive handles, so an action
			// added to a receiver also needs an addAction here.
			IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app721056.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev14664.app721056.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ixlerel.dev14664.app721056.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixlerel.dev14664.app721056.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev14664.app721056.FileDownloader.broadcast.ERROR");
			// An intent matches only a filter that lists each of its categories, so intents sent
			// with CATEGORY_DEFAULT still reach this receiver.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// Register receiver for cache saver broadcasts
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app721056.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ixlerel.dev14664.app721056.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev14664.app721056.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Save tracking starts empty together with its receiver, so no save counts as in
				// flight; loadingFileName is reset the same way below.
				pendingSaveName = "";
			}
		}

		// Register receiver for cache loader broadcasts
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app721056.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev14664.app721056.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ixlerel.dev14664.app721056.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev14664.app721056.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		// Register receiver for cache updates during downloads
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app721056.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ixlerel.dev14664.app721056.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev14664.app721056.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The action is read without a null check. START_NOT_STICKY below means the system does
		// not restart the service with a null intent.
		final String action = intent.getAction();
		// START only brings the service up, which runs onCreate on first start, and changes
		// nothing else.
		if (action.equals("com.ixlerel.dev14664.app721056.AudioCache.action.START")) {

			// Nothing to do.
		} else if (action.equals("com.ixlerel.dev14664.app721056.AudioCache.action.SAVE_CACHE")) {

			// Save cache to file
			String filename = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.FILENAME");
			// Use current if not supplied
			if (filename == null || filename.length() == 0) {
				// When FILENAME is missing and the current name is empty too, filename stays null
				// or empty and the save request is dropped.
				if (currentFileName != null  && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			// Save only if cached files updated (flag optional)
			if (!intent.getBooleanExtra("com.ixlerel.dev14664.app721056.extra.ONLY_IF_CHANGED", false) || needsSave()) {
				saveCache(filename);
			}
		} else if (action.equals("com.ixlerel.dev14664.app721056.AudioCache.action.LOAD_CACHE")) {

			// Load cache from file
			String filename = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.FILENAME");
			// Use current if not supplied
			if (filename == null || filename.length() == 0) {
				if (currentFileName != null  && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			// startCacheLoader drops an empty name and a load of the same file already in flight.
			startCacheLoader(filename);

		} else if (!action.equals("com.ixlerel.dev14664.app721056.AudioCache.action.SET_ITEM")) {

			// Start a new download?
			if (action.equals("com.ixlerel.dev14664.app721056.AudioCache.action.DOWNLOAD")) {
				startDownload(
						intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.FROM_URI"),
						intent.getBooleanExtra("com.ixlerel.dev14664.app721056.extra.OVERWRITE", false),
						intent.getBooleanExtra("com.ixlerel.dev14664.app721056.extra.AUTOPLAY", false),
						(PendingIntent) intent.getParcelableExtra("com.ixlerel.dev14664.app721056.extra.AUTOPLAY_INTENT")
				);
			} else if (action.equals("com.ixlerel.dev14664.app721056.AudioCache.action.DELETE")) {

				// Delete a cached file
				deleteCachedFile(intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.FROM_URI"));
			}
		}
		// Not sticky: if the process is killed, the service is not restarted to replay these
		// commands.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// We want the onRebind() method to be called on subsequent binds, so return true
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder built from this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onDestroy() {

		// Un-register receivers
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save any cached file changes before the current cache is released.
		saveIfNeeded();

		// Unregister map listeners
		if (cacheMap != null) {
			// Listeners are detached because a map can stay in the static registry after this
			// instance is gone. switchCache and the merge path attach them again for a new
			// instance.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}
	//endregion

	//region Static
	public static void registerMap(String filename, AudioCacheMap map) {
		// Null or empty names are ignored. A null map removes the entry instead of storing null.
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, before any registration, or when nothing is stored under the
	 * name.
	 */
	public static AudioCacheMap getRegisteredMap(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				return cacheMaps.get(filename);
			}
		}
		return null;
	}

	/**
	 * Stores the notfound_ flag for the name in the same preferences file requestMerge reads, so
	 * requestMerge skips that file afterwards. apply updates the in-memory preferences at once and
	 * writes to disk in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			// Get shared preferences
			SharedPreferences sharedPrefs = context.getSharedPreferences(
					"AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					// Remember the file is missing
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	static int getDefaultMapSize() {
		return DEFAULT_MAP_SIZE;
	}
	//endregion

	//region Private methods
	private void saveIfNeeded() {
		// Saves the current file only when a change is newer than the last confirmed save. With an
		// empty currentFileName, startCacheSaver drops the request.
		if (needsSave()) {
			System.currentTimeMillis();
			saveCache(currentFileName);
		}
	}

	private void saveCache(String filename) {
		// Always saves the current cacheMap, whatever file name is passed.
		startCacheSaver(filename, cacheMap);
	}

	private void startCacheSaver(String filename, AudioCacheMap sourceMap) {
		// Null or empty names, a null map and a file whose save is already in flight are all
		// skipped. The intent carries only the file name, never the map.
		if (filename != null && filename.length() > 0
				&& sourceMap != null && !filename.equals(pendingSaveName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// Register the map so the saver can find it
			registerMap(filename, sourceMap);
			// Save file
			intent.putExtra("com.ixlerel.dev14664.app721056.extra.FILENAME", filename);
			// Recorded before the start, so a repeat request for this name is dropped until the
			// saver's reply for it clears the field.
			pendingSaveName = filename;
			// Save through the saver service
			ContextCompat.startForegroundService(this, intent);
		}
	}

	final void startCacheLoader(String filename) {
		// Empty names and repeats of the load in flight are dropped. The loader receiver clears
		// loadingFileName when the load ends, which lets the same file be loaded again.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.ixlerel.dev14664.app721056.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(intent);
			// Clear load queue if same
			if (filename.equals(queuedLoadName)) {
				queuedLoadName = "";
			}
		}
	}

	/**
	 * Makes filename's map current. If none is registered, a new empty map becomes current at once
	 * and a loader fills it asynchronously, so lookups see an empty cache until LOADED arrives. If
	 * one is registered, loadExisting merges the outgoing map into it; otherwise the outgoing map
	 * is simply replaced.
	 */
	private void switchCache(String filename, boolean loadExisting) {
		AudioCacheMap map = getRegisteredMap(filename);
		if (map == null) {
			// Need to create a new AudioCacheMap
			cacheMap = new AudioCacheMap(DEFAULT_MAP_SIZE, deleteListener);
			cacheMap.statusListener = statusChangeListener;
			// Register
			registerMap(filename, cacheMap);
			// Asynchronously load a new file.
			startCacheLoader(filename);
		} else {
			// Ensure listeners set to this service instance!
			map.deleteListener = deleteListener;
			map.statusListener = statusChangeListener;
			if (loadExisting && cacheMap != null && map != cacheMap) {
				// Merge the current map into it
				map.merge(cacheMap);
			}
			// Now we have the new map
			cacheMap = map;
		}
		// Set last in both branches, so from here on a LOADED reply for filename counts as the
		// current file.
		this.currentFileName = filename;
	}

	public final void selectCache(String filename) {
		// Valid filename?
		if (filename.length() > 0) {
			if (cacheMap != null) {
				// Same as currently being used?
				if (filename.equals(currentFileName)) {
					// Same! Nothing to do.
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				// Register current
				registerMap(currentFileName, cacheMap);
				// Save before switching
				saveCache(currentFileName);
			}
			switchCache(filename, false);
		}
	}

	private boolean needsSave() {
		// Example: a status change at 5000 ms after a save confirmed at 4000 ms gives 5000 > 4000,
		// so a save is due. The SAVED reply then stamps a lastSaveTime later than 5000, and the
		// check turns false.
		return lastLoadTime > lastSaveTime;
	}

	private void addPendingDownload(String url) {
		// Adding a URL twice is harmless for a set; the DOWNLOADING handler adds URLs that
		// startDownload may already have added.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(url);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Ongoing, alerts once, and has no timestamp, on the audio_cache channel. Callers set
		// content text and progress on this shared builder, so a progress value from an earlier
		// download stays until it is set again.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when a download started, when the URL is already pending, or when a cached file
	 * exists; it returns false for an empty URL, a destroyed service or no network. Each start
	 * calls startForeground once and adds the URL to pendingDownloads, and the receivers' finish
	 * handlers undo both.
	 */
	public final boolean startDownload(
			String fromUri,
			boolean overwrite,
			boolean autoPlay,
			PendingIntent autoPlayIntent) {

		// Same download already running.
		if (isPendingDownload(fromUri)) {
			// Let's pretend we started a new download.
			return true;
		}

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// With overwrite set, the cached-file shortcut is skipped and the URL is downloaded
			// again.
			if (!overwrite) {
				// If URL is known and file already exists, report the cached file straight away!
				if (cacheMap.isCached(fromUri)) {
					String toPath = cacheMap.getFilePath(fromUri);
					File file = new File(toPath);
					// The cached flag alone is not enough: the file must still be on disk,
					// otherwise the URL is downloaded again.
					if (file.exists()) {
						// No progress or download state, just ready
						cacheMap.setStatus(fromUri, CacheStatus.READY);
						// Broadcast
						broadcastAlreadyInCache(fromUri, toPath);
						// Done. Success.
						return true;
					}
				}
			}
			// Without a network nothing is queued and false is returned, with the map unchanged.
			if (NetworkState.isAvailable()) {
				// Mark as queued
				cacheMap.setStatus(fromUri, CacheStatus.QUEUED);
				// Ensure cache directory exists
				new File(cacheMap.getCacheDirectory()).mkdirs();
				// Resolve the cached filename for this URL
				String cachedFileName = cacheMap.resolveFileName(fromUri);
				// Apply the file name
				cacheMap.setFileName(fromUri, cachedFileName);
				// We can now start the download service.
				Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
				intent.putExtra("com.ixlerel.dev14664.app721056.extra.FROM_URI", fromUri);
				// TO_PATH is read back after setFileName, so the downloader writes where the map
				// will report this URL's file.
				intent.putExtra("com.ixlerel.dev14664.app721056.extra.TO_PATH", cacheMap.getFilePath(fromUri));
				intent.putExtra("com.ixlerel.dev14664.app721056.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.ixlerel.dev14664.app721056.extra.AUTOPLAY", autoPlay);
				// FileDownloaderReceiver compares the same extra on the downloader's broadcasts
				// with currentFileName to decide isCurrent. After a cache switch, completions for
				// the old file go to AudioCacheUpdater instead.
				intent.putExtra("com.ixlerel.dev14664.app721056.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.ixlerel.dev14664.app721056.extra.TIMESTAMP", System.currentTimeMillis());
				// If there is a PendingIntent, include it.
				if (autoPlayIntent != null) {
					intent.putExtra("com.ixlerel.dev14664.app721056.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}
				// The downloader never overwrites.
				intent.putExtra("com.ixlerel.dev14664.app721056.extra.OVERWRITE", false);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				// text/html is passed to the downloader as an unacceptable MIME type for the
				// response.
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.ixlerel.dev14664.app721056.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				// Run in the foreground while downloading.
				startForegroundNotification(getNotificationBuilder()
						.setContentText("")
						.build());

				// The foreground notification is posted before the downloader starts, so the
				// service is foreground for the whole download.
				startService(intent);

				// Marked pending only after the start, so none of the early returns above leaves a
				// URL pending.
				addPendingDownload(fromUri);

				return true;
			}
		}
		return false;
	}

	private void startForegroundNotification(Notification notification) {
		// Counts every foreground start so the finish handlers know when the last download has
		// ended. All downloads share one notification id, so repeated calls update the same
		// notification.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	//endregion

	//region Broadcast receivers
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// isCurrent means the download was started for the current cache file. Broadcasts for
			// other files are still applied when the current map tracks the URL.
			final String action = intent.getAction();

			final String fileName = intent.getStringExtra(
					"com.ixlerel.dev14664.app721056.extra.AUDIO_CACHE_FILENAME");
			// A broadcast without a cache file name never counts as current.
			final boolean isCurrent = (fileName != null && fileName.equals(currentFileName));

			if ("com.ixlerel.dev14664.app721056.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// Mark the file being downloaded
				final String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (isCurrent || cacheMap.isTracked(fromUri))) {
					final String toPath = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
					// Adds the URL without a foreground start, so a set holding it already is left
					// as it was.
					addPendingDownload(fromUri);
					// Broadcast
					Intent brIntent = new Intent();
					brIntent.setAction("com.ixlerel.dev14664.app721056.AudioCache.broadcast.DOWNLOADING");
					brIntent.addCategory(Intent.CATEGORY_DEFAULT);
					brIntent.putExtra("com.ixlerel.dev14664.app721056.extra.FROM_URI", fromUri);
					brIntent.putExtra("com.ixlerel.dev14664.app721056.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(brIntent);
				}
			}
			if ("com.ixlerel.dev14664.app721056.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// Mark the file downloaded
				final String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.isTracked(fromUri)) {
						final String toPath = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.TO_PATH");
						// Update in case isCached is not right
						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
						// Autoplay runs only when the broadcast carries AUTOPLAY true and a
						// PendingIntent; a cancelled PendingIntent is ignored.
						boolean autoPlay = intent.getBooleanExtra("com.ixlerel.dev14664.app721056.extra.AUTOPLAY", false);
						if (autoPlay) {
							final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlerel.dev14664.app721056.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// Computed before the removal below, after which isPendingDownload would
						// be false; it decides whether this completion releases a foreground
						// count.
						boolean wasPending = isCurrent || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								// Nulled when empty, keeping the rule that an empty set is stored
								// as null.
								pendingDownloads = null;
							}
						}
						// Broadcast
						broadcastDownloaded(fromUri, toPath);
						if (wasPending) {
							activeDownloads--;
							// Clamping absorbs extra finishes. Example: two completions for one
							// start take the counter from 1 to 0, which stops the foreground, then
							// to -1, which is clamped back to 0 and stops it again.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// Ensure cache saved.
								saveIfNeeded();
								// We did a startForeground, so we have to stop one too.
								stopForeground(true);
							}
						}
					}
					// Downloads started for another cache file go to AudioCacheUpdater with the
					// downloader's extras plus that file's name, the URL as KEY and the path as
					// PATH. Its SAVED reply then broadcasts DOWNLOADED and releases a
					// still-pending URL.
					if (!isCurrent) {
						// Ask cache updater service to save result
						final String filename = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.AUDIO_CACHE_FILENAME");
						final String toPath = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.TO_PATH");
						if (filename != null && !filename.isEmpty()
								&& fromUri != null && !fromUri.isEmpty()
								&& toPath != null && !toPath.isEmpty()) {
							Intent updaterIntent = new Intent("com.ixlerel.dev14664.app721056.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Preserve FileDownloader extras
								updaterIntent.putExtras(intent.getExtras());
							}
							// Specify extras required by updater
							updaterIntent.putExtra("com.ixlerel.dev14664.app721056.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.ixlerel.dev14664.app721056.extra.KEY", fromUri);
							updaterIntent.putExtra("com.ixlerel.dev14664.app721056.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.ixlerel.dev14664.app721056.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Update the file progress
				final String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (isCurrent || cacheMap.isTracked(fromUri))) {
					// Both sizes default to 0 and are cast to int for the progress bar, so the bar
					// is exact only up to Integer.MAX_VALUE bytes.
					long bytesSoFar = intent.getLongExtra("com.ixlerel.dev14664.app721056.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.ixlerel.dev14664.app721056.extra.TOTAL_BYTES", 0);
					String subtext = "";
					String path = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.TO_PATH");
					if (path != null) {
						// Only the last path segment is shown, so a/b/track.mp3 becomes track.mp3.
						// A backslash is tried only when there is no slash, and a path with
						// neither is shown whole.
						int ix = path.lastIndexOf('/');
						if (ix < 0)
							ix = path.lastIndexOf('\\');
						if (ix >= 0)
							subtext = path.substring(ix + 1);
						else
							subtext = path;
					}
					Notification notification = getNotificationBuilder()
							.setContentText(subtext)
							.setProgress((int) totalBytes, (int) bytesSoFar, false)
							.build();
					// Posted under the id used by startForeground, so it updates the foreground
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.ixlerel.dev14664.app721056.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Set status and release the download
				final String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (isCurrent || cacheMap.isTracked(fromUri))) {
					// Status is set for any tracked URL, but the pending set and counter change
					// only for a current-file or still-pending download, so a broadcast for an
					// unknown URL cannot lower the count.
					cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
					if (isCurrent || isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Ensure cache saved.
							saveIfNeeded();
							// We did a startForeground, so we have to stop one too.
							stopForeground(true);
						}
					}
				}
			} else if ("com.ixlerel.dev14664.app721056.FileDownloader.broadcast.ERROR".equals(action)) {
				// Set status and broadcast error
				final String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (isCurrent || cacheMap.isTracked(fromUri))) {
					// Same release rule as CANCELLED. An error with a message is reported for the
					// URL; one without a message goes out as a plain ERROR.
					cacheMap.setStatus(fromUri, CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// Broadcast error message
						broadcastErrorFor(fromUri, errorMessage);
					} else {
						// Broadcast simple error
						broadcastError();
					}
					if (isCurrent || isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Ensure cache saved.
							saveIfNeeded();
							// We did a startForeground, so we have to stop one too.
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Plain loads count only when they match the current file or the load in flight; merge
			// replies carry MERGE_AND_DELETE and follow their own branch.
			final String action = intent.getAction();
			if ("com.ixlerel.dev14664.app721056.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// Check supplied filename matches the one we queued
				final String filename = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// A merge works only for a non-current file whose loaded map is registered
					// under its name. The current map is merged into the loaded one, which becomes
					// current and is registered under currentFileName, so the merged file's
					// entries join the active cache.
					if (intent.getBooleanExtra("com.ixlerel.dev14664.app721056.extra.MERGE_AND_DELETE", false)) {
						boolean done = false;
						if (filename != null && filename.length() > 0) {
							// Do not overwrite current cache map
							if (!filename.equals(currentFileName)) {
								// Non-current cache map was reloaded
								AudioCacheMap map = getRegisteredMap(filename);
								if (map != null) {
									if (map != null) {
										// Ensure listeners set to this service instance!
										map.deleteListener = deleteListener;
										map.statusListener = statusChangeListener;
										// Merge existing into loaded
										if (map != cacheMap && cacheMap != null) {
											map.merge(cacheMap);
										}
										// cacheMap now points at the loaded map while
										// currentFileName stays the same.
										cacheMap = map;
										// Overwrite existing map key.
										registerMap(currentFileName, cacheMap);
									}
									// getFileStreamPath resolves the name inside the app's private
									// files directory, where the merged source file is deleted.
									File file = getFileStreamPath(filename);
									String fromPath = file.getAbsolutePath();
									if (file.exists()) {
										// Delete asynchronously
										FileDeleteTask deleteTask = new FileDeleteTask(
												new FileDeleteTask.DeleteCallback() {
													@Override
													public void onDeleted(boolean success) {
														// Nothing to do once the merged file is gone
													}
												});
										// Delete
										deleteTask.execute(fromPath);
									}
									// Prevent future merges of this file...
									markNotFound(AudioCacheService.this, filename);
									// Drop the merged map from the registry
									if (filename != null && filename.length() > 0) {
										// The map stays registered under currentFileName; only the
										// entry under the merged file's name is dropped.
										if (cacheMaps != null) {
											cacheMaps.remove(filename);
										}
									}
									done = true;
								}
							}
						}
						if (done) {
							// Stamping lastLoadTime makes needsSave true, so the merged entries
							// are written on the next save.
							lastLoadTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}

					} else if (filename.equals(currentFileName)) {

						// Cache now loaded to cacheMap
						switchCache(filename, true);
						if (filename.equals(queuedLoadName)) {
							queuedLoadName = "";
						}
						// Mark as changed so the cache gets saved again.
						lastLoadTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// Cleared after the switch so a later LOAD_CACHE for the current file is
						// accepted again.
						loadingFileName = "";
					} else if (filename.equals(loadingFileName)) {
						// Another file's map stays registered for a later selectCache; the load
						// has ended, so the next request for it runs again.
						loadingFileName = "";
					}
				}
			} else if ("com.ixlerel.dev14664.app721056.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Broadcast cancelled
				String filename = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.FILENAME");
				// Ignore if changed
				if (filename != null && filename.equals(loadingFileName)) {
					// Only the load in flight is reported; replies for a superseded load are
					// dropped.
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.ixlerel.dev14664.app721056.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// Broadcast file not found
				String filename = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.FILENAME");
				// For a merge, a missing source file is only flagged, so requestMerge skips it
				// later; nothing is broadcast.
				if (intent.getBooleanExtra("com.ixlerel.dev14664.app721056.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					// Ignore if changed
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						// File wasn't loaded, leave cacheMap as it was.
						loadingFileName = "";
					}
				}
			} else if ("com.ixlerel.dev14664.app721056.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Broadcast error
				String filename = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.FILENAME");
				// Merge failures are silent; only the plain load in flight reports ERROR and frees
				// loadingFileName.
				if (!intent.getBooleanExtra("com.ixlerel.dev14664.app721056.extra.MERGE_AND_DELETE", false)) {
					// Ignore if changed
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Each of the three outcomes for the in-flight save clears pendingSaveName and starts
			// any queued load. Only SAVED stamps lastSaveTime, so after a cancelled or failed save
			// needsSave still reports the change.
			final String action = intent.getAction();
			if ("com.ixlerel.dev14664.app721056.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// Check supplied filename matches the one we started
				final String filename = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.FILENAME");
				// A reply for another name, such as an older save, is ignored and leaves
				// pendingSaveName set.
				if (filename != null && filename.equals(pendingSaveName)) {
					lastSaveTime = System.currentTimeMillis();
					// Broadcast saved
					Intent brIntent = new Intent();
					brIntent.setAction("com.ixlerel.dev14664.app721056.AudioCache.broadcast.SAVED");
					brIntent.addCategory(Intent.CATEGORY_DEFAULT);
					brIntent.putExtra("com.ixlerel.dev14664.app721056.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(brIntent);
					pendingSaveName = "";
					if (queuedLoadName != null  && queuedLoadName.length() > 0) {
						startCacheLoader(queuedLoadName);
						queuedLoadName = "";
					}
				}
			} else if ("com.ixlerel.dev14664.app721056.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Check supplied filename matches the one we started
				final String filename = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveName)) {
					// Broadcast cancelled
					broadcastCancelled(filename);
					pendingSaveName = "";
					if (queuedLoadName != null  && queuedLoadName.length() > 0) {
						startCacheLoader(queuedLoadName);
						queuedLoadName = "";
					}
				}
			} else if ("com.ixlerel.dev14664.app721056.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// Check supplied filename matches the one we started
				final String filename = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveName)) {
					// Broadcast error
					broadcastError();
					pendingSaveName = "";
					if (queuedLoadName != null  && queuedLoadName.length() > 0) {
						startCacheLoader(queuedLoadName);
						queuedLoadName = "";
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Replies from AudioCacheUpdater are keyed by the URL in KEY. SAVED runs autoplay and
			// broadcasts DOWNLOADED every time, and releases the foreground count only for a
			// still-pending URL; CANCELLED and ERROR only release a pending URL and broadcast
			// nothing.
			final String action = intent.getAction();
			if ("com.ixlerel.dev14664.app721056.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					final String toPath = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.ixlerel.dev14664.app721056.extra.AUTOPLAY", false);
					if (autoPlay) {
						final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlerel.dev14664.app721056.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// Is it a current pending download?
					if (isPendingDownload(fromUri)) {
						// No longer pending
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Broadcast
						broadcastDownloaded(fromUri, toPath);
						// Release the download counter
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Ensure cache saved.
							saveIfNeeded();
							// We did a startForeground, so we have to stop one too.
							stopForeground(true);
						}
					} else {
						// Broadcast
						broadcastDownloaded(fromUri, toPath);
					}
				}
			} else if ("com.ixlerel.dev14664.app721056.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
					// Mark as no longer pending
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					// Release the download counter
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						// Ensure cache saved.
						saveIfNeeded();
						// We did a startForeground, so we have to stop one too.
						stopForeground(true);
					}
				}
			} else if ("com.ixlerel.dev14664.app721056.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
					// Mark as no longer pending
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					// Release the download counter
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						// Ensure cache saved.
						saveIfNeeded();
						// We did a startForeground, so we have to stop one too.
						stopForeground(true);
					}
				}
			}
		}
	}
	//endregion

	//region Broadcast methods
	final void broadcastDownloaded(String fromUri, String toPath) {
		// Like every helper below, this sends a local broadcast with CATEGORY_DEFAULT, which only
		// LocalBroadcastManager receivers in this process get.
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev14664.app721056.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev14664.app721056.extra.FROM_URI", fromUri);
		intent.putExtra("com.ixlerel.dev14664.app721056.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent in place of DOWNLOADED when startDownload finds the file already on disk, with the same
	 * FROM_URI and TO_PATH extras.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev14664.app721056.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev14664.app721056.extra.FROM_URI", fromUri);
		intent.putExtra("com.ixlerel.dev14664.app721056.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev14664.app721056.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev14664.app721056.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev14664.app721056.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev14664.app721056.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev14664.app721056.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev14664.app721056.extra.FROM_URI", url);
		intent.putExtra("com.ixlerel.dev14664.app721056.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		// Same ERROR action as broadcastErrorFor, but with an empty FILE extra and no
		// ERROR_MESSAGE.
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev14664.app721056.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev14664.app721056.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorFor(String url, String message) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev14664.app721056.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev14664.app721056.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.ixlerel.dev14664.app721056.extra.FILE", url);
		localBroadcastManager.sendBroadcast(intent);
	}
	//endregion
}
