/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, seek and skip requests to a bound AudioService while mirroring that
 * service's state in the player controls. Playlists that need expanding go through
 * Audio612464_PlaylistManager, a started service whose results come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps the new playlist in and hands it to the service through
 * syncServicePlaylist. Binding and receiver registration happen in onStart and are undone in
 * onStop, so the service reference, the receivers and the cached views are only dependable between
 * those two calls. Track context menus fetch track metadata into managed dialogs and set tracks as
 * ringtone, notification or alarm sounds once settings and storage permissions are granted.
 * CacheSyncTask brings AudioCacheService entries in line with the files on disk and with what the
 * player is doing.
 */
package com.obmemex.djrasasayangemp3;

import android.Manifest;
import android.app.Activity;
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
 * The activity is its own listener for the control buttons, for track clicks and for track
 * context-menu requests, so all of them act on the same playlist and service fields.
 */
public class Audio612464 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {

	private static boolean restoreEnabled = true;

	/**
	 * Shared by every instance of the activity; it is used only to decide whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Vertical scroll of the track info dialog's scroll view. It is saved only while the dialog
	 * shows, reset to 0 for each new piece of track info, and reapplied after the description is
	 * laid out.
	 */
	int trackInfoScrollY;

	// Track info dialog content
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * True from the moment the track info dialog is shown until OK or cancel. It decides whether
	 * onPrepareDialog fills the dialog's views and whether the scroll position is saved.
	 */
	boolean showingTrackInfo;

	/**
	 * The track whose info is being fetched. It survives recreation through the saved state so the
	 * fetch can restart, and it is cleared when the result arrives or the fetch is cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * stop it.
	 */
	MetadataTask pendingTask;

	/**
	 * A URL compared with live-stream URLs; when they match, stream metadata is not fetched and
	 * empty metadata is shown instead. It is saved and restored across recreation.
	 */
	volatile String lastBadHtml;

	// Swatch color, if we find one. This will be used for the background of the
	// surrounding player layout element, if any.
	private int swatchColor;

	// Colors of the player controls and of the inactive shuffle and repeat buttons.
	private int toolbarColor = -536870913;
	/**
	 * Both colors are overwritten by applyToolbarColor in onCreate when the toolbar theme
	 * resolves; inactiveColor tints the shuffle and repeat indicators while their mode is off.
	 */
	private int inactiveColor = -536870913;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private String statusText;

	/**
	 * playlistExpandable means the tracks must be expanded by the playlist manager rather than
	 * built straight from resources; autoPlayPending asks for the first track to play once both
	 * the playlist and the service are ready.
	 */
	private boolean playlistExpandable, autoPlayPending, retainingConfig;

	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady remembers a refresh-progress request made before the options menu
	 * existed, and needRefreshAction keeps the refresh item in the menu. Both are saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady, needRefreshAction;

	/**
	 * The playlist shown in the list. It can be replaced by a loaded or expanded playlist, or by
	 * the service's equivalent copy, so code that compares it with the service's playlist uses
	 * isSameAs.
	 */
	private Playlist playlist;

	private AudioCacheListener pendingDownload;

	private int autoPlayIndex = -1;

	private int screenRotation = -1;

	/**
	 * Set when the bound service connects and cleared in onDestroy; every use checks it for null
	 * because calls can arrive before binding completes.
	 */
	private AudioService audioService;

	private AudioCacheService audioCacheService;
	/**
	 * True only between the cache connection's onServiceConnected and either onServiceDisconnected
	 * or onStop; it decides whether onStop unbinds.
	 */
	private boolean cacheBound;

	/**
	 * A new task is started each time the cache service connects, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	// Updates the seekbar and the current time once a second while playing.
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					// A position of -1 from the service is shown as 0:00. The runnable reposts
					// itself only while the service plays and the seek bar exists, so onStop,
					// which clears seekBar, ends the loop.
					int position = audioService.getCurrentPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Looked up again by refreshControls on each call and cleared in onStop.
	 */
	private SeekBar seekBar;

	private TextView timeCurrentView;
	private TextView timeTotalView;

