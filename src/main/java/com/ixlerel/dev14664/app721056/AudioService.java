/*
 * Runs playback for one playlist at a time on a single MediaPlayer. Start actions reach
 * onStartCommand; play picks a track, playTrack chooses an asset, cached file or URL as its source
 * and prepares it asynchronously, and onPrepared, onCompletion and onError move the PlaybackState
 * on. Every state change is mirrored into the playlist, broadcast locally with the player type and
 * shown in a foreground notification. Bound screens read and adjust playback through the
 * accessors, and playlist managers hand in loaded playlists through the static hooks.
 */
package com.ixlerel.dev14664.app721056;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist on a MediaPlayer: bundled assets from the playlist's folder,
 * cached copies of remote files, and remote files and streams by URL. Started with the PLAY,
 * PAUSE, STOP, NEXT and PREVIOUS actions, bound by the player screens, and followed through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.ixlerel.dev14664.app721056.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";
    /** The cache file that the player screens select. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running service, set in onCreate and cleared in onDestroy; the static playlist hooks
     * reach the service through it.
     */
    private static AudioService instance;
    /**
     * Hook calls from worker threads are posted here, so offerPlaylist runs on the main thread
     * like every other change to the service's state.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Where the next track starts, in ms, when continuing from a position. */
    public int startPosition;
    /**
     * Applies to the next onPrepared only, which clears it whether or not a seek happened.
     */
    private boolean continueFromPosition;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True from onPrepared until the next releasePlayer; pause, resume, seekTo, getPosition and
     * getDuration depend on it.
     */
    private boolean prepared;
    /**
     * True only while the current track plays straight from a remote URL with no cached copy.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private int playerType;
    /**
     * The playlist a PLAY request waits for, with the track to start in pendingTrackIndex; null
     * and -1 when nothing waits.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    //region Hooks for the playlist managers
    /**
     * Called by a playlist manager's worker when it has loaded a playlist. A PLAY request that
     * waits for this playlist then starts.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // With no service alive the playlist is dropped and nothing starts.
                if (instance != null) {
                    instance.offerPlaylist(loaded);
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker when it has expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void offerPlaylist(Playlist offered) {
        // Only the awaited playlist with a valid index starts; the wait is cleared before
        // playTrack, so a second delivery of the same playlist does not restart it.
        if (offered != null && pendingPlaylistId != null && pendingPlaylistId.equals(offered.id)
                && offered.isValidIndex(pendingTrackIndex)) {
            playlist = offered;
            int index = pendingTrackIndex;
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            playTrack(index);
        }
    }
    //endregion

    //region Lifecycle
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The channel must exist before updateNotification posts to it on API level O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a restart by the system, matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // The track plays only when playlist.next reports a next track; otherwise playback is
            // left as it is.
            if (playlist != null && playlist.next(Playlist.ChangeReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // Unlike NEXT, the track at whatever index previous leaves current is played
                // without any check.
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
    //endregion

    //region Playback
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request for a playlist other than the loaded one is parked, and its PendingIntent asks
        // that playlist's manager to load it; onPlaylistLoaded then starts the track. Without a
        // load intent the request is dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Another screen's playlist: have its manager load it, and play once it arrives.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(e.getMessage());
                }
            }
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // PLAY on a paused service resumes when it names no track (-1) or the current one; any
        // other index starts that track afresh.
        if (state == PlaybackState.Paused && (index < 0 || playlist.isCurrent(index))) {
            resume();
        } else {
            // With no index given and no current track yet (-1), Math.max picks track 0.
            playTrack(index < 0 ? Math.max(0, playlist.getCurrentIndex()) : index);
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The current index moves before the player is built, so NEXT and PREVIOUS work from this
        // track even if it fails to load.
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Only one MediaPlayer exists at a time; the old one is released before its replacement is
        // created.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset tracks are opened as folder/uri under the playlist's folder, or as uri
                // alone when there is no folder.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A cached copy is preferred over the URL, so only uncached remote tracks count as
                // streaming.
                String cached = getCachedPath(item.uri);
                if (cached != null) {
                    player.setDataSource(cached);
                } else {
                    streaming = item.isRemote();
                    player.setDataSource(item.uri);
                }
            }
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_unable_to_play, nowPlayingText));
            return;
        }
        // Preparing is set and broadcast before prepareAsync, so screens see it before onPrepared
        // or onError fires.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcastNowPlayingText();
        player.prepareAsync();
    }

    /** The cached copy of a remote track, null when there is none. */
    static String getCachedPath(String uri) {
        AudioCacheMap map = AudioCacheService.getRegisteredMap(CACHE_FILENAME);
        // Uses the map registered under CACHE_FILENAME; a record marked cached whose file is gone
        // gives null, so playback falls back to the URL.
        if (map != null && map.isCached(uri)) {
            String path = map.getFilePath(uri);
            if (path.length() > 0 && new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Example: with continueFromPosition set and startPosition 30000, the track starts 30 s
        // in; a startPosition of 0 plays from the start.
        if (continueFromPosition && startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        continueFromPosition = false;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC tells the playlist the track ended by itself; when it reports no next track,
        // playback stops and the notification is removed.
        if (playlist != null && playlist.next(Playlist.ChangeReason.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_unable_to_play, nowPlayingText));
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Only a playing track pauses; a track still preparing ignores PAUSE.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // play calls this only from Paused, which a player can reach only after onPrepared set
        // prepared.
        if (player != null && prepared) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared on every release so that later calls never reach a player that is gone.
        prepared = false;
    }

    public void seekTo(int position) {
        // Ignored until the player is prepared; the broadcast carries the requested position in
        // ms.
        if (player != null && prepared) {
            player.seekTo(position);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }
    //endregion

    //region State and broadcasts
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist holds a copy of the state so that code reading only the playlist sees
            // the same state.
            playlist.state = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // The player type from the last PLAY lets each screen tell whether a change concerns its
        // own player.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        updateNotification();
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * While a track is loaded the service runs in the foreground with a notification that opens
     * the screen owning the playlist.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // true also removes the notification, so a stopped service leaves none behind.
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setContentText(state.name())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            // The fromNotification extra marks the screen as opened from the notification; with
            // request code 0 and FLAG_UPDATE_CURRENT there is one PendingIntent, refreshed with
            // the current owner class on every update.
            open.putExtra("fromNotification", true);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        // The same id every time, so each state change updates one notification, and
        // setOnlyAlertOnce keeps those updates silent.
        startForeground(R.id.audio_playback_notification, notification);
    }
    //endregion

    //region Accessors for the player screens
    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        // The new playlist brings its repeat mode into the service and takes over the service's
        // current state.
        playlist = newPlaylist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
            playlist.state = state;
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // False once stopped, even when the last track was a stream.
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean hasCurrentTrack() {
        // currentItem outlives the player, so this turns false after stop or an error while
        // getCurrentItem still returns the last track.
        return player != null && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getPosition() {
        // -1 before onPrepared and after the player is released.
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    public void setContinueFromPosition(boolean continueFromPosition) {
        this.continueFromPosition = continueFromPosition;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins; the field answers only while no playlist is set.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action strings let screens build start intents for this service without knowing the
     * constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
    //endregion
}
