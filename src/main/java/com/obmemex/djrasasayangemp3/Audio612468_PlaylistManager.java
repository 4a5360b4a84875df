/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, reporting each
 * outcome as a local broadcast and recording progress as a status name in private shared
 * preferences. A load reads a file through PlaylistStore, checks its age, and on success hands the
 * playlist to AudioService and makes it the static current playlist. An expand builds a
 * replacement for the current playlist from four string-array resources with PlaylistExpander, and
 * can then save it. A save writes the current playlist through a new PlaylistStore. Cancel intents
 * are handled on the main thread in onStartCommand, which flags the live store and expander so the
 * worker thread sees the request.
 */
package com.obmemex.djrasasayangemp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.obmemex.djrasasayangemp3.Playlist.PlaylistExpander;
import com.obmemex.djrasasayangemp3.Playlist.PlaylistStore;
import com.obmemex.djrasasayangemp3.Playlist.PlaylistStore.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService passes each queued intent to onHandleIntent one at a time on a single worker
 * thread. onStartCommand and onDestroy run on the main thread and read the same fields
 * concurrently.
 */
public class Audio612468_PlaylistManager extends IntentService {
    /**
     * Request actions checked in onStartCommand and onHandleIntent; createLoadIntent is the only
     * builder for them here.
     */
    private static final String ACTION_LOAD = "com.example.djrasasayangemp3.Audio612468.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.djrasasayangemp3.Audio612468.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.djrasasayangemp3.Audio612468.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.djrasasayangemp3.Audio612468.PlaylistManager.action.CANCEL";

    /**
     * Outcome actions are sent through LocalBroadcastManager, so only receivers in this process
     * get them. Each starts with the string returned by getActionPrefix.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.example.djrasasayangemp3.Audio612468.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.example.djrasasayangemp3.Audio612468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.example.djrasasayangemp3.Audio612468.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.example.djrasasayangemp3.Audio612468.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.example.djrasasayangemp3.Audio612468.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.example.djrasasayangemp3.PlaylistManager.extra.FILENAME";
    /**
     * When this extra is absent a load uses one day as the maximum age. Zero or a negative value
     * turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.djrasasayangemp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.djrasasayangemp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.example.djrasasayangemp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.example.djrasasayangemp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.djrasasayangemp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.djrasasayangemp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.djrasasayangemp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.djrasasayangemp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is stored under KEY_STATUS in this file so getStatus and the is... helpers can
     * read it from any ContextWrapper, even when no service instance exists.
     */
    private static final String PREFERENCES_NAME = "com.example.djrasasayangemp3.Audio612468.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance. Expand and save read it; setPlaylist and the
     * loaded and expanded broadcasts replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these and the main thread reads them in
     * onStartCommand and onDestroy.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistStore store;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a cancel arrives, later load and expand requests handled by
     * the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio612468_PlaylistManager() {
        super("Audio612468_PlaylistManager");
    }