	/**
	 * Cached by setTrackTitle; cleared after starting a track and in onStop so the next title
	 * update finds the view again.
	 */
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Reused by showToast so a new message replaces the one on screen.
	 */
	private Toast toast = null;

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio612464_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must be set before onStart registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio612464_activity_title);

		// The player controls stub is optional in the layout; when it exists it is inflated with
		// the music_controls layout.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if(musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated root keeps the id from its own layout.
			musicControls.setInflatedId(View.NO_ID);

			View inflated = musicControls.inflate();
			if(inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Each control routes to onClick; buttons missing from the layout are skipped so layouts
		// without them still work.
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView that item changes never change the view's own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The share text resource is resolved once per instance.
		if(shareTextResource == -1) {
			shareTextResource = ShareTextHelper.getTextResource(this);
		}

		boolean restoringTrackInfo;
		// On recreation, restoringTrackInfo becomes true if the info dialog was open or a fetch
		// was in progress; either case lifts the playlist age limit below.
		if(savedInstanceState != null) {

			// Restore track info state
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
			// Dialogs shown through showDialog are shown again by the framework after recreation,
			// so with pendingItem restored, onPrepareDialog can restart the metadata fetch.
			pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if(pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			// Restores the title text before the service reconnects and sends a fresh one.
			if(statusText != null) setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if(intent != null && savedInstanceState == null) {
			// -1 means no track was requested. Otherwise the track is played once both the
			// playlist and the service are ready. A recreated activity has already used it.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is already loading or expanding, its result broadcast is on the way,
		// so no new load or build is started here.
		boolean isLoadingOrExpanding = Audio612464_PlaylistManager.isLoadingOrExpanding(this);

		if(!isLoadingOrExpanding) {
			// Expandability is decided from the track type and file arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio612464_track_types, R.array.Audio612464_track_files);

			if(playlistExpandable) {

				// An expandable playlist gets a refresh item in the options menu.
				needRefreshAction = true;

				// Load the saved playlist; when restoring track info, accept any age.
				final long maxAgeMS = ((showingTrackInfo || restoringTrackInfo) ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
				// maxAgeMS is 0 when track info is showing or being restored, otherwise 86400000
				// ms. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
				loadPlaylist(maxAgeMS);

			} else {
				// Create the playlist directly from the resource arrays.

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// expandPlaylist gives its playlist the same name, so both builds describe the
				// same playlist.
				expander.name = "Audio612464/playlist_1055232_823661_612464";

				// addTracks returns the expander that the following settings and build apply to.
				expander = expander.addTracks(this, R.array.Audio612464_track_files,
						R.array.Audio612464_track_titles,
						R.array.Audio612464_track_descriptions,
						R.array.Audio612464_track_types);

				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

				// Modes come from preferences so the list reflects the user's last choice.
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.activityClassName = getClass().getName();

				playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			if(savedInstanceState == null) {
				// On a fresh start while the manager is busy, expandability is still needed to
				// decide on the refresh item; on recreation it was already restored from the
				// bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio612464_track_types, R.array.Audio612464_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio612464_PlaylistManager.isExpanding(this)) {
				// Progress shows only while expanding; showRefreshProgress defers it when the menu
				// does not exist yet.
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adView);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			screenRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to use the theme's colors.
		applyToolbarColor(-1);
	}

	/**
	 * Applies the control color (or the theme's color when -1 is given) to the player controls.
	 */
	private void applyToolbarColor(int controlColor) {

		// With -1, toolbarColor keeps its current value if the toolbar theme attribute resolves to
		// 0.
		if(controlColor == -1) {
			int themeResid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(themeResid != 0) {
				toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResid));
			}
		} else {
			toolbarColor = controlColor;
		}

		// The inactive color starts as the control color and is derived from the toolbar theme
		// when one exists.
		inactiveColor = toolbarColor;
		int themeResid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(themeResid != 0) {
			inactiveColor = ThemeUtils.getInactiveControlColor(ThemeUtils.createThemedContext(this, themeResid), toolbarColor);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if(imageView != null) {
			// SRC_IN replaces the icon's color with the tint while keeping its shape.
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(toolbarColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(toolbarColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if(imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if(imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if(imageView != null) {
			// Shuffle and repeat start tinted inactive; updateShuffleButton and updateRepeatButton
			// change them per mode.
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(toolbarColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {

		// -1 means no swatch; the controls are still recolored with the given toolbar color.
		if(swatchColor != -1) {
			this.swatchColor = swatchColor;

			// Apply to the player area background, if available.
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}

		// A toolbarColor of -1 here falls back to the theme color.
		applyToolbarColor(toolbarColor);
	}

	// Event key used for analytics.
	private static String buildEventKey() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested prevents a second bind while one is still pending; onStop clears both
		// flags.
		if(!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.obmemex.djrasasayangemp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.obmemex.djrasasayangemp3.extra.PLAYER_TYPE", 0);
			bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start; its connection callback starts CacheSyncTask.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only after onStop has cleared it, so one
		// registration exists per start.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obmemex.djrasasayangemp3.broadcast.STATE_CHANGED");
			filter.addAction("com.obmemex.djrasasayangemp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obmemex.djrasasayangemp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.obmemex.djrasasayangemp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.obmemex.djrasasayangemp3.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null) {
			// Set up a filter for incoming broadcasts from the SetRingtoneService
			IntentFilter filter = new IntentFilter("com.obmemex.djrasasayangemp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obmemex.djrasasayangemp3.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null) {
			// Set up a filter for incoming broadcasts from the Audio612464_PlaylistManager.
			IntentFilter filter = new IntentFilter("com.obmemex.djrasasayangemp3.Audio612464.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obmemex.djrasasayangemp3.Audio612464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obmemex.djrasasayangemp3.Audio612464.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obmemex.djrasasayangemp3.Audio612464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obmemex.djrasasayangemp3.Audio612464.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Shows whatever is known before the service connects; the connection callback calls it
		// again with the real state.
		refreshControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Re-expand or reload the playlist depending on its saved status.
		if(playlistExpandable) {

			AdManager.refresh();

			// The saved status picks the action: EXPANDED re-expands from resources, SAVED reloads
			// the saved file within the one-day limit, and any other status leaves the playlist as
			// it is.
			final PlaylistStatus status = Audio612464_PlaylistManager.readStatus(this);

			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Save the playlist position to a preference
		savePlaylistPosition();
		// Cleared here; onRetainCustomNonConfigurationInstance sets it during a configuration
		// change.
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adView);
	}

	@Override
	protected void onStop() {

		super.onStop();

		// Saving is skipped while the manager is already saving or expanding; expandPlaylist asks
		// for a save after expanding anyway.
		if(playlistExpandable && !Audio612464_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(cacheSyncTask != null) {
			// cancel(true) lets doInBackground stop between items through isCancelled, and stops
			// onPostExecute from running.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A completed bind and one still pending are both undone, so the next onStart binds again.
		if(serviceBound || bindRequested) {
			unbindService(playServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if(cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes them be found again after a restart; with seekBar null,
		// the progress runnable stops reposting.
		trackTitleView = null;
		seekBar = null;

		// Collapses any refresh progress and clears the deferred request.
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {

		// The running metadata fetch is cancelled and dropped together with its item.
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * This is used to set the retainingConfig flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save UI values to a Bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only stored while a fetch is in progress; onCreate treats its presence as restoring
		// track info.
		if(pendingItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		}

		outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);

		// Save track info state
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is read live from the view here, because trackInfoScrollY only holds
		// the last restored or reset value.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);

		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Broadcast receiver for the PlaylistManager intent filter
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Broadcast receiver for the AudioService intent filter
	private AudioServiceReceiver audioServiceReceiver;

	// Broadcast receiver for the set ringtone intent filter
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Set in onCreate and used for every receiver registration and removal.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Receives the results of SetRingtoneService; nothing is done with them.
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.obmemex.djrasasayangemp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.obmemex.djrasasayangemp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Receives the result of a load or expand operation,
	// then refreshes the UI to show the new values.
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();

			if("com.obmemex.djrasasayangemp3.Audio612464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// restarting is computed before playlist is replaced. It is true when the service
				// is bound and either has no playlist or holds one equivalent to the old playlist;
				// a bound service holding a different playlist makes it false.
				boolean restarting = !((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// The loaded playlist is held by the manager class; a null result leaves the
				// current playlist and list unchanged.
				Playlist loadedPlaylist = Audio612464_PlaylistManager.getPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Saved preferences win over the modes stored with the loaded playlist.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist also carries the service's current track over when its
					// playlist is equivalent.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleButton(loadShuffleMode());
					updateRepeatButton(loadRepeatMode());

					// Writes the playlist back with the modes just applied.
					savePlaylist();

					if(restarting) {
						// When restarting, audioService is non-null by the definition above.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshControls();

					// A paused player makes the current time blink.
					if(audioService != null && isPlaylistActive()) {
						AudioService.State playerState = audioService.getState();

						if(playerState == AudioService.State.Paused) {
							if(timeBlinker != null)
								timeBlinker.start();
						}
					}
				}

			} else if("com.obmemex.djrasasayangemp3.Audio612464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the playlist from resources.
				expandPlaylist();

			} else if("com.obmemex.djrasasayangemp3.Audio612464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean restarting = !((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist expandedPlaylist = Audio612464_PlaylistManager.getPlaylist();
				if(expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleButton(loadShuffleMode());
					updateRepeatButton(loadRepeatMode());

					if(restarting) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// Hidden whether or not an expanded playlist came back.
				hideRefreshProgress();

			} else if("com.obmemex.djrasasayangemp3.Audio612464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.

			} else if("com.obmemex.djrasasayangemp3.Audio612464.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.obmemex.djrasasayangemp3.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					// The status extra must name a PlaylistStatus constant; Enum.valueOf throws
					// IllegalArgumentException for any other name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch(status) {
						case ERROR_SAVING:
							// Save and load errors change nothing on screen; only an expand error
							// has visible progress to stop.
							return;

						case ERROR_LOADING:
							return;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Displays player state transitions and the track play time.
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless this playlist is the one the service plays, so this
			// screen never shows another playlist's state.
			boolean active = isPlaylistActive();
			if(!active) {
				return;
			}

			if("com.obmemex.djrasasayangemp3.broadcast.STATE_CHANGED".equals(action)) {

				String stateName = intent.getStringExtra("com.obmemex.djrasasayangemp3.extra.STATE");
				intent.getIntExtra("com.obmemex.djrasasayangemp3.extra.PLAYER_TYPE", 0);

				// The STATE extra is required: a missing name makes valueOf throw
				// NullPointerException, and an unknown one IllegalArgumentException.
				AudioService.State playerState = AudioService.State.valueOf(stateName);
				switch(playerState) {
					case Preparing:

						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Preparing shows the pause button and resets the time to 0:00 while the
						// track loads.
						updatePlayPauseButtons(true);

						stopTimeBlink();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:

						if(seekBar == null) {
							// Stopped can arrive after onStop cleared seekBar, so it is looked up
							// again.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if(seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						stopTimeBlink();

						// A real title is cleared to an empty string, while the no-track text is
						// left in place.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// refreshControls sets the seek range and restarts the progress runnable
						// for the new playback.
						refreshControls();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:

						// Paused shows the play button and starts the blinking time.
						updatePlayPauseButtons(false);

						if(timeBlinker != null) {
							timeBlinker.start();
						}
						break;

					default:
						break;
				}

				// Need to refresh the playlist items
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if("com.obmemex.djrasasayangemp3.broadcast.POSITION_CHANGED".equals(action)) {

				if(seekBar != null) {
					// Positions share the seek bar's units, whose maximum refreshControls sets
					// from getDuration.
					int position = intent.getIntExtra("com.obmemex.djrasasayangemp3.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					String positionText = TimeFormatter.format(position);
					setCurrentTimeText(positionText);
				}

			} else if("com.obmemex.djrasasayangemp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.obmemex.djrasasayangemp3.extra.NOW_PLAYING_TEXT");
				// Example: with the service stopped and a title on screen, a non-empty text still
				// becomes an empty string; an empty or missing text becomes the no-track string in
				// any state.
				if(message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				} else {
					if(audioService != null) {
						AudioService.State playerState = audioService.getState();

						if(playerState == AudioService.State.Stopped) {
							if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
								message = "";
							}
						}
					}
				}
				setTrackTitle(message);

			} else if("com.obmemex.djrasasayangemp3.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here.

			} else if("com.obmemex.djrasasayangemp3.broadcast.ERROR".equals(action)) {

				String errorMessage = intent.getStringExtra("com.obmemex.djrasasayangemp3.extra.ERROR_MESSAGE");
				// Errors replace the track title; a missing message changes nothing.
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
		}
	}

	// Connection to the audio service.
	private ServiceConnection playServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// The binder must be a ServiceBinder; its reference yields the service or null, and
			// the checks below handle null.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;

			// The controls can now reflect the real service state.
			refreshControls();

			if(audioService != null && isPlaylistActive()) {

				AudioService.State playerState = audioService.getState();

				if(playerState == AudioService.State.Paused) {
					if(timeBlinker != null)
						timeBlinker.start();
				}
			}

			// Handover on connect: a service with an empty playlist gets this one; an equivalent
			// one replaces this playlist so both sides share one object; a different non-empty
			// playlist keeps playing.
			if(playlist != null && audioService != null) {

				Playlist playbackPlaylist = audioService.getPlaylist();

				if(playbackPlaylist == null || (playbackPlaylist.size() == 0)) {

					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);

				} else if(playlist.isSameAs(playbackPlaylist)) {

					// Use the service's copy of the playlist.
					playlist = playbackPlaylist;

					audioService.resumePosition = 0;
					audioService.setAutoResume(false);

					// The adapter must hold the adopted object so the list and the service read
					// one current index.
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

				// An AutoPlayTrack index from the launch intent wins over autoPlayPending; both
				// are consumed so a reconnect does not replay the track.
				if(autoPlayIndex >= 0) {
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;

				} else if(autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// The mode buttons are refreshed from preferences on every connect.
			updateShuffleButton(loadShuffleMode());
			updateRepeatButton(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * serviceBound means the play connection is connected; bindRequested means a bind was issued
	 * and not yet undone.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// Connection to the audio cache service.
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;

			// Set current file
			audioCacheService.setCurrentFile("audio_cache.dat");

			// Merge the activity's cache store into the main store
			audioCacheService.mergeAndDelete("Audio612464_cache.dat");

			// A fresh sync task per connection; it reads the activity's fields from a background
			// thread.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio612464.this;
			cacheSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingDownload = null;
		}
	};

	/**
	 * All four switches are true as declared; they decide which track context entries are added
	 * and whether their handlers act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;

	private boolean shareEnabled = true;

	/**
	 * shareVisible decides whether the share action appears in the options menu; shareEnabled
	 * governs the per-track share entry.
	 */
	private boolean shareVisible = true;

	// Blinks the current time while paused.
	private Blinker timeBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// The first tick hides the time, since timeBlinkVisible starts false; each tick then
			// flips it.
			if(timeCurrentView != null) {
				if(timeBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	private boolean timeBlinkVisible = false;

	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * -1 until onCreate resolves it through ShareTextHelper.
	 */
	int shareTextResource = -1;

	/**
	 * Load the playlist.
	 */
	private void loadPlaylist(final long maxAgeMS) {
		// The manager is started, not bound; its outcome reaches PlaylistManagerReceiver as
		// PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
		final Intent serviceIntent = new Intent("com.obmemex.djrasasayangemp3.Audio612464.PlaylistManager.action.LOAD", null, this, Audio612464_PlaylistManager.class);
		serviceIntent.putExtra("com.obmemex.djrasasayangemp3.PlaylistManager.extra.FILENAME", "Audio612464_playlist.json");
		serviceIntent.putExtra("com.obmemex.djrasasayangemp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(serviceIntent);
	}

	/**
	 * Expand the playlist.
	 */
	private void expandPlaylist() {
		final Intent serviceIntent = new Intent("com.obmemex.djrasasayangemp3.Audio612464.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio612464_PlaylistManager.class);

		// The expander carries the name, modes and activity class; no tracks are added to it here,
		// and the track arrays reach the manager only as resource ids.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio612464.this);

		expander.name = "Audio612464/playlist_1055232_823661_612464";

		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.activityClassName = getClass().getName();

		// The built playlist is stored on the manager class before its service is started.
		Audio612464_PlaylistManager.setPlaylist(expander.build());

		serviceIntent.putExtra("com.obmemex.djrasasayangemp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612464_track_files);
		serviceIntent.putExtra("com.obmemex.djrasasayangemp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612464_track_titles);
		serviceIntent.putExtra("com.obmemex.djrasasayangemp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612464_track_descriptions);
		serviceIntent.putExtra("com.obmemex.djrasasayangemp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612464_track_types);

		serviceIntent.putExtra("com.obmemex.djrasasayangemp3.PlaylistManager.extra.FILENAME", "Audio612464_playlist.json");
		// Asks the manager to save after expanding, which lets a later onRestart see a SAVED
		// status and load instead of expanding again.
		serviceIntent.putExtra("com.obmemex.djrasasayangemp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		// Progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		showRefreshProgress();
	}

	/**
	 * Refresh the current playlist by loading its items into the current adapter's dataset.
	 */
	private void refreshPlaylistView() {

		if(recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only swap its playlist.
		if(recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter;
			adapter = new AudioListAdapter(Audio612464.this, Audio612464.this, this, playlist, R.layout.audio_list_row_audio612464);

			recyclerView.setAdapter(adapter);

		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the previous list position, if possible.
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if(prefs != null) {
			int lastIndex;
			// listIndex is written by savePlaylistPosition; 0 when nothing was saved.
			lastIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}

		// Auto play needs both the playlist and the service; otherwise the request waits for
		// onServiceConnected.
		if(playlist == null || audioService == null) {
			return;
		}

		// Start the requested track if the service is stopped, or paused on another playlist.
		if(autoPlayIndex >= 0) {

			boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());

			// Trace: stopped → play; playing → no play; paused on this playlist → no play; paused
			// on another playlist → play the requested track.
			do {
				if(audioService.isStopped()) {
					;
				} else if(!audioService.isPaused() || activePlaylist) {
					break;
				}
				playTrackAt(autoPlayIndex);
			} while(false);

			// Consumed whether or not the track was started.
			autoPlayIndex = -1;

		} else if(autoPlayPending) {
			boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
			do {
				if(audioService.isStopped()) {
					;
				} else if(!audioService.isPaused() || activePlaylist) {
					break;
				}
				playTrackAt(0);
			} while(false);
		} else {
			// Without an auto-play request the method returns before touching autoPlayPending.
			return;
		}
		autoPlayPending = false;
	}

	@Override
	public final void onTrackClick(int position) {

		if(position < 0)
			return;

		playTrackAt(position);

		buildEventKey();
		getActivityTitleForAnalytics();
	}

	private void playTrackAt(int index) {

		if(playlist != null) {
			// The index is set on the playlist even when the item or the service turns out to be
			// missing.
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// The item comes from the adapter; with no adapter or no item, nothing is sent to the
		// service.
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

		if(audioItem == null || audioService == null) {
			return;
		}

		// The service gets this activity's playlist before the play intent, so TRACK_INDEX refers
		// to it.
		audioService.setPlaylist(playlist);
		Intent intent;

		audioService.resumePosition = 0;
		audioService.setAutoResume(false);

		// The action string comes from the service instance, and the intent targets that service's
		// class.
		intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

		intent.putExtra("com.obmemex.djrasasayangemp3.extra.TRACK_INDEX", index);
		startService(intent);

		// Forces setTrackTitle to look the view up again.
		trackTitleView = null;

		if(serviceBound) {
			refreshControls();
		} else {
			bindRequested = true;
			// If not yet bound, the play intent itself is used for binding, and the connection
			// callback then refreshes the controls.
			bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	// Preferences holding the repeat mode and shuffle mode.
	private SharedPreferences getPrefs() {
		// A named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position lives
		// in the activity's own preferences instead.
		return getSharedPreferences("com.obmemex.djrasasayangemp3.AudioActivity", Activity.MODE_PRIVATE);
	}

	// Save the repeat mode into the current playlist and the service, then show a toast.
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		if(audioService != null) {
			// The service, this playlist, the indicator and the preference are all updated so they
			// agree.
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatButton(repeatMode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously before returning.
				editor.commit();
			}
		}

		if((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	// Save the shuffle mode into the current playlist and the service playback queue, then show a toast.
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Choosing shuffle reshuffles the list's playlist each time, even if it was already
			// shuffled.
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist sourcePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if(sourcePlaylist != null) {
			sourcePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode != Playlist.ShuffleMode.SHUFFLE) {
				;
			} else if(playlist == null ? true : !sourcePlaylist.sharesShuffleOrder(playlist)) {
				sourcePlaylist.shuffle();
			}
		}
		updateShuffleButton(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Load repeat mode from shared preferences or playlist, then resort to the default of repeat off.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// The stored name must be a RepeatMode constant, since Enum.valueOf throws
		// IllegalArgumentException otherwise; the fallbacks below apply only when getPrefs returns
		// null.
		Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;

			} else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Load shuffle mode from shared preferences or playlist, then resort to the default of sequential.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// The stored name must be a ShuffleMode constant, since Enum.valueOf throws
		// IllegalArgumentException otherwise; the fallbacks apply only when getPrefs returns null.
		Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;

			} else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// Save the playlist position to a preference.
	private void savePlaylistPosition() {

		if(layoutManager == null)
			return;

		// Example: when the list is empty or no row is fully visible, NO_POSITION is stored as 0.
		int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(firstIndex == RecyclerView.NO_POSITION)
			firstIndex = 0;

		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putInt("listIndex", firstIndex);

				if(playlist != null) {
					// Player state and current track are stored only when a playlist exists; the
					// list index is written in every case.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Inflate the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareVisible, the share item is set to show as an action always, with the share
		// icon; otherwise it is removed.
		if(shareVisible) {
			MenuItem itemShare = menu.findItem(R.id.share);
			if(itemShare != null) {
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(itemShare != null) {
					itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a progress request made
		// before the menu existed starts now.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the current shuffle and repeat modes in the options menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Shuffle mode
		MenuItem item;

		item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			SubMenu submenu = item.getSubMenu();
			if(submenu != null) {

				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// SEQUENTIAL checks the off item; any other mode checks the on item.
				int modeOn = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(modeOn);
				if(item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
			SubMenu submenu = item.getSubMenu();
			if(submenu != null) {

				Playlist.RepeatMode repeatMode = loadRepeatMode();

				int modeOn;
				// Unknown modes fall back to checking the off item.
				switch(repeatMode) {
					case OFF:
						modeOn = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeOn = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeOn = R.id.repeat_mode_all;
						break;
					default:
						modeOn = R.id.repeat_mode_off;
						break;
				}

				item = submenu.findItem(modeOn);
				if(item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handle the options menu items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// handled starts true; branches that don't consume the item set it false so the base class
		// sees the selection.
		boolean handled = true;
		int itemId = item.getItemId();

		switch(itemId) {
			case R.id.stop:
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.share:
				// Share text precedence: the service's now-playing title plus a shareable URL;
				// else the playlist's current item; else a generic listening text.
				String shareText = "";

				if(audioService != null && audioService.hasTrack()) {
					String playTitle = audioService.getNowPlayingText();
					// Example: title "Song" gives the listening_to text with "Song", followed by a
					// space and the item's URI when it is shareable.
					if((playTitle != null) && (playTitle.length() > 0) && !playTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, playTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null && audioItem.isShareableUrl()) {
						if(shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}

				} else {
					if(playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = buildShareText(playlist.getCurrentItem());
					}
				}

				// This can happen if sharing when stopped.
				if(shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ShareTextHelper.getText(this, shareTextResource));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;

			case R.id.refresh:
				// The scroll position is saved first so the refreshed list can scroll back to it.
				savePlaylistPosition();

				expandPlaylist();
				buildEventKey();
				getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.repeat_mode_off:
				// Repeat items need a playlist; without one the base class handles the selection.
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	// True when the service is playing this activity's playlist.
	private boolean isPlaylistActive() {
		// True only when both exist and isSameAs holds for the service's playlist.
		return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
	}

	/**
	 * Create context menus for each track on demand.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {

		// Entries use the track index as item id and the action as group id, which
		// onContextItemSelected reads back.
		if((playlist != null) && playlist.isValidIndex(index)) {

			AudioItem audioItem = playlist.getItem(index);

			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_GROUP_TRACK_INFO, index, MENU_GROUP_NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneEnabled) {
				// The ringtone entry is offered only on devices that report a phone.
				if(hasPhone()) {
					menu.add(MENU_GROUP_RINGTONE, index, MENU_GROUP_NONE, R.string.audio_context_menu_ringtone);
				}
			}

			if(notificationSoundEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, index, MENU_GROUP_NONE, R.string.audio_context_menu_notification_sound);
			}

			if(alarmSoundEnabled) {
				menu.add(MENU_GROUP_ALARM, index, MENU_GROUP_NONE, R.string.audio_context_menu_alarm_sound);
			}

			if(shareEnabled) {
				// Add a menu item to share the text of this track.
				menu.add(MENU_GROUP_SHARE, index, MENU_GROUP_NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index; -1 goes to the base class.
		int index = item.getItemId();
		if(index == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		switch(groupId) {
			case MENU_GROUP_SHARE:
				if(shareEnabled) {
					String shareText;
					Intent shareIntent = null;
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							shareText = buildShareText(audioItem);

							if(shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ShareTextHelper.getText(this, shareTextResource));
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}

					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case MENU_GROUP_RINGTONE:
				if(ringtoneEnabled) {
					// Writing settings is checked first; the storage permission is checked next
					// inside setSoundIfPermitted.
					if(canWriteSettings()) {
						setSoundIfPermitted(MENU_GROUP_RINGTONE, index);
					} else {
						requestWriteSettings(MENU_GROUP_RINGTONE, index);
					}
				}
				break;

			case MENU_GROUP_NOTIFICATION:
				if(notificationSoundEnabled) {
					if(canWriteSettings()) {
						setSoundIfPermitted(MENU_GROUP_NOTIFICATION, index);
					} else {
						requestWriteSettings(MENU_GROUP_NOTIFICATION, index);
					}
				}
				break;

			case MENU_GROUP_ALARM:
				if(alarmSoundEnabled) {
					if(canWriteSettings()) {
						setSoundIfPermitted(MENU_GROUP_ALARM, index);
					} else {
						requestWriteSettings(MENU_GROUP_ALARM, index);
					}
				}
				break;

			case MENU_GROUP_TRACK_INFO:
				if(playlist != null) {
					AudioItem trackInfoItem = playlist.getItem(index);
					if(trackInfoItem != null) {
						trackInfoItem.type.isLiveStream();
						pendingItem = trackInfoItem;
						// Showing the progress dialog starts the fetch in onPrepareDialog with
						// pendingItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Download to the cache, then play.
			case 11:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each play PendingIntent gets a new request code; PendingIntents that
						// differ only in extras would otherwise match and share the first one's
						// extras.
						int requestCode = RequestCodes.next();

						String trackPath = audioItem.uri;
						String title = audioItem.title;

						Intent serviceIntent = new Intent("com.obmemex.djrasasayangemp3.audio.action.PLAY", null, this, AudioService.class);

						serviceIntent.putExtra("com.obmemex.djrasasayangemp3.extra.TRACK_INDEX", index);

						serviceIntent.putExtra("com.obmemex.djrasasayangemp3.extra.PLAYER_TYPE", 0);

						if(playlist != null) {
							serviceIntent.putExtra("com.obmemex.djrasasayangemp3.extra.PLAYLIST_ID", playlist.id);
						}

						String actionBroadcastPrefix = Audio612464_PlaylistManager.getActionPrefix();

						serviceIntent.putExtra("com.obmemex.djrasasayangemp3.extra.PLAYLIST_MANAGER_PREFIX", actionBroadcastPrefix);

						if((title != null) && (!title.isEmpty())) {
							serviceIntent.putExtra("com.obmemex.djrasasayangemp3.extra.TITLE", title);
						}

						Intent intent = Audio612464_PlaylistManager.createLoadIntent(this, "Audio612464_playlist.json");
						// The manager's load intent is attached to the play intent as a
						// PendingIntent extra.
						PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), intent, 0);

						serviceIntent.putExtra("com.obmemex.djrasasayangemp3.extra.PLAYLIST_LOAD_INTENT", loadIntent);

						PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if(playIntent != null) {
							// A bound cache service starts the download directly; otherwise the
							// same request goes as a DOWNLOAD intent with AUTOPLAY true and the
							// play PendingIntent.
							if(audioCacheService != null) {
								audioCacheService.startDownload(trackPath, false, true, playIntent);
							} else {
								Intent downloadIntent = new Intent("com.obmemex.djrasasayangemp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.obmemex.djrasasayangemp3.extra.FROM_URI", trackPath);
								downloadIntent.putExtra("com.obmemex.djrasasayangemp3.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.obmemex.djrasasayangemp3.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadIntent);
							}

							buildEventKey();
							getActivityTitleForAnalytics();

						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Download to the cache.
			case 12:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if(audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.obmemex.djrasasayangemp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.obmemex.djrasasayangemp3.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.obmemex.djrasasayangemp3.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case 13:
				if((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Play the track.
			case 14:
			case 15:
				playTrackAt(index);

				buildEventKey();
				getActivityTitleForAnalytics();
				break;

			// Pause the current track.
			case 16:
				if((audioService != null) && (playlist != null)) {
					// Only the playing track of this playlist can be paused; other rows do
					// nothing.
					if((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Stop the current track.
			case 17:
				if((audioService != null) && (playlist != null)) {
					if((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Rewind the track to the start.
			case 18:
				if((audioService != null) && (playlist != null)) {
					boolean changed = false;
					// Rewinding the current track seeks the player to 0 and resets its cached
					// progress; any other track only has its cached progress reset, and only while
					// the cache service is bound.
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						changed = true;
					} else if(audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						changed = true;
					}

					// The list is redrawn only if some progress was reset.
					if(changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Delete the cached file.
			case 19:
				if(playlist != null) {
					AudioItem deleteItem = playlist.getItem(index);

					if(deleteItem != null) {
						if(audioCacheService != null) {
							audioCacheService.deleteCached(deleteItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.obmemex.djrasasayangemp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.obmemex.djrasasayangemp3.extra.FROM_URI", deleteItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Group ids double as permission request codes and as the code kept in pendingPermissionCode.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	private static final int MENU_GROUP_NONE = Menu.NONE;

	// Sound types passed to SetRingtoneService.
	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;

	/**
	 * The requested action and track, kept while a permission dialog or the settings screen is
	 * open; -1 means none.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Sets the sound once the external storage permission is granted, asking for it if needed.
	 */
	private void setSoundIfPermitted(int code, int trackIndex) {
		// Stored first so the rationale dialog and onRequestPermissionsResult can use them.
		pendingPermissionCode = code;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is needed, the request is made only after OK; cancel or the
			// negative button clears the pending action.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio612464.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {
				// The group code doubles as the request code, which onRequestPermissionsResult
				// switches on.
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
			}

		} else {
			// With the permission held, the sound is set at once and the pending action cleared.
			switch(code) {
				case MENU_GROUP_RINGTONE:
					setAsSound(trackIndex, SOUND_TYPE_RINGTONE);
					break;
				case MENU_GROUP_NOTIFICATION:
					setAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
					break;
				case MENU_GROUP_ALARM:
					setAsSound(trackIndex, SOUND_TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message);
		// One listener serves both buttons and tells them apart by which.
		builder.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case MENU_GROUP_RINGTONE:
				// An empty result array, as when the request is interrupted, does nothing.
				if(grantResults.length > 0) {
					if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
					}
				}
				break;

			case MENU_GROUP_NOTIFICATION:
				if(grantResults.length > 0) {
					if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
					}
				}
				break;

			case MENU_GROUP_ALARM:
				if(grantResults.length > 0) {
					if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
					}
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared for every request code, granted or not.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	// Asks the user to allow this app to modify system settings.
	private void requestWriteSettings(int code, int trackIndex) {
		pendingPermissionCode = code;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system screen where the user allows this package to
								// modify system settings; the result returns to onActivityResult
								// with SETTINGS_REQUEST.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

								Uri uri = Uri.parse("package:" + "com.obmemex.djrasasayangemp3");
								intent.setData(uri);
								startActivityForResult(intent, SETTINGS_REQUEST);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 writing settings needs no runtime grant, so it counts as allowed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private void showTrackInfo(final AudioItem audioItem, final TrackData metadata) {

		// Clearing these first means a later save no longer restarts the fetch.
		pendingTask = null;
		pendingItem = null;

		if(handler != null) {
			// Posted to the handler so the dialog calls run on the thread that created it.
			handler.post(new Runnable() {
				@Override
				public void run() {

					// removeDialog discards the progress dialog, so the next showDialog builds and
					// prepares it again.
					Audio612464.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

					fillTrackInfo(audioItem, metadata);
					// New info starts scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					Audio612464.this.showDialog(DIALOG_TRACK_INFO);

					isNotLastBad(audioItem.uri);
				}
			});
		}
	}

	// Fills the track info dialog content from the item and its stream metadata, if any.
	private void fillTrackInfo(AudioItem audioItem, TrackData metadata) {
		// The empty metadata is compared by identity with TrackData.empty(). Either null
		// or that object gives a title-only view with no stream section.
		if((metadata == null) || (metadata == TrackData.empty())) {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		} else {
			// Example: item title "Radio" with song title "Tune" gives "Radio", a blank line, then
			// "Tune".
			String newLine = System.getProperty("line.separator");
			if(metadata.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}

			// Any non-zero status counts as online.
			String statusValue = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			// Current and unique listener counts fill one format string.
			String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
			String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			String maximumListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

			trackInfoShoutcast = (statusValue + newLine
					+ currentListeners + newLine
					+ peakListeners + newLine
					+ maximumListeners + newLine
					+ bitrate);
		}
		// Stream info carries no artist, album or year, so those sections end up hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	private boolean isNotLastBad(String url) {
		// A null URL counts as bad; otherwise a URL is bad only if it equals lastBadHtml.
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * Create the track info dialog and the progress dialog shown while getting it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch(id) {

			case DIALOG_TRACK_INFO:

				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// children.
				trackInfoView = LayoutInflater.from(Audio612464.this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// OK and cancel both end the showing state, so a later save will
								// not restore the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(Audio612464.this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the task and removes the dialog; with no task running,
						// only the default dismissal happens.
						if(pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							Audio612464.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private View trackInfoView;

	/**
	 * Update the dialog views before showing them, or start getting the track info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case DIALOG_TRACK_INFO:

				// Filled only while showingTrackInfo; each section below shows its heading, line
				// and text only when the text is non-empty, and hides all three otherwise.
				if(showingTrackInfo && trackInfoView != null) {
					TextView textView;
					View lineView, headerLayout;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(textView != null) {
						if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							textView.setText(trackInfoTitle);
						} else {
							// An empty title falls back to the no-title string.
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					headerLayout = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if(headerLayout != null) {
							headerLayout.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headerLayout != null) {
							headerLayout.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headerLayout = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if(headerLayout != null) {
							headerLayout.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headerLayout != null) {
							headerLayout.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headerLayout = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if(headerLayout != null) {
							headerLayout.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headerLayout != null) {
							headerLayout.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headerLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if(headerLayout != null) {
							headerLayout.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headerLayout != null) {
							headerLayout.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headerLayout = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if(headerLayout != null) {
							headerLayout.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// Posted so the scroll happens after the new text is laid out;
								// scrolling at once would be limited by the old content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(headerLayout != null) {
							headerLayout.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:

				// onPrepareDialog runs on every showDialog, so this branch starts a fetch each
				// time the progress dialog is shown.
				final AudioItem captureItem = pendingItem;
				if(captureItem != null) {

					if(captureItem.type.isLiveStream()) {

						// Live streams fetch stream metadata unless the URL matches lastBadHtml,
						// in which case empty metadata is shown at once.
						if(isNotLastBad(captureItem.uri)) {
							pendingItem = captureItem;
							StreamMetadataTask task = new StreamMetadataTask(new TaskListener<TrackData>() {
								@Override
								public void taskFinished(TrackData metadata) {
									showTrackInfo(captureItem, metadata);
								}
							});
							pendingTask = task;
							task.execute(new String[]{ captureItem.uri });
							return;
						}

						showTrackInfo(captureItem, TrackData.empty());
						return;
					}

					pendingItem = captureItem;
					// Shared by the asset and URL fetches: a null result falls back to the item's
					// title with empty artist, album and year.
					TaskListener<TextData> callback = new TaskListener<TextData>() {
						@Override
						public void taskFinished(final TextData data) {

							pendingTask = null;
							pendingItem = null;

							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Audio612464.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

										trackInfoTitle = data != null ? data.getTitle() : captureItem.title;
										trackInfoArtist = data != null ? data.getArtist() : "";
										trackInfoAlbum = data != null ? data.getAlbum() : "";
										trackInfoYear = data != null ? data.getYear() : "";
										trackInfoShoutcast = "";
										trackInfoDescription = captureItem.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										Audio612464.this.showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};

					// Assets are opened under the playlist folder when one is set, e.g. folder
					// "music" and URI "a.mp3" give "music/a.mp3".
					if(captureItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						pendingTask = assetTask;

						try {
							String trackFileName = captureItem.uri;
							String folder = playlist.folder;

							if((folder != null) && (!"".equals(folder))) {
								trackFileName = folder + "/" + trackFileName;
							}

							assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(trackFileName) });
							return;

						} catch(IOException e) {
							// If the asset cannot be opened, the dialog still shows the title and
							// description.
							e.printStackTrace();

							pendingTask = null;
							pendingItem = null;

							if(handler != null) {
								// Show what is known about the track without its metadata.
								handler.post(new Runnable() {
									@Override
									public void run() {
										Audio612464.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

										fillTrackInfo(captureItem, null);
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										Audio612464.this.showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
							return;
						}
					}

					// Every other item is fetched by URL.
					UrlMetadataTask remoteTask = new UrlMetadataTask(callback);
					pendingTask = remoteTask;
					remoteTask.execute(new String[]{ captureItem.uri });
					return;

				} else {
					// With no pending item, the progress dialog is just removed.
					if(handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Audio612464.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	/** Activity result for the write settings request. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case SETTINGS_REQUEST:
				// Back from the settings screen: if writing is now allowed, the pending action
				// continues to the storage check; otherwise it is dropped.
				if(canWriteSettings()) {
					if(pendingPermissionCode != -1 && pendingTrackIndex != -1) {
						setSoundIfPermitted(pendingPermissionCode, pendingTrackIndex);
					}
				} else {
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private static final int SETTINGS_REQUEST = 50;

	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Sets the track at the given index as a ringtone, notification sound or alarm sound.
	private void setAsSound(int index, int ringtoneType) {

		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and a phone for ringtones; each failure shows a toast and stops.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if(playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

		if(audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if(audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if(!hasPhone() && ringtoneType == SOUND_TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		// The item, playlist folder and sound type go to SetRingtoneService; its result broadcast
		// reaches SetRingtoneReceiver.
		intent.putExtra("com.obmemex.djrasasayangemp3.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.obmemex.djrasasayangemp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.obmemex.djrasasayangemp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

		startService(intent);
	}

	private String getSoundTypeName(int ringtoneType) {

		switch(ringtoneType) {
			case SOUND_TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case SOUND_TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case SOUND_TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				// Only the three sound types are accepted.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Create the "Listening to ..." share text for a track: its title followed by any
	 * artist, album and year in parentheses, and its URL when it can be shared.
	 */
	private String buildShareText(AudioItem audioItem) {
		String result = "";
		if(audioItem != null) {
			String title = audioItem.title;
			if((title != null) && (title.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// Example: title "Song", artist "A", no album, year "Y" gives "Song (A, Y)"; album
				// "B" and year "Y" without an artist give "Song (B, Y)".
				if(hasArtist || hasAlbum || hasYear) {
					title += " (";
					if(hasArtist) {
						title += artist;
						if(hasAlbum) {
							title += ", " + album;
						}
						if(hasYear) {
							title += ", " + year;
						}
					} else if(hasAlbum) {
						title += album;
						if(hasYear) {
							title += ", " + year;
						}
					} else if(hasYear) {
						title += year;
					}
					title += ")";
				}
				if(audioItem.isShareableUrl()) {
					if(title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				result = title;

			} else {
				// Without a title the URI is used; with neither, listening_to gets an empty
				// string.
				String url = audioItem.uri;
				if((url != null) && (url.length() > 0)) {
					result = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Handles the player control buttons.
	 */
	@Override
	public void onClick(View button) {
		if(button == null)
			return;

		int buttonId = button.getId();

		if(buttonId == R.id.play) {

			if(audioService == null) {
				return;
			}

			// The play button hands this playlist to the service and plays its current index, or
			// index 0 without a playlist.
			audioService.setPlaylist(playlist);
			Intent intent;

			audioService.resumePosition = 0;

			int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.obmemex.djrasasayangemp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.obmemex.djrasasayangemp3.extra.PLAYER_TYPE", 0);

			startService(intent);

			buildEventKey();
			getActivityTitleForAnalytics();

		} else if(buttonId == R.id.pause) {

			if(audioService == null) {
				return;
			}

			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);

		} else if(buttonId == R.id.stop) {

			if(audioService == null) {
				return;
			}

			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);

		} else if(buttonId == R.id.prev) {

			// When this playlist is the one playing, the service moves; otherwise only the local
			// current index moves and the list redraws.
			if(isPlaylistActive()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);

			} else if(playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if(buttonId == R.id.next) {

			if(isPlaylistActive()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);

			} else if(playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if(buttonId == R.id.indicator_shuffle) {

			Playlist.ShuffleMode shuffleMode = loadShuffleMode();

			// Toggles between sequential and shuffle, with a toast for each.
			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if(buttonId == R.id.indicator_repeat) {

			Playlist.RepeatMode repeatMode = loadRepeatMode();

			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each.
			switch(repeatMode) {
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

	/**
	 * Created with the activity; task callbacks post their dialog work through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Without a refresh item yet, the request is remembered and onCreateOptionsMenu starts it.
	 */
	private void showRefreshProgress() {
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// Refresh controls for the current session including current position, duration, etc.
	private void refreshControls() {

		// Looked up on each call because onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// No GUI to update if the seekbar isn't there.
		if(seekBar == null) {
			return;

		} else if((audioService == null) || !isPlaylistActive()) {

			// No service or another playlist active: the controls are reset to an idle no-track
			// state.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopTimeBlink();

			// Also need to refresh the playlist items
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}

			return;

		} else {
			seekBar.setEnabled(true);
		}

		if(audioService.hasTrack()) {

			// The seek range is the track duration, in the same units as getCurrentPosition.
			seekBar.setMax(audioService.getDuration());

			// The title is taken from the service only when no view is cached, nothing is shown,
			// or the no-track text is shown, so a title set from a broadcast is kept.
			if((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int position;

			position = audioService.getCurrentPosition();
			if(position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int duration = audioService.getDuration();
			if(duration != -1) {
				setTotalTimeText(TimeFormatter.format(duration));
			} else {
				setTotalTimeText("0:00");
			}

			if(audioService.isPlaying()) {
				// Starts the once-a-second progress updates.
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		} else {
			seekBar.setProgress(0);
		}

		// Only user drags seek, and only while this playlist is active; the time label follows the
		// drag whenever the service is bound.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					if(audioService != null) {
						if(isPlaylistActive()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// audioService is non-null here because the early return covers null.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Save the playlist.
	 */
	private void savePlaylist() {
		final Intent serviceIntent = new Intent("com.obmemex.djrasasayangemp3.Audio612464.PlaylistManager.action.SAVE", null, this, Audio612464_PlaylistManager.class);
		serviceIntent.putExtra("com.obmemex.djrasasayangemp3.PlaylistManager.extra.FILENAME", "Audio612464_playlist.json");
		// The manager class is given this playlist before the SAVE intent is started.
		Audio612464_PlaylistManager.setPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Show either the play or the pause button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		// Pause shows only while playing and only if this playlist is the service's.
		isPlaying = isPlaying && isPlaylistActive();

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if(playButton != null) {
			if(isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			if(isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Show the shuffle mode.
	 */
	private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			switch(shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Show the repeat mode.
	 */
	private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			switch(repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Use this to show a short Toast notice.
	 */
	private void showToast(String text) {
		if((text != null) && (text.length() > 0)) {
			// The toast is made once and reused, so a new text replaces the shown one instead of
			// queueing.
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String totalTimeText) {
		if(timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if(timeTotalView != null)
			timeTotalView.setText(totalTimeText);
	}

	private void setCurrentTimeText(String currentTimeText) {
		if(timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if(timeCurrentView != null)
			timeCurrentView.setText(currentTimeText);
	}

	private void setTrackTitle(String title) {
		// statusText mirrors the last title even when no view exists; it is saved across
		// recreation and compared with the no-track text.
		statusText = title;

		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if(trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void stopTimeBlink() {
		if(timeBlinker != null) {
			// Without a time view there is nothing to restore, so the blinker is left as it is.
			if(timeCurrentView != null) {
				timeBlinker.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	private boolean isCachedFilePresent(String path) {
		// A path counts as present only if the cache service is bound and its resolved file
		// exists.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	// Hands the given playlist to the service, keeping the service's current track when it
	// was playing an equivalent playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepareComparison();
				// If the service already holds this activity's playlist object, no track is
				// searched for.
				if(!servicePlaylist.isSameInstance(playlist)) {
					if(!servicePlaylist.isSameAs(newPlaylist)) {
						// A different, non-equivalent playlist in the service is left untouched.
						return;
					}
					int trackToPlay = servicePlaylist.getCurrentIndex();
					// Example: the service's index is 3 but its item differs from the playing
					// item, so the playing item is looked up in the new playlist, first by
					// indexOf, then by URI; -1 leaves the new index unchanged.
					if(trackToPlay == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackToPlay), audioService.getCurrentItem())) {
						AudioItem trackToLocate = audioService.getCurrentItem();
						if(trackToLocate != null) {
							trackToPlay = newPlaylist.indexOf(trackToLocate);
							if(trackToPlay == -1) {
								trackToPlay = newPlaylist.indexOfUri(trackToLocate.uri);
							}
						} else {
							trackToPlay = -1;
						}
					}

					if(newPlaylist.isValidIndex(trackToPlay)) {
						newPlaylist.setCurrentIndex(trackToPlay);
					}
				}
				// The service's state is copied in even when no track was found.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached when the service had no playlist, held this playlist object, or held an
			// equivalent one.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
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
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Brings the cache state of the playlist items in line with the cached files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; the task reads the activity's playlist and services from the
		 * background thread.
		 */
		Audio612464 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only if something changed and the task was not cancelled.
			if(!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if(currentPlaylist != null && activity.audioCacheService != null) {
				// Storage and network availability are read once per run.
				boolean storageAvailable = NetworkChecker.isStorageAvailable();
				boolean canDownload = NetworkChecker.canDownload();
				if(activity.audioService != null) {
					boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in, so no
					// item counts as current.
					AudioItem currentItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// Stops early when cancelled in onStop.
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameTrack(currentItem);
							if(activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A cached item whose file is gone or whose storage is unavailable
								// is unpinned; a DOWNLOADED item is pinned if its file exists,
								// else reset to NONE.
								if(cacheItem.cached) {
									if(!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.markPinned(uri, false);
										changed = true;
									}
								} else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.markPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								// state is read from the cache item fetched above.
								CacheItem.Status state = cacheItem.status;
								// Queued downloadable non-stream items start downloading when
								// downloads are possible; PLAYING or STREAMING entries that are
								// not the current track of the active playlist become STOPPED.
								if(canDownload && state == CacheItem.Status.QUEUED) {
									if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!activePlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current item's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other player state it is
							// left alone and not counted as a change.
							if(activePlaylist && isCurrent) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
									}
								} else {
									if(!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run: present cached files and
					// non-DOWNLOADED entries are skipped.
					int count = activity.playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem != null) {
							String uri = audioItem.uri;
							if(activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if(cacheItem.cached) {
									if(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.markPinned(uri, false);
								} else {
									if(cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.markPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The Boolean reaches onPostExecute as its result.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
