/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast, and a status is written to shared preferences so
 * other components can poll it through readStatus. A loaded or expanded playlist is kept in a
 * static field, and later expand and save requests take their input from it. Cancel requests
 * arrive through onStartCommand on the main thread and flag the store or expander still in use on
 * the worker thread. The volatile fields carry those flags between the two threads.
 */
package com.obmemex.djrasasayangemp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/** 
  * An IntentService subclass for handling asynchronous task requests in
  * a service on a separate handler thread.
  */
public class Audio612464_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance in the process and kept after the service is destroyed. A
	 * successful load or expand sets it, as does setPlaylist, and expand and save requests read it
	 * as their input.
	 */
	private static Playlist playlist;
	/**
	 * Holds the load or save in progress so onDestroy and cancel requests on the main thread can
	 * mark it cancelled while the worker thread is still using it.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing here resets this, so once a cancel arrives, later load or expand requests handled by
	 * the same instance report as cancelled.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the last value passed to setStatus. onDestroy reads it so that teardown does not
	 * cancel a store while a save is under way.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio612464_PlaylistManager() {
		super("Audio612464_PlaylistManager");
	}

	static void setPlaylist(Playlist playlist) {
		Audio612464_PlaylistManager.playlist = playlist;
	}
	
	static Playlist getPlaylist() {
		return playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() { 
		// A store that is loading or saving is marked cancelled unless the status is SAVING, in
		// which case the save is left to finish.
		if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
			store.state = Playlist.PlaylistStore.FileState.CANCELLED;
		}
		if (expander != null && (expander.isExpanding() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the request being handled. The intent is still
		// passed on and later reaches onHandleIntent, which ignores it.
		if (intent != null) {

			final String action = intent.getAction();
			if (CANCEL_PLAYLIST_MANAGER.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			
			if (LOAD_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// default maximum age: one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename is reported as ERROR_LOADING without touching
				// storage.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// loadPlaylist leaves no status for a cancel, so the cancel is detected here,
					// after the load returns.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {

							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending the broadcast so receivers that call
								// getPlaylist see the new list.
								Audio612464_PlaylistManager.playlist = playlist;
								localIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
								localIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(localIntent);
							}
						}
						else {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is whatever loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							localIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
							localIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
							broadcaster.sendBroadcast(localIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (EXPAND_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist inputList = Audio612464_PlaylistManager.getPlaylist();
				String listId = null;
				Playlist list = null;

				if (inputList != null) {

					listId = inputList.id;
					// Each id must name a string-array resource, since getStringArray throws
					// Resources.NotFoundException for an id that does not exist, including the
					// default 0.
					int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
					// A null filename passes this test, so with the flag set savePlaylist still
					// runs. It then rejects the null name and broadcasts ERROR_SAVING.
					boolean andSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false));


					// Checked before building an expander, so a cancel that came earlier skips the
					// work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputList.id);
						return;
					}
					else if (inputList != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(inputList.id, inputList.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.sourceDirectory = inputList.sourceDirectory;
								expander.fileSuffix = inputList.fileSuffix;
								expander.baseUrl = inputList.baseUrl;
								expander.options = inputList.options;
								// Building runs on the worker thread, and the expander field lets
								// a cancel on the main thread reach it in the meantime.
								list = expander.setTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}


					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, listId);
					}
					else if (list != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the list before the broadcast is sent.
						AudioService.onPlaylistExpanded(list);
						if (list != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio612464_PlaylistManager.playlist = list;
							localIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, list.id);
							broadcaster.sendBroadcast(localIntent);
						}
						// The save comes after the expansion broadcast, so the status goes
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (andSave) {
							savePlaylist(list, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, listId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever list the static field holds. If none has been loaded or expanded,
				// it is null and the save reports ERROR_SAVING.
				savePlaylist(Audio612464_PlaylistManager.getPlaylist(),
						intent.getStringExtra(EXTRA_PARAM_FILENAME));
			}
			else if (CANCEL_PLAYLIST_MANAGER.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		// A new store replaces any earlier one, so a cancel targets the current load.
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {

				// Taken before reading, so the time spent loading does not add to the age.
				long now = System.currentTimeMillis();
				store.load(this, filename);

				if (store.isCancelled() || store.isInvalid()) {
					// A cancel is reported by the caller.
					if (store.isInvalid())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {

					long ageMillis = now - store.timestamp;

					// A maxAgeMillis of 0 turns the check off. With one day (86,400,000 ms), a
					// timestamp two days old gives 172,800,000 ms, which is more than the limit,
					// so the status is STALE. A timestamp in the future gives a negative age and
					// is also STALE.
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {

						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}

			} catch (FileNotFoundException fnfe) {

				// FileNotFoundException extends IOException, so it has to be caught first to be
				// told apart from other read failures.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {

				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {


		// A null playlist, or a null or empty filename, falls through to the error path below.
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			// Assigning store lets onDestroy and cancel see the save in progress.
			store = new Playlist.PlaylistStore(playlist);
			if (store != null) {
				try {

					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
					broadcaster.sendBroadcast(localIntent);
					// Returning here skips the error status and broadcast after the if.
					return;

				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call from another component right after sees
	 * the new value. The value also outlives the service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = 
				this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", status.name());
				prefsEdit.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been written. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent localIntent = new Intent(LOAD_PLAYLIST, null, context, Audio612464_PlaylistManager.class);
		localIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a saved playlist loads however old it
		// is.
		localIntent.putExtra(EXTRA_PARAM_MAX_AGE, 0L);
		return localIntent;
	}
	
	/**
	 * The current status name is always included, while filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}
	
	private static String actionPrefix = "com.obmemex.djrasasayangemp3.Audio612464.PlaylistManager.";
	public static String getActionPrefix() { return actionPrefix; }

	// extras use a different prefix than actions and broadcasts
	private static final String extraPrefix = "com.obmemex.djrasasayangemp3.PlaylistManager.";
	/**
	 * setStatus and readStatus must use this same file name, or a poller would see only UNKNOWN.
	 */
	private static final String PREFS_NAME = "com.obmemex.djrasasayangemp3.Audio612464.PlaylistManager";

	public static final String EXTRA_PARAM_FILENAME = extraPrefix + "extra.FILENAME";
	public static final String EXTRA_PARAM_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	private static final String EXTRA_PARAM_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PARAM_MAX_AGE = extraPrefix + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PARAM_STATUS = extraPrefix + "extra.STATUS";
	
	public static final String LOAD_PLAYLIST = actionPrefix + "action.LOAD";
	public static final String EXPAND_PLAYLIST = actionPrefix + "action.EXPAND";
	public static final String SAVE_PLAYLIST = actionPrefix + "action.SAVE";
	public static final String CANCEL_PLAYLIST_MANAGER = actionPrefix + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
}
