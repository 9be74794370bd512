/*
 * Shows an audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while a bound AudioCacheService keeps a download record for each track URL. onStart binds both
 * services and registers four local broadcast receivers, and onStop unbinds and unregisters them.
 * Player broadcasts drive the seek bar, title, play/pause buttons and blinking time.
 * Playlist-manager broadcasts replace the playlist field, pass it to the service through
 * syncServicePlaylist, and start a CacheSyncTask that reconciles cache records with files on disk
 * and with the player. Row context menus and the options menu add per-track play, download, share,
 * track-info dialogs and tone setting behind permission steps. Shuffle and repeat modes are stored
 * in shared preferences and copied into both the local and the service playlist.
 */
package com.ixlerel.dev14664.app721056;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the transport buttons and the row click and row context-menu
 * callbacks of PlaylistAdapter, so the adapter reports row positions back to this activity, which
 * turns them into service commands.
 */
public class Audioplayer_1588592009_51b65eb967
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnRowClickListener,
        PlaylistAdapter.OnRowContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * One helper shared by every instance; only isParentReachable uses it, passing this activity
     * and the "material" argument.
     */
    private static AndromoActivity.ParentActivityHelper helper = new AndromoActivity.ParentActivityHelper();

    /**
     * The last text given to setTrackTitle, even when the title view was not found. It is saved in
     * the instance state, and several handlers compare it with the no_track string to decide
     * whether the title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Assigned from the binder in playerConnection. onServiceDisconnected and onStop leave it set;
     * only onDestroy clears it, so most callers test it for null and test isCurrentPlaylistActive
     * before acting on playback.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection completes and cleared in onStop. CacheSyncTask reads it from
     * its background thread and checks it once, before its loop.
     */
    private AudioCacheService audioCacheService;
    /**
     * True once bindService for the cache returns true in onStart, and again when the connection
     * completes, so it means a bind is held. onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * The most recently started sync task. onStop cancels it and clears the field;
     * startCacheSyncTask assigns a new task on every call.
     */
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so one start/stop cycle registers each
     * receiver once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The inflated content of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads
     * the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved and restored with the instance
     * state, applied after the description is filled, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the text of dialog 2. They are saved and restored across recreation so
     * the dialog can be rebuilt, and a null or empty value hides that section's heading, line and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched for dialog 3. It survives recreation as a Parcelable,
     * and a non-null restored value makes onCreate treat the start as a restore.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    MetadataFetchTask pendingTask;
    /**
     * Holds the stream URI of the last status lookup that failed with one of the two codes
     * MetadataListener.onError stores. shouldRefreshInfo then skips a new lookup for that URI. It
     * is saved under the key "LastBad7Html".
     */
    volatile String lastErrorHtml;
    /**
     * True when Playlist.isExpandable reports that the resource track arrays need the playlist
     * manager. It enables saving in onStop, reloading in onRestart and the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * When set and no AutoPlayTrack index is waiting, playerConnection and refreshPlaylistAdapter
     * play track 0 once both the playlist and the service exist, then clear it.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action in the options menu. It is null before the menu exists and when
     * needRefreshAction removes the item, and startRefreshAnimation then only records
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the menu existed. onCreateOptionsMenu starts
     * it once the item is available, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be open. Its OK and cancel handlers clear it, and a saved
     * true value makes onCreate reload the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    /**
     * The tone menu group (1 ringtone, 2 notification, 3 alarm) and the row index waiting on a
     * permission step, or -1 for none. pendingType is also passed as the permission request code,
     * so onRequestPermissionsResult sees the group number.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private CacheCallbacks cacheConnectionState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Computed once in onCreate by AppInfo.getAppNameIndex. The share paths use it to pick the app
     * name when nothing better describes the track.
     */
    int appNameIndex = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType;
    /**
     * Created on first use by showToast and reused after that, so successive mode messages go
     * through one Toast whose text is replaced.
     */
    private Toast toast;
    /**
     * Both colors start from the instance initializer and are recomputed by applyToolbarTheme.
     * primaryColor tints the main controls and active mode indicators, and accentColor tints
     * inactive shuffle and repeat indicators.
     */
    private int primaryColor;
    private int accentColor;
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Gates for the context-menu tone and share entries. They are read both when the menu is built
     * and again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Phase of the time-view blink. Each run of titleBlinker shows the view when this is true,
     * hides it otherwise, then flips it.
     */
    private boolean titleBlinkOn;
    /**
     * Display rotation captured at the end of onCreate, or -1 when no display was returned.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 when absent. The first of
     * playerConnection or refreshPlaylistAdapter to see both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    {
        // The instance initializer runs during construction, before onCreate, so these defaults
        // exist before any lifecycle call. applyToolbarTheme overwrites both colors at the end of
        // onCreate.
        playerType = PlayerType.STREAM;
        toast = null;
        primaryColor = 0xDFFFFFFF;
        accentColor = 0xDFFFFFFF;
        serviceBound = false;
        serviceBinding = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        titleBlinkOn = false;
    }

    /**
     * Created with no looper argument while the activity is constructed on the main thread, so
     * every runnable posted to it runs on the UI thread.
     */
    private final Handler handler = new Handler();

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service returns a ServiceBinder whose serviceRef yields the AudioService
            // instance. Code below checks audioService for null before each use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The seek bar is refreshed first so the controls reflect the service's current track
            // before any playlist or auto-play decision below.
            updateSeekBar();
            // A paused session of this same playlist restarts the blinking time display that
            // signals pause.
            if (audioService != null && isCurrentPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is handed this activity's playlist,
                // starting at position 0 with no resume from a saved position.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinueFromPosition(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setContinueFromPosition(false);
                    PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                    if (pa != null) pa.setPlaylist(servicePlaylist);
                }
                // An explicit intent index wins over autoPlayPending, and both are cleared so
                // auto-play fires once. Unlike refreshPlaylistAdapter, this path calls playTrack
                // without checking whether the service is already playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons come from getShuffleMode and getRepeatMode, which read the saved preferences
            // first.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the cache service is switched to "audio_cache.dat" and asked to merge
            // this activity's own cache file into it. A sync then runs so the rows show the merged
            // cache state.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestMerge("Audioplayer_1588592009_51b65eb967_cache.dat");
            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping the connection also clears cacheConnectionState; audioCacheService itself
            // is only cleared in onStop.
            cacheBound = false;
            cacheConnectionState = null;
        }
    };

    // Toggles the current time view on and off while playback is paused.
    private DelayedRunnable titleBlinker = new DelayedRunnable(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (titleBlinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            });

    /**
     * Reads the service position, and while isPlaying stays true re-posts itself on the seek bar
     * every 1000 ms. When playback pauses or stops, the next run does not re-post, so the loop
     * ends by itself. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Registered in onStart for the two SetRingtoneService result actions, RINGTONE_SET and ERROR.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev14664.app721056.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev14664.app721056.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Its filter holds only the AudioCache LOADED action, so every broadcast it receives restarts
     * the cache sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSyncTask();
        }
    }

    /**
     * Handles the player's local broadcasts. Each one is ignored unless the service is playing
     * this activity's playlist, so the controls only follow playback of this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.ixlerel.dev14664.app721056.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev14664.app721056.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the title switches to the new track, the pause button
                    // shows, blinking stops, and the seek bar and time reset to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // After a stop, the progress resets and the title is blanked unless it already
                    // shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing reloads duration and position through updateSeekBar, which also
                    // restarts the once-a-second progress updates.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so the row marking the playing track follows
                // the new state.
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev14664.app721056.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev14664.app721056.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.ixlerel.dev14664.app721056.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text becomes the no_track string. A real text is blanked while
                // the service is stopped and the title shows something other than no_track, which
                // keeps a stopped player from showing a stale title.
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.ixlerel.dev14664.app721056.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's local broadcasts: load results, expansion results and errors.
     * It replaces the playlist and refreshes the list and controls.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // wasPlaying ends up true when the service has no playlist or already holds the same
            // playlist. Only then is the newly loaded instance handed to the service again after
            // syncing.
            boolean wasPlaying = false;
            if ("com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }
                // The modes are read before the playlist field is replaced and copied onto the
                // loaded playlist, so the user's shuffle and repeat choices survive a reload.
                // getRepeatMode and getShuffleMode take the saved preference first, with OFF and
                // SEQUENTIAL as defaults.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1588592009_51b65eb967_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Syncing first lets the loaded playlist take the service's current index and
                    // state before the adapter, icons and seek bar are refreshed from it.
                    syncServicePlaylist(playlist);
                    startCacheSyncTask();
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // After a load the playlist is saved again. savePlaylist also registers it as
                    // the manager's current playlist.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1588592009_51b65eb967_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    startCacheSyncTask();
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if (!"com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.broadcast.ERROR".equals(action)) {
                String ps = intent.getStringExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.STATUS");
                if (ps != null) {
                    // The status extra must be the name of a PlaylistStatus constant; valueOf
                    // throws IllegalArgumentException for anything else.
                    PlaylistStatus status = PlaylistStatus.valueOf(ps);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshAnimation();
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records off the main thread. startCacheSyncTask sets activity before
     * execute. The Boolean result is true when any record changed, and the rows are then redrawn
     * on the main thread unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1588592009_51b65eb967 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, so the result is never null and unboxing it
            // here cannot fail.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter ra = activity.recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            }
        }

        // Reconciles the cache state of every playlist item with the files on disk and the player state.
        @Override
        protected final Object doInBackground(Object[] param) {
            // Activity fields are read directly from the background thread. The null check below
            // is done once, so the loop relies on audioCacheService staying set while the task
            // runs.
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both policy flags are read once per run and apply to every item in this pass.
                final boolean cachingAllowed = NetworkState.isCachingEnabled();
                final boolean downloadAllowed = NetworkState.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.none() is compared
                    // instead, and isCurrentItem below is only acted on together with
                    // isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String itemUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // Only URLs the cache service tracks get record changes; untracked
                            // items are only affected by the player-state step further down.
                            if (activity.audioCacheService.isTrackedUrl(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheFile(itemUri);
                                // A record marked cached is unmarked when caching is disabled or
                                // its local file is missing. For example, turning caching off
                                // flips every cached record to false and makes the result true.
                                if (cacheItem.cached) {
                                    if (!(cachingAllowed && activity.isCachedFileAvailable(cacheItem.localFilename))) {
                                        activity.audioCacheService.setIsCached(itemUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.localFilename)) {
                                        activity.audioCacheService.setIsCached(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // A queued item is downloaded now when automatic downloads are
                                // allowed, the item is downloadable and it is not a live stream.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }
                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state skips
                            // the item without counting a change.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, so statuses set by
                    // playback, such as PLAYING, stay as they are.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.isTrackedUrl(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheFile(uri);
                                if (cacheItem.cached) {
                                    if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.localFilename)) {
                                        // The cached file is still usable, so nothing changes for
                                        // this item and the result is left as it is.
                                        continue;
                                    }
                                    activity.audioCacheService.setIsCached(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.localFilename)) {
                                        activity.audioCacheService.setIsCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return result;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // Uses the audio_main layout; the player controls are added into it later from a ViewStub
        // in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts stay inside the app process. All four receivers register with this
        // manager in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1588592009_51b65eb967_activity_title);

        ViewStub audioStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioStub != null) {
            // The controls layout is inflated in place of the stub. With the inflated id set to
            // NO_ID the inflated root keeps its own id, which onToolbarSwatchReady later looks up
            // as R.id.music_controls.
            audioStub.setLayoutResource(R.layout.music_controls);
            audioStub.setInflatedId(View.NO_ID);
            if (audioStub.inflate() == null) {
                audioStub.setVisibility(View.GONE);
            }
        }
        // The controls are looked up after the stub is inflated because they live in the
        // music_controls layout. Each one is wired to onClick, which dispatches by view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so adapter updates do not force a full
        // relayout of the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app-name index is computed once per instance and reused by the share text fallbacks.
        if (appNameIndex == -1) appNameIndex = AppInfo.getAppNameIndex(this);

        boolean restoring;
        // restoring is true when the saved state shows dialog 2 open or an info lookup pending; it
        // later forces a playlist max age of 0 instead of one day.
        if (savedInstanceState != null) {
            restoring = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoring;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) restoring = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text goes back into the title right away, before the service
            // reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoring = false;
        }

        Intent current = getIntent();
        if (current != null) {
            // The AutoPlayTrack extra picks a row to start once the playlist and the service are
            // both ready; -1 means none.
            autoPlayTrack = current.getIntExtra("AutoPlayTrack", -1);
            current.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // The source is only chosen while the playlist manager is idle; otherwise a load or
        // expansion is already running and its broadcast will deliver the playlist.
        if (!Audioplayer_1588592009_51b65eb967_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1588592009_51b65eb967_track_types,
                    R.array.Audioplayer_1588592009_51b65eb967_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 24*60*60*1000 = 86,400,000 ms. A restore, or an open track-info
                // dialog, passes 0 instead. The loaded playlist arrives later as a PLAYLIST_LOADED
                // or PLAYLIST_NOT_LOADED broadcast.
                long maxAge = restoring ? 0 : 24 * 60 * 60 * 1000;
                if (showingTrackInfo) maxAge = 0;
                loadPlaylist(maxAge);
            }
            else {
                // A playlist that needs no expansion is built right here from the four resource
                // arrays, with the saved modes and this class as owner, and shown at once without
                // the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audioplayer_1588592009_51b65eb967/playlist_3";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audioplayer_1588592009_51b65eb967_track_files,
                        R.array.Audioplayer_1588592009_51b65eb967_track_titles,
                        R.array.Audioplayer_1588592009_51b65eb967_track_descriptions,
                        R.array.Audioplayer_1588592009_51b65eb967_track_types);
                resourceExpander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // While the manager is busy, a fresh start still works out whether the playlist is
            // expandable so the refresh action appears. A restored start keeps the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1588592009_51b65eb967_track_types,
                        R.array.Audioplayer_1588592009_51b65eb967_track_files);
                needRefreshAction = playlistExpandable;
            }
            // During an expansion the refresh spinner is shown, or deferred until the menu exists.
            if (Audioplayer_1588592009_51b65eb967_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.contentPlacement);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 selects the theme-derived colors; onToolbarSwatchReady calls this again with a real
        // text color.
        applyToolbarTheme(-1);
    }

    /**
     * Sets primaryColor to the given color, or for -1 to a color contrasting with the toolbar
     * theme; without a theme, the old primaryColor stays. accentColor is a muted mix of the theme
     * color and primaryColor, or primaryColor itself. Colors are ints, so opaque white 0xFFFFFFFF
     * equals -1 and is treated as the theme case.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int resId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = DisplayUtils.getContrastingColor(DisplayUtils.getThemeColor(this, resId));
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;

        int resId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = DisplayUtils.getMutedColor(DisplayUtils.getThemeColor(this, resId), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(primaryColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(primaryColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start in the accent color; updateShuffleIcon and updateRepeatIcon
        // switch them to primaryColor when their mode is active.
        if (shuffle != null) shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(primaryColor);
    }

    private int toolbarColor;
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout topLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (topLayout != null) {
                topLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588592009_51b65eb967_activity_title);
    }

    private static String analyticsEventName() {
        // Lower-cases "Audio", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {
        // do nothing
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read on every start, so a change made elsewhere applies when the
        // activity returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while the first connection is still pending. The
        // bind intent carries the START action and player type 0, and BIND_AUTO_CREATE creates the
        // service if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.ixlerel.dev14664.app721056.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.ixlerel.dev14664.app721056.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind leaves it false and
            // onStop does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app721056.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app721056.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app721056.broadcast.POSITION_CHANGED");
            // TRACK_CHANGED is in the filter, but AudioServiceReceiver has no branch for it, so
            // those broadcasts are dropped after the playlist check.
            filter.addAction("com.ixlerel.dev14664.app721056.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app721056.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app721056.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev14664.app721056.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app721056.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Runs before either connection completes, so the controls first show the disabled,
        // no_track state until playerConnection refreshes them.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On a return from the stopped state an expandable playlist is brought up to date: an
        // EXPANDED status expands again, and SAVED reloads with a one-day max age. Other statuses
        // do nothing here.
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus playlistStatus = Audioplayer_1588592009_51b65eb967_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list scroll and the playlist state every time the activity leaves the
        // foreground, so restoreListScroll finds them later.
        saveListState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.contentPlacement);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding, so two saves
        // are not started together.
        if (playlistExpandable && !Audioplayer_1588592009_51b65eb967_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind from the service
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again. progressUpdater checks
        // seekBar for null and stops re-posting while it is missing.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running info lookup is cancelled, and the service reference is released here rather
        // than in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change before returning the base class's retained object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when set, so a restored bundle without the key yields null
        // and no lookup resumes.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, only while dialog 2 is
        // showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds a playlist that carries only the name, modes and owner (no addTracks call) and stores
     * it as the manager's current playlist. It then asks the manager to expand the four resource
     * arrays into the JSON file and save it. The result comes back as PLAYLIST_EXPANDED or as an
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1588592009_51b65eb967_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audioplayer_1588592009_51b65eb967/playlist_3";
        expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Keep a reference to this playlist
        Audioplayer_1588592009_51b65eb967_PlaylistManager.setCurrentPlaylist(expander.build());

        // Attach files and description to this playlist
        expandIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1588592009_51b65eb967_track_files);
        expandIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1588592009_51b65eb967_track_titles);
        expandIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1588592009_51b65eb967_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1588592009_51b65eb967_track_types);
        expandIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588592009_51b65eb967_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner starts as soon as the request is sent; the EXPANDED or ERROR_EXPANDING
        // handling stops it.
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and swaps the playlist on later calls, then restores
     * the saved scroll. A pending auto-play starts only when the service is stopped, or paused on
     * a different playlist; a playing service, or one paused on this list, is left alone. Without
     * a playlist or service both auto-play fields stay set for later.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1588592009_51b65eb967));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) pa.setPlaylist(playlist);
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    int currentTrack = autoPlayTrack;
                    playTrack(currentTrack);
                }
                // The intent index is used up whether or not it played, so a later refresh does
                // not restart it.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    int currentTrack = 0;
                    playTrack(currentTrack);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onRowClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the index on the local playlist first, so the service receives it already positioned.
     * It then gives the service the playlist, starting at position 0 with no resume, and sends the
     * play action with the track index. Without a service only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = pa != null ? pa.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinueFromPosition(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev14664.app721056.extra.TRACK_INDEX", position);
            startService(playIntent);
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // When the service is not bound yet, the play intent is also used to bind, and
            // playerConnection refreshes the controls once connected; otherwise the seek bar is
            // refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, which holds this activity's list scroll and playlist state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev14664.app721056.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the icon, then stores it with
     * commit, which writes synchronously. The toast only appears for a non-empty message, so menu
     * choices, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Setting SHUFFLE reshuffles the local playlist. The service playlist is reshuffled only when
     * there is no local playlist or its order differs from the local one; for example, when both
     * fields hold the same instance the list is shuffled once, not twice. The mode is then stored
     * under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The saved preference decides; the playlist, the service and then OFF are used only when no
     * preference object is returned. With no stored value readSavedRepeatMode returns OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null){
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * A missing key reads as OFF. valueOf throws IllegalArgumentException if the stored name is
     * not a RepeatMode constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedMode);
        }
        return repeatMode;
    }

    /**
     * A missing key reads as SEQUENTIAL, with the same valueOf rule for names that are not
     * ShuffleMode constants.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        return shuffleMode;
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the first row that was fully visible when saveListState last ran, or to
            // row 0 when nothing was saved.
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION (-1) comes back when no row is fully visible, and is stored as 0. The
            // playlist's state name and current index go into the same preferences.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share action enabled, share is shown as a toolbar action with its icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists. A spinner requested earlier starts
        // now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches the current mode each time the menu opens. Any repeat
        // mode other than ONE_TRACK or ALL_TRACKS checks "off".
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleGroup = shuffleMode.getSubMenu();
            if (shuffleGroup != null) {
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                int shuffleIndex = currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleGroup.findItem(shuffleIndex);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatGroup = repeatMode.getSubMenu();
            if (repeatGroup != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int repeatIndex = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK: repeatIndex = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatIndex = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem repeatItem = repeatGroup.findItem(repeatIndex);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        // Repeat choices are handled only when a playlist exists. Shuffle choices call
        // setShuffleMode but leave handled false, so the item also goes on to
        // super.onOptionsItemSelected.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes through a service intent and needs a service reference; the item
                    // counts as handled either way.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Scrolls to the current track's row, or shows a toast when there is no current
                // index.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshPlaylistAdapter restores
                // it once the new playlist arrives.
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text picks the first available source: the service's now-playing title as
                // listening_to plus a remote URI, then describeItem of the local current item,
                // then the app name. For a title "Song A" on a remote item the text is
                // listening_to with "Song A" followed by a space and the item's URI.
                String description = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) description += " ";
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when both references exist and the service holds the same playlist as this
     * activity, as decided by isSamePlaylist.
     */
    private boolean isCurrentPlaylistActive() {
        if (audioService == null || playlist == null) {
            return false;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist);
    }

    /**
     * The group id encodes the action and the item id carries the row position, which
     * onContextItemSelected reads back with getItemId. Groups 1 to 3 are the ringtone,
     * notification and alarm entries; the ringtone entry needs a device with telephony.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(SHARE_ID, position, 0, R.string.audio_context_menu_share);
            }
            // Play, pause, stop and restart the row, and download or delete its cached copy,
            // where they apply.
            if (item != null) {
                boolean live = item.type.isLiveStream();
                // isCurrentPlaylistActive being true guarantees audioService is non-null for the
                // calls that follow. The current row gets pause or play, stop, and a restart entry
                // unless it is a live stream; other rows get a single play entry.
                if (isCurrentPlaylistActive() && playlist.isCurrent(position) && !audioService.isStopped()) {
                    if (audioService.isPlaying()) {
                        contextMenu.add(PAUSE_TRACK_ID, position, 0, R.string.audio_context_menu_pause);
                    } else {
                        contextMenu.add(PLAY_TRACK_ID, position, 0, R.string.audio_context_menu_play);
                    }
                    contextMenu.add(STOP_TRACK_ID, position, 0, R.string.audio_context_menu_stop);
                    if (!live) {
                        contextMenu.add(RETRY_STREAM_ID, position, 0, R.string.audio_context_menu_restart);
                    }
                } else {
                    contextMenu.add(live ? PLAY_STREAM_ID : PLAY_TRACK_ID, position, 0, live ? R.string.audio_context_menu_play_stream : R.string.audio_context_menu_play);
                }
                // Download entries depend on the cache record: cached offers delete, queued or
                // downloading offers cancel, and anything else offers offline play and download.
                // Without a bound cache service, CacheItem.empty() supplies the record.
                if (item.isDownloadable()) {
                    CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheFile(item.uri) : CacheItem.empty();
                    if (cacheItem.cached) {
                        contextMenu.add(DELETE_CACHED_ID, position, 0, R.string.audio_context_menu_delete_download);
                    } else if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                        contextMenu.add(DELETE_DOWNLOAD_ID, position, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        contextMenu.add(AVAILABLE_FOR_OFFLINE_ID, position, 0, R.string.audio_context_menu_available_offline);
                        contextMenu.add(DOWNLOAD_TRACK_ID, position, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position put there by onCreateRowContextMenu; -1, and unknown
        // groups, go to super. Every handled group returns true.
        int index = item.getItemId();
        if (index != -1) {
            boolean require = false;
            Intent intent = null;
            switch (item.getGroupId()) {
                // Tone groups first need permission to write system settings. When it is granted,
                // the storage-permission step follows; otherwise the user is sent to the settings
                // page first. The group number goes along as the pending type.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case AVAILABLE_FOR_OFFLINE_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (audioItem.type.isLiveStream() == false) {
                                // Two ids from IdGenerator become the request codes of the two
                                // PendingIntents, so neither returns or replaces another
                                // PendingIntent whose intent is equal. With flags 0, the same
                                // request code and an equal intent would return the existing one.
                                int id = IdGenerator.next();
                                Playlist plist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.ixlerel.dev14664.app721056.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.ixlerel.dev14664.app721056.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.ixlerel.dev14664.app721056.extra.PLAYER_TYPE", 0);
                                if (plist != null)
                                    playIntent.putExtra("com.ixlerel.dev14664.app721056.extra.PLAYLIST_ID", plist.id);
                                playIntent.putExtra("com.ixlerel.dev14664.app721056.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audioplayer_1588592009_51b65eb967_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                    playIntent.putExtra("com.ixlerel.dev14664.app721056.extra.TITLE", title);
                                // The play intent carries a PendingIntent for the manager's load
                                // of this activity's playlist JSON, along with the playlist id and
                                // action prefix, so the download's autoplay can get at the
                                // playlist.
                                Intent loadIntent = Audioplayer_1588592009_51b65eb967_PlaylistManager.createLoadIntent(this,
                                        "Audioplayer_1588592009_51b65eb967_playlist.json");
                                playIntent.putExtra("com.ixlerel.dev14664.app721056.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                        this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pIntent = PendingIntent.getService(
                                        this, id, playIntent, 0);
                                // A bound cache service starts the download directly with the
                                // autoplay PendingIntent. Otherwise the DOWNLOAD action goes to
                                // the service as an intent with AUTOPLAY true and the same
                                // PendingIntent.
                                if (pIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(
                                                audioItem.uri, false, true,
                                                pIntent);
                                    } else {
                                        Intent startIntent = new Intent(
                                                "com.ixlerel.dev14664.app721056.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        startIntent.putExtra("com.ixlerel.dev14664.app721056.extra.FROM_URI", audioItem.uri);
                                        startIntent.putExtra("com.ixlerel.dev14664.app721056.extra.AUTOPLAY", true);
                                        startIntent.putExtra("com.ixlerel.dev14664.app721056.extra.AUTOPLAY_INTENT", pIntent);
                                        startService(startIntent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // A plain download without autoplay, either direct or through a DOWNLOAD intent
                // with AUTOPLAY false. Live streams are skipped.
                case DOWNLOAD_TRACK_ID:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null && playlistItem.isDownloadable()) {
                            if (playlistItem.type.isLiveStream() == false) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(playlistItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.ixlerel.dev14664.app721056.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.ixlerel.dev14664.app721056.extra.FROM_URI",
                                            playlistItem.uri);
                                    downloadIntent.putExtra(
                                            "com.ixlerel.dev14664.app721056.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent fallback, so the
                // choice does nothing while unbound.
                case DELETE_DOWNLOAD_ID:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                // Deletes the cached copy directly, or through a DELETE intent to the cache
                // service when it is not bound.
                case DELETE_CACHED_ID:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(playlistItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.ixlerel.dev14664.app721056.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlerel.dev14664.app721056.extra.FROM_URI", playlistItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Builds a plain-text share from describeItem, falling back to the app name for an
                // empty description. A missing item or playlist shows a toast instead.
                case SHARE_ID:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem selectedAudioItem = playlist.getItem(index);
                            if (selectedAudioItem != null) {
                                String description = describeItem(selectedAudioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case TRACK_INFO_ID:
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.getItem(index);
                        if (selectedAudioItem != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads pendingItem to pick and start the lookup.
                            pendingItem = selectedAudioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case PLAY_TRACK_ID:
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PLAY_STREAM_ID:
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row that is current in the service's copy of this
                // playlist, which guards against a menu opened before the track changed.
                case PAUSE_TRACK_ID:
                    if (audioService != null && playlist != null) {
                        require =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrent(index);
                        if (require) {
                            audioService.startPosition = 0;
                            audioService.setContinueFromPosition(false);
                            startService(new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            ));
                        }
                    }
                    break;
                case STOP_TRACK_ID:
                    if (audioService != null && playlist != null) {
                        require =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrent(index);
                        if (require) {
                            audioService.startPosition = 0;
                            audioService.setContinueFromPosition(false);
                            startService(new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            ));
                        }
                    }
                    break;
                // For the current row the service seeks to 0 and the cached progress resets. For
                // any other row only the cached progress resets, and only when the cache service
                // is bound. The rows are redrawn whenever something was reset.
                case RETRY_STREAM_ID:
                    if (audioService != null && playlist != null) {
                        require =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrent(index);
                        if (require) {
                            audioService.startPosition = 0;
                            audioService.setContinueFromPosition(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                            }
                            require = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                                require = true;
                            }
                        }
                        if (require) {
                            RecyclerView.Adapter ra = recyclerView.getAdapter();
                            if (ra != null) {
                                ra.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Before API 23 (M) there is no runtime write-settings check, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * The pending lookup fields are cleared right away. The dialog switch is posted to the UI
     * thread: it removes the progress dialog, fills the fields, resets the scroll to the top and
     * shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldRefreshInfo(item.uri);
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem item, ShoutcastInfo result) {
        // The empty result is detected by reference to ShoutcastInfo.empty(), which
        // onPrepareDialog passes when a lookup is skipped.
        if (result != null && result != ShoutcastInfo.empty()) {
            // Uses the platform line separator. A non-empty song title follows the item title
            // after a blank line; for example "Radio X" and "Tune" give "Radio X", an empty line,
            // then "Tune".
            final String CRLF = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle =
                        item.title + CRLF + CRLF + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline by a non-zero status, current listeners out of the
            // limit, peak, maximum and bitrate.
            trackInfoShoutcast =
                    getString(result.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + CRLF +
                    getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.listenerLimit) + CRLF +
                    getString(R.string.metadata_peak_listeners,
                            result.peakListeners) + CRLF +
                    getString(R.string.metadata_max_listeners,
                            result.maxListeners) + CRLF +
                    getString(R.string.metadata_bitrate,
                            result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream lookups return no artist, album or year, so those sections stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Only drops the references; a running task is not cancelled here.
     */
    private void cancelTrackInfoLoading() {
        pendingTask = null;
        pendingItem = null;
    }

    // The track-info dialog opens at its top for new details.
    private void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    private void refreshControls() {
        updateSeekBar();
    }

    /**
     * False for a null URI and for the stream whose last lookup failed, so dialog 2 opens at once
     * with an empty result instead of retrying. Any other URI returns true.
     */
    private boolean shouldRefreshInfo(String uri) {
        return uri != null && !uri.equals(lastErrorHtml);
    }

    /**
     * Managed dialogs: 2 is the track-info view and 3 is the progress spinner. Once created, each
     * is reused and refilled by onPrepareDialog, until removeDialog discards it and the next
     * showDialog creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear showingTrackInfo so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the spinner also cancels the lookup and discards
                                // dialog 3, so a later request creates it again and starts a fresh
                                // task.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
            {
                // Skips the fill when the dialog is no longer wanted or its view is gone. Each
                // section below shows its heading, line and text only when its string is
                // non-empty.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the scroll view knows
                        // its content height. It only happens when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case 3:
            {
                // Chooses the lookup by kind of item: live streams get a status lookup, assets are
                // read from their file descriptor, and anything else goes to CacheMetadataTask by
                // URI.
                final AudioItem item = pendingItem;
                if (item == null) {
                    // With no pending item the dialog is removed and a toast shown from a posted
                    // runnable, which runs after the current showDialog call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                Toast.makeText(
                                        Audioplayer_1588592009_51b65eb967.this,
                                        getString(R.string.error_could_not_get_selected_item),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
                }
                if (item.type.isLiveStream()) {
                    // A stream whose last lookup failed is shown straight away with
                    // ShoutcastInfo.empty(), which applyTrackInfo treats as no result.
                    if (shouldRefreshInfo(item.uri)) {
                        pendingItem = item;
                        PlaylistMetadataTask infoTask = new PlaylistMetadataTask(new MetadataListener(this, item));
                        pendingTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    break;
                }
                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoListener(this, item);
                if (item.isAsset()) {
                    final AssetInfoTask infoTask = new AssetInfoTask(listener);
                    pendingTask = infoTask;
                    try {
                        String path = item.uri;
                        // The playlist may still be loading after a recreation.
                        final String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder; for example folder
                        // "music" and URI "a.mp3" give "music/a.mp3". An empty or missing folder
                        // leaves the URI unchanged.
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        // AssetManager.openFd throws an IOException for a missing asset, and for
                        // one stored compressed in the package; both end in the error toast below.
                        infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(
                                            Audioplayer_1588592009_51b65eb967.this,
                                            getString(R.string.error_could_not_get_selected_item),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    break;
                }
                final CacheMetadataTask infoTask = new CacheMetadataTask(listener);
                pendingTask = infoTask;
                infoTask.execute(new String[]{item.uri});
            }
            break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the tone group saved as pendingType. A grant applies the matching
        // RingtoneManager type to pendingIndex. Every path, including the default, resets both
        // pending fields afterwards.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request code 3 is the alarm group, but applyRingtone expects the ringtone
                    // type, and getMediaTypeName throws on 3.
                    applyRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Records the group and row, then makes sure external-storage write permission is held. With a
     * rationale, a dialog asks first and its OK button requests the permission with pendingType as
     * the code. Without one the request goes out directly, and onRequestPermissionsResult finishes
     * the job. An already granted permission applies the tone at once and clears the pending
     * fields.
     */
    private void applyWithPermission(int tone, int index) {
        pendingType = tone;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1588592009_51b65eb967.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        tone);
            }
        } else {
            // permission has already been granted.
            switch (tone) {
                case 1:
                    applyRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applyRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // Menu group 3 becomes TYPE_ALARM, the same mapping as in
                    // onRequestPermissionsResult.
                    applyRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener) // handle back key
                .create()
                .show();
    }

    /**
     * Saves the group and row, then explains the request. OK opens the system write-settings page
     * for this package, and onActivityResult resumes from there. The negative button and cancel
     * clear the pending fields.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev14664.app721056"));
                                startActivityForResult(intent, MANAGE_WRITE_SETTINGS); // handle result (may be granted now or not)
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings page returns, permission is checked again because the result code
        // does not report it. When granted and a request is pending, the storage-permission step
        // runs with the saved group and row; otherwise the pending fields are cleared.
        switch (requestCode) {
            case MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        applyWithPermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        boolean result = true;
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // Only devices without telephony count as not phone-capable. A missing
            // TelephonyManager counts as capable.
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * type is a RingtoneManager type, not a menu group. The checks run in order: storage
     * mounted, playlist present, index valid, not a live stream, and telephony for a ringtone. Each
     * failure ends in a toast instead of starting SetRingtoneService.
     */
    private void applyRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item =
                        playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getMediaTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean proceed = true;
                        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            proceed = false;
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (proceed) {
                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type. Its outcome comes back as a RINGTONE_SET or
                            // ERROR local broadcast.
                            Intent startIntent = new Intent(this, SetRingtoneService.class);
                            startIntent.putExtra("com.ixlerel.dev14664.app721056.SetRingtoneService.AUDIO_ITEM", item);
                            startIntent.putExtra("com.ixlerel.dev14664.app721056.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            startIntent.putExtra("com.ixlerel.dev14664.app721056.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(startIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws
     * IllegalArgumentException, including when called from the error toasts in applyRingtone.
     */
    private String getMediaTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    private static boolean isExternalStorageMounted() {
        // Read-only media (MEDIA_MOUNTED_READ_ONLY) fails this test.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns listening_to formatted with a description. That is the title, followed by artist,
     * album and year in parentheses when present, plus the URI for remote items; without a title
     * it is the URI or an empty string. For example title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)".
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            description = item.title;
            if (description == null || description.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                } else {
                    description = "";
                }
            } else {
                boolean hasArtist =
                        item.artist != null && item.artist.length() > 0;
                boolean hasAlbum =
                        item.album != null && item.album.length() > 0;
                boolean hasYear =
                        item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += item.artist;
                        if (hasAlbum) {
                            description += ", " + item.album;
                        }
                        if (hasYear) {
                            description += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        description += item.album;
                        if (hasYear) {
                            description += ", " + item.year;
                        }
                    } else if (hasYear) {
                        description += item.year;
                    }
                    description += ")";
                }
                if (item.isRemote())
                    description += (description.length() > 0 ? " " : "") + item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id of the transport and mode controls wired in onCreate.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the playlist to the service again before starting, so the service
                    // always plays this activity's list from this button.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Play starts at the playlist's current index, or 0 when there is no playlist or
                    // no current track.
                    int currentTrack = playlist != null ? Math.max(0, playlist.getCurrentIndex()) : 0;
                    playIntent.putExtra("com.ixlerel.dev14664.app721056.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.ixlerel.dev14664.app721056.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service while it plays this playlist. Otherwise they
                // only move the local playlist's index and redraw the rows, without starting
                // playback.
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter ra = recyclerView.getAdapter();
                    if (ra != null) {
                        ra.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.ChangeReason.MANUAL);
                    RecyclerView.Adapter ra = recyclerView.getAdapter();
                    if (ra != null) {
                        ra.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with
                // the new state.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step.
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Without a menu item the spinner is only remembered in startProgressWhenReady, and
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag too, so a menu built later does not start a spinner that was
     * already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // While this playlist is active, the bar's range is the track duration and the title
            // is refreshed only when no view is cached, no status is set, or it shows no_track.
            // Progress and times come from the service, with 0:00 for -1. The once-a-second
            // updater starts only while playing.
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // User drags seek the service only while it plays this playlist;
                                // the elapsed-time text follows the drag either way.
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistActive())
                                        audioService.seekTo(progress);
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {}
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {}
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // When this playlist is not active, everything resets: the bar is disabled, the
                // times read 0:00, the title shows no_track, blinking stops and the rows are
                // redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTitleBlink();
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load this activity's playlist JSON when it is no older than the given
     * age. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent(
                "com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1588592009_51b65eb967_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME", "Audioplayer_1588592009_51b65eb967_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.ixlerel.dev14664.app721056.Audioplayer_1588592009_51b65eb967.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1588592009_51b65eb967_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME", "Audioplayer_1588592009_51b65eb967_playlist.json");
        // The manager saves whatever playlist it holds as current, so this instance is registered
        // right before the save request.
        Audioplayer_1588592009_51b65eb967_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and the service
     * plays this playlist, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaybackActive = false;
        if (playing && isCurrentPlaylistActive()) {
            isPlaybackActive = true;
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaybackActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaybackActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only retints the current drawable with primaryColor; every other mode resets the
     * drawable and uses accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, and ONE_TRACK and ALL_TRACKS use
     * primaryColor. OFF and any other mode restore the plain drawable in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(DisplayUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are skipped; otherwise the one Toast gets the new text and is shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and cached; when it is missing the call does nothing.
     */
    private void setTotalTime(String formatted) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(formatted);
    }

    private void setCurrentTime(String formatted) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(formatted);
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and later
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops blinking and leaves the time visible. It does nothing until setCurrentTime has found
     * the time view.
     */
    private void showTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path it resolves
     * to through getLocalPath exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * Looks the seek bar up when onStop has cleared it, then zeroes it and the elapsed time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    // Carries the current track and state of the service playlist over to the newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both receiver handlers assign the playlist field before calling this, so the isEqualTo
        // test compares against the new playlist. A service holding a different playlist returns
        // early and is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // For example, a service index of 3 is kept only when row 3 of the new
                    // playlist equals the service's current item. Otherwise the item is looked up,
                    // then its URI, and a result of -1 leaves the new playlist's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while the new playlist holds the item being
                    // played at that index. Otherwise the item is searched for in the new
                    // playlist, first as an item, then by uri.
                    if (index == -1 || !AudioItem.areEqual(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever it has a playlist, even when the
                // playlists were already equal.
                newPlaylist.state = audioService.getState();
            }
            // Also reached when the service had no playlist, so the new one becomes the service's
            // playlist, starting at position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Reconciles the rows' cache records with the files and the player, once the cache service is
    // connected and again for each playlist that arrives.
    private void startCacheSyncTask() {
        if (audioCacheService != null) {
            // A new task is created per call because an AsyncTask runs only once; its activity
            // field must be set before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audioplayer_1588592009_51b65eb967.this;
            cacheTask.execute();
        }
    }

    private void updateModeIcons() {
        // Both icons follow getShuffleMode and getRepeatMode, so they show the saved preferences
        // rather than a playlist's own fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Context-menu group ids. They must stay distinct from each other and from 1, 2 and 3, which
     * are the tone groups and also serve as permission request codes.
     */
    private static final int AVAILABLE_FOR_OFFLINE_ID = 11;
    private static final int DOWNLOAD_TRACK_ID = 12;
    private static final int DELETE_DOWNLOAD_ID = 13;
    private static final int DELETE_CACHED_ID = 19;
    private static final int PLAY_TRACK_ID = 14;
    private static final int PLAY_STREAM_ID = 15;
    private static final int PAUSE_TRACK_ID = 16;
    private static final int STOP_TRACK_ID = 17;
    private static final int RETRY_STREAM_ID = 18;
    private static final int TRACK_INFO_ID = 6;
    private static final int SHARE_ID = 4;

    /**
     * Request code for the write-settings page, apart from the tone codes 1 to 3 used for runtime
     * permissions.
     */
    private static final int MANAGE_WRITE_SETTINGS = 50;

    //region Track info listeners
    static final class MetadataListener implements PlaylistMetadataTask.TaskListener {
    	final Audioplayer_1588592009_51b65eb967 owner;
    	final AudioItem item;

    	MetadataListener(Audioplayer_1588592009_51b65eb967 activity,
    											 AudioItem audioitem) {
    		this.owner = activity;
    		this.item = audioitem;
    	}

    	@Override
    	public final void onInfo(ShoutcastInfo info) {
    		// Everything went fine
    		owner.showTrackInfo(item, info);
    	}

    	/**
    	 * Only these two codes store the stream on the owner. Other codes are ignored.
    	 */
    	@Override
    	public final void onError(String streamUri, int code) {
    		if (code == PlaylistMetadataTask.ERROR_NOT_STATUS_PAGE || code == PlaylistMetadataTask.ERROR_UNREACHABLE)
    			owner.lastErrorHtml = streamUri;
    		// The progress dialog closes with the error toast.
    		owner.cancelTrackInfoLoading();
    		owner.handler.post(new TrackInfoErrorRunnable(owner));
    	}
    }

    /**
     * Callback for asset and cache lookups. It fills the dialog fields from the TrackInfo, or
     * blanks the artist, album and year for a null result.
     */
    static final class TrackInfoListener implements TrackInfoCallback {
    	final Audioplayer_1588592009_51b65eb967 owner;
    	final AudioItem item;

    	TrackInfoListener(Audioplayer_1588592009_51b65eb967 activity, AudioItem audioitem) {
    		this.owner = activity;
    		this.item = audioitem;
    	}

    	@Override
    	public final void onTrackInfo(TrackInfo trackInfo) {
    		// The spinner is discarded first, so dialog 2 replaces it and a later info request
    		// rebuilds dialog 3.
    		owner.removeDialog(3);
    		owner.cancelTrackInfoLoading();

    		// Set the data
    		owner.trackInfoTitle = item.title;
    		if (trackInfo != null) {
    			owner.trackInfoArtist = trackInfo.artist;
    			owner.trackInfoAlbum = trackInfo.album;
    			owner.trackInfoYear = trackInfo.year;
    		} else {
    			owner.trackInfoAlbum = owner.trackInfoArtist = 
    			owner.trackInfoYear = "";
    		}
    		owner.trackInfoShoutcast = "";

    		// Description
    		owner.trackInfoDescription = item.description;

    		// updateTrackInfo resets the scroll so the new details open at the top, and
    		// refreshControls refreshes the seek bar before dialog 2 appears.
    		owner.updateTrackInfo();

    		owner.showingTrackInfo = true;
    		owner.refreshControls();
    		owner.showDialog(2);

    	}
    }

    /**
     * Shows dialog 2 with only the item's title and description, after discarding the spinner and
     * refreshing the controls.
     */
    static final class TrackInfoRunnable implements Runnable {
    	final Audioplayer_1588592009_51b65eb967 owner;
    	final AudioItem item;

    	TrackInfoRunnable(Audioplayer_1588592009_51b65eb967 activity,
    			AudioItem audioitem) {
    		owner = activity;
    		item = audioitem;
    	}

    	@Override
    	public final void run() {
    		owner.removeDialog(3);
    		owner.cancelTrackInfoLoading();

    		owner.refreshControls();

    		owner.trackInfoTitle = item.title;
    		owner.trackInfoAlbum = owner.trackInfoArtist = 
    		owner.trackInfoYear = "";
    		owner.trackInfoShoutcast = "";
    		// Description
    		owner.trackInfoDescription = item.description;

    		owner.updateTrackInfo();

    		owner.showingTrackInfo = true;
    		owner.showDialog(2);
    	}
    }

    /**
     * Discards the progress dialog and shows the unable_to_get_track_info toast;
     * MetadataListener.onError posts it to the handler.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
    	final Audioplayer_1588592009_51b65eb967 owner;

    	TrackInfoErrorRunnable(Audioplayer_1588592009_51b65eb967 activity) {
    		this.owner = activity;
    	}

    	@Override
    	public final void run() {
    		owner.removeDialog(3);
    		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }
    //endregion
}
