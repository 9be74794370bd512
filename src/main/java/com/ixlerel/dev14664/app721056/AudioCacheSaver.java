/*
 * Saves a registered AudioCacheMap to its file on a background worker thread and reports the
 * outcome through local broadcasts. On Android O and later, each start request puts the service in
 * the foreground with a notification on a quiet, hidden channel that onCreate creates.
 * onHandleIntent looks up the map by its FILENAME extra and saves it with a fresh Cancellable held
 * in the task field. It then broadcasts SAVED, CANCELLED or ERROR with the request's extras copied
 * across. A CANCEL action cancels that token from the main thread, and onDestroy cancels any save
 * still running.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

	/**
	 * AudioCacheUpdater uses the same channel id, so both services post into one channel.
	 */
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	private LocalBroadcastManager broadcaster;
	/**
	 * The token of the latest save. onHandleIntent writes it on the worker thread, and
	 * onStartCommand and onDestroy read it on the main thread. Only onDestroy clears it.
	 */
	private Cancellable task;
	/**
	 * Records whether startForeground was called, so the cleanup paths call stopForeground only
	 * when needed.
	 */
	private boolean foreground;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O, so older versions skip creating one
		// here and skip the foreground notification later.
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
		// Cancelling here lets a save that is still running on the worker thread see the
		// cancellation.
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
			// This runs for every non-null start before the action is checked, so a CANCEL also
			// shows the notification briefly before it is removed below.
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
			// A CANCEL arrives on the main thread while onHandleIntent may be blocked inside save.
			// Cancelling the shared token is how the running save learns of it.
			if (action != null && action.equals("com.ixlerel.dev14664.app721056.AudioCacheSaver.action.CANCEL")) {
				if (task != null) {
					task.cancel();
				}
				stopForeground(true);
				foreground = false;
			}
		}
		// The base call still queues the intent for onHandleIntent, CANCEL included, and the
		// saves queued before it still run.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.FILENAME");
		final AudioCacheMap cacheMap = AudioCacheService.getRegisteredMap(filename);
		// A missing or empty filename, or no map registered for it, goes straight to an ERROR
		// broadcast.
		if (cacheMap != null && filename != null && filename.length() > 0) {
			// Each request gets a fresh token, so a CANCEL affects only the save running at that
			// moment. The local copy stays readable after onDestroy clears the field.
			final Cancellable saveTask = new SimpleCancellable();
			task = saveTask;
			try {
				cacheMap.save(this, filename, saveTask);
				// When save returns, the token shows whether it ended because of a cancel rather
				// than finishing normally.
				if (saveTask.isCancelled()) {
					Intent cancelledIntent = new Intent();
					cancelledIntent.setAction("com.ixlerel.dev14664.app721056.AudioCacheSaver.broadcast.CANCELLED");
					cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null)
						cancelledIntent.putExtras(intent.getExtras());
					broadcaster.sendBroadcast(cancelledIntent);
				} else {
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.ixlerel.dev14664.app721056.AudioCacheSaver.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null)
						savedIntent.putExtras(intent.getExtras());
					broadcaster.sendBroadcast(savedIntent);
				}
			} catch (IOException e) {
				e.printStackTrace();
				Intent errorIntent = new Intent();
				errorIntent.setAction("com.ixlerel.dev14664.app721056.AudioCacheSaver.broadcast.ERROR");
				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
					errorIntent.putExtras(intent.getExtras());
				broadcaster.sendBroadcast(errorIntent);
			}
		} else {
			Intent errorIntent = new Intent();
			errorIntent.setAction("com.ixlerel.dev14664.app721056.AudioCacheSaver.broadcast.ERROR");
			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// A plain CANCEL request carries no extras.
			if (intent.getExtras() != null)
				errorIntent.putExtras(intent.getExtras());
			broadcaster.sendBroadcast(errorIntent);
		}

		// The foreground notification is removed after each request is handled, whatever its
		// outcome.
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
	}
}
