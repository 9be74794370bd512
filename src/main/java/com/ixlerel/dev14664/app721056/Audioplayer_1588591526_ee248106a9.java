/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, seek,
 * shuffle and repeat controls, plus a per-row context menu for playback, downloads, track info,
 * sharing and setting a track as a system sound. Playback goes through AudioService and downloads
 * through AudioCacheService; both are bound in onStart and released in onStop, and their results
 * come back as local broadcasts handled by the inner receivers. An expandable playlist arrives
 * asynchronously from the playlist manager service, and its broadcasts replace the playlist field
 * and hand it to the player. Shuffle and repeat modes persist in shared preferences and are
 * applied to the local and the service playlists alike.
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
 * Registered as the click listener for the control buttons and as the row click and row context
 * menu listener of the PlaylistAdapter. Every playback request is sent as an intent to the bound
 * AudioService, and the UI is redrawn from that service's state whenever its broadcasts arrive.
 */
public class Audioplayer_1588591526_ee248106a9
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnRowClickListener,
        PlaylistAdapter.OnRowContextMenuListener {
    @Override
    protected boolean isParentReachable() {
        // Delegates to one static helper shared by all instances, with the fixed key "material".
        return sharedHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names are read from a string array resource rather than kept in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588591526_ee248106a9_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken first because onStart registers all four receivers through this manager, and
        // onStop unregisters them through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1588591526_ee248106a9_activity_title);

        // The playback controls are inflated into a ViewStub. NO_ID keeps the ids declared in the
        // inflated layout, so later findViewById calls for the buttons, seek bar and time views
        // find them. A failed inflate hides the stub.
        ViewStub mainStub = (ViewStub) findViewById(R.id.music_controls);
        if (mainStub != null) {
            mainStub.setLayoutResource(R.layout.music_controls);
            mainStub.setInflatedId(View.NO_ID);
            if (mainStub.inflate() == null) {
                mainStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields and looked up only while still null;
        // updatePlayPauseButtons uses the same lazy lookup, so the two code paths agree on which
        // instance they toggle.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat are not kept in fields; onClick tells them apart by
        // view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // layoutManager is kept in a field because saveListPosition and restoreListPosition read
        // and set the scroll position through it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet resolved; the index is used by the share fallback text that names the
        // app.
        if (appNameIndex == -1) {
            appNameIndex = AppInfo.getAppNameIndex(this);
        }

        // Becomes true when the progress dialog for a track-info fetch was showing at save time.
        // Together with showingTrackInfo, it makes the playlist load below pass a max age of 0
        // instead of one day.
        boolean restoreTrackInfo = false;
        // The keys read here must match the ones written in onSaveInstanceState, including the
        // exact spelling of "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Writing the saved title back through setTrackTitle also restores statusText, which
            // updatePlaybackUi checks before it replaces the title.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Row index to start playing once both the playlist and the service are ready; -1
            // means none. The value is consumed and reset either in refreshPlaylistAdapter or in
            // playerConnection, whichever has both objects first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPending = false;

        // Nothing is started here when the manager is already busy, because the broadcast from
        // that earlier request will deliver the playlist to this instance.
        if (!Audioplayer_1588591526_ee248106a9_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588591526_ee248106a9_track_types, R.array.Audioplayer_1588591526_ee248106a9_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The value is sent as the MAX_AGE_MILLISECS extra: 24*60*60*1000 = 86,400,000 ms,
                // one day. 0 is sent instead while track info is showing or was being fetched.
                loadPlaylist(showingTrackInfo || restoreTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the persisted shuffle and repeat modes. It uses the same name and owner
                // class as expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audioplayer_1588591526_ee248106a9/playlist_0";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audioplayer_1588591526_ee248106a9_track_files, R.array.Audioplayer_1588591526_ee248106a9_track_titles, R.array.Audioplayer_1588591526_ee248106a9_track_descriptions, R.array.Audioplayer_1588591526_ee248106a9_track_types);
                withTracks.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a recreation, playlistExpandable and needRefreshAction already came from the
            // bundle, so they are only recomputed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588591526_ee248106a9_track_types, R.array.Audioplayer_1588591526_ee248106a9_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audioplayer_1588591526_ee248106a9_PlaylistManager.isExpanding(this)) {
                // The refresh menu item usually does not exist yet at this point;
                // startRefreshAnimation then sets startProgressWhenReady, and onCreateOptionsMenu
                // starts the spinner later.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdSettings.AdPlacement.contentPlacement);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the colors from the toolbar theme instead of a
        // supplied color.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * primaryColor becomes textHint, or with -1 the contrasting color of the toolbar theme's
     * color. secondaryColor is a muted mix of the toolbar color and primaryColor, used for the
     * shuffle and repeat icons while those modes are off. With no toolbar theme attribute
     * (resource id 0), primaryColor keeps its previous value and secondaryColor equals it.
     */
    private void applyToolbarColors(int textHint) {
        if (textHint == -1) {
            int bottomToolbarId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (bottomToolbarId != 0) {
                primaryColor = DisplayUtils.getContrastingColor(DisplayUtils.getThemeColor(this, bottomToolbarId));
            }
        } else {
            primaryColor = textHint;
        }

        // This default matters when the theme lookup below returns 0, so the two colors stay
        // identical.
        secondaryColor = primaryColor;

        int bottomToolbarId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (bottomToolbarId != 0) {
            int normalColor = DisplayUtils.getThemeColor(this, bottomToolbarId);
            secondaryColor = DisplayUtils.getMutedColor(normalColor, primaryColor);
        }

        ImageView imagePlay = (ImageView) findViewById(R.id.play);
        if (imagePlay != null) {
            imagePlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imagePause = (ImageView) findViewById(R.id.pause);
        if (imagePause != null) {
            imagePause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }

        ImageView imagePrev = (ImageView) findViewById(R.id.prev);
        if (imagePrev != null) {
            imagePrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageNext = (ImageView) findViewById(R.id.next);
        if (imageNext != null) {
            imageNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the muted color here; updateShuffleIcon and updateRepeatIcon
        // switch an active mode to primaryColor.
        ImageView imageShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageShuffle != null) {
            imageShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageRepeat != null) {
            imageRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundResId, int textHint) {
        if (backgroundResId != -1) {
            toolbarBackgroundColor = backgroundResId;
            LinearLayout containerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (containerLayout != null) {
                containerLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyToolbarColors(textHint);
    }

    private static String getAnalyticsEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read from the podcast preferences on each start, so a change made elsewhere takes effect
        // after returning to this screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindingInProgress prevents a second bind while the first is still waiting for
        // onServiceConnected; onStop clears both flags.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            // START action with player type 0. BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent intent = new Intent("com.ixlerel.dev14664.app721056.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev14664.app721056.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound holds bindService's return value, so a failed bind leaves it false and
            // the bind is tried again on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and sets it back to null, so one start and stop pair registers it a
        // single time.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app721056.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app721056.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app721056.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app721056.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app721056.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app721056.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev14664.app721056.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Any LOADED broadcast from the cache service runs a new cache reconciliation through
        // startMetadataTask.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app721056.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Runs before the service connects as well, so the controls show the disabled "no track"
        // state until playerConnection calls this again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus playlistStatus = Audioplayer_1588591526_ee248106a9_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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

        // The first completely visible row is saved here and restored by refreshPlaylistAdapter
        // after the next playlist arrives.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdSettings.AdPlacement.contentPlacement);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The playlist is written to the manager's file unless the manager is already saving
            // or expanding, so a save does not overlap a running one.
            if (!Audioplayer_1588591526_ee248106a9_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The reconciliation task reads fields of this activity, so it is cancelled before the
        // services are released.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // unbindService is also needed while bindingInProgress, because bindService has already
        // registered the connection even before onServiceConnected has run.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so the next updatePlaybackUi or setTrackTitle looks them up again.
        // stopRefreshAnimation also resets startProgressWhenReady.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A track-info fetch still running is cancelled, and the item it was fetching is dropped
        // with it.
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
        // The flag set here is reset in the next onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item whose info was being fetched is saved so that onCreate can reload the playlist
        // with max age 0 and the progress dialog can start the fetch again.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the info dialog's scroll view only while it is showing;
        // otherwise the last stored offset is written.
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

    @Override
    protected void onUserLeaveHint() {
    }

    private void expandPlaylist() {
        // Sends EXPAND to the playlist manager service with the four resource array ids, the file
        // name and SAVE_AFTER_EXPANDING. The manager's current playlist is first set to an empty,
        // named playlist carrying the present shuffle and repeat modes. The result comes back as a
        // PLAYLIST_EXPANDED or ERROR broadcast, and both stop the spinner started here.
        Intent intent = new Intent("com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1588591526_ee248106a9_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audioplayer_1588591526_ee248106a9/playlist_0";
        expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audioplayer_1588591526_ee248106a9_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588591526_ee248106a9_track_files);
        intent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588591526_ee248106a9_track_titles);
        intent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588591526_ee248106a9_track_descriptions);
        intent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588591526_ee248106a9_track_types);

        intent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME", "Audioplayer_1588591526_ee248106a9_playlist.json");
        intent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
        // The adapter is created on the first call and only handed the new playlist afterwards, so
        // the RecyclerView keeps a single adapter for its whole life.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist
                    , R.layout.audio_list_row_audioplayer_1588591526_ee248106a9
            );
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved in onPause on every playlist change, including a refresh.
        restoreListPosition();

        // Pending auto-play is only consumed once both the playlist and the service exist;
        // otherwise playerConnection does it on connect. autoPlayTrack takes priority over
        // startPending.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // isSamePlaylist is true when the service is on this playlist, despite the
                // variable's name. Example: a service paused on this same playlist is left paused;
                // a stopped service, or one paused on another playlist, starts the requested row.
                boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
                    playTrack(autoPlayTrack);
                }

                // Reset even when the track was not played, so the request from the launching
                // intent applies only once.
                autoPlayTrack = -1;
            } else if (startPending) {
                boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            startPending = false;
        }
    }

    @Override
    public final void onRowClicked(int adapterPosition) {
        // Negative positions, such as an adapter position no longer in the list, are ignored.
        if (adapterPosition < 0) {
            return;
        }

        playTrack(adapterPosition);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        // The local playlist cursor moves even when the adapter or service is missing, so the row
        // highlight and the next play use this index.
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Start position 0 and continue-from-position false make the track begin from its
            // start instead of a saved position.
            audioService.startPosition = 0;

            audioService.setContinueFromPosition(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev14664.app721056.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the view makes updatePlaybackUi replace the title with the service's
            // now-playing text.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind; onServiceConnected then
            // refreshes the UI.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // One private preferences file holds both the REPEAT_MODE and PLAYLIST_MODE keys.
        return getSharedPreferences("com.ixlerel.dev14664.app721056.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String formatMessage) {
        // The mode goes to the service, the local playlist, the icon and the preferences in that
        // order. commit writes synchronously, so the value is already stored when getRepeatMode
        // next reads it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                String newValue = repeatMode.name();
                edit.putString("REPEAT_MODE", newValue);

                edit.commit();
            }
        }

        if (formatMessage != null && formatMessage.length() > 0) {
            showToast(formatMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String formatMessage) {
        // Switching to SHUFFLE reorders the local playlist immediately.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its order differs from the local
                // one. When both are the same object, as after playerConnection adopts the
                // service's playlist, hasSameOrder is true and it is not shuffled a second time.
                boolean identical = playlist != null && audioPlaylist.hasSameOrder(playlist);
                if (!identical) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                String newValue = shuffleMode.name();
                edit.putString("PLAYLIST_MODE", newValue);
                edit.commit();
            }
        }

        if (formatMessage != null && formatMessage.length() > 0) {
            showToast(formatMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored value comes first. loadRepeatMode falls back to OFF when the key is missing,
        // so the playlist, service and OFF fallbacks below are reached only if getAudioPreferences
        // returns null.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order of sources as getRepeatMode, ending in SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String savedValue = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            // valueOf throws IllegalArgumentException when the stored text is not the name of a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(savedValue);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String savedValue = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            // valueOf throws IllegalArgumentException when the stored text is not the name of a
            // ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedValue);
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // getPreferences uses this activity's own preferences file, separate from the audio
        // preferences; 0 is the default when nothing was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 is returned when no row is completely visible, for example with an empty list,
            // and is stored as 0.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (i == -1) {
                i = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", i);
                    if (playlist != null) {
                        // The playlist state name and current index are written to the same file
                        // along with the row.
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

        // Share is forced onto the toolbar with its own icon when shareOnToolbar is set, and
        // removed from the menu otherwise.
        if (shareOnToolbar) {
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

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started now that refreshMenuItem is set.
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
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                // Checks the radio item that matches the stored mode: SEQUENTIAL checks
                // shuffle_mode_off, anything else checks shuffle_mode_on.
                int sequentialItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem sequentialItem = shuffleSubmenu.findItem(sequentialItemId);
                if (sequentialItem != null) {
                    sequentialItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode sMode = getRepeatMode();

                // Example: ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all,
                // and OFF or any other value checks repeat_mode_off.
                int repeatItemId = R.id.repeat_mode_off;
                switch (sMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(repeatItemId);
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
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // A current index of -1 means no current track, which is reported with a toast
                // instead of scrolling.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh:
                // The row is saved before expanding so the list returns to it when
                // refreshPlaylistAdapter runs on PLAYLIST_EXPANDED.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                String shareText = "";

                // With a service track, the text comes from its now-playing text, unless that
                // equals the "no track" string, and a remote item's URI is appended. Otherwise the
                // local current item is formatted by buildShareText. If both give nothing, the app
                // name is used.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildShareText(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.repeat_mode_all:

                // Repeat items are handled only with a playlist; otherwise handled stays false and
                // the base class receives the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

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

            case R.id.shuffle_mode_off:
                // The shuffle items leave handled false, so the base class's onOptionsItemSelected
                // is called as well.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound and holds the same playlist as this screen. The UI
        // shows live playback state only in that case, and AudioServiceReceiver drops every
        // broadcast otherwise.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int adapterPosition) {
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem audioItem = playlist.getItem(adapterPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices reporting no phone radio.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }

            if (audioItem != null) {
                boolean live = audioItem.type.isLiveStream();
                // A row that is current in the service's playlist while not stopped gets pause or
                // play, stop and, for non-live items, restart. Every other row gets one play
                // entry, with the stream wording and group 15 for live items.
                if (isPlayingCurrentPlaylist() && playlist.isCurrent(adapterPosition) && !audioService.isStopped()) {
                    if (audioService.isPlaying()) {
                        menu.add(16, adapterPosition, 0, R.string.audio_context_menu_pause);
                    } else {
                        menu.add(14, adapterPosition, 0, R.string.audio_context_menu_play);
                    }
                    menu.add(17, adapterPosition, 0, R.string.audio_context_menu_stop);
                    if (!live) {
                        menu.add(18, adapterPosition, 0, R.string.audio_context_menu_restart);
                    }
                } else {
                    menu.add(live ? 15 : 14, adapterPosition, 0, live ? R.string.audio_context_menu_play_stream : R.string.audio_context_menu_play);
                }
                if (audioItem.isDownloadable()) {
                    // Without a bound cache service, CacheItem.empty() stands in for the lookup,
                    // and its cached and status values decide which download entries appear.
                    CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheFile(audioItem.uri) : CacheItem.empty();
                    if (cacheItem.cached) {
                        menu.add(19, adapterPosition, 0, R.string.audio_context_menu_delete_download);
                    } else if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, adapterPosition, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(11, adapterPosition, 0, R.string.audio_context_menu_available_offline);
                        menu.add(12, adapterPosition, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the row position set in onCreateRowContextMenu; -1 marks items not
        // created there, which go to the base class.
        int position = menuItem.getItemId();
        if (position != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Setting a sound takes two permissions in sequence: write settings first,
                        // then storage. When settings cannot be written yet, the settings screen
                        // is opened and onActivityResult continues with the storage step.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);
                                if (shareText.length() == 0) {
                                    // The fallback covers an empty share text by naming the app
                                    // instead.
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // The item is stored for onPrepareDialog(3), which starts the fetch
                            // when the progress dialog appears.
                            pendingItem = item;

                            showDialog(3);
                        }
                    }
                    break;

                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Request codes from IdGenerator keep this PendingIntent separate from
                            // others that target the same service, since PendingIntents with equal
                            // intents and request codes are reused by the system.
                            int requestCode = IdGenerator.next();
                            Playlist srcPlaylist = playlist;
                            String title = audioItem.title;

                            // Builds a PLAY intent for the downloaded track, with row index,
                            // playlist id, manager prefix, optional title, and a PendingIntent
                            // that reloads the playlist file. The download is given this
                            // PendingIntent so that playback can start after it finishes.
                            final Intent playIntent = new Intent("com.ixlerel.dev14664.app721056.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev14664.app721056.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlerel.dev14664.app721056.extra.PLAYER_TYPE", 0);

                            if (srcPlaylist != null) {
                                playIntent.putExtra("com.ixlerel.dev14664.app721056.extra.PLAYLIST_ID", srcPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlerel.dev14664.app721056.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588591526_ee248106a9_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev14664.app721056.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent = Audioplayer_1588591526_ee248106a9_PlaylistManager.createLoadIntent(this, "Audioplayer_1588591526_ee248106a9_playlist.json");

                            PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                            playIntent.putExtra("com.ixlerel.dev14664.app721056.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // The bound service is called directly; without it the same
                                // request goes as a DOWNLOAD intent with AUTOPLAY true.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlerel.dev14664.app721056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev14664.app721056.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev14664.app721056.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlerel.dev14664.app721056.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A plain download without autoplay; the intent fallback sets AUTOPLAY
                            // false.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev14664.app721056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev14664.app721056.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev14664.app721056.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancelling requires the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case 14: {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop are sent only when this row is the current one in the
                        // service's playlist, matching the condition under which the menu offered
                        // them.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.startPosition = 0;
                            audioService.setContinueFromPosition(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.startPosition = 0;
                            audioService.setContinueFromPosition(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean notifyDataSetChanged = false;

                        // For the current row, playback seeks to 0 and the stored progress is
                        // reset; for any other row only the stored progress is reset, which needs
                        // the cache service. The rows are redrawn so progress shown in them
                        // updates.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.startPosition = 0;
                            audioService.setContinueFromPosition(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                            notifyDataSetChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            notifyDataSetChanged = true;
                        }

                        if (notifyDataSetChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.ixlerel.dev14664.app721056.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlerel.dev14664.app721056.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    // Unknown groups go to the base class; every handled group returns true.
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    private void requestStoragePermission(final int ringtoneType, final int position) {
        // The type and row are kept in fields across the asynchronous permission flow. The type (1
        // to 3) doubles as the permission request code, so onRequestPermissionsResult can map the
        // answer back to the sound type.
        this.pendingRequestCode = ringtoneType;
        this.pendingRequestArg = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is sent only after the user confirms;
            // cancelling or declining clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1588591526_ee248106a9.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:

                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission already granted: the sound is set at once, mapping 1 to ringtone, 2 to
            // notification and 3 to alarm, and the pending values are cleared.
            switch (ringtoneType) {
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, and the which argument tells them apart.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:

                // An empty grantResults, which happens when the request is interrupted, is treated
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared after every result, including request codes passed on to
        // the base class.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    private void requestSettingsPermission(final int ringtoneType, final int position) {
        // Opens the system write-settings screen for this package with request code 50;
        // onActivityResult resumes from there with the stored type and row.
        this.pendingRequestCode = ringtoneType;
        this.pendingRequestArg = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:" + "com.ixlerel.dev14664.app721056"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) write-settings access is not a runtime permission, so it is
        // always reported as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    private void showShoutcastInfo(final AudioItem item, final ShoutcastInfo metadata) {
        // The pending fields are cleared at once; the dialog work is posted to the main thread
        // through handler.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String line = System.getProperty("line.separator");

                    // empty() is compared by reference, so only that exact instance or null counts
                    // as no metadata.
                    if (metadata == null || metadata == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";

                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song title "Song" give "Radio", two
                            // line separators, then "Song".
                            trackInfoTitle = item.title + line + line + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines follow: online or offline from status (non-zero counts as
                        // online), current listeners out of the limit, peak, maximum and bitrate,
                        // each from a format string.
                        final String statusInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        final String currentListenersInfo = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenerLimit);

                        final String peakListenersInfo = getString(R.string.metadata_peak_listeners, metadata.peakListeners);

                        final String maxListenersInfo = getString(R.string.metadata_max_listeners, metadata.maxListeners);

                        final String bitrateInfo = getString(R.string.metadata_bitrate, metadata.bitrate);

                        StringBuilder sb = new StringBuilder()
                                .append(statusInfo).append(line)
                                .append(currentListenersInfo).append(line)
                                .append(peakListenersInfo).append(line)
                                .append(maxListenersInfo).append(line)
                                .append(bitrateInfo);

                        trackInfoShoutcast = sb.toString();
                    }

                    // Artist, album and year do not apply to a stream and are blanked, so values
                    // from an earlier track are not shown; the scroll is reset to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private void stopTrackInfoTimeout() {
        // Clears the references only; it does not cancel a running task.
        pendingTask = null;
        pendingItem = null;
    }

    private void updateTrackDialog() {
        // A new track's info starts at the top instead of the offset saved for the previous one.
        trackInfoScrollY = 0;
    }

    private void refreshControls() {
        updatePlaybackUi();
    }

    private boolean hasNewBadHtml(String uri) {
        // True when the URI differs from the last stream whose metadata fetch failed with one of
        // the two recorded codes; a null URI gives false. onPrepareDialog uses this to skip
        // fetching again for that stream.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // reopened after a recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running fetch and removes dialog 3, so the next
                // showDialog(3) creates it again and onPrepareDialog starts a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                result = progress;
                break;

            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, divider and text are shown only when the matching field is
        // non-empty and hidden otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artist_text != null) {
                        artist_text.setText(trackInfoArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artist_text != null) artist_text.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album_text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (album_text != null) {
                        album_text.setText(trackInfoAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (album_text != null) album_text.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year_text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (year_text != null) {
                        year_text.setText(trackInfoYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (year_text != null) year_text.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast_text != null) {
                        shoutcast_text.setText(trackInfoShoutcast);
                        shoutcast_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast_text != null) shoutcast_text.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (description_text != null) {
                        description_text.setText(trackInfoDescription);
                        description_text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted because the scroll view has not been laid out yet when the
                            // dialog is prepared, so scrolling straight away would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (description_text != null) description_text.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            // Preparing dialog 3 is what starts the info fetch: live streams use
            // PlaylistMetadataTask, asset items use AssetInfoTask, and everything else uses
            // CacheMetadataTask. Each result arrives through a listener that closes dialog 3 and
            // opens dialog 2.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose last fetch failed is not fetched again; the dialog opens at
                    // once with empty metadata.
                    if (hasNewBadHtml(item.uri)) {
                        pendingItem = item;
                        PlaylistMetadataTask task = new PlaylistMetadataTask(new MetadataListener(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showShoutcastInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoCallback callback = new TrackInfoListener(this, item);

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    pendingTask = task;
                    try {
                        String uri = item.uri;
                        // The playlist may still be loading after a recreation.
                        String folder = playlist != null ? playlist.folder : null;

                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens the uri as it is.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // When the asset cannot be opened, the dialog still opens with the
                            // item's own title and description.
                            handler.post(new TrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                CacheMetadataTask task = new CacheMetadataTask(callback);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // Without a pending item there is nothing to fetch; the removal is posted so it runs
            // after the current showDialog call has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestSettingsPermission. With access now granted and a
        // stored request, the flow continues to the storage-permission step; without access, the
        // stored request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having phone service, so the ringtone option stays
        // available in that case.
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setItemAsSound(int position, int ringtoneType) {
        // Order of checks: external storage mounted, a playlist, a valid row, not a live stream,
        // and for a ringtone a phone radio. Each failure shows its own toast. On success
        // SetRingtoneService gets the item, the playlist folder and the sound type, and its result
        // comes back as a broadcast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String formatMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, formatMessage, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev14664.app721056.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlerel.dev14664.app721056.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev14664.app721056.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String formatMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, formatMessage, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String buildShareText(AudioItem audioItem) {
        // The title gets album, year and composer in parentheses, joined by ", " and skipping
        // empty parts. Example: title "Song", album "A", no year, composer "C" gives "Song (A,
        // C)". Remote items get a space and the URI appended. Without a title the URI is used, and
        // the result is wrapped in the listening_to format.
        String shareText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String year = audioItem.year;
                String composer = audioItem.composer;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;
                if (hasAlbum || hasYear || hasComposer) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                            if (hasComposer) {
                                title += ", " + composer;
                            }
                        } else {
                            if (hasComposer) {
                                title += ", " + composer;
                            }
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                            if (hasComposer) {
                                title += ", " + composer;
                            }
                        } else {
                            if (hasComposer) {
                                title += composer;
                            }
                        }
                    }
                    title += ")";
                }

                shareText = title;
                if (audioItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else {
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }

        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // Plays from the current index, clamped so -1 becomes 0. Unlike playTrack, the
                // continue-from-position flag is left unchanged here.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.ixlerel.dev14664.app721056.extra.TRACK_INDEX", playlist != null ? Math.max(0, playlist.getCurrentIndex()) : 0);
                    intent.putExtra("com.ixlerel.dev14664.app721056.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }

            if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;
            }

            if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return;
            }

            if (viewId == R.id.prev) {
                // While the service plays this playlist the button is forwarded as an action;
                // otherwise only the local cursor moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.ChangeReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }

            if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
                // with a toast for each step.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                switch (currentRepeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Before onCreateOptionsMenu has run there is no item to animate, so the request is
        // remembered in startProgressWhenReady and carried out there.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    private void attachPlaylistToService(Playlist newPlaylist) {
        // Hands a newly arrived playlist to the service while keeping its place. If the service
        // holds a different playlist, it returns without touching the service. Example: the
        // service is on row 3, but in the new copy that item moved to row 4; indexOf finds 4 and
        // it becomes the current index. When no match is found, the index stays as it was.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.ensureInitialized();

                // At both call sites playlist already refers to newPlaylist, so this compares the
                // service's playlist with the new one and skips the index search when they are
                // equal.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();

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

                // The playback state is copied so the new object reports the same playing, paused
                // or stopped state as the service.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Background pass over the playlist that brings each tracked row's cache record in line with
     * the files on disk and with the player. owner must be set before execute. The loop stops
     * early once the task is cancelled, and onPostExecute redraws the rows when any record
     * changed.
     */
    final class MetadataLoadTask extends AsyncTask {
        Audioplayer_1588591526_ee248106a9 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheOn = NetworkState.isCachingEnabled();
                boolean autoResume = NetworkState.isAutoDownloadEnabled();
                String filename;
                CacheItem cacheItem;

                if ((owner.audioService != null)) {
                    // True when the service holds this playlist. Otherwise currentItem is
                    // AudioItem.none(), so no row matches as playing.
                    boolean playlistChanged = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = playlistChanged ? owner.audioService.getCurrentItem() : AudioItem.none();
                    boolean isPlaying = false;

                    for (int j = 0, k = owner.playlist.size(); j < k && !isCancelled(); j++) {
                        AudioItem item = owner.playlist.getItem(j);
                        if (item != null) {
                            filename = item.uri;
                            isPlaying = item.matches(currentItem);

                            if (owner.audioCacheService.isTrackedUrl(filename)) {
                                boolean needUpdate = false;
                                cacheItem = owner.audioCacheService.getCacheFile(filename);

                                if (cacheItem.cached) {
                                    String localFilename = cacheItem.localFilename;
                                    // exists is false whenever caching is disabled, so a cached
                                    // record is cleared while caching is off even if its file is
                                    // still there.
                                    boolean exists = cacheOn &&
                                            (owner.audioCacheService != null &&
                                                    localFilename != null && localFilename.length() > 0)
                                            ? new File(owner.audioCacheService.getLocalPath(localFilename)).exists()
                                            : false;
                                    if (!exists) {
                                        owner.audioCacheService.setIsCached(filename, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A DOWNLOADED record whose file exists is marked cached; one
                                    // whose file is gone is reset to NONE. The row is redrawn
                                    // either way.
                                    boolean exists = cacheOn &&
                                            (owner.audioCacheService != null &&
                                                    cacheItem.localFilename != null && cacheItem.localFilename.length() > 0)
                                            ? new File(owner.audioCacheService.getLocalPath(cacheItem.localFilename)).exists()
                                            : false;
                                    if (!exists) {
                                        owner.audioCacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
                                    } else {
                                        owner.audioCacheService.setIsCached(filename, true);
                                    }
                                    needUpdate = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued downloads are restarted only with auto-download enabled,
                                // and never for live streams.
                                if (autoResume && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING record on any row that is not the
                                    // service's current item becomes STOPPED.
                                    if (!playlistChanged || !isPlaying) {
                                        CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.STOPPED;
                                        owner.audioCacheService.setStatus(filename, newStatus);
                                        needUpdate = true;
                                    }
                                }

                                if (needUpdate) {
                                    changed = true;
                                }
                            }

                            // The current row's status is set from the live player on every pass,
                            // STREAMING or PLAYING while playing and PAUSED while paused, and
                            // counts as a change each time.
                            if (playlistChanged && isPlaying) {
                                boolean playing = owner.audioService.isPlaying();
                                if (playing) {
                                    CacheItem.CacheStatus newStatus = owner.audioService.isStreaming() ?
                                            CacheItem.CacheStatus.STREAMING
                                            : CacheItem.CacheStatus.PLAYING;
                                    owner.audioCacheService.setStatus(filename, newStatus);
                                    changed = true;
                                } else {
                                    boolean paused = owner.audioService.isPaused();
                                    if (paused) {
                                        CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.PAUSED;
                                        owner.audioCacheService.setStatus(filename, newStatus);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the file existence checks run; queued
                    // downloads and play statuses are left alone.
                    for (int j = 0, k = owner.playlist.size(); j < k && !isCancelled(); j++) {
                        AudioItem item = owner.playlist.getItem(j);
                        if (item != null) {
                            filename = item.uri;
                            if (owner.audioCacheService.isTrackedUrl(filename)) {
                                boolean needUpdate = false;
                                cacheItem = owner.audioCacheService.getCacheFile(filename);
                                if (cacheItem.cached) {
                                    String localFilename = cacheItem.localFilename;
                                    boolean exists = cacheOn &&
                                            (owner.audioCacheService != null &&
                                                    localFilename != null && localFilename.length() > 0)
                                            ? new File(owner.audioCacheService.getLocalPath(localFilename)).exists()
                                            : false;
                                    if (!exists) {
                                        owner.audioCacheService.setIsCached(filename, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean exists = cacheOn &&
                                            (owner.audioCacheService != null &&
                                                    cacheItem.localFilename != null && cacheItem.localFilename.length() > 0)
                                            ? new File(owner.audioCacheService.getLocalPath(cacheItem.localFilename)).exists()
                                            : false;
                                    if (!exists) {
                                        owner.audioCacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
                                    } else {
                                        owner.audioCacheService.setIsCached(filename, true);
                                    }
                                    needUpdate = true;
                                }

                                if (needUpdate) {
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean comes from doInBackground; a cancelled task does not touch the list.
            boolean needNotify = (Boolean) result;
            if (!isCancelled()) {
                if (needNotify) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Only the most recent task is kept; onStop cancels it.
     */
    private MetadataLoadTask metadataTask;

    // Reconciles the rows' cache records with the files and the player, once the cache service is
    // connected and again for each playlist that arrives.
    private void startMetadataTask() {
        if (audioCacheService != null) {
            // Starting a new task does not cancel one already running. The call does nothing until
            // the cache service is bound, and cacheConnection calls it again on connect.
            metadataTask = new MetadataLoadTask();
            metadataTask.owner = Audioplayer_1588591526_ee248106a9.this;
            metadataTask.execute();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev14664.app721056.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev14664.app721056.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // still has the old one. Only then is the loaded playlist forced onto the service
                // below.
                boolean attached = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist result = Audioplayer_1588591526_ee248106a9_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;
                    // The loaded playlist carries its own modes; the stored preferences override
                    // them so the UI and the player keep the user's choice.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    attachPlaylistToService(playlist);
                    startMetadataTask();

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back through the manager right after it is
                    // taken over.
                    savePlaylist();

                    if (attached) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            // A paused service starts the blinking of the current time, the same
                            // as playerConnection does on connect.
                            if (titleBlinkTimer != null) {
                                titleBlinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources;
                // PLAYLIST_EXPANDED follows.
                expandPlaylist();
            } else if ("com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as PLAYLIST_LOADED, without the save, since expandPlaylist already
                // asked the manager to save after expanding; the spinner is stopped even when no
                // playlist was delivered.
                boolean attached = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist result = Audioplayer_1588591526_ee248106a9_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    attachPlaylistToService(playlist);
                    startMetadataTask();

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (attached) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is sent as an enum name; valueOf throws on a name that is not a
                // PlaylistStatus constant. Only ERROR_EXPANDING changes the UI, by stopping the
                // spinner.
                String value = intent.getStringExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:

                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a different playlist are ignored, so another screen's playback does
            // not drive these controls.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.ixlerel.dev14664.app721056.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev14664.app721056.extra.PLAYER_TYPE", 0);

                // Preparing resets the seek bar and time and shows the new title. Playing does a
                // full refresh. Paused starts blinking the current time. Stopped zeroes the
                // controls and blanks any title other than "no track".
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinkTimer != null) {
                            titleBlinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change so the playing row's marker
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev14664.app721056.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position from the extra becomes the seek bar progress and is formatted
                    // by TimeFormatter for the current-time label.
                    int seekPos = intent.getIntExtra("com.ixlerel.dev14664.app721056.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.ixlerel.dev14664.app721056.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the "no track" string. While the service is stopped and the
                // title already shows something other than "no track", the new text is replaced by
                // an empty title.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(Audioplayer_1588591526_ee248106a9.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.ixlerel.dev14664.app721056.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev14664.app721056.extra.ERROR_MESSAGE");

                if (message != null) setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any LOADED broadcast from the cache reruns the reconciliation, so rows reflect the
            // cache's current records.
            startMetadataTask();
        }
    }

    private void loadPlaylist(long duration) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand from resources instead.
        String filename = "Audioplayer_1588591526_ee248106a9_playlist.json";
        Intent serviceIntent = new Intent("com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.action.LOAD", null, this, Audioplayer_1588591526_ee248106a9_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME", filename);
        serviceIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
        startService(serviceIntent);
    }

    private void savePlaylist() {
        String filename = "Audioplayer_1588591526_ee248106a9_playlist.json";
        Intent serviceIntent = new Intent("com.ixlerel.dev14664.app721056.Audioplayer_1588591526_ee248106a9.PlaylistManager.action.SAVE", null, this, Audioplayer_1588591526_ee248106a9_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlerel.dev14664.app721056.PlaylistManager.extra.FILENAME", filename);

        // The playlist is handed over through the manager's static current-playlist slot, because
        // the intent carries only the file name; it must be set before the service is started.
        Audioplayer_1588591526_ee248106a9_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With the service on this playlist, the seek bar is enabled and set from the
            // service's position and duration, where -1 shows "0:00". While playing,
            // progressUpdater is scheduled after 1000 ms. Otherwise every control is reset to the
            // "no track" state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the current one only when the view was not yet
                    // found, nothing was set, or it still reads "no track", so titles such as
                    // error messages are kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags update the time label at once, but seek the service only while it
                // plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekPos, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(seekPos);
                            }
                            setCurrentTimeText(TimeFormatter.format(seekPos));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Forced to not playing unless the service is on this playlist. Exactly one of play and
        // pause is visible at a time.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!playing) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!playing) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            // SHUFFLE keeps the current drawable and uses primaryColor; SEQUENTIAL and any other
            // value restore the shuffle icon in secondaryColor.
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:

                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS use primaryColor
            // and OFF uses secondaryColor. In ALL_TRACKS the later SRC_IN filter is the one that
            // stays in effect.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:

                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(DisplayUtils.getAttributeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // A single Toast is reused, so quick repeated toggles replace the text instead of queueing
        // several toasts.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Starting tint for the controls until applyToolbarColors sets them from the theme or from the
     * supplied color.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the binder's serviceRef. It selects the shared cache
            // file, requests a merge of this screen's own cache file, then reconciles the rows.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestMerge("Audioplayer_1588591526_ee248106a9_cache.dat");

            startMetadataTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag so the next onStart binds again; audioCacheService itself is
            // cleared in onStop.
            cacheBound = false;
            pendingPlaylistLoad = null;
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Refreshes the controls as soon as the player is reached, then settles which playlist
            // object both sides use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (titleBlinkTimer != null) {
                        titleBlinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // When the service already holds this playlist, its object is adopted, so the
                    // screen and the player share one cursor and state. When the service has none,
                    // or an empty one, it is given ours. A non-empty playlist of another source is
                    // left in the service.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;

                        audioService.startPosition = 0;
                        audioService.setContinueFromPosition(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinueFromPosition(false);
                }

                // Auto-play from the launching intent, or a pending start, is carried out here
                // when the service connects after the playlist was ready.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPending = false;
                } else if (startPending) {
                    playTrack(0);
                    startPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private DelayedRunnable titleBlinkTimer = new DelayedRunnable(new Runnable() {
        // Each run flips the current-time view between visible and invisible; stopTitleBlink stops
        // it and leaves the view visible.
        @Override
        public void run() {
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

    private boolean titleBlinkOn = false;

    /**
     * Content of dialog 2, filled by the info listeners and showShoutcastInfo, and saved and
     * restored through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private boolean retainingConfig;
    protected LinearLayoutManager layoutManager;

    /**
     * URI of the last stream whose metadata fetch failed with one of the codes MetadataListener
     * records; hasNewBadHtml compares against it, and it is kept across recreation through the
     * bundle.
     */
    volatile String lastBadHtml;

    private int autoPlayTrack = -1;
    int appNameIndex = -1;

    private View trackInfoView;
    private Playlist playlist;
    private boolean playlistExpandable;
    private boolean startPending;

    /**
     * Sound type (1 to 3) and row of a set-as-sound request waiting on permissions; -1 means none
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private CacheCallbacks pendingPlaylistLoad;
    private Toast toast = null;
    /**
     * serviceBound is set in onServiceConnected; bindingInProgress covers the time between
     * bindService and that call. Both are cleared in onStop.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    boolean showingTrackInfo;
    /**
     * The item and task of the running track-info fetch; both are cleared when a result, error or
     * cancel arrives.
     */
    AudioItem pendingItem;
    MetadataFetchTask pendingTask;
    private int toolbarBackgroundColor;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private LocalBroadcastManager broadcastManager;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * consumes it.
     */
    private boolean startProgressWhenReady;

    /**
     * Switches for the context menu entries and for the share action on the toolbar; they are
     * checked again when an item is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOnToolbar = true;

    private static boolean enabled = true;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private static AndromoActivity.ParentActivityHelper sharedHelper = new AndromoActivity.ParentActivityHelper();

    /**
     * Created with the activity on the main thread, so runnables posted from the info callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;

    private int lastRotation = -1;

    private void setTotalTimeText(String title) {
        // Lazy lookup; onStop clears trackTitleView and seekBar, but this view and currentTimeView
        // stay cached.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(title);
        }
    }

    private void setCurrentTimeText(String title) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so the title survives a recreation
        // and updatePlaybackUi can check it.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopTitleBlink() {
        // Leaves the current time visible whatever phase the blinking stopped in.
        if (titleBlinkTimer != null && currentTimeView != null) {
            titleBlinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service once per second while it plays and stops rescheduling itself once
            // it is paused or stopped. A position of -1 sets progress -1 and shows "0:00".
            if (audioService == null) return;
            if (seekBar != null) {
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    static final class MetadataListener implements PlaylistMetadataTask.TaskListener {
        /**
         * Result callback of the stream metadata task for one item.
         */
        private final Audioplayer_1588591526_ee248106a9 owner;
        private final AudioItem item;

        MetadataListener(Audioplayer_1588591526_ee248106a9 instance, AudioItem item) {
            owner = instance;
            this.item = item;
        }

        @Override
        public final void onInfo(ShoutcastInfo info) {
            // showShoutcastInfo posts its dialog work through the handler.
            owner.showShoutcastInfo(item, info);
        }

        @Override
        public final void onError(String streamUri, int code) {
            // Only these two codes keep the stream in the owner's lastBadHtml. Any other code is
            // ignored.
            if (code == PlaylistMetadataTask.ERROR_NOT_STATUS_PAGE || code == PlaylistMetadataTask.ERROR_UNREACHABLE) {
                owner.lastBadHtml = streamUri;
            }
            // The progress dialog closes with the error toast.
            owner.stopTrackInfoTimeout();
            owner.handler.post(new TrackInfoErrorRunnable(owner));
        }
    }

    static final class TrackInfoListener implements TrackInfoCallback {
        /**
         * Result callback of the asset and cache info tasks; it closes the progress dialog and
         * opens the info dialog for its item.
         */
        private final Audioplayer_1588591526_ee248106a9 owner;
        private final AudioItem item;

        TrackInfoListener(Audioplayer_1588591526_ee248106a9 instance, AudioItem item) {
            owner = instance;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            owner.stopTrackInfoTimeout();
            owner.trackInfoTitle = item.title;
            // A null result still opens the dialog. Artist, album and year are blanked so that values
            // from an earlier track are not shown.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // All fields are set before updateTrackDialog and showDialog(2), so the dialog shows this
            // item.
            owner.updateTrackDialog();
            owner.showingTrackInfo = true;
            owner.refreshControls();
            owner.showDialog(2);
        }
    }

    /**
     * Fills the same dialog as TrackInfoListener, with artist, album and year empty, using only the
     * item's own title and description.
     */
    static final class TrackInfoRunnable implements Runnable {
        private final Audioplayer_1588591526_ee248106a9 owner;
        private final AudioItem item;

        TrackInfoRunnable(Audioplayer_1588591526_ee248106a9 instance, AudioItem item) {
            owner = instance;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.stopTrackInfoTimeout();
            owner.refreshControls();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackDialog();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Posted through the handler by MetadataListener.onError.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        private final Audioplayer_1588591526_ee248106a9 owner;

        TrackInfoErrorRunnable(Audioplayer_1588591526_ee248106a9 instance) {
            owner = instance;
        }

        @Override
        public final void run() {
            // Only closes dialog 3 and shows a long toast. The track fields and dialog 2 are left
            // untouched.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