    /**
     * Lets callers set the playlist that a later EXPAND or SAVE request works on.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent is handled, and every broadcast
        // method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is loading or saving is flagged as cancelled unless the status is SAVING,
        // so a write begun by savePlaylist is not flagged here.
        if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
            store.state = FileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancellation is handled here because onHandleIntent only runs after earlier queued
            // work finishes. The cancel intent still goes to super and later reaches
            // onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (store != null) {
                    store.state = FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            String filename;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the default of one day, a file whose timestamp is more than 86,400,000 ms
                // old counts as stale.
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty name gives ERROR_LOADING; broadcastError leaves out a null
                // filename but keeps an empty one.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeInMillisecs);
                // The expander field can still hold one from an earlier expand request in this
                // instance, and its cancelled state also makes this load report CANCELLED_LOADING.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // A null result covers NOT_FOUND, STALE and ERROR_LOADING. The broadcast
                    // carries the status name so receivers can tell them apart.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the error broadcasts below can name the playlist that failed to expand.
                String oldPlaylistId = oldPlaylist.id;
                // A missing extra gives 0. All four ids are read below as string-array resources.
                int expandedFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int expandedTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int expandedDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int expandedTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than "". A null filename passes this
                // test: !"".equals(null) is true. savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before the tracks are built so a cancel intent
                        // arriving on the main thread can reach this expander.
                        expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(expandedFilesId);
                            String[] titles = resources.getStringArray(expandedTitlesId);
                            String[] descriptions = resources.getStringArray(expandedDescriptionsId);
                            String[] trackTypes = resources.getStringArray(expandedTrackTypesId);
                            PlaylistExpander playlistExpander = expander;
                            // The expanded playlist keeps the old id, name, sourceDirectory, fileSuffix,
                            // baseUrl and options; only the tracks are replaced.
                            playlistExpander.sourceDirectory = oldPlaylist.sourceDirectory;
                            playlistExpander.fileSuffix = oldPlaylist.fileSuffix;
                            playlistExpander.baseUrl = oldPlaylist.baseUrl;
                            playlistExpander.options = oldPlaylist.options;
                            // newPlaylist stays null if getResources returned null, which leads to
                            // ERROR_EXPANDING below.
                            newPlaylist = playlistExpander.setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The cancel check comes before the null check. An expander cancelled during the
                // build is reported as CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the new playlist before broadcastPlaylistExpanded
                    // swaps currentPlaylist to it.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    broadcastPlaylistExpanded(newPlaylist);
                    // The save runs after the broadcast. Its SAVING then SAVED or ERROR_SAVING
                    // status replaces EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING with an error
                // broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh. Otherwise it returns null, and the
     * status is STALE, NOT_FOUND or ERROR_LOADING, or is left at LOADING when the store was
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        // Assigned to the field before loading so onStartCommand and onDestroy can flag it while
        // load runs.
        store = new PlaylistStore();
        if (store != null) {
            try {
                // Read before load, so the time spent loading is not counted toward the file's
                // age.
                long currentTimeInMillisecs = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled load returns without touching the status; the caller reports it.
                if (store.isCancelled() || store.isInvalid()) {
                    if (store.isInvalid()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // check whether playlist is stale
                currentTimeInMillisecs -= store.timestamp;
                // Example: now 1,000,000, timestamp 900,000, so the age is 100,000. With a max of
                // 86,400,000 the file is fresh. A negative age means a timestamp in the future,
                // which also counts as stale. A max of 0 skips both tests.
                if (maxAgeInMillisecs > 0 && (currentTimeInMillisecs < 0 || currentTimeInMillisecs > maxAgeInMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = store.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here; currentPlaylist only changes later, in
                    // broadcastPlaylistLoaded.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Sets the status and sends the broadcast itself: SAVED with a saved broadcast, or
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any store from an earlier load. While the status is SAVING, onDestroy leaves
        // this store unflagged.
        store = new PlaylistStore(playlist);
        if (store == null) {
            return;
        }
        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            // Returning here means the error tail below runs only after the argument check passes
            // and save throws IOException.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The in-memory copy feeds the broadcasts and onDestroy. commit writes synchronously on the
     * worker thread, so getStatus sees the new value before the next broadcast goes out.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the stored status, not an instance field, so they work without a running
     * service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, so the file loads regardless of its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio612468_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        // currentPlaylist is set before sending, so receivers calling getPlaylist get this
        // playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        // The status name tells receivers why nothing loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        // The null check is repeated here, though the only caller already passes a non-null
        // playlist.
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory("android.intent.category.DEFAULT");
            // Swapped before sending so receivers calling getPlaylist see the expanded playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        // Every error broadcast carries the status name. Filename and playlist id are added only
        // when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Matches the start of every action string above, but not of the extra keys.
     */
    public static String getActionPrefix() {
        return "com.example.djrasasayangemp3.Audio612468.PlaylistManager.";
    }
}
