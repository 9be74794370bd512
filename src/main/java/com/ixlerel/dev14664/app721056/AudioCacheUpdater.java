/*
 * Marks one entry of an audio cache map as downloaded and writes the map back to its file, on a
 * background worker thread. A SET_DOWNLOADED request names the file, the entry key and its path in
 * extras. onHandleIntent loads the map from that file, starting empty if the file is absent. It
 * then sets the path, the downloaded flag and the DOWNLOADED status for the key and saves the map,
 * replying with SAVED, CANCELLED or ERROR local broadcasts that carry the request's extras. The
 * foreground notification, CANCEL handling and shared task token follow the same pattern as
 * AudioCacheSaver.
 */
package com.ixlerel.dev14664.app721056;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

	private static String channelId = "audio_cache";
	/**
	 * AudioCacheSaver uses the same id, so both services use one notification slot.
	 */
	private static int notificationId = R.id.audio_cache_save_notification;
	private LocalBroadcastManager broadcaster;
	/**
	 * The token of the load or save running now. It is reset to null after a load ends and after a
	 * save succeeds, so a later CANCEL finds nothing to cancel.
	 */
	private Cancellable task;
	private boolean foreground;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			nm.createNotificationChannel(notificationChannel);
		}
	}

	@Override
	public void onDestroy() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(Notification.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
				foreground = true;
				startForeground(notificationId, notification);
			}

			final String action = intent.getAction();
			if (action != null && action.equals("com.ixlerel.dev14664.app721056.AudioCacheUpdater.action.CANCEL")) {
				if (task != null) {
					task.cancel();
				}
				stopForeground(true);
				foreground = false;
			}
		}
		// The requests queued before a CANCEL still run.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The label lets a cancel or a failure jump past the remaining steps to the foreground
		// cleanup at the end of the method.
		handle:
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev14664.app721056.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.AUDIO_CACHE_FILENAME");
				// The filename, key and path extras are checked in that order. The first one that
				// is missing or empty produces its own ERROR broadcast.
				if (filename != null && filename.length() > 0) {
					final String key = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.KEY");
					if (key != null && key.length() > 0) {
						final String path = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.PATH");
						if (path != null && path.length() > 0) {
							// A new map is filled from the file, rather than taken from
							// AudioCacheService.getRegisteredMap as AudioCacheSaver does.
							final AudioCacheMap cacheMap = new AudioCacheMap();
							// The local copy stays readable when onDestroy on the main thread
							// cancels and clears the field while the load runs.
							final Cancellable loadTask = new SimpleCancellable();
							task = loadTask;
							// The FileNotFoundException catch must come before the IOException one
							// because it is a subclass. A missing file leaves the map empty and
							// the update goes on. Any other read error ends with ERROR.
							try {
								cacheMap.load(this, filename, loadTask);
								// A cancel during the load stops the request before any entry is
								// changed or written.
								if (loadTask.isCancelled()) {
									broadcastCancelled(intent);
									task = null;
									break handle;
								}
								task = null;
							} catch (final FileNotFoundException e) {
								/* No saved map yet, continue with an empty one. */
							} catch (IOException e) {
								e.printStackTrace();
								broadcastError(intent);
								task = null;
								break handle;
							}

							// These changes exist only in memory until the save below writes them
							// to the file.
							cacheMap.setPath(key, path);
							cacheMap.setDownloaded(key, true);
							cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

							if (filename != null && filename.length() > 0) {
								// The save gets its own token, so a CANCEL that arrives after the
								// load has finished affects only the save.
								final Cancellable saveTask = new SimpleCancellable();
								task = saveTask;
								try {
									cacheMap.save(this, filename, saveTask);
									if (saveTask.isCancelled()) {
										broadcastCancelled(intent);
									} else {
										task = null;
										Intent savedIntent = new Intent();
										savedIntent.setAction("com.ixlerel.dev14664.app721056.AudioCacheUpdater.broadcast.SAVED");
										savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
										if (intent != null)
											savedIntent.putExtras(intent.getExtras());
										broadcaster.sendBroadcast(savedIntent);
									}
								} catch (IOException e) {
									e.printStackTrace();
									broadcastError(intent);
								}
							} else {
								broadcastError(intent);
							}
						} else {
							broadcastError(intent);
						}
					} else {
						broadcastError(intent);
					}
				} else {
					broadcastError(intent);
				}
			} else if ("com.ixlerel.dev14664.app721056.AudioCacheUpdater.action.CANCEL".equals(action)) {
				// no op
			}
		}

		// This also runs for a queued CANCEL request, which does no other work here.
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
	}

	/**
	 * Both the load and save paths use this helper. It copies the request's extras so receivers
	 * can tell which request was cancelled.
	 */
	private void broadcastCancelled(final Intent copyFrom) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.ixlerel.dev14664.app721056.AudioCacheUpdater.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (copyFrom != null)
			cancelledIntent.putExtras(copyFrom.getExtras());
		broadcaster.sendBroadcast(cancelledIntent);
	}

	/**
	 * Every validation failure and every read or write failure reports through this helper, with
	 * the request's extras attached.
	 */
	private void broadcastError(final Intent copyFrom) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.ixlerel.dev14664.app721056.AudioCacheUpdater.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (copyFrom != null)
			errorIntent.putExtras(copyFrom.getExtras());
		broadcaster.sendBroadcast(errorIntent);
	}
}
