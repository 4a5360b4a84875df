/*
 * Shows a playlist of tracks in a RecyclerView and controls playback through a bound AudioService,
 * downloads through a bound AudioCacheService, and playlist loading, expanding and saving through
 * Audio612468_PlaylistManager. onCreate either builds a static playlist from resource arrays or
 * asks the manager to load or expand one. The manager's local broadcasts then put the result into
 * the playlist field, syncWithAudioService reconciles it with whatever the service is playing, and
 * refreshAdapter pushes it to the list. onStart binds both services and registers the receivers,
 * and onStop undoes each of these. Service broadcasts and a one-second seek-bar updater keep the
 * title, times and play or pause buttons current. Context-menu choices lead to ringtone setting
 * behind two permission flows, track-info dialogs filled by background metadata tasks, share
 * intents, and cache operations, while shuffle and repeat modes are stored in shared preferences
 * and copied into both playlists.
 */
package com.obmemex.djrasasayangemp3;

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
 * The activity is its own track-click listener, track context-menu listener and button click
 * listener; refreshAdapter passes this instance to AudioListAdapter for the first two, and
 * onCreate sets it on each control button for the third.
 */
public class Audio612468 extends AndromoActivity
        implements AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackContextMenuListener,
        View.OnClickListener {

    static private boolean enabledByDefault = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * about the "material" parent.
     */
    static private AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Set only when onToolbarSwatchReady receives a vibrant color other than -1; otherwise the
     * controls keep their layout background.
     */
    private int controlsBackgroundColor;
    @Override// AndromoActivity
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }
    @Override// AndromoActivity
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override// AndromoActivity
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override// AndromoActivity
    protected String getActivityTitleForAnalytics() {
        // Uses the same string resource that onCreate passes to setToolbarTitle, so the analytics
        // title and the toolbar title match.
        return getString(R.string.Audio612468_activity_title);
    }
    @Override// AndromoActivity
    protected boolean isDetailActivity() {
        return false;
    }
    @Override// AndromoActivity
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override// AndromoActivity
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override// AndromoActivity
    protected void setContentView() {
        // The audio_main layout must hold the recycler, the music_controls stub and
        // contentAdLayout, since onCreate looks each of them up right after this.
        setContentView(R.layout.audio_main);
    }

    // Service-related instance variables.

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Null until onServiceConnected sets it and again after onDestroy; each use in this class
     * checks for null first, because binding completes only after onStart returns.
     */
    private AudioService audioService;
    /**
     * Bound in onStart and in playTrackAt when not yet bound, and unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Later steps check audioService for null rather than assuming serviceReference resolved.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and buttons now that the service state can be
            // read.
            updatePlaybackUi();
            // If we're paused, start the blinker.
            if (audioService != null
                    && isPlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused)
            {
                if (blinker != null) blinker.start();
            }
            // Reconciles the two playlists: when the service holds a non-empty one that isSameAs
            // ours, the activity adopts the service's instance so its current index and shuffle
            // order show; when the service's list is null or empty, ours is handed over; a
            // non-empty but different one is left alone on both sides.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // Use the service's playlist.
                        playlist = audioServicePlaylist;
                        // Both hand-over branches clear the service's resume position and turn off
                        // auto-resume before any playTrackAt call below.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        // Update the adapter
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    // Hand our playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // autoPlayTrackIndex comes from the launching intent's "AutoPlayTrack" extra; it
                // is reset to -1 after use, so a later reconnection does not start the same track
                // again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingPlaylistSync = false;
                }
                else if (pendingPlaylistSync) {
                    // Play track 0.
                    playTrackAt(0);
                    pendingPlaylistSync = false;
                }
            }
            // The icons are drawn from the saved preferences through getShuffleMode and
            // getRepeatMode, not from the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService still points at the old service object
            // until onDestroy nulls it.
            serviceBound = false;
        }
    };
    /**
     * Bound in onStart whenever cacheBound is false and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Initialize the cache service
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio612468_cache.dat");
            // A fresh CacheSyncTask runs on every connection; the thread-pool executor lets it run
            // beside other AsyncTasks instead of waiting behind them on the serial executor, and
            // onStop cancels it.
            cacheTask = new CacheSyncTask();
            // The activity field has to be set before execution, because doInBackground
            // dereferences it without a null check.
            cacheTask.activity = Audio612468.this;
            cacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheListener is dropped with the binding; cacheService keeps its last reference.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * The refresh item exists only after onCreateOptionsMenu has run; until then the request is
     * remembered in startProgressWhenReady, and onCreateOptionsMenu expands the item once it finds
     * it.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    /**
     * The flag is cleared even when the item is missing, so a menu created later does not start
     * the spinner.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSyncTask cacheTask;
    /**
     * Stores, in this activity's private preferences, the first fully visible row and, when a
     * playlist exists, the player state name and the current track index; refreshAdapter reads
     * "listIndex" back to restore the scroll. Runs on every onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, such as an empty list or a
            // row taller than the screen, and is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }
    private View trackInfoView;
    /**
     * Kept so onPrepareDialog can scroll the description back to where it was; it is saved only
     * while the track-info dialog is showing.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the track-info dialog text between the metadata fetch and
     * onPrepareDialog, and travel through the saved-instance bundle so a recreated activity can
     * show the same dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Non-null while a metadata fetch is pending; it is saved as a Parcelable, so a recreated
     * activity treats that case as one to restore.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask<?, ?> metadataTask;
    /**
     * The uri of the last live stream whose fetch returned nothing, so hasNewTrackHtml can skip
     * fetching it again; volatile makes each write visible to whichever thread reads it next.
     */
    volatile String lastBadTrackHtml;

    /**
     * True when the track types and files call for the manager to expand the playlist; it decides
     * whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    private boolean pendingPlaylistSync;

    private boolean retainingInstance;
    /**
     * -1 until onCreate reads it from ShareTextHelper; it picks the fallback share text when no
     * track text is available.
     */
    int stationId = -1;
    /**
     * Held only while refreshPending is true, so expandRefreshAction and collapseRefreshAction can
     * show or hide the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the track-info dialog is meant to be on screen; saved in the bundle and cleared
     * by the dialog's OK button and cancel listener.
     */
    boolean showingTrackInfo;

    // Receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Receives the audio service's local broadcasts. Every broadcast is ignored unless the service
     * is playing a playlist that isSameAs this activity's, so playback started from another list
     * does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("com.obmemex.djrasasayangemp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obmemex.djrasasayangemp3.extra.STATE");
                intent.getIntExtra("com.obmemex.djrasasayangemp3.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a State constant
                // and NullPointerException when the extra is missing.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        // The title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // While preparing, the pause button shows, so a tap during preparation
                        // sends pause rather than play.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi re-reads duration and position and, because the service
                        // is playing, schedules seekBarUpdater again.
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        // While paused, the blinker toggles the current-time view on and off until
                        // stopBlinking runs on the next state change.
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }
                // Each state change redraws every row so the adapter can mark the current track
                // and its state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.obmemex.djrasasayangemp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as getDuration, which updatePlaybackUi sets
                    // as the bar's maximum.
                    int position = intent.getIntExtra("com.obmemex.djrasasayangemp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.obmemex.djrasasayangemp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.obmemex.djrasasayangemp3.extra.NOW_PLAYING_TEXT");
                // Example: a non-empty text arriving while the service is Stopped and the title is
                // not no_track becomes an empty title; an empty or missing text becomes the
                // no_track string.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // Keep the title cleared while the service is stopped.
                    if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.obmemex.djrasasayangemp3.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.obmemex.djrasasayangemp3.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.obmemex.djrasasayangemp3.extra.ERROR_MESSAGE");
                if (text != null) {
                    // An error message from the service replaces the track title and stays there
                    // until the next title change.
                    setTrackTitle(text);
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obmemex.djrasasayangemp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.obmemex.djrasasayangemp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests this activity sends to
     * Audio612468_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.djrasasayangemp3.Audio612468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if we should resume playback.
                boolean mustResumePlayback =
                        (audioService != null
                                && (
                                (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSameAs(playlist))));
                // Copy the repeat modes before we update.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over its result through a static getter rather than through
                // the broadcast's extras.
                Playlist newPlaylist = Audio612468_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Update the repeat/shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first lets the new list pick up the service's current track and
                    // player state before the adapter draws it.
                    syncWithAudioService(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list goes back to the manager to be saved, now carrying the
                    // current repeat and shuffle modes.
                    savePlaylist();

                    // Resume playback.
                    if (mustResumePlayback) {
                        // mustResumePlayback can be true only with a non-null audioService, so no
                        // further null check is needed here.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();
                    // If we're paused, start the blinker.
                    if (audioService != null
                            && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused)
                    {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.example.djrasasayangemp3.Audio612468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist automatically.
                expandPlaylist();
            }
            else if ("com.example.djrasasayangemp3.Audio612468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See if we should resume playback.
                boolean mustResumePlayback =
                        (audioService != null
                                && (
                                (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSameAs(playlist))));
                // Copy the repeat modes before we update.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio612468_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Update the repeat/shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithAudioService(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Resume playback.
                    if (mustResumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the refresh spinner always
                // stops after an expansion reply.
                collapseRefreshAction();
            }
            else if ("com.example.djrasasayangemp3.Audio612468.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.example.djrasasayangemp3.Audio612468.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf; only an expansion error needs a
                // response, which is stopping the refresh spinner.
                String text = intent.getStringExtra("com.example.djrasasayangemp3.PlaylistManager.extra.STATUS");
                if (text != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Merges the new playlist with the one the audio service is playing and hands it to the service.
    private void syncWithAudioService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // When the service holds no playlist, the new list is handed over without any index
            // matching.
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // prepareComparison() runs before any comparison below, on every sync where the service
                // already has a playlist.
                Playlist.prepareComparison();
                // isSameInstance compares against the playlist field; every caller assigns
                // newPlaylist to that field first, so a service already holding this exact object
                // skips the index matching and only copies its state.
                if (!audioServicePlaylist.isSameInstance(playlist)) {
                    // A service playing different content keeps its own list; the new list is not
                    // handed over at all.
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // When the service's index is -1 or no longer points at the item the service
                    // is playing, the position is found again in the new list, first by item and
                    // then by uri. Example: the service plays its index 3, but the new list has a
                    // track inserted before it, so indexOf returns 4.
                    if (trackIndex == -1
                            || !AudioItem.areSame(
                            audioServicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        // Track # doesn't match, let's get the index based on URI.
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 is never applied, so the new list then keeps whatever current
                    // index it already had.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the player state lets savePlaybackState and the list rows show the same
                // state as the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }
    private static String getEventKey() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override// AppCompatActivity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers, which the activity lifecycle
        // guarantees.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio612468_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID the inflated root keeps the id from its own layout rather than taking one
            // from the stub, so onToolbarSwatchReady can find it by the music_controls id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseVisibility swaps them; the
        // other buttons need only a click listener.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the playlist view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so audio_main must contain the recycler view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate fills this in; -1 marks it as not yet read.
        if (stationId == -1) {
            stationId = ShareTextHelper.getTextResource(this);
        }

        // Becomes true when the track-info dialog was showing or a metadata fetch was pending,
        // which changes the cache age passed to loadPlaylist below.
        boolean mustRestoreValues = false;
        if (savedInstanceState != null) {
            // restore variables
            mustRestoreValues = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = mustRestoreValues;
            // The bundle keys here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                mustRestoreValues = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle assigns statusText again and puts the restored text back into the
            // title view.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated activity has already used the requested track.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistSync = false;
        // When the manager is not already loading or expanding this playlist, the list is either
        // requested or built now; otherwise the activity waits for the broadcast from the work
        // already under way.
        if (!Audio612468_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio612468_track_types,
                    R.array.Audio612468_track_files);
            if (playlistExpandable) {
                // An expandable list shows the refresh menu item.
                refreshPending = true;
                // First time through, let's save and load.
                long expirationMilliseconds = 0L;
                if (!showingTrackInfo && !mustRestoreValues) {
                    // Wait at least 24 hours
                    expirationMilliseconds = 1000L * 60L * 60L * 24L;
                }
                loadPlaylist(expirationMilliseconds);
            }
            else {
                // The playlist is static, so expand it now and don't save.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(
                                this);
                // The same name expandPlaylist gives its playlist.
                expander.name = "Audio612468/playlist_1055232_823661_612468";
                expander =
                        expander
                                .addTracks(
                                        this,
                                        R.array.Audio612468_track_files,
                                        R.array.Audio612468_track_titles,
                                        R.array.Audio612468_track_descriptions,
                                        R.array.Audio612468_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode =
                        getShuffleMode();
                expander.repeatMode =
                        getRepeatMode();

                expander.activityClassName = this.getClass().getName();
                playlist = expander.build();
                // audioService is normally still null here, because binding starts in onStart, so
                // refreshAdapter's auto-play branch waits for onServiceConnected.
                refreshAdapter();
            }
        }
        else {
            // A recreated activity already restored playlistExpandable and refreshPending from the
            // bundle, so only a fresh one works them out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio612468_track_types,
                        R.array.Audio612468_track_files);
                refreshPending = playlistExpandable;
            }
            // Only an expansion shows the spinner; a load in progress does not.
            if (Audio612468_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad loads into the same layout again later.
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // displayRotation holds -1 until this reads the rotation.
            displayRotation = display.getRotation();
        }
        // -1 means no accent color is known yet, so applyThemeColors reads the primary color from
        // the toolbar theme.
        applyThemeColors(-1);
    }
    @Override// AndromoActivity
    protected void onToolbarSwatchReady(int vibrantColor, int accentColor) {
        // -1 means the swatch gave no vibrant color, so the controls keep their background.
        if (vibrantColor != -1) {
            controlsBackgroundColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    private boolean refreshPending;
    private boolean startProgressWhenReady;


    /**
     * Works out primaryColor for the active controls and secondaryColor for the inactive shuffle
     * and repeat icons, then tints every control. With accentColor -1 and no toolbar theme,
     * primaryColor keeps its previous value, starting with the field's initial one.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
                // Get the colors from the toolbar theme.
                int toolbarTheme = ThemeUtils.getThemeResId(
                        this,
                        R.attr.toolbar_theme);
                if (toolbarTheme != 0) {
                    primaryColor = ThemeUtils.getPrimaryTextColor(
                            ThemeUtils.createThemedContext(
                                    this, toolbarTheme));
                }
        }
        else {
            primaryColor = accentColor;
        }
        // secondaryColor equals primaryColor unless a toolbar theme exists to derive an inactive
        // shade from.
        secondaryColor = primaryColor;

        // Get the colors from the toolbar theme.
        int toolbarTheme = ThemeUtils.getThemeResId(
                this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The inactive shade is derived from the primary color inside a context themed with
            // the toolbar theme.
            secondaryColor = ThemeUtils.getInactiveControlColor(
                    ThemeUtils.createThemedContext(
                            this, toolbarTheme),
                    primaryColor);
        }

        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch to primaryColor when a mode is on.
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }
    @Override// AndromoActivity
    protected void onStart() {
        super.onStart();
        // playerMode is read again on each start, so a changed preference takes effect when the
        // activity returns.
        playerMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bindService while the first connection is still pending.
        if (!serviceBound && !serviceBinding) {
            // Start the audio service
            serviceBinding = true;
            // bindService hands this intent to the service's onBind, not to onStartCommand, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent(
                    "com.obmemex.djrasasayangemp3.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                    "com.obmemex.djrasasayangemp3.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound becomes true only in onServiceConnected, so a cache binding still pending
        // when onStart runs again is requested a second time.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start; onStop unregisters it and nulls the field,
        // so the next onStart registers a new one.
        if (audioReceiver == null) {
            // Set up the broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.obmemex.djrasasayangemp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obmemex.djrasasayangemp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obmemex.djrasasayangemp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obmemex.djrasasayangemp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obmemex.djrasasayangemp3.broadcast.ERROR");
            // A broadcast matches only if every category it carries is in the filter; broadcasts
            // with no category match as well.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Set up the broadcast receiver
            IntentFilter intentFilter =
                    new IntentFilter("com.obmemex.djrasasayangemp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obmemex.djrasasayangemp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            // Set up the broadcast playlistReceiver
            IntentFilter intentFilter =
                    new IntentFilter("com.example.djrasasayangemp3.Audio612468.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.djrasasayangemp3.Audio612468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.djrasasayangemp3.Audio612468.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.djrasasayangemp3.Audio612468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.djrasasayangemp3.Audio612468.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Called before the service connects, this usually shows the no-track state until
        // onServiceConnected refreshes it.
        updatePlaybackUi();
    }
    @Override// AndromoActivity
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
        // expansion, a SAVED one a load with a 24-hour maximum age, and any other status nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio612468_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Refresh now.
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Load now, but only if it's older than 24 hours.
                long expirationMilliseconds = 1000L * 60L * 60L * 24L;
                loadPlaylist(expirationMilliseconds);
            }
        }
    }
    @Override// AndromoActivity
    protected void onResume() {
        super.onResume();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override// AndromoActivity
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the scroll position survives even when the activity is then
        // destroyed.
        savePlaybackState();
        retainingInstance = false;
    }
    @Override// AndromoActivity
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }
    @Override// AppCompatActivity
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable
                && !Audio612468_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            // cancel(true) interrupts the worker thread, and doInBackground also checks
            // isCancelled on each loop pass, so the walk stops early.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when connected, pending or disconnected. serviceBinding is reset with it so
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling these makes the next setTrackTitle and updatePlaybackUi look the views up again.
        titleView = null;
        seekBar = null;
        collapseRefreshAction();
    }
    @Override// AppCompatActivity
    protected void onDestroy() {
        // A fetch that finished after this point would otherwise call back into a destroyed
        // activity's dialogs.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override// AppCompatActivity
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is set here and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending, so a recreated activity knows to
        // restore the dialog.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadTrackHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing and its scroll view exists;
        // onCreate reads it with a default of 0.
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
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override// AppCompatActivity
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds a named playlist shell with the current modes and hands it to the manager statically,
     * then starts the EXPAND action with the resource array ids and the JSON file name. The
     * manager replies with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Send an intent to download and expand the new playlist.
        Intent intent = new Intent(
                "com.example.djrasasayangemp3.Audio612468.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio612468_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.name = "Audio612468/playlist_1055232_823661_612468";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode =
                getShuffleMode();
        expander.repeatMode =
                getRepeatMode();

        expander.activityClassName = this.getClass().getName();
        // The shell must reach the manager before startService, because the service handles the
        // intent after this method returns.
        Audio612468_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.example.djrasasayangemp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612468_track_files);
        intent.putExtra("com.example.djrasasayangemp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612468_track_titles);
        intent.putExtra("com.example.djrasasayangemp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612468_track_descriptions);
        intent.putExtra(
                "com.example.djrasasayangemp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio612468_track_types);
        intent.putExtra("com.example.djrasasayangemp3.PlaylistManager.extra.FILENAME", "Audio612468_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save again.
        intent.putExtra("com.example.djrasasayangemp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start the progress bar
        expandRefreshAction();
    }

    /**
     * Creates the adapter once, passing this activity as context, click listener and context-menu
     * listener; later calls only swap its playlist. It then restores the saved scroll row and,
     * when both a playlist and the service exist, acts on a pending auto-play request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio612468));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scroll to previous position.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // "listIndex" is written by savePlaybackState, and 0 is used when it was never
                // saved.
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlayingSamePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                // The requested track plays only if the service is stopped, or paused on another
                // playlist. Example: the service is paused on this same list, so auto-play track 2
                // is dropped and the paused track stays.
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !isPlayingSamePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The request is used up whether or not it played.
                autoPlayTrackIndex = -1;
            }
            else if (pendingPlaylistSync) {
                boolean isPlayingSamePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !isPlayingSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                // Nothing to do.
                return;
            }
            // Reached only after one of the two branches above, so the sync flag is cleared once
            // either has been considered.
            pendingPlaylistSync = false;
        }
    }
    @Override// OnTrackClickListener
    public final void onTrackClick(int itemId) {
        // Negative ids such as NO_POSITION (-1) are ignored.
        if (itemId < 0) return;
        playTrackAt(itemId);
        getEventKey();
        getActivityTitleForAnalytics();
    }
    /**
     * Sets the playlist's current index, then plays only when the adapter has an item at that
     * index and the service is known. The index change sticks even when nothing plays, for example
     * while the service is still binding.
     */
    private void playTrackAt(int itemId) {
        // Set the current track
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(itemId);
        }
        if (item != null) {
            if (audioService != null) {
                // The service gets the playlist before the play intent, so the track index in the
                // intent refers to this list; startService delivers the intent to onStartCommand.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.obmemex.djrasasayangemp3.extra.TRACK_INDEX", itemId);
                startService(intent);
                // Clearing titleView makes updatePlaybackUi take the branch that rewrites the
                // title from the service.
                titleView = null;
                // When not bound, the play intent is also used to bind, and onServiceConnected
                // refreshes the controls once it arrives.
                if (!serviceBound) {
                    serviceBinding = true;
                    // Start the service
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    // UI view references
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    // Blinker
    private Blinker blinker =
            new Blinker(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (currentTimeView != null) {
                                if (blinkVisible) {
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                                else {
                                    currentTimeView.setVisibility(View.INVISIBLE);
                                }
                                blinkVisible = !blinkVisible;
                            }
                        }
                    });
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main thread where dialogs can be shown.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * A named file shared by the app, separate from the per-activity file that getPreferences uses
     * for scroll and playback state.
     */
    private SharedPreferences getAudioPrefs() {
        return
                getSharedPreferences(
                        "com.obmemex.djrasasayangemp3.AudioActivity",
                        MODE_PRIVATE);
    }
    /**
     * Applies the mode to the service, the local playlist, the icon and the stored preference, in
     * that order; the toast appears only for a non-empty message, and the menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * Shuffles the local list when turning shuffle on, then sets the mode on the service's list
     * too, refreshes the icon and stores the preference. Turning shuffle off only changes the mode
     * fields.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when there is no local playlist or
                // sharesShuffleOrder does not match it.
                if (playlist == null
                        || !audioServicePlaylist.sharesShuffleOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * A missing key yields the OFF default, so mode is non-null whenever preferences exist; the
     * fallbacks below run only when getAudioPrefs returns null. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
        String modeName =
                prefs.getString(
                        "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name());
        mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                // Can't get it, so default to OFF
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default and the "PLAYLIST_MODE" key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String modeName =
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                // Can't get it, so default to SEQUENTIAL
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Starting values only; applyThemeColors replaces both on the first onCreate.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from a bind request until onStop; it is not cleared when the connection arrives.
     */
    private boolean serviceBinding = false;

    /**
     * Looks the seek bar up again on each call. When the service is absent or playing another
     * list, every control is reset to the no-track state; otherwise it shows the service's title,
     * position and duration, schedules the updater while playing, and installs the seek listener.
     */
    private void updatePlaybackUi() {
        // Set up show/hide playback controls
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stop the blinker if playing
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is rewritten only when the view reference was cleared or the status is
                // empty or no_track, so an error message set earlier stays visible.
                if (titleView == null
                        || statusText == null || statusText.equals(getString(R.string.no_track))){
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition =
                        audioService.getCurrentPosition();
                // -1 means the service cannot report a position, shown as 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime =
                        audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTimeText(TimeFormatter.format(totalTime));
                }
                else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Start the seek bar updater if playing
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // fromUser filters out the programmatic setProgress calls from the
                            // updater and the receiver, which would otherwise seek the player to
                            // where it already is.
                            if (fromUser && audioService != null) {
                                // The time text follows the drag even when the service plays
                                // another list, but only this list is actually seeked.
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // Nothing to do
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Nothing to do
                        }
                    });
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }
    /**
     * Reschedules itself every 1000 ms while the service is playing; it stops once playback pauses
     * or stops, or once audioService or seekBar becomes null.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition =
                        audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    // ProgressBar clamps the -1 to its minimum, so the bar shows the start.
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
        }
    };
    /**
     * The ringtone type (1 to 3) and track index carried through the permission and
     * settings-screen round trips; -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionExtra = -1;
    /**
     * Set on connection and never cleared, so it can outlive the binding.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheListener cacheListener;
    private PlayerType playerMode = PlayerType.STREAM;
    /** Single toast instance. */
    private Toast toast = null;

    private void updatePlayPauseVisibility(boolean playing) {
        // The pause button shows only while playing this activity's playlist; exactly one of play
        // and pause is visible.
        boolean showPause = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageView =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // SEQUENTIAL, and any other value, reloads the shuffle drawable with the inactive
            // tint; SHUFFLE only changes the tint to the primary color. The switch throws
            // NullPointerException on a null mode.
            switch (mode) {
                default:
                case SEQUENTIAL:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF uses the plain repeat drawable with the inactive tint, ONE_TRACK the repeat-one
            // drawable and ALL_TRACKS the plain drawable, both tinted with the primary color.
            switch (mode) {
                default:
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created lazily with empty text, then given the real text each time it is shown.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    private void setTotalTimeText(String value) {
        // The view is cached after the first lookup and is not cleared in onStop.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }
    /**
     * Mirrors the title text so other code can compare it with no_track; saved and restored
     * through the bundle.
     */
    private String statusText;
    private void setTrackTitle(String value) {
        statusText = value;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }
    private void stopBlinking() {
        // Does nothing until setCurrentTimeText has cached the view; forcing it visible keeps it
        // from being left hidden in mid-blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /// Menu

    @Override// AppCompatActivity
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareVisible is never reassigned in this class, so the share item is kept on the toolbar
        // with its icon.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for an expandable playlist; keeping its reference lets a
        // spinner requested earlier start now.
        if (refreshPending) {
            // We save it so we can call expandRefreshAction() later
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    @Override// AppCompatActivity
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked shuffle and repeat items follow the stored
        // modes even after the toolbar buttons changed them.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem item = subMenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * True only when the service exists and plays a list that isSameAs this one; most controls act
     * on the service only in that case.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null
                && (playlist != null && playlist.isSameAs(audioService.getPlaylist())));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean handled = true;
        Intent intent = null;
        switch (itemId) {
            // Stopping goes through startService, so the service handles it in onStartCommand.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                // This item only shows a long toast.
                Toast.makeText(
                            Audio612468.this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG)
                            .show();
                break;
            case R.id.refresh:
                // Saves scroll and state first, then re-expands the playlist and starts the
                // spinner.
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat items are passed to the superclass instead.
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Get the now playing string
                String text = "";
                // The share text is taken, in order of preference, from the service's current
                // track plus its uri when shareable, then from this list's current item, and last
                // from the station text.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null
                            && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    // Get the info for the current track
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ShareTextHelper.getText(this, stationId));
                }
                // A plain-text ACTION_SEND sent directly, without a chooser.
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    @Override// OnTrackContextMenuListener
    public final void onCreateTrackContextMenu(ContextMenu menu, final int itemId) {
        // Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and
        // every item id is the track index, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(itemId)) {
            final AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        6,
                        itemId,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with phone hardware.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(
                        1,
                        itemId,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(
                        2,
                        itemId,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                        3,
                        itemId,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                        4,
                        itemId,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }
    @Override// AppCompatActivity
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // NO_POSITION (-1) marks menu items that carry no track index.
        if (itemId == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        AudioItem audioItem;
        // Group ids come from onCreateTrackContextMenu, and the item id is the track index. Groups 1 to
        // 3 double as the ringtone type code in setSoundWithPermission and as the permission
        // request code.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // From API 23, setting a system sound needs the write-settings grant first;
                    // without it the user is sent to the settings screen and onActivityResult
                    // continues the flow.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    }
                    else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    }
                    else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    }
                    else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                // Shares text for this single row rather than for the playing track.
                if (shareEnabled) {
                    // Generate a Share intent for the text
                    if (playlist != null) {
                        // Get the info for the current track and put it in the intent
                        AudioItem sharedItem = playlist.getItem(itemId);
                        if (sharedItem != null) {
                            String text = getNowPlayingText(sharedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ShareTextHelper.getText(this, stationId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(
                                    Audio612468.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {
                        Toast.makeText(
                                Audio612468.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only marks the item and shows the progress dialog; onPrepareDialog for
            // DIALOG_TRACK_INFO_TASK starts the actual fetch.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        // Show the progress dialog while fetching track info
                        showDialog(DIALOG_TRACK_INFO_TASK);
                    }
                }
                break;
            case 11:
                // Download and play when ready
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    // Only downloadable, non-live items are fetched, and playback starts through
                    // the PendingIntent given to the cache service.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Distinct request codes keep PendingIntents with different extras from
                        // collapsing into one, because extras play no part in PendingIntent
                        // matching.
                        int autoplayCode = RequestCodes.next();
                        Playlist playlistArg = playlist;
                        String autoplayTitle = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.obmemex.djrasasayangemp3.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra(
                                "com.obmemex.djrasasayangemp3.extra.TRACK_INDEX",
                                itemId);
                        playIntent.putExtra(
                                "com.obmemex.djrasasayangemp3.extra.PLAYER_TYPE",
                                0);
                        if (playlistArg != null) {
                            playIntent.putExtra(
                                    "com.obmemex.djrasasayangemp3.extra.PLAYLIST_ID",
                                    playlistArg.id);
                        }
                        playIntent.putExtra(
                                "com.obmemex.djrasasayangemp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio612468_PlaylistManager.getActionPrefix());
                        if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
                            playIntent.putExtra(
                                    "com.obmemex.djrasasayangemp3.extra.TITLE",
                                    autoplayTitle);
                        }

                        // Wrapped as a PendingIntent so the service can ask the manager to reload
                        // the playlist file when it needs it.
                        Intent loadIntent = Audio612468_PlaylistManager.createLoadIntent(this, "Audio612468_playlist.json");
                        playIntent.putExtra(
                                "com.obmemex.djrasasayangemp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));
                        PendingIntent pendingService =
                                PendingIntent.getService(
                                    this,
                                    autoplayCode,
                                    playIntent,
                                    0);
                        if (pendingService != null) {
                            // Uses the bound cache service directly; otherwise it starts the
                            // service with a DOWNLOAD intent that carries the same uri and
                            // autoplay intent.
                            if (cacheService != null) {
                                cacheService.startDownload(
                                        audioItem.uri,
                                        false,
                                        true,
                                        pendingService);
                            }
                            else {
                                // Start the cache service to download and play
                                intent = new Intent(
                                        "com.obmemex.djrasasayangemp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.obmemex.djrasasayangemp3.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.obmemex.djrasasayangemp3.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "com.obmemex.djrasasayangemp3.extra.AUTOPLAY_INTENT",
                                        pendingService);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            // Report to the user this track won't play.
                            Toast.makeText(
                                    Audio612468.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download without autoplay, either through the bound service or with a
                        // DOWNLOAD intent whose AUTOPLAY extra is false.
                        if (cacheService != null) {
                            cacheService.download(
                                    audioItem.uri);
                        }
                        else {
                            intent = new Intent(
                                    "com.obmemex.djrasasayangemp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.obmemex.djrasasayangemp3.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "com.obmemex.djrasasayangemp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Remove from cache
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(
                                audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the chosen track.
                playTrackAt(itemId);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pauses only when the chosen row is the current track of the list the service
                    // is playing.
                    boolean isPlayingPlaylist = (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId));
                    if (isPlayingPlaylist) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    // Same check as the pause case, but sends the stop action.
                    boolean isPlayingPlaylist = (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId));
                    if (isPlayingPlaylist) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Rewind to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // When the row is the playing track, the player seeks to 0 and the cache
                    // progress is reset; otherwise only the cache progress is reset, and that
                    // needs the bound cache service.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // Rows are redrawn only when something was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes through the bound service, or else starts the cache service with
                        // a DELETE intent for the uri.
                        if (cacheService != null) {
                            cacheService.deleteCached(
                                    audioItem.uri);
                        }
                        else {
                            intent = new Intent(
                                    "com.obmemex.djrasasayangemp3.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.obmemex.djrasasayangemp3.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports the item as handled, even when a condition inside it skipped
        // the action.
        return true;
    }

    /**
     * Records the pending type and track, then checks the external-storage permission. The request
     * code equals the type (1 to 3), so onRequestPermissionsResult can map the answer back; with
     * the permission already held, the sound is set at once and the pending values are cleared.
     */
    private void setSoundWithPermission(int ringtoneType, int itemId) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionExtra = itemId;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A rationale dialog comes first when the system says one should be shown; OK
                // requests the permission, and Cancel or dismissing clears the pending values.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio612468.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Clean up
                                        pendingPermissionRequest = -1;
                                        pendingPermissionExtra = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Clean up
                                pendingPermissionRequest = -1;
                                pendingPermissionExtra = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // Have permission
            switch (ringtoneType) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionExtra = -1;
        }
    }
    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(
            String rationale,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted, so nothing is
                // set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clean up
        pendingPermissionRequest = -1;
        pendingPermissionExtra = -1;
    }
    /**
     * Stores the pending type and track, then explains the need and opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettings(final int ringtoneType, final int itemId) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionExtra = itemId;

        // Show a dialog explaining why we need this.
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request access via the Settings screen
                                Intent settingsIntent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" uri must name this app's package, or the settings
                                // screen would show another app's switch.
                                settingsIntent.setData(
                                        Uri.parse("package:com.obmemex.djrasasayangemp3"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clean up
                                pendingPermissionRequest = -1;
                                pendingPermissionExtra = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clean up
                        pendingPermissionRequest = -1;
                        pendingPermissionExtra = -1;
                    }
                });

    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no runtime grant, so this returns true there.
        return
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        ? Settings.System.canWrite(this)
                        : true;
    }
    /**
     * Ids for the managed dialogs used with showDialog and removeDialog; the two must differ.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_TRACK_INFO_TASK = 3;
    /**
     * Called from a fetch listener: it drops the task and pending item, then posts to the
     * main-thread handler, which removes the progress dialog, fills the text fields, resets the
     * scroll and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackData trackData) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_TASK);
                    fillTrackInfo(item, trackData);
                    trackInfoScrollY = 0;

                    // Get ready to show the dialog
                    showingTrackInfo = true;
                    // Show the dialog
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewTrackHtml(item.uri);
                }
            });
        }
    }
    private void fillTrackInfo(AudioItem item, TrackData trackData) {
        // TrackData.empty() is compared by reference, so only that object, or null, takes the
        // title-only branch.
        if (trackData != null && trackData != TrackData.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (trackData.getSongTitle().length() > 0) {
                // Example: item title "T" and song title "S" give "T", a blank line, then "S".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + trackData.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                    getString(
                            (trackData.status != 0)
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners,
                            trackData.currentListeners, trackData.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners,
                            trackData.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners,
                            trackData.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate,
                            trackData.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream data fills none of these, so they are cleared and their sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    private boolean hasNewTrackHtml(final String uri) {
        // False for a null uri or for the uri whose last live-stream fetch failed.
        return (uri != null && !uri.equals(lastBadTrackHtml));
    }
    @Override//AppCompatActivity
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated once per dialog creation and kept in a field so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(
                                R.layout.audio_track_info,
                                null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps a recreated activity from reopening the
                                // dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_TASK:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the fetch and drops the
                                // pending item; if no task is running, nothing is cleared.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_TRACK_INFO_TASK);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    @Override//AppCompatActivity
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section's heading, line and text are shown together when its string is
                // non-empty and hidden together when it is not.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title text
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist Heading & Line
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    // Artist text
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Album Heading & Line
                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    // Album text
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Year Heading & Line
                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    // Year text
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // SHOUTcast Heading & Line
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    // SHOUTcast text
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Description Heading & Line
                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    // Description text
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is restored after layout through post, so the saved
                            // offset applies once the description is measured; only this branch
                            // restores it.
                            final ScrollView scroll =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_TASK:
                // The fetch starts here, so it begins whenever this dialog is prepared, and the
                // pendingTrackInfoItem restored from the bundle supplies the item after
                // recreation.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose last fetch failed is not fetched again; its dialog
                        // shows empty stream data straight away.
                        if (hasNewTrackHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            // Get the track info and show
                            final TaskListener<TrackData> listener =
                                    new TaskListener<TrackData>() {
                                        @Override
                                        public final void taskFinished(TrackData trackData) {
                                            // Success clears the failure mark; a null result
                                            // records this uri and falls back to empty data.
                                            if (trackData != null) {
                                                lastBadTrackHtml = null;
                                            }
                                            else {
                                                lastBadTrackHtml = item.uri;
                                                trackData = TrackData.empty();
                                            }
                                            showTrackInfo(item, trackData);
                                        }
                                    };
                            StreamMetadataTask fetchTask = new StreamMetadataTask(listener);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[] {item.uri});
                        }
                        else {
                            // We've already processed the data, don't try to reload it
                            showTrackInfo(item, TrackData.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        // Get the track info and show
                        final TaskListener<TextData> listener =
                                new TaskListener<TextData>() {
                                    @Override
                                    public final void taskFinished(final TextData textData) {
                                        trackInfoTitle = item.title;
                                        if (textData != null) {
                                            trackInfoArtist = textData.getArtist();
                                            trackInfoAlbum = textData.getAlbum();
                                            trackInfoYear = textData.getYear();
                                            trackInfoDescription = textData.getDescription();
                                        }
                                        else {
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;

                                        metadataTask = null;
                                        pendingTrackInfoItem = null;

                                        // The dialogs are touched only through the main-thread
                                        // handler.
                                        if (handler != null) {
                                            handler.post(
                                                    new Runnable() {
                                                        @Override
                                                        public final void run() {
                                                            // Show the dialog with what we got.
                                                            removeDialog(DIALOG_TRACK_INFO_TASK);
                                                            showingTrackInfo = true;
                                                            showDialog(DIALOG_TRACK_INFO);
                                                        }
                                                    });
                                        }
                                    }
                                };
                        if (item.isAsset()) {
                            AssetMetadataTask localTask = new AssetMetadataTask(listener);
                            metadataTask = localTask;
                            try {
                                String assetName = item.uri;
                                // Asset names are relative to the playlist folder. Example: folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                String playlistAssetFolder =
                                        playlist.folder;
                                if (playlistAssetFolder != null && !"".equals(playlistAssetFolder)) {
                                    assetName = playlistAssetFolder + "/" + assetName;
                                }
                                localTask.execute(
                                        new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackInfoItem = null;

                                // The local file can't be read, show what we have.
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public final void run() {
                                                    removeDialog(DIALOG_TRACK_INFO_TASK);
                                                    fillTrackInfo(item, null);
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(DIALOG_TRACK_INFO);
                                                }
                                            });
                                }
                            }
                        } else {
                            UrlMetadataTask streamTask = new UrlMetadataTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_TASK);
                                }
                            });
                }
                break;
        }
    }

    @Override// AndromoActivity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Back from the settings screen: with the grant and a pending request, the flow
                // goes on to the storage-permission check; without it, the pending values are
                // dropped.
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1
                            && pendingPermissionExtra != -1) {
                        setSoundWithPermission(
                                pendingPermissionRequest,
                                pendingPermissionExtra);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingPermissionExtra = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // True when there is no TelephonyManager or the phone type is anything but NONE.
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks external storage, the playlist, the index, the stream type and, for ringtones, phone
     * hardware in that order, each failure giving its own toast. On success it starts
     * SetRingtoneService with the item, folder and type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obmemex.djrasasayangemp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra(
                                    "com.obmemex.djrasasayangemp3.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.obmemex.djrasasayangemp3.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(
                                    Audio612468.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {
                        // Live streams can't be used as sounds.
                        Toast.makeText(
                                Audio612468.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                else {
                    Toast.makeText(
                            Audio612468.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(
                        Audio612468.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            // Report to the user that they need external storage.
            Toast.makeText(
                    Audio612468.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }
    private String getRingtoneTypeName(int ringtoneType) {
        // Accepts only the RingtoneManager ringtone, notification and alarm types; every caller
        // here passes one of those.
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }
    /**
     * Builds "title (artist, album, year)" with only the parts present, adds the uri when
     * shareable, and wraps the result in listening_to. Example: title "T", artist "A" and year "Y"
     * with no album give "T (A, Y)"; an item without a title uses its uri.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String titleText = item.title;
            if (titleText != null && titleText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    titleText += " (";
                    if (hasArtist) {
                        titleText += artist;
                        if (hasAlbum) {
                            titleText += ", " + album;
                        }
                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        titleText += album;
                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    } else if (hasYear) {
                        titleText += year;
                    }
                    titleText += ")";
                }
                if (item.isShareableUrl()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += item.uri;
                }
                text = titleText;
            } else {
                String uri = item.uri;
                // Without a title, use the URI.
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this list before play, and the current index (0 without a
                // playlist) picks the track.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,// context
                        audioService.getClass());
                intent.putExtra(
                        "com.obmemex.djrasasayangemp3.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        "com.obmemex.djrasasayangemp3.extra.PLAYER_TYPE",
                        0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,// context
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,// context
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go through the service only when it plays this list; otherwise
            // they move only the local current index and redraw the rows.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,// context
                        audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            Audio612468.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,// context
                        audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            Audio612468.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            switch (mode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * The list on screen; built in onCreate for static playlists or replaced by the manager's
     * broadcasts.
     */
    private Playlist playlist;
    /**
     * NO_POSITION (-1) means no auto-play request is pending.
     */
    private int autoPlayTrackIndex = RecyclerView.NO_POSITION;

    /**
     * These flags are private and never reassigned in this class, so every context-menu entry and
     * the share item stay enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(long expirationMilliseconds) {
        Intent intent = new Intent(
                "com.example.djrasasayangemp3.Audio612468.PlaylistManager.action.LOAD",
                null,
                this,
                Audio612468_PlaylistManager.class);
        intent.putExtra("com.example.djrasasayangemp3.PlaylistManager.extra.FILENAME", "Audio612468_playlist.json");
        intent.putExtra(
                "com.example.djrasasayangemp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.example.djrasasayangemp3.Audio612468.PlaylistManager.action.SAVE",
                null,
                this,
                Audio612468_PlaylistManager.class);
        intent.putExtra("com.example.djrasasayangemp3.PlaylistManager.extra.FILENAME", "Audio612468_playlist.json");
        // The playlist is handed over statically before startService, because the service reads it
        // when handling the SAVE intent later.
        Audio612468_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or a non-empty file name; otherwise the result
        // depends on the file the cache service's path points to.
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's entries with the files on disk and with the player's state,
     * off the main thread, and returns whether anything changed so onPostExecute can redraw the
     * rows. It reads the activity's fields directly from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio612468 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean changes = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkChecker.isStorageAvailable();
                boolean keepDownloading = NetworkChecker.canDownload();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist =
                            activity.playlist.isSameAs(
                                    activity.audioService.getPlaylist());
                    // When another list is playing, every item is compared with an empty item, so
                    // none of them counts as playing.
                    AudioItem nowPlaying = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    // Walk the list and update the cache with the player's state
                    int len = activity.playlist.size();
                    for (int ii = 0; ii < len && !isCancelled(); ++ii) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsPlaying = item.isSameTrack(nowPlaying);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(uri);
                                // A pinned entry whose file is gone, or whose storage is
                                // unavailable, is unpinned.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.markPinned(uri, false);
                                        changes = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.markPinned(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(
                                        		uri,
                                                CacheItem.Status.NONE);
                                    }
                                    changes = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is downloadable and not live.
                                if (keepDownloading
                                        && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING)
                                        && (!isPlayingThisPlaylist
                                        || !itemIsPlaying)) {
                                    activity.cacheService.setStatus(
                                    		uri,
                                    		CacheItem.Status.STOPPED);
                                    changes = true;
                                }
                            }
                            // The playing item gets STREAMING, PLAYING or PAUSED according to the
                            // service; any other service state leaves its status as it was.
                            if (isPlayingThisPlaylist && itemIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                        		uri,
                                        		CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(
                                        		uri,
                                        		CacheItem.Status.PLAYING);
                                    }
                                    changes = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(
                                    		uri,
                                    		CacheItem.Status.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run and no playback status is
                    // touched.
                    int len = activity.playlist.size();
                    for (int ii = 0; ii < len && !isCancelled(); ++ii) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        // A pinned entry with its file present needs no change, so
                                        // continue skips setting the flag.
                                        continue;
                                    }
                                    activity.cacheService.markPinned(uri, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.markPinned(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(
                                                uri,
                                                CacheItem.Status.NONE);
                                    }
                                }
                                changes = true;
                            }
                        }
                    }
                }
            }
            return changes;
        }
        @Override
        protected void onPostExecute(Boolean changes) {
            // The rows are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && changes && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected void onCancelled() {
            // Nothing to do.
        }
    }
}
