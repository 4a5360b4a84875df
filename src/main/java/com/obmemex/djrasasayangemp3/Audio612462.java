/*
 * Shows one audio playlist in a list with player controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of tracks. The playlist
 * is either built here from resource arrays or, when expandable, loaded and expanded by
 * Audio612462_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into a new
 * playlist field and an adapter refresh. onStart binds both services and registers the three
 * receivers, and onStop saves, unbinds and unregisters them, so service calls here are guarded
 * against a null audioService or audioCacheService. AudioServiceReceiver keeps the seek bar, time
 * labels, title and play/pause buttons in step with the service, but only while the service plays
 * a playlist isSameAs this one. Track context menus lead to setting a ringtone after a two-stage
 * permission flow, to sharing, and to a metadata dialog filled by background tasks.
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
import android.graphics.Color;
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
 * Serves as the click listener for the control buttons and, through refreshAdapter, as both the
 * track click listener and the track context menu listener of the AudioListAdapter.
 */
public class Audio612462 extends AndromoActivity implements
		View.OnClickListener, AudioListAdapter.OnTrackClickListener,
		AudioListAdapter.OnTrackContextMenuListener {

	// -------------------------------------------------------------------------
	// Activity Variables
	// -------------------------------------------------------------------------

	private static AndromoActivity.NavigationHelper activityChecker =
			new AndromoActivity.NavigationHelper();
	private static boolean retainFlag = true;
	/**
	 * Index into the share text resources, fetched in onCreate while it is still -1 and passed to
	 * ShareTextHelper.getText whenever share text falls back to a generic message.
	 */
	int themeIndex = -1;

	// Playlist Variables

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when Playlist.isExpandable accepts the track type and file arrays; it picks loading
	 * through the playlist manager over a locally built list, and gates the reload in onRestart
	 * and the save in onStop. Kept across recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Playlist shown in the list; null until built in onCreate or delivered by a PLAYLIST_LOADED
	 * or PLAYLIST_EXPANDED broadcast, after which it is replaced whole rather than edited.
	 */
	private Playlist playlist;

	// Permission Variables

	private int pendingPermissionRequest = -1;
	/**
	 * Track position awaiting a permission result, paired with pendingPermissionRequest; -1 in
	 * both means nothing is pending, and dialog cancels, permission results and a refused settings
	 * grant put both back to -1.
	 */
	private int pendingTrackPosition = -1;

	// Media Playback Variables

	private LocalBroadcastManager broadcastManager;
	/**
	 * Non-null exactly while registered: onStart registers only when this is null and onStop
	 * unregisters and nulls it, so a start after a stop registers afresh and a second start does
	 * not register twice.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Started anew on each cache service connection, and cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so quick taps on shuffle or repeat replace the text on
	 * screen.
	 */
	private Toast toast = null;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists; saved in the
	 * instance state and compared with the no_track string to decide whether a title from the
	 * service may overwrite it.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView timeTotal;
	private TextView timeCurrent;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Tint for the play, pause and skip buttons, the title and the time labels; applyToolbarColors
	 * overwrites it when a toolbar theme or a non-white swatch text color is available.
	 */
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat indicators in their off state; applyToolbarColors sets it to
	 * activeColor, then to the theme's inactive control color when a toolbar theme exists.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Set only by onToolbarSwatchReady from a non-white swatch color, and painted onto the
	 * controls bar.
	 */
	private int controlsBackground;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; together with
	 * serviceBinding it keeps onStart from binding a second time.
	 */
	private boolean serviceBound = false;
	/**
	 * True from a bindService call until onStop, covering the gap before onServiceConnected fires.
	 */
	private boolean serviceBinding = false;
	/**
	 * Service instance taken from the binder; null until the first connection and after onDestroy,
	 * so each use checks it.
	 */
	private AudioService audioService;

	/**
	 * Runs on each connection to AudioService: it refreshes the controls, reconciles the service's
	 * playlist with this one, then starts any track requested at launch.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {

			// The binder only carries a reference to the service; the null checks below cover a
			// reference that yields no service.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Done before the playlist checks so the seek bar, title and buttons show what the
			// service already plays.
			updatePlaybackUi();

			// The receiver is unregistered while the activity is stopped, so a pause that happened
			// meanwhile is only noticed here, and the blinking time label is restarted for it.
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.State.Paused) {

				// Starting UI blinker if needed

				if (blinkHelper != null)
					blinkHelper.start();

			}

			// Make sure we're displaying correct playlist

			if (playlist != null && audioService != null) {

				// A non-null, non-empty service playlist is kept; a missing or empty one is
				// replaced by this activity's playlist in the else branch.
				Playlist nowPlaying = audioService.getPlaylist();

				if (nowPlaying != null && nowPlaying.size() != 0) {

					// When both describe the same playlist, this activity adopts the service's
					// instance so the list shows the service's current index and state, and the
					// adapter is pointed at it.
					if (playlist.isSameAs(nowPlaying)) {

						playlist = nowPlaying;

						// Clears the service's resume position and turns auto-resume off, as
						// playTrack does before playing.
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						AudioListAdapter adapter =
								(AudioListAdapter) recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(nowPlaying);

					}

				} else {

					// Audio service doesn't have a playlist, so this playlist is new

					audioService.setPlaylist(playlist);

					audioService.resumePosition = 0;
					audioService.setAutoResume(false);

				}

				// autoPlayTrack comes from the AutoPlayTrack launch extra and is consumed once: it
				// is reset to -1 after starting, so a later reconnection does not restart the same
				// track.
				if (autoPlayTrack >= 0) {

					// Track index specified on command line or from notification

					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsAutoScroll = false;

				} else if (needsAutoScroll) {

					// With no launch index, a set needsAutoScroll starts the first track instead
					// and is then cleared.
					playTrack(0);
					needsAutoScroll = false;

				}

			}

			// Redraws the shuffle and repeat indicators from the modes stored in preferences.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());

		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Runs on each connection to AudioCacheService; the shared cache file is selected before
	 * CacheSyncTask starts, since the task reads entries through audioCacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {

			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// The cache file is shared; this activity's own older cache file is merged into it
			// and deleted.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio612462_cache.dat");
			// A new task each time, because an AsyncTask instance can execute only once; the
			// thread pool executor keeps it from queuing behind tasks started with plain execute,
			// such as the metadata tasks.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio612462.this;
			cacheSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag and cacheDialog are cleared here; audioCacheService keeps its last
			// reference.
			cacheBound = false;
			cacheDialog = null;
		}
	};

	// Blinks the current time label while playback is paused
	private Blinker blinkHelper =
			new Blinker(
				new Runnable() {
					// Each run flips the time label: timeLabelVisible holds the visibility to
					// apply on this run and is inverted afterwards. Nothing happens until
					// setCurrentTime has looked the label up.
					@Override
					public final void run() {
						if (timeCurrent != null) {
							if (timeLabelVisible)
								timeCurrent.setVisibility(View.VISIBLE);
							else
								timeCurrent.setVisibility(View.INVISIBLE);
							timeLabelVisible = !timeLabelVisible;
						}
					}
				});

	/**
	 * The four flags below are true here; each gates its context menu entry and the matching
	 * branch of onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Keeps the share action in the options menu and forces it into the toolbar; false removes it.
	 */
	private boolean shareVisible = true;
	/**
	 * Visibility the blinker applies on its next run.
	 */
	private boolean timeLabelVisible = false;

	// Get Track Info Variables

	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog, captured at save time only while the dialog shows
	 * and re-applied after the dialog is prepared; showTrackInfo resets it to 0 for new content.
	 */
	int trackInfoScrollY;

	/**
	 * These strings are written by showTrackInfo, saved and restored with the instance state, and
	 * read by onPrepareDialog, so a track-info dialog shown again after recreation has its text
	 * without any new fetch.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose metadata is being fetched; parcelled into the saved state under GettingTrackInfo
	 * so a recreated activity can restart the fetch, and cleared when showTrackInfo runs or the
	 * progress dialog is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task, cancelled in onDestroy or when the progress dialog is cancelled.
	 */
	MetadataTask pendingTask;
	/**
	 * Uri of the last live stream whose metadata fetch returned null; isNotLastBad compares
	 * against it so that stream is not queried again. volatile makes a write from the task's
	 * callback visible to the thread that reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the track-info dialog is up; saved in state so the dialog content survives
	 * recreation, and cleared by the dialog's OK button or cancel.
	 */
	boolean showingTrackInfo;

	// Refresh Variables

	private boolean needsAutoScroll;
	private boolean retainingInstance;
	/**
	 * Refresh menu item; null until onCreateOptionsMenu keeps it, and null whenever the refresh
	 * action was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshing runs before the menu exists, so onCreateOptionsMenu shows the
	 * progress later; saved under StartProgressWhenActionReady.
	 */
	private boolean startProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action; set for expandable playlists.
	 */
	private boolean needRefresh;

	// Handlers & Updaters

	private int autoPlayTrack = -1;
	/**
	 * Display rotation recorded at creation; -1 until a display is found.
	 */
	private int lastRotation = -1;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Moves the seek bar and current time once, then re-posts itself one second later only while
	 * the service reports playing, so the loop ends by itself on pause or stop. updatePlaybackUi
	 * schedules its first run.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {

			if (audioService != null) {

				if (seekBar != null) {

					int position = audioService.getCurrentPosition(); // Could return -1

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

	// Cache Variables

	private AudioCacheListener cacheDialog;

	// -------------------------------------------------------------------------
	// Helper Methods
	// -------------------------------------------------------------------------

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static NavigationHelper with the "material" key.
		return activityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
			.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio612462_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// -------------------------------------------------------------------------
	// Lifecycle Callbacks
	// -------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the controls stub is inflated before any button lookup, the recycler and
		// its layout manager exist before the playlist is built and refreshAdapter runs, and saved
		// state is read before choosing how to load the playlist.
		super.onCreate(savedInstanceState);

		broadcastManager =
				LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio612462_activity_title);

		// The controls stub is swapped for the music_controls layout; NO_ID as the inflated id
		// leaves the inflated root with the id from its own layout.
		ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);

		if (controlsView != null) {

			controlsView
				.setLayoutResource(R.layout.music_controls);
			controlsView
				.setInflatedId(View.NO_ID);

			if (controlsView.inflate() == null)
				controlsView
					.setVisibility(View.GONE);

		}

		// Buttons are cached in fields and also looked up lazily by updatePlayPauseButtons; a
		// missing button is simply left without a listener.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prev = (ImageButton)findViewById(R.id.prev);

		if (prev != null)
			prev.setOnClickListener(this);

		ImageButton next = (ImageButton)findViewById(R.id.next);

		if (next != null)
			next.setOnClickListener(this);

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffle != null)
			shuffle.setOnClickListener(this);

		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeat != null)
			repeat.setOnClickListener(this);

		// The layout must contain R.id.recycler: this and many later calls use recyclerView
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Tells RecyclerView that adapter changes do not alter its own size, so item updates need
		// not relayout the view itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The theme index is used in building the share text message.

		if (themeIndex == -1) {
			themeIndex =
				ShareTextHelper.getTextResource(this);
		}

		// Becomes true when the saved state carries a track whose metadata was still being
		// fetched; it then forces a max age of 0 on the playlist load.
		boolean restoringTrackInfoRequest = false;

		if (savedInstanceState != null) {
			showingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");

			// The key LastBad7Html must match the one written in onSaveInstanceState.
			lastBadHtml =
				savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restoringTrackInfoRequest = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored status text goes to the title view at once, before the service connects
			// and may replace it.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgress =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefresh =
				savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check if activity was launched with track index parameter. A recreated activity has
		// already used it.

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {

			// -1 when the extra is absent; the connection callback or refreshAdapter plays the
			// index and resets it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);

		}

		// Auto-play of the first track is off here, so only a launch index can start playback by
		// itself.
		needsAutoScroll = false;

		// When the manager is idle the playlist is obtained here; otherwise a load or expansion is
		// already running and this activity waits for the manager's broadcast.
		if (!Audio612462_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio612462_track_types, R.array.Audio612462_track_files);

			if (playlistExpandable) {

				// Expandable playlist -- first try loading saved playlist
				// with a max age of one day, unless track info is being restored.

				long maxAge = 24 * 3600 * 1000L;

				// Example: a default load accepts a saved playlist up to 24 * 3600 * 1000 =
				// 86,400,000 ms old; while track info is shown or pending, 0 is passed instead.
				if (showingTrackInfo || restoringTrackInfoRequest)
					maxAge = 0L;

				// Expandable playlists keep the refresh action in the menu.
				needRefresh = true;
				loadPlaylist(maxAge);

			} else {

				// Fixed playlist

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				String subFolder = "Audio612462";
				String suffix = "playlist_1055232_823661_612462";

				// Joins subfolder and suffix with a slash, giving
				// "Audio612462/playlist_1055232_823661_612462"; expandPlaylist builds the same
				// name.
				expander.name = subFolder + "/" + suffix;

				// addTracks returns the expander to use from here on, so its result replaces the
				// local.
				expander =
					expander.addTracks(this,
						R.array.Audio612462_track_files,
						R.array.Audio612462_track_titles,
						R.array.Audio612462_track_descriptions,
						R.array.Audio612462_track_types);

				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

				// Set shuffle mode and repeat mode here

				expander.shuffleMode = getShuffleMode();
				// Both modes come from the saved preferences, so a rebuilt list starts with the
				// user's last choice.
				expander.repeatMode = getRepeatMode();

				// Set flag indicating that this playlist is for this activity

				expander.activityClassName = getClass().getName();

				// The fixed playlist is ready at once, so refreshAdapter creates the adapter now;
				// an expandable playlist gets its adapter only when the manager's broadcast
				// arrives.
				playlist = expander.build();

				refreshAdapter();

			}

		} else {

			// Only a fresh start recomputes expandability here; a recreated activity already
			// restored playlistExpandable and needRefresh from the bundle.
			if (savedInstanceState == null) {

				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio612462_track_types, R.array.Audio612462_track_files);
				needRefresh = playlistExpandable;

			}

			// If the menu is not built yet, showRefreshing only records startProgress for
			// onCreateOptionsMenu.
			if (Audio612462_PlaylistManager.isExpanding(this))
				showRefreshing();

		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(
			this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		// Init the "last rotation" so we don't reload ad on load

		Display display =
			((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null)
			lastRotation = display.getRotation();

		// White is the signal for applyToolbarColors to take colors from the toolbar theme;
		// onToolbarSwatchReady may call it again with swatch colors.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * Sets activeColor and inactiveColor, then tints the controls: active for play, pause, skip
	 * buttons and labels, inactive for the shuffle and repeat indicators, which updateShuffleIcon
	 * and updateRepeatIcon later retint by mode.
	 */
	private void applyToolbarColors(int toolbarTextColor) {

		// Color.WHITE is read as no swatch color; with no toolbar theme in that case activeColor
		// keeps its previous value.
		if (toolbarTextColor == Color.WHITE) {

			// Use theme color

			int toolbarTheme =
				ThemeUtils.getThemeResId(
					this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {

				int titleColor =
					ThemeUtils.getPrimaryTextColor(
						ThemeUtils.createThemedContext(
							this, toolbarTheme));

				activeColor = titleColor;

			}

		} else {

			// Use swatch-based color

			activeColor = toolbarTextColor;

		}

		// Inactive starts equal to active and is dimmed only when a toolbar theme exists to derive
		// it from; with no theme both indicators share the active tint.
		inactiveColor = activeColor;

		int toolbarTheme =
			ThemeUtils.getThemeResId(
				this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {

			inactiveColor =
				ThemeUtils.getInactiveControlColor(
					ThemeUtils.createThemedContext(
						this, toolbarTheme), activeColor);

		}

		ImageView play = (ImageView)findViewById(R.id.play);

		if (play != null)
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView)findViewById(R.id.pause);

		if (pause != null)
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView)findViewById(R.id.track_title);

		if (title != null)
			title.setTextColor(activeColor);

		TextView time_current = (TextView)findViewById(R.id.time_current);

		if (time_current != null)
			time_current.setTextColor(activeColor);

		ImageView prev = (ImageView)findViewById(R.id.prev);

		if (prev != null)
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView)findViewById(R.id.next);

		if (next != null)
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffle != null)
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeat != null)
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView time_total = (TextView)findViewById(R.id.time_total);

		if (time_total != null)
			time_total.setTextColor(activeColor);

	}

	@Override
	protected void onToolbarSwatchReady(
		int toolbarBackColor,
		int toolbarTextColor) {

		// A white background is read as a missing swatch, so the controls keep their layout
		// background; the text color is applied in both cases.
		if(toolbarBackColor == Color.WHITE) {
            // Toolbar didn't load and so swatch wasn't generated.
        } else {
            controlsBackground =
                toolbarBackColor;
            // The inflated controls root must carry the music_controls id and be a LinearLayout
            // for its background to change here.
            LinearLayout controls =
                (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(controlsBackground);
            }
        }

        applyToolbarColors(toolbarTextColor);

	}

	/**
	 * Lowercases the literal, giving "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the player and cache services and registers the three local receivers; each step is
	 * guarded so a repeated onStart without an onStop in between adds nothing. onStop undoes all
	 * of it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.obmemex.djrasasayangemp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.obmemex.djrasasayangemp3.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache connection starts CacheSyncTask once it arrives.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null) {

			IntentFilter audioFilter =
				new IntentFilter("com.obmemex.djrasasayangemp3.broadcast.STATE_CHANGED");

			audioFilter.addAction("com.obmemex.djrasasayangemp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.obmemex.djrasasayangemp3.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.obmemex.djrasasayangemp3.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.obmemex.djrasasayangemp3.broadcast.ERROR");

			// An intent filter matches only if it lists every category the intent carries, so
			// DEFAULT here lets broadcasts tagged with that category through.
			audioFilter.addCategory(
				Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				broadcastManager.registerReceiver(
					audioReceiver, audioFilter);

		}

		if (ringtoneReceiver == null) {

			IntentFilter ringtoneFilter =
					new IntentFilter("com.obmemex.djrasasayangemp3.SetRingtoneService.RINGTONE_SET");

			ringtoneFilter.addAction("com.obmemex.djrasasayangemp3.SetRingtoneService.ERROR");

			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(
						ringtoneReceiver, ringtoneFilter);

		}

		if (playlistReceiver == null) {

			IntentFilter playlistFilter =
					new IntentFilter("com.obmemex.djrasasayangemp3.Audio612462.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.obmemex.djrasasayangemp3.Audio612462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.obmemex.djrasasayangemp3.Audio612462.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.obmemex.djrasasayangemp3.Audio612462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.obmemex.djrasasayangemp3.Audio612462.PlaylistManager.broadcast.ERROR");

			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(
						playlistReceiver, playlistFilter);

		}

		// With no service yet and the seek bar present, this shows the idle state: disabled seek
		// bar, 0:00 times and the no_track title.
		updatePlaybackUi();

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
		// expansion, a SAVED status reloads the saved copy if under one day old, and other
		// statuses leave the list alone.
		if (playlistExpandable) {

			AdManager.refresh();

			PlaylistStatus status = Audio612462_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {

				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {

				// Trying to load saved playlist that's less than one day old

				long oneDay = 24 * 3600 * 1000L;
				loadPlaylist(oneDay);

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

		// Scroll position and player state are written on each pause, so refreshAdapter can scroll
		// back after the list is rebuilt.
		saveListIndex();

		// Cleared here and set again by onRetainCustomNonConfigurationInstance during a
		// configuration change.
		retainingInstance = false;

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(
			this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Hands the current playlist to the manager for saving, unless it is busy saving or
		// expanding; an expansion started by expandPlaylist carries SAVE_AFTER_EXPANDING.
		if (playlistExpandable) {
			if (!Audio612462_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		// Cancelling with interruption ends the loop at its next isCancelled check, and
		// onPostExecute skips the list refresh for a cancelled task.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds a completed binding and one still pending, so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(
				audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(
					ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(
					playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes setTrackTitle and updatePlaybackUi look them up again on
		// the next start.
		titleView = null;
		seekBar = null;

		// Collapses the refresh progress and clears startProgress, so a stopped activity does not
		// reopen its menu with progress showing.
		hideRefreshing();

	}

	@Override
	protected void onDestroy() {

		// Cancels the metadata task and drops pendingItem and the service reference before
		// super.onDestroy runs.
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

		// Marks that the instance is being retained across a configuration change; onPause clears
		// it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	// -------------------------------------------------------------------------
	// Saved Instance State
	// -------------------------------------------------------------------------

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Keys written here must match those read in onCreate.
		super.onSaveInstanceState(savedInstanceState);

		// Stored only while a fetch is pending; its absence on restore leaves
		// restoringTrackInfoRequest false.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while the dialog shows; otherwise the key is absent
		// and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {

			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY =
					scrollView.getScrollY();

				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
			trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
			startProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Asks Audio612462_PlaylistManager to expand the playlist from the resource arrays: the
	 * pending playlist (name, expand mode, modes, activity class) is parked in the manager, then
	 * the EXPAND intent names the arrays and the JSON file. PlaylistManagerReceiver picks up the
	 * outcome.
	 */
	private void expandPlaylist() {

		// Use intent instead of binding playlist manager, since we want
		// it to keep running if necessary after activity closes down

		Intent intent =
				new Intent("com.obmemex.djrasasayangemp3.Audio612462.PlaylistManager.action.EXPAND",
						null,
						this.getApplicationContext(),
						Audio612462_PlaylistManager.class);

		// Built like the fixed playlist in onCreate, but with no tracks added here; the resource
		// ids travel in the intent instead.
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);

		String subFolder = "Audio612462";
		String suffix = "playlist_1055232_823661_612462";

		expander.name = subFolder + "/" + suffix;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		// activityClassName tags the playlist as belonging to this activity.
		expander.activityClassName = getClass().getName();

		// Cache the pending playlist in the playlist manager

		Audio612462_PlaylistManager.setPlaylist(expander.build());

		// Extra keys use the package-wide PlaylistManager prefix while the action carries the
		// Audio612462 prefix; each must match what the manager reads.
		intent
			.putExtra(
				"com.obmemex.djrasasayangemp3."
					+ "PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio612462_track_files);
		intent
			.putExtra(
				"com.obmemex.djrasasayangemp3."
					+ "PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio612462_track_titles);
		intent
			.putExtra(
				"com.obmemex.djrasasayangemp3."
					+ "PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio612462_track_descriptions);
		intent
			.putExtra(
				"com.obmemex.djrasasayangemp3."
					+ "PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio612462_track_types);
		intent
			.putExtra(
				"com.obmemex.djrasasayangemp3."
					+ "PlaylistManager.extra.FILENAME", "Audio612462_playlist.json");
		// Asks the manager to save the expanded result; the PLAYLIST_EXPANDED branch of the
		// receiver does not call savePlaylist, while the PLAYLIST_LOADED branch does.
		intent
			.putExtra(
				"com.obmemex.djrasasayangemp3."
					+ "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshing();

	}

	/**
	 * Points the list at the current playlist, restores the saved scroll position, then decides
	 * whether to auto-play. The adapter is created once, with this activity as context and as both
	 * listeners; later calls swap its playlist.
	 */
	private void refreshAdapter() {

		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {

			recyclerView.setAdapter(new AudioListAdapter(
				this, this, this, playlist,
				R.layout.audio_list_row_audio612462));

		} else {

			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

			if (adapter != null) {

				adapter.setPlaylist(playlist);

			}

		}

		// Try restoring last saved scroll position for new list

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		// listIndex comes from the activity-private preferences written by saveListIndex; 0 when
		// never saved.
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager
					.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null) {

			// A launch index plays only if the service is stopped, or paused on another playlist;
			// && binds tighter than ||. Example: a service playing another playlist fails both
			// parts, so nothing starts, yet autoPlayTrack is still cleared.
			if (autoPlayTrack >= 0) {

				// Track index specified on command line or from notification

				boolean samePlaylist =
					playlist.isSameAs(audioService.getPlaylist());

				// Play if the service is stopped, or paused on another playlist

				if (audioService.isStopped() ||
						audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;

			} else {

				// Without a launch index, nothing happens unless needsAutoScroll is set.
				if (!needsAutoScroll)
					return;

				boolean samePlaylist =
					playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
						audioService.isPaused() && !samePlaylist)
					playTrack(0);

			}

			needsAutoScroll = false;

		}

	}

	@Override
	public final void onTrackClick(int index) {

		// Negative indices are ignored.
		if (index < 0)
			return;

		playTrack(index);
		getEventKey();
		getActivityTitleForAnalytics();

	}

	/**
	 * Selects index in the local playlist even when nothing can play; playback starts only when
	 * the adapter yields an item and the service is connected. The service gets this playlist
	 * first, then a play command carrying TRACK_INDEX.
	 */
	private void playTrack(int index) {

		if (playlist != null)
			playlist.setCurrentIndex(index);

		// recyclerView must exist here; it is not null-checked.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null)
			item = adapter.getItem(index);

		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);

			audioService.resumePosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.obmemex.djrasasayangemp3.extra.TRACK_INDEX", index);
			startService(intent);

			// Forces setTrackTitle to look the title view up again.
			titleView = null;

			// audioService can outlive the binding after onServiceDisconnected; then the same play
			// intent is used to bind again, and the connection callback refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the scroll index and player
	 * state go to getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.obmemex.djrasasayangemp3.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, persists it with a
	 * synchronous commit so getRepeatMode reads it back at once, and shows a toast only for
	 * non-empty text; menu choices pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
			String toastMessage) {

		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences prefs =
			getPrefs();

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}

		}

		// Show toast if we have non-empty input.

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);

	}

	/**
	 * SHUFFLE reorders the local playlist; the service's playlist gets the mode too and is
	 * reshuffled only when sharesShuffleOrder says it does not follow the local order, so a
	 * playlist already sharing that order keeps it. SEQUENTIAL only stores the mode here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode,
			String toastMessage) {

		if (playlist != null) {

			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();

		}

		Playlist audioPlaylist = null;

		if (audioService != null)
			audioPlaylist =
				audioService.getPlaylist();

		if (audioPlaylist != null) {

			audioPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {

				if (playlist != null) {

					if (!audioPlaylist.sharesShuffleOrder(playlist))
						audioPlaylist.shuffle();

				} else {

					// With no local playlist, the service's playlist is shuffled on its own.
					audioPlaylist.shuffle();

				}

			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs =
			getPrefs();

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// Stored under PLAYLIST_MODE, the key getShuffleMode reads.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}

		}

		// Show toast if we have non-empty input.

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);

	}

	/**
	 * Reads the stored name with OFF as default and maps it through valueOf, which throws
	 * IllegalArgumentException for a name that is no RepeatMode. The playlist or service fallback
	 * is reached only when getPrefs returns null. Example: stored "ALL_TRACKS" gives ALL_TRACKS;
	 * nothing stored gives OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		// See if we already have a saved setting

		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			mode =
				Playlist.RepeatMode.valueOf(
					prefs.getString(
						"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// Use new setting if no saved setting

		if (mode == null) {

			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode =
					audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;

		}

		return mode;

	}

	/**
	 * Same scheme as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as default; nothing stored
	 * gives SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		// See if we already have a saved setting

		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs =
			getPrefs();

		if (prefs != null) {

			mode =
				Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name()));

		}

		// Use new setting if no saved setting

		if (mode == null) {

			if (playlist != null)
				mode =
					playlist.shuffleMode;
			else if (audioService != null)
				mode =
					audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;

		}

		return mode;
	}

	/**
	 * Writes the first fully visible row, the playlist's player state name and its current index
	 * to the activity-private preferences.
	 */
	private void saveListIndex() {

		if (layoutManager == null)
			return;

		// Store index in shared preferences

		int listIndex = layoutManager
			.findFirstCompletelyVisibleItemPosition();

		// NO_POSITION, returned for an empty list or when no row fits fully on screen, is stored
		// as 0.
		if (listIndex == RecyclerView.NO_POSITION)
			listIndex = 0;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putInt("listIndex", listIndex);

				if (playlist != null) {

					AudioService.State playlistState =
						playlist.playerState;
					String stateText = playlistState.name();
					editor.putString("playerState", stateText);

					int currentTrackIndex =
						playlist.getCurrentIndex();
					editor.putInt("currentTrack", currentTrackIndex);

				}

				// commit writes synchronously, so the values are stored before the activity moves
				// on.
				editor.commit();

			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater
			.inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced into the toolbar with its own icon, or removed; refresh is kept only
		// when needRefresh, and a progress request deferred by showRefreshing is carried out now
		// that refreshItem exists.
		if (shareVisible) {

			MenuItem share =
				menu
					.findItem(R.id.share);

			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else {

			menu
				.removeItem(R.id.share);

		}

		// Remove refresh action if the playlist can't be refreshed

		if (needRefresh) {

			refreshItem =
				menu
					.findItem(R.id.refresh);

			if (startProgress)
				showRefreshing();

		} else {

			refreshItem = null;

			menu
				.removeItem(R.id.refresh);

		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the shuffle and repeat submenu entries that match the stored modes each time the
		// menu is shown; an unmatched repeat mode falls to the OFF entry through the default label
		// placed before case OFF.
		MenuItem menuItem =
			menu
				.findItem(R.id.shuffle_mode);

		if (menuItem != null) {

			SubMenu submenu = menuItem.getSubMenu();

			if (submenu != null) {

				MenuItem item =
					submenu
						.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
							? R.id.shuffle_mode_off
							: R.id.shuffle_mode_on);

				if (item != null)
					item.setChecked(true);

			}

		}

		menuItem =
				menu
						.findItem(R.id.repeat_mode);

		if (menuItem != null) {

			SubMenu submenu = menuItem.getSubMenu();

			if (submenu != null) {

				MenuItem item = null;

				switch (getRepeatMode()) {
					default:
					case OFF:
						item =
								submenu
										.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						item =
								submenu
										.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						item =
								submenu
										.findItem(R.id.repeat_mode_all);
						break;
				}

				if (item != null)
					item.setChecked(true);

			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		// Stays true for unhandled items and for the shuffle entries, which therefore also reach
		// super.onOptionsItemSelected.
		boolean doDefault = true;

		switch (menuItem.getItemId()) {
			// Repeat choices need a playlist; without one they fall through to super.
			case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				doDefault = false;
			}
			break;
			case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						null);
				doDefault = false;
			}
			break;
			case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						null);
				doDefault = false;
			}
			break;
			case R.id.shuffle_mode_off:
			setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					null);
			break;
			case R.id.shuffle_mode_on:
			setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE,
					null);
			break;
			// Only a toast with no_current_track is shown for this entry.
			case R.id.goto_current_track:
			Toast.makeText(
					this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			doDefault = false;
			break;
			// The scroll position is saved before expanding, so the rebuilt list can scroll back
			// to it.
			case R.id.refresh:
			saveListIndex();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			doDefault = false;
			break;
			case R.id.stop:
			if (audioService != null) {
				Intent intent =
						new Intent(
								audioService.getStopAction(), null,
								this, audioService.getClass());
				startService(intent);
			}
			doDefault = false;
			break;
			// A track loaded in the service gives listening_to with its now-playing text, plus the
			// item's uri when shareable; otherwise the local current item goes through
			// buildListeningText; an empty subject falls back to the generic share text. Example:
			// now-playing "Song A" with a non-shareable item gives listening_to formatted with
			// "Song A".
			case R.id.share:
			AudioItem item = null;
			String subject = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				// The no_track text is skipped, so an idle player adds no title.
				if (title != null) {
					if (title.length() > 0 &&
							!title.equals(
									getString(
											R.string.no_track))) {
						subject =
								getString(
										R.string.listening_to, title);
					}
				}
				item = audioService.getCurrentItem();
				if (item != null) {
					// A shareable uri follows a space, or stands alone when no title was used.
					if (item.isShareableUrl()) {
						if (subject.length() > 0)
							subject += " ";
						subject += item.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {

				item = playlist.getCurrentItem();
				subject = buildListeningText(item);

			}
			if (subject.length() == 0) {
				subject =
						getString(R.string.listening_to,
								ShareTextHelper.getText(this, themeIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, subject);
			startActivity(intent);
			doDefault = false;
			break;
		}

		if (!doDefault) {
			return true;
		}

		// Unhandled item -- ask super

		return super.onOptionsItemSelected(menuItem);
	}

	private boolean isPlayingThisPlaylist() {

		return (audioService != null &&
				playlist != null &&
			playlist.isSameAs(
				audioService.getPlaylist()));
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

		// Group id names the action and item id carries the track position: 6 track info, 1
		// ringtone, 2 notification sound, 3 alarm sound, 4 share. Nothing is added for an invalid
		// position.
		if (playlist != null && playlist.isValidIndex(position)) {

			// Setup the menu header
			AudioItem item = playlist.getItem(position);

			if (item != null) {

				menu.setHeaderTitle(item.title);

				// Track info context menu item
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);

			} else {

				menu.setHeaderTitle(R.string.audio_context_menu_title);

			}

			// The ringtone entry also needs a phone radio, checked by hasTelephony.
			if (ringtoneEnabled && hasTelephony()) {

				// Device supports telephony -- make ringtone option visible

				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

			}

			if (notificationEnabled)
				menu.add(2, position, Menu.NONE,
					R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);

		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The track position travels as the item id; the group id set in onCreateTrackContextMenu
		// picks the action, and id -1 or an unknown group goes to super.
		int position = item.getItemId();

		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			case 1:
				// Setting ringtone
				if (ringtoneEnabled) {
					// Sound choices pass two gates: the write-settings grant first, through
					// requestWriteSettingsPermission and onActivityResult, then storage permission
					// in requestRingtonePermission, whose request code is the group id 1, 2 or 3.
					if (canWriteSettings())
						requestRingtonePermission(
								1, position);
					else
						requestWriteSettingsPermission(
								1, position);
				}
				return true;
			case 2:
				// Setting notification sound
				if (notificationEnabled) {
					if (canWriteSettings())
						requestRingtonePermission(
								2, position);
					else
						requestWriteSettingsPermission(
								2, position);
				}
				return true;
			case 3:
				// Setting alarm
				if (alarmEnabled) {
					if (canWriteSettings())
						requestRingtonePermission(
								3, position);
					else
						requestWriteSettingsPermission(
								3, position);
				}
				return true;
			case 4:
				// Sharing selected item
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(position);
						if (audioItem != null) {
							String subject =
									buildListeningText(audioItem);
							if (subject.length() == 0) {
								subject =
										getString(R.string.listening_to, ShareTextHelper.getText(this, themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, subject);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			case 6:
				// Metadata is obtained in onPrepareDialog()
				// so that it will be shown again on save state

				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(position);

					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// pendingItem must be set before showDialog(3), since preparing that
						// dialog reads it at once.
						pendingItem = audioItem;
						showDialog(3);
					}
				}

				return true;

			case 11: {

				if (playlist != null) {

					AudioItem audioItem =
							playlist.getItem(position);

					// Only downloadable items that are not live streams can be cached.
					if (audioItem != null &&
							audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream()) {

						// A PendingIntent's identity includes its request code; the play and load
						// intents each take one from RequestCodes.next().
						int id = RequestCodes.next();

						Playlist audioPlaylist = playlist;
						String trackTitle = audioItem.title;

						// The play intent carries the track index, player type, playlist id and
						// manager prefix, so the service can start the track when caching
						// completes.
						Intent playIntent = new Intent(
								"com.obmemex.djrasasayangemp3.audio.action.PLAY",
								null,
								this,
								AudioService.class);

						playIntent.putExtra("com.obmemex.djrasasayangemp3.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.obmemex.djrasasayangemp3.extra.PLAYER_TYPE", 0);

						if (audioPlaylist != null)
							playIntent.putExtra("com.obmemex.djrasasayangemp3.extra.PLAYLIST_ID", audioPlaylist.id);

						playIntent.putExtra("com.obmemex.djrasasayangemp3.extra.PLAYLIST_MANAGER_PREFIX",
								Audio612462_PlaylistManager.getActionPrefix());

						if (trackTitle != null &&
								!trackTitle.isEmpty()) {
							playIntent.putExtra(
									"com.obmemex.djrasasayangemp3.extra.TITLE",
									trackTitle);
						}

						// Lets the audio service reload the playlist if it is gone

						Intent loadIntent =
								Audio612462_PlaylistManager.createLoadIntent(this, "Audio612462_playlist.json");

						playIntent
								.putExtra("com.obmemex.djrasasayangemp3.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent =
								PendingIntent.getService(this, id,
										playIntent, 0);

						// A null PendingIntent shows an error toast instead of downloading.
						if (pendingIntent != null) {

							// Download the track into the cache and
							// auto-play it when caching finishes.

							if (audioCacheService != null) {

								// When the cache service is bound the download starts directly;
								// otherwise a DOWNLOAD intent with AUTOPLAY set and the
								// PendingIntent starts it.
								audioCacheService.startDownload(
										audioItem.uri,
										false, true,
										pendingIntent);

							} else {

								Intent cacheIntent = new Intent(
										"com.obmemex.djrasasayangemp3.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								cacheIntent
										.putExtra("com.obmemex.djrasasayangemp3.extra.FROM_URI", audioItem.uri);
								cacheIntent
										.putExtra("com.obmemex.djrasasayangemp3.extra.AUTOPLAY", true);
								cacheIntent
										.putExtra("com.obmemex.djrasasayangemp3.extra.AUTOPLAY_INTENT", pendingIntent);

								startService(cacheIntent);

							}

							getEventKey();
							getActivityTitleForAnalytics();

						} else {

							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();

						}

					}

				}

			}
			return true;

			case 12: {

				if (playlist != null) {

					AudioItem audioItem =
							playlist.getItem(position);

					if (audioItem != null &&
							audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream()) {

						// Plain download: same routing as the auto-play case but with AUTOPLAY
						// false and no play intent.
						if (audioCacheService != null) {

							audioCacheService.download(audioItem.uri);

						} else {

							Intent cacheIntent =
									new Intent(
											"com.obmemex.djrasasayangemp3.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);

							cacheIntent.
									putExtra("com.obmemex.djrasasayangemp3.extra.FROM_URI", audioItem.uri);
							cacheIntent.
									putExtra("com.obmemex.djrasasayangemp3.extra.AUTOPLAY", false);

							startService(cacheIntent);

						}

					}

				}

			}
			return true;

			case 13: {

				// Cancelling needs the bound cache service; there is no intent route for it.
				if (playlist != null &&
						audioCacheService != null) {

					AudioItem audioItem =
							playlist.getItem(position);

					if (audioItem != null) {

						audioCacheService.cancelDownload(audioItem.uri);

					}

				}

			}
			return true;

			case 14: {

				// Groups 14 and 15 both play the track at position.
				playTrack(position);
				getEventKey();
				getActivityTitleForAnalytics();

			}
			return true;

			case 15: {

				playTrack(position);
				getEventKey();
				getActivityTitleForAnalytics();

			}
			return true;

			case 16: {

				// Pause (16) and stop (17) act only when position is the service's current track
				// in this playlist; other rows are left alone.
				boolean isServiceCurrentTrack = false;

				if (audioService != null &&
						playlist != null &&
						playlist.isSameAs(
								audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
					isServiceCurrentTrack = true;

				if (isServiceCurrentTrack) {

					audioService.resumePosition = 0;
					audioService.setAutoResume(false);

					Intent intent =
							new Intent(
									audioService.getPauseAction(), null,
									this, audioService.getClass());
					startService(intent);

				}

			}
			return true;

			case 17: {

				boolean isServiceCurrentTrack = false;

				if (audioService != null &&
						playlist != null &&
						playlist.isSameAs(
								audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
					isServiceCurrentTrack = true;

				if (isServiceCurrentTrack) {

					audioService.resumePosition = 0;
					audioService.setAutoResume(false);

					Intent intent =
							new Intent(
									audioService.getStopAction(), null,
									this, audioService.getClass());
					startService(intent);

				}

			}
			return true;

			case 18: {

				// Resets progress to 0: for the service's current track the player also seeks to
				// the start; for any other track only the cache's stored progress is reset, which
				// needs the bound cache service. The list redraws only when something changed.
				boolean changed = false;

				if (audioService != null &&
						playlist != null) {

					if (playlist.isSameAs(
							audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {

						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						// Reset the cached playback position of the track

						if (audioCacheService != null)
							audioCacheService
								.setProgress(playlist.getUri(position), 0);

						changed = true;

					} else if (audioCacheService != null) {

						audioCacheService
							.setProgress(playlist.getUri(position), 0);

						changed = true;

					}

					if (changed) {

						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();

					}

				}

			}
			return true;

			case 19: {

				// Deletes the cached copy, directly when the cache service is bound or by a DELETE
				// intent otherwise.
				if (playlist != null) {

					AudioItem audioItem =
							playlist.getItem(position);

					if (audioItem != null) {

						if (audioCacheService != null) {

							audioCacheService.deleteCached(audioItem.uri);

						} else {

							Intent cacheIntent =
									new Intent(
											"com.obmemex.djrasasayangemp3.AudioCache.action.DELETE",
											null,
											getApplicationContext(),
											AudioCacheService.class);

							cacheIntent.
									putExtra("com.obmemex.djrasasayangemp3.extra.FROM_URI", audioItem.uri);

							startService(cacheIntent);

						}

					}

				}

			}
			return true;

			default:
				return super.onContextItemSelected(item);

		}

	}

	/**
	 * pendingPermissionRequest holds the ringtone type and pendingTrackPosition the track
	 * position, for use after a permission callback. The type is also used as the request code, so
	 * onRequestPermissionsResult can route it.
	 */
	private void requestRingtonePermission(int ringtoneType,
											 int trackPosition) {

		// Both values are set before any dialog, because the dialog and permission callbacks read
		// them later instead of the arguments.
		pendingPermissionRequest =
				ringtoneType;
		pendingTrackPosition =
				trackPosition;

		int permissionCheck =
				ContextCompat.checkSelfPermission(
						this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			// When the user denied before, a confirm dialog explains the request; OK asks again
			// with pendingPermissionRequest as request code, while Cancel or back clears both
			// pending values.
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									DialogInterface dialogInterface,
									int whichButton) {

								switch (whichButton) {
									default:
									case DialogInterface.BUTTON_NEGATIVE:

										// Cancelling request

										pendingPermissionRequest = -1;
										pendingTrackPosition = -1;

										break;

									case DialogInterface.BUTTON_POSITIVE:

										ActivityCompat
												.requestPermissions(
														Audio612462.this,
														new String[]{
																Manifest.permission.WRITE_EXTERNAL_STORAGE},
																pendingPermissionRequest);

										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {

								// Cancelling request

								pendingPermissionRequest = -1;
								pendingTrackPosition = -1;
							}
						});

			} else {

				// Requesting permission for the first time

				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								ringtoneType);

			}

		} else {

			// Permission already granted

			switch (ringtoneType) {
				// Group ids map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
				// other type does nothing.
				case 1:
					setRingtone(
							trackPosition,
							RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(
							trackPosition,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(
							trackPosition,
							RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Permission was already granted, so nothing is left pending.
			pendingPermissionRequest = -1;
			pendingTrackPosition = -1;

		}

	}

	private void showConfirmDialog(String message,
									 DialogInterface.OnClickListener listener,
									 DialogInterface.OnCancelListener cancelListener) {

		// OK and Cancel share one listener, which tells them apart by whichButton; the cancel
		// listener covers dismissal by back or a touch outside.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
											 String permissions[], int[] grantResults) {

		// Request codes 1 to 3 are the ringtone types passed to requestPermissions; each sets the
		// sound only on a grant.
		switch (requestCode) {
			case 1: {

				// If request is cancelled, the result arrays are empty

				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(
							pendingTrackPosition,
							RingtoneManager.TYPE_RINGTONE);

				}

				break;

			}

			case 2: {

				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(
							pendingTrackPosition,
							RingtoneManager.TYPE_NOTIFICATION);

				}

				break;

			}

			case 3: {

				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(
							pendingTrackPosition,
							RingtoneManager.TYPE_ALARM);

				}

				break;

			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}

		}

		// Pending values are cleared after every result, granted or not, including codes handed to
		// super.
		pendingPermissionRequest = -1;
		pendingTrackPosition = -1;

	}

	private void requestWriteSettingsPermission(int ringtoneType,
												int trackPosition) {

		pendingPermissionRequest = ringtoneType;
		pendingTrackPosition = trackPosition;

		// Explains the request and, on OK, opens the system write-settings screen for this package
		// with request code 50; onActivityResult resumes the flow from there.
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
							DialogInterface dialogInterface,
							int whichButton) {

						switch (whichButton) {
							default:
							case DialogInterface.BUTTON_NEGATIVE:

								// Cancelling request

								pendingPermissionRequest = -1;
								pendingTrackPosition = -1;

								break;

							case DialogInterface.BUTTON_POSITIVE:

								Intent intent =
										new Intent(
												Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// ACTION_MANAGE_WRITE_SETTINGS takes a package: uri naming the app
								// whose grant is shown.
								intent.setData(Uri
										.parse("package:com.obmemex.djrasasayangemp3"));
								startActivityForResult(intent, 50);

								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {

						// Cancelling request

						pendingPermissionRequest = -1;
						pendingTrackPosition = -1;
					}
				});

	}

	private boolean canWriteSettings() {

		// Before API 23 the write-settings permission is granted at install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	// -------------------------------------------------------------------------
	// Dialog
	// -------------------------------------------------------------------------

	private void showTrackInfo(final AudioItem item,
			final TrackData trackData, final TextData tags) {

		// Clears the pending task and item first, then posts the dialog work to handler so it runs
		// on the main thread whatever thread the task listener calls from. The posted code removes
		// progress dialog 3, fills the trackInfo strings and shows dialog 2, which onPrepareDialog
		// fills from them.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {

					removeDialog(3);

					// Null and TrackData.empty() both mean no stream data: only the item title is
					// shown and the stream section is emptied, so onPrepareDialog hides it.
					if (trackData == null || trackData == TrackData.empty()) {

						// Data could not be loaded

						trackInfoTitle = item.title;
						trackInfoShoutcast = "";

					} else {

						// Data has been loaded

						String sep =
							System.getProperty("line.separator");

						if (trackData.getSongTitle().length() > 0) {

							// The stream's song title follows the item title after two line
							// separators, e.g. "Radio", a blank line, then "Song".
							trackInfoTitle = item.title + sep + sep +
								trackData.getSongTitle();

						} else {

							trackInfoTitle = item.title;

						}

						// Five lines: online or offline from status (any non-zero status is
						// online), current and unique listeners, peak, max and bitrate, each
						// formatted from its own string resource.
						trackInfoShoutcast =
								getString(((trackData.status != 0) ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline)) + sep +
								getString(
									R.string.metadata_current_listeners,
									Integer.valueOf(trackData.currentListeners),
									Integer.valueOf(trackData.uniqueListeners)) + sep +
								getString(
									R.string.metadata_peak_listeners,
									Integer.valueOf(trackData.peakListeners)) + sep +
								getString(
									R.string.metadata_max_listeners,
									Integer.valueOf(trackData.maxListeners)) + sep +
								getString(
									R.string.metadata_bitrate,
									Integer.valueOf(trackData.bitrate));

					}

					// Tags come only from the file metadata tasks; live-stream calls pass null, so
					// these become empty and their sections hidden.
					trackInfoArtist = (tags != null) ? tags.getArtist() : "";
					trackInfoAlbum = (tags != null) ? tags.getAlbum() : "";
					trackInfoYear = (tags != null) ? tags.getYear() : "";
					trackInfoDescription = item.description;

					// New content starts at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					isNotLastBad(item.uri);

				}
			});
		}
	}

	private boolean isNotLastBad(
			String uri) {

		// False for a null uri and for the uri recorded in lastBadHtml; e.g. after a failed fetch
		// of stream X, asking again for X gives false and empty info is shown without fetching.
		if (uri == null)
			return false;

		return !uri.equals(lastBadHtml);

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Two managed dialogs: 2 shows the track metadata in a view inflated on each dialog
		// creation and kept in trackInfoView, 3 is the indeterminate progress shown while it is
		// fetched.
		switch (id) {
			case 2:
				// Inflate with null so that the views in the
				// dialog layout aren't added to the hierarchy.
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);

				// Build dialog for showing track metadata

				return new AlertDialog.Builder(this)

						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)

						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public final void onClick(
											DialogInterface dialog,
											int which) {

										// Closing the dialog ends showingTrackInfo, so the next
										// save skips the scroll offset and onPrepareDialog stops
										// filling it.
										showingTrackInfo = false;

									}

								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {

								showingTrackInfo = false;

							}
						}).create();

			case 3:

				ProgressDialog dialog = new ProgressDialog(this);

				dialog
						.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									DialogInterface dialog) {

								// Cancelling the progress dialog stops the fetch; removeDialog
								// discards it so the next showDialog(3) builds and prepares a
								// fresh one.
								if (pendingTask != null) {

									pendingTask.cancel(true);

									pendingTask = null;
									pendingItem = null;

									removeDialog(3);

								}

							}
						});

				return dialog;

			default:
				break;

		}

		return super.onCreateDialog(id);

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		// For dialog 2 the saved strings are copied into the view, hiding heading, divider line
		// and text of each empty section. For dialog 3 the fetch for pendingItem starts; a managed
		// dialog restored after recreation is prepared again, so a restored pendingItem restarts
		// its fetch.
		if (id == 2) {

			// Nothing to fill when the info was closed or the view was never inflated.
			if (!showingTrackInfo || trackInfoView == null)
				return;

			TextView tv =
				(TextView) trackInfoView
					.findViewById(R.id.title_text);

			if (tv != null) {
				// An empty title shows track_has_no_title instead of a blank line.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					tv.setText(trackInfoTitle);
				else
					tv.setText(getString(R.string.track_has_no_title));
			}

			View label =
				trackInfoView
					.findViewById(R.id.artist_heading);
			View line =
				trackInfoView
					.findViewById(R.id.artist_line);
			tv =
				(TextView) trackInfoView
					.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (label != null)
					label.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (label != null)
					label.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			label =
				trackInfoView
					.findViewById(R.id.album_heading);
			line =
				trackInfoView
					.findViewById(R.id.album_line);
			tv =
				(TextView) trackInfoView
					.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (label != null)
					label.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (label != null)
					label.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			label =
				trackInfoView
					.findViewById(R.id.year_heading);
			line =
				trackInfoView
					.findViewById(R.id.year_line);
			tv =
				(TextView) trackInfoView
					.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (label != null)
					label.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (label != null)
					label.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			label =
				trackInfoView
					.findViewById(R.id.shoutcast_heading);
			line =
				trackInfoView
					.findViewById(R.id.shoutcast_line);
			tv =
				(TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null &&
				trackInfoShoutcast.length() > 0) {
				if (label != null)
					label.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (label != null)
					label.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			label =
				trackInfoView
					.findViewById(R.id.description_heading);
			line =
				trackInfoView
					.findViewById(R.id.description_line);
			tv =
				(TextView) trackInfoView
					.findViewById(R.id.description_text);

			if (trackInfoDescription != null &&
				trackInfoDescription.length() > 0) {
				if (label != null)
					label.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					ScrollView scrollview =
						(ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollview != null) {
						// Posted so the scroll runs after the view is laid out with the new text;
						// an earlier scrollTo would be clamped to the old content height.
						scrollview.post(new Runnable() {
							@Override
							public final void run() {
								scrollview.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (label != null)
					label.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

		} else if (id == 3) {

			AudioItem audioItem = pendingItem;

			if (audioItem != null) {

				final AudioItem trackItem = audioItem;

				// Live streams use StreamMetadataTask unless the uri failed last time, in which
				// case empty info is shown at once.
				if (audioItem.type.isLiveStream()) {

					if (isNotLastBad(audioItem.uri)) {

						pendingItem = audioItem;

						// Fetch the stream metadata in the background

						TaskListener<TrackData> listener =
							new TaskListener<TrackData>() {
								@Override
								public void taskFinished(TrackData data) {
									// A null result records the uri so later requests skip this
									// stream.
									if (data == null)
										lastBadHtml = trackItem.uri;
									showTrackInfo(trackItem, data, null);
								}
							};

						StreamMetadataTask task =
							new StreamMetadataTask(listener);

						// Stored so onDestroy or a cancel of the progress dialog can stop it.
						pendingTask = task;

						task.execute(new String[] {
								audioItem.uri });

						return;

					}

					showTrackInfo(audioItem,
						TrackData.empty(), null);

					return;

				}

				pendingItem = audioItem;

				TaskListener<TextData> collector =
					new TaskListener<TextData>() {
						@Override
						public void taskFinished(TextData data) {
							showTrackInfo(trackItem, null, data);
						}
					};

				// Bundled files are read through an asset file descriptor; other items go to
				// UrlMetadataTask with their uri.
				if (audioItem.isAsset()) {

					AssetMetadataTask task =
							new AssetMetadataTask(
									collector);

					pendingTask = task;

					try {
						String fileUri =
							audioItem.uri;
						String folder =
							playlist.folder;
						// The playlist folder prefixes the asset path: folder "music" and uri
						// "a.mp3" open "music/a.mp3"; an empty or null folder leaves the uri as
						// is.
						if (folder != null && !"".equals(folder)) {
							fileUri =
								folder + "/" + fileUri;
						}
						AssetFileDescriptor afd =
							getAssets().openFd(fileUri);
						AssetFileDescriptor[] afdArray =
							new AssetFileDescriptor[]{
								afd };
						task.execute(afdArray);
						return;
					} catch (IOException ioe) {
						// A missing asset still ends the progress dialog: empty info is shown
						// through the handler.
						ioe.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(trackItem, TrackData.empty(), null);
								}
							});
						}
						return;
					}

				}

				UrlMetadataTask task =
						new UrlMetadataTask(collector);

				pendingTask = task;

				task.execute(new String[] {
						audioItem.uri });

				return;

			}

			// With nothing pending the progress dialog is removed, posted so the removal runs
			// after this prepare call has returned.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Code 50 is the return from the write-settings screen: with the grant now present and a
		// choice pending, the flow continues with the storage permission step; without the grant,
		// the choice is dropped. Every code still reaches super.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 &&
					pendingTrackPosition != -1) {
					requestRingtonePermission(pendingPermissionRequest,
							pendingTrackPosition);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	// =========================================================================
	// Media Task Helper Methods
	// =========================================================================

	private boolean hasTelephony() {

		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
		// false.
		if (telephonyManager == null)
			return true;

		int phoneType = telephonyManager.getPhoneType();

		return phoneType != TelephonyManager.PHONE_TYPE_NONE;

	}

	private void setRingtone(int trackPosition, int ringtoneType) {

		// Checks run in order: mounted external storage, a playlist, a valid item, not a live
		// stream, and for the ringtone type only, telephony; notification and alarm sounds are
		// allowed without a phone radio. The work goes to SetRingtoneService with the item, the
		// playlist folder and the RingtoneManager type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			// External storage is available

			if (playlist != null) {

				AudioItem item = null;

				if (playlist.isValidIndex(trackPosition))
					item = playlist.getItem(trackPosition);

				if (item != null) {

					if (item.type.isLiveStream()) {

						// Can't set live streams as ringtone

						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();

						return;

					}

					if (!hasTelephony()) {

						// Can't set ringtone if there's no telephony

						if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {

							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

							return;

						}

					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.obmemex.djrasasayangemp3.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.obmemex.djrasasayangemp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.obmemex.djrasasayangemp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent);

				} else {

					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

				}

			} else {

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			}

		} else {

			// External storage is not available

			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();

		}

	}

	private String getRingtoneTypeLabel(int ringtoneType) {

		// Only the three RingtoneManager types have labels; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " +
					String.valueOf(ringtoneType));
		}

	}

	private String buildListeningText(AudioItem item) {

		String artist = "";
		String album = "";
		String year = "";

		String intentText = "";

		// Appends the non-empty artist, album and year, in that order and comma separated, in
		// parentheses after the title, then the uri when shareable. Example: title "Song", artist
		// "Band", no album, year "1999" gives "Song (Band, 1999)". An untitled item uses its uri
		// alone; with neither, the format gets an empty string.
		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {

				artist = item.artist;
				album = item.album;
				year = item.year;

				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;

				if (artist != null && artist.length() > 0)
					hasArtist = true;

				if (album != null && album.length() > 0)
					hasAlbum = true;

				if (year != null && year.length() > 0)
					hasYear = true;

				if (hasArtist || hasAlbum || hasYear) {

					title += " (";

					if (hasArtist) {

						title += artist;

						if (hasAlbum) {

							title += ", " + album;

							if (hasYear)
								title += ", " + year;

						} else if (hasYear) {

							title += ", " + year;

						}

					} else if (hasAlbum) {

						title += album;

						if (hasYear)
							title += ", " + year;

					} else if (hasYear) {

						title += year;

					}

					title += ")";

				}

				if (item.isShareableUrl()) {

					if (title.length() > 0)
						title += " ";

					title += item.uri;

				}

				intentText = title;

			} else if (item.uri != null &&
					item.uri.length() > 0) {

				intentText = item.uri;

			}

		}

		return getString(R.string.listening_to, intentText);

	}

	// =========================================================================
	// Listener Methods
	// =========================================================================

	@Override
	public void onClick(View view) {

		if (view == null) return;

		// Dispatches on the view id; each service command needs a connected audioService and
		// returns quietly otherwise.
		int id = view.getId();

		if (id == R.id.play) {

			if (audioService == null) return;

			// Play hands this playlist to the service, replacing what it held, and starts at the
			// playlist's current index, or 0 when there is no playlist.
			audioService.setPlaylist(playlist);

			audioService.resumePosition = 0;

			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());

			intent.putExtra(
					"com.obmemex.djrasasayangemp3.extra.TRACK_INDEX",
					(playlist != null) ?
							playlist.getCurrentIndex() :
							0);

			intent.putExtra("com.obmemex.djrasasayangemp3.extra.PLAYER_TYPE", 0);

			startService(intent);

			getEventKey();
			getActivityTitleForAnalytics();

		} else if (id == R.id.pause) {

			if (audioService == null) return;

			Intent serviceIntent = new Intent(audioService.getPauseAction(),
					null,
					Audio612462.this,
					audioService.getClass());
			startService(serviceIntent);

		} else if (id == R.id.stop) {

			if (audioService == null) return;

			Intent serviceIntent = new Intent(audioService.getStopAction(),
					null,
					Audio612462.this,
					audioService.getClass());
			startService(serviceIntent);

		} else if (id == R.id.prev) {

			// Use intent if service is playing this playlist. Otherwise move to previous track manually.

			if (isPlayingThisPlaylist()) {

				Intent serviceIntent = new Intent(audioService.getPreviousAction(),
						null,
						Audio612462.this,
						audioService.getClass());
				startService(serviceIntent);

			} else {

				// Without the service on this playlist, only the local selection moves and the
				// list redraws; nothing starts playing.
				if (playlist != null) {

					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				}

			}

		} else if (id == R.id.next) {

			// Use intent if service is playing this playlist. Otherwise move to next track manually.

			if (isPlayingThisPlaylist()) {

				Intent serviceIntent = new Intent(audioService.getNextAction(),
						null,
						Audio612462.this,
						audioService.getClass());
				startService(serviceIntent);

			} else {

				if (playlist != null) {

					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				}

			}

		} else if (id == R.id.indicator_shuffle) {

			// Shuffle toggles between SEQUENTIAL and SHUFFLE, each with a confirming toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));

			} else {

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));

			}

		} else if (id == R.id.indicator_repeat) {

			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode) {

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

	// =========================================================================
	// Class Methods
	// =========================================================================

	private void showRefreshing() {

		// Expanding the refresh item's action view displays the progress; startProgress is cleared
		// once it is shown.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(
					refreshItem);
			startProgress = false;
		} else {
			// The menu isn't ready yet; start progress once it is
			startProgress = true;
		}

	}

	private void hideRefreshing() {

		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(
					refreshItem);
		}

		// Cleared even without a menu item, so a deferred progress request is dropped.
		startProgress = false;

	}

	private void updatePlaybackUi() {

		// Re-finds the seek bar on each call and does nothing without it. If the service is
		// missing or plays another playlist the controls show an idle state; otherwise range,
		// position, times and title come from the service and the progress loop starts when
		// playing.
		seekBar =
				(SeekBar) findViewById(
						R.id.seekbar);

		if (seekBar != null) {

			// Idle state: disabled seek bar at 0, play button shown, 0:00 times, no_track title,
			// blinking stopped and the list redrawn.
			if (audioService == null || !isPlayingThisPlaylist()) {

				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");

				setTotalTime("0:00");

				setTrackTitle(
						getString(R.string.no_track));

				showCurrentTime();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else {

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {

					// Track has been loaded -- can now check status

					seekBar.setMax(audioService.getDuration());

					// The service title replaces the current one only when no title view is
					// cached, no status text exists, or the status is still no_track; otherwise a
					// title set by the receiver, such as an error message, is kept.
					if (titleView == null ||
							statusText == null ||
							statusText.equals(
									getString(R.string.no_track))) {

						setTrackTitle(audioService.getNowPlayingText());

					}

					int currentPosition = audioService.getCurrentPosition(); // Could return -1

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalDuration = audioService.getDuration(); // Could return -1

					if (totalDuration != -1) {
						setTotalTime(TimeFormatter.format(totalDuration));
					} else {
						setTotalTime("0:00");
					}

					// Starts the once-per-second progress loop, which stops by itself when
					// playback ends.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}

				} else {

					// No track has been loaded -- must wait for track to be loaded

					seekBar.setProgress(0);

				}

				// A fresh listener each call; only user drags act, seeking the service only while
				// it plays this playlist, and the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
											boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter
								.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());

			}

		}

	}

	private void loadPlaylist(long maxAgeAllowed) {

		// Asks the manager to load the saved JSON playlist if it is no older than maxAgeAllowed
		// milliseconds; when it reports PLAYLIST_NOT_LOADED, PlaylistManagerReceiver starts an
		// expansion.
		Intent intent = new Intent(
								"com.obmemex.djrasasayangemp3.Audio612462.PlaylistManager.action.LOAD",
								null,
								this,
								Audio612462_PlaylistManager.class);
		intent.putExtra("com.obmemex.djrasasayangemp3.PlaylistManager.extra.FILENAME", "Audio612462_playlist.json");
		intent.putExtra("com.obmemex.djrasasayangemp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeAllowed);
		startService(intent);

	}

	private void savePlaylist() {

		Intent intent = new Intent(
								"com.obmemex.djrasasayangemp3.Audio612462.PlaylistManager.action.SAVE",
								null,
								this,
								Audio612462_PlaylistManager.class);
		intent.putExtra("com.obmemex.djrasasayangemp3.PlaylistManager.extra.FILENAME", "Audio612462_playlist.json");
		// The playlist is parked in the manager before the SAVE intent is sent, so it is in place
		// when the intent is handled.
		Audio612462_PlaylistManager.setPlaylist(playlist);
		startService(intent);

	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// Only show as playing if the service is playing this playlist

		if (isPlaying) {

			// A true argument is downgraded when the service plays another playlist, so this
			// activity shows play; exactly one of play and pause is visible afterwards.
			isPlaying =
					isPlayingThisPlaylist();

		}

		if (playButton == null)
			playButton =
					(ImageButton) findViewById(
							R.id.play);

		if (playButton != null) {

			if (isPlaying) {

				playButton.setVisibility(View.GONE);

			} else {

				playButton.setVisibility(View.VISIBLE);

			}

		}

		if (pauseButton == null)
			pauseButton =
					(ImageButton) findViewById(
							R.id.pause);

		if (pauseButton != null) {

			if (isPlaying) {

				pauseButton.setVisibility(View.VISIBLE);

			} else {

				pauseButton.setVisibility(View.GONE);

			}

		}

	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

		ImageButton shuffleButtonView =
			(ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButtonView != null) {

			// SEQUENTIAL, and any unmatched mode through the default label placed with it, sets
			// the shuffle drawable with the inactive tint; SHUFFLE keeps the drawable and only
			// switches to the active tint.
			switch (shuffleMode) {
				default:
				case  SEQUENTIAL:
					shuffleButtonView.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleButtonView.setColorFilter(
						inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButtonView.setColorFilter(
						activeColor, PorterDuff.Mode.SRC_IN);
					break;

			}

		}

	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

		ImageView repeatButtonView =
			(ImageView)findViewById(R.id.indicator_repeat);

		if (repeatButtonView != null) {

			// OFF and ALL_TRACKS share the repeat drawable and differ by tint, inactive versus
			// active; ONE_TRACK uses the repeat-one drawable with the active tint. Unmatched modes
			// fall to OFF.
			switch (repeatMode) {
				default:
				case OFF:
					repeatButtonView.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatButtonView.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButtonView.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatButtonView.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButtonView.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatButtonView.setColorFilter(
						ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButtonView.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
					break;

			}

		}

	}

	private void showToast(String message) {

		if (message != null && message.length() > 0) {

			// Created once with empty text and reused; setText replaces the message before each
			// show.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}

		}
	}

	private void setTotalTime(String time) {

		// Looked up on first use and cached; a missing label makes the call do nothing.
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(time);
		}

	}

	private void setCurrentTime(String time) {

		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}

	}

	private void setTrackTitle(String title) {

		// statusText is updated before the view check, so the saved state keeps the text even when
		// the title view is missing.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}

	}

	private void showCurrentTime() {

		// Stops the blinker and leaves the time label visible, since blinking can stop on an
		// invisible frame; nothing happens before setCurrentTime has found the label.
		if (blinkHelper != null && timeCurrent != null) {
			blinkHelper.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}

	}

	private boolean cachedFileExists(String fileName) {
		// False when the cache service is unbound or the name is null or empty; otherwise checks
		// the file at the path the cache service gives for that name.
		return audioCacheService != null &&
				fileName != null &&
				fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Hands the given playlist to the audio service, keeping the current
	// track and player state if the service plays a related playlist.
	private void syncServicePlaylist(Playlist sourcePlaylist) {

		// If the service holds no playlist, sourcePlaylist is handed over as it is. Otherwise the
		// service's playlist must be this same instance or related by isSameAs; an unrelated one
		// returns early and the service keeps its playlist.
		if (audioService == null || sourcePlaylist == null)
			return;

		Playlist targetPlaylist = audioService.getPlaylist();

		if (targetPlaylist != null) {

			Playlist.prepareComparison();

			if (!targetPlaylist.isSameInstance(playlist)) {

				// Playlists don't match -- make sure they're related

				if (!targetPlaylist.isSameAs(sourcePlaylist))
					return;

				// The service's index is trusted only if the item there is the one the service
				// plays; otherwise the played item is looked up in the new playlist by item, then
				// by uri. Example: service index 4 holding a different item, played item found at
				// 7 in sourcePlaylist, so index 7 is selected.
				int sourceIndex =
						targetPlaylist.getCurrentIndex();

				if (sourceIndex == -1 ||
						!AudioItem.areSame(
								targetPlaylist.getItem(sourceIndex),
								audioService.getCurrentItem())) {

					// Attempt to select track by item, then by uri

					AudioItem item = audioService.getCurrentItem();

					if (item != null) {

						sourceIndex =
								sourcePlaylist.indexOf(item);

						if (sourceIndex == -1)
							sourceIndex =
									sourcePlaylist.indexOfUri(item.uri);

					} else {

						sourceIndex =
								-1;

					}

				}

				// An index not found (-1) leaves the new playlist's current index unchanged.
				if (sourcePlaylist.isValidIndex(sourceIndex))
					sourcePlaylist.setCurrentIndex(sourceIndex);

			}

			// The new playlist takes the service's player state, which saveListIndex later
			// records.
			sourcePlaylist.playerState =
					audioService.getState();

		}

		audioService.setPlaylist(sourcePlaylist);
		audioService.resumePosition = 0;

	}

	// =========================================================================
	// Broadcast Receivers
	// =========================================================================

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}

	}

	/**
	 * Handles the player's local broadcasts, ignoring all of them unless the service is bound and
	 * plays this playlist. STATE_CHANGED updates buttons, labels and blinking and redraws the
	 * list; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
	 * shows its message as the title. TRACK_CHANGED passes the filter but changes nothing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) return;

			if ("com.obmemex.djrasasayangemp3.broadcast.STATE_CHANGED"
					.equals(action)) {

				String stateStr =
						intent.getStringExtra(
								"com.obmemex.djrasasayangemp3.extra.STATE");
				intent.getIntExtra(
						"com.obmemex.djrasasayangemp3.extra.PLAYER_TYPE",
						0);

				// valueOf needs a valid State name in the STATE extra; a missing or unknown name
				// throws.
				switch (AudioService.State.valueOf(stateStr)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(
								audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);

					showCurrentTime();

					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTime("0:00");

					break;

				// Stopped resets position and buttons, and blanks the title unless it already
				// shows no_track.
				case Stopped:

					if (seekBar == null)
						seekBar =
								(SeekBar) findViewById(
										R.id.seekbar);

					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTime("0:00");

					updatePlayPauseButtons(false);

					showCurrentTime();

					if (statusText != null &&
							!statusText.equals(
									getString(
											R.string.no_track))) {

						setTrackTitle("");

					}

					break;

				case Playing:

					updatePlaybackUi();

					updatePlayPauseButtons(true);

					showCurrentTime();

					break;

				// Paused blinks the time label until a later state calls showCurrentTime.
				case Paused:

					updatePlayPauseButtons(false);

					if (blinkHelper != null)
						blinkHelper.start();

					break;

				default:
					break;

				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else if ("com.obmemex.djrasasayangemp3.broadcast.POSITION_CHANGED"
					.equals(action)) {

				// Update seek bar position

				if (seekBar != null) {

					// Without a cached seek bar the position is dropped; 0 applies when the extra
					// is absent.
					int pos =
							intent.getIntExtra(
									"com.obmemex.djrasasayangemp3.extra.SEEK_POSITION", 0);

					seekBar.setProgress(pos);

					setCurrentTime(TimeFormatter.format(pos));

				}

			} else if ("com.obmemex.djrasasayangemp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

				// Update the now playing text

				String text =
						intent.getStringExtra(
								"com.obmemex.djrasasayangemp3.extra.NOW_PLAYING_TEXT");

				// Empty text falls back to no_track; non-empty text is blanked while the service
				// is stopped and the title shows something other than no_track, matching what the
				// Stopped state did.
				if (text != null && text.length() != 0) {

					if (audioService != null &&
							audioService.getState() ==
									AudioService.State.Stopped &&
							statusText != null &&
							!statusText.equals(
									getString(R.string.no_track))) {

						text = "";

					}

				} else {

					// Use default text

					text =
							getString(R.string.no_track);

				}

				setTrackTitle(text);

			} else if (!"com.obmemex.djrasasayangemp3.broadcast.TRACK_CHANGED"
					.equals(action) &&
					"com.obmemex.djrasasayangemp3.broadcast.ERROR"
					.equals(action)) {

				String message =
						intent.getStringExtra(
								"com.obmemex.djrasasayangemp3.extra.ERROR_MESSAGE");

				if (message != null) {

					setTrackTitle(message);

				}

			}

		}

	}

	/**
	 * Registered in onStart, and unregistered and nulled in onStop, like audioReceiver.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// No action is taken for either result
			if (!"com.obmemex.djrasasayangemp3.SetRingtoneService.RINGTONE_SET".
					equals(action)) {

				"com.obmemex.djrasasayangemp3.SetRingtoneService.ERROR".
					equals(action);

			}

		}

	}

	/**
	 * Same lifecycle as ringtoneReceiver.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * LOADED and EXPANDED both install the manager's new playlist with the stored modes and sync
	 * it to the service; NOT_LOADED starts an expansion, so a failed load still yields a list;
	 * ERROR ends the progress only for expansion errors; PLAYLIST_SAVED needs no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.obmemex.djrasasayangemp3.Audio612462.PlaylistManager.broadcast.PLAYLIST_LOADED".
					equals(action)) {

				// New playlist was loaded

				boolean playlistIsPlaying =
						audioService != null &&
								(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));

				// playlistIsPlaying, just above, is judged against the old playlist before it is
				// replaced and counts a service with no playlist as playing it; the modes are read
				// now so the new playlist takes the stored choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist =
						Audio612462_PlaylistManager.getPlaylist();

				if (newPlaylist != null) {

					// Transfer the last saved repeat/shuffle mode to the new playlist

					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode =
							shuffleMode;

					// Syncing before refreshAdapter gives the new playlist the service's current
					// track and state before the list draws it.
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Loaded playlists are saved back at once; the EXPANDED branch below does not
					// save.
					savePlaylist();

					if (playlistIsPlaying) {

						audioService.setPlaylist(playlist);

						audioService.resumePosition = 0;

					}

					updatePlaybackUi();

					// Resume the UI blinker if the paused track is set

					if (audioService != null &&
							isPlayingThisPlaylist() &&
							audioService.getState() ==
									AudioService.State.Paused) {

						if (blinkHelper != null)
							blinkHelper.start();

					}

				}

			} else if ("com.obmemex.djrasasayangemp3.Audio612462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
					equals(action)) {

				// Playlist couldn't be loaded -- need to expand it

				expandPlaylist();

			} else if ("com.obmemex.djrasasayangemp3.Audio612462.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
					equals(action)) {

				// New playlist was expanded

				boolean playlistIsPlaying =
						audioService != null &&
								(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist =
						Audio612462_PlaylistManager.getPlaylist();

				if (newPlaylist != null) {

					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode =
							shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playlistIsPlaying) {

						audioService.setPlaylist(playlist);

						audioService.resumePosition = 0;

					}

				}

				hideRefreshing();

			} else if (!"com.obmemex.djrasasayangemp3.Audio612462.PlaylistManager.broadcast.PLAYLIST_SAVED".
					equals(action) &&
					"com.obmemex.djrasasayangemp3.Audio612462.PlaylistManager.broadcast.ERROR".
					equals(action)) {

				// An error occurred

				String statusStr =
						intent.getStringExtra(
								"com.obmemex.djrasasayangemp3.PlaylistManager.extra.STATUS");

				if (statusStr != null) {

					// valueOf needs a valid PlaylistStatus name; saving and loading errors are
					// ignored, and only an expansion error hides the refresh progress.
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusStr);

					switch (status) {
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:

							hideRefreshing();

							break;

						default:
							break;

					}

				}

			}

		}

	}

	// Brings the cache status of the playlist items in line with the
	// cached files and the audio service state
	final class CacheSyncTask
			extends
			AsyncTask {

		/**
		 * Set by the cache connection before execution; the task reads the playlist and both
		 * services through it.
		 */
		Audio612462 activity;

		@Override
		protected final Object doInBackground(Object[] args) {

			// Runs on a pool thread and returns whether any cache entry changed, for onPostExecute
			// to redraw the list; each loop stops early once the task is cancelled.
			boolean hasChange = false;

			if (activity.playlist != null && activity.audioCacheService != null) {

				// Both network checks are taken once for the whole pass.
				boolean networkAvailable =
					NetworkChecker.isAvailable();
				boolean autoCacheEnabled =
					NetworkChecker.canDownload();

				if (activity.audioService != null) {

					// Player is running

					boolean isPlaylistPlaying =
							activity.playlist.isSameAs(
									activity.audioService.getPlaylist());

					// When another playlist plays, the current item is AudioItem.empty(), so no
					// row counts as current.
					AudioItem currentItem = isPlaylistPlaying
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int count = activity.playlist.size();

					hasChange = false;

					for (int index = 0; index < count && !isCancelled(); index ++) {

						AudioItem audioItem =
								activity.playlist.getItem(index);

						if (audioItem != null) {

							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameTrack(currentItem);

							if (activity.audioCacheService.hasEntry(uri)) {

								CacheItem cacheItem =
										activity.audioCacheService.getItem(uri);

								// A pinned entry stays pinned only with the network available and
								// its file present; otherwise it is unpinned.
								if (cacheItem.cached) {

									if (!(networkAvailable &&
											activity.cachedFileExists(cacheItem.fileName))) {

										activity.audioCacheService.markPinned(uri, false);

										hasChange = true;

									}

								} else if (cacheItem.status ==
										CacheItem.Status.DOWNLOADED) {

									// A downloaded, unpinned entry is pinned when its file is
									// present and the network is up; otherwise its status returns
									// to NONE.
									if (networkAvailable &&
											activity.cachedFileExists(cacheItem.fileName)) {

										// Set to soft cached

										activity.audioCacheService.markPinned(uri, true);

									} else {

										// Clear the status

										activity.audioCacheService.setStatus(
												uri,
												CacheItem.Status.NONE);

									}

									hasChange = true;

								}

								CacheItem.Status status =
										cacheItem.status;

								// Queued entries download only when auto-caching is allowed and
								// the item is downloadable and not live; a PLAYING or STREAMING
								// status left on a row that is no longer current becomes STOPPED.
								if (autoCacheEnabled &&
										status == CacheItem.Status.QUEUED) {

									// Download the item into the cache

									if (audioItem.isDownloadable() &&
											!audioItem.type.isLiveStream()) {

										activity.audioCacheService.download(audioItem.uri);

									}

								} else if ((status == CacheItem.Status.PLAYING ||
										status == CacheItem.Status.STREAMING) &&
										(!isPlaylistPlaying ||
										!isCurrentItem)) {

									// Stop the track if another one is now playing

									activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);

									hasChange = true;

								}

							}

							// The current row's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state the row is
							// skipped without counting as a change.
							if (isPlaylistPlaying &&
									isCurrentItem) {

								if (activity.audioService.isPlaying()) {

									if (activity.audioService.isStreaming()) {

										activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);

									} else {

										activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);

									}

								} else {

									if (!activity.audioService.isPaused())
										continue;

									activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);

								}

								hasChange = true;

							}

						}

					}

				} else {

					// Player isn't running

					int count = activity.playlist.size();

					hasChange = false;

					// With no player, only the pinning and downloaded checks run, and entries that
					// already match skip through continue without counting as a change.
					for (int index = 0; index < count && !isCancelled(); index ++) {

						AudioItem audioItem =
								activity.playlist.getItem(index);

						if (audioItem != null) {

							String uri = audioItem.uri;

							if (activity.audioCacheService.hasEntry(uri)) {

								CacheItem cacheItem =
										activity.audioCacheService.getItem(uri);

								if (cacheItem.cached) {

									if (networkAvailable &&
											activity.cachedFileExists(cacheItem.fileName)) {

										continue;

									}

									activity.audioCacheService.markPinned(uri, false);

								} else {

									if (cacheItem.status !=
											CacheItem.Status.DOWNLOADED) {

										continue;

									}

									if (networkAvailable &&
											activity.cachedFileExists(cacheItem.fileName)) {

										// Set to soft cached

										activity.audioCacheService.markPinned(uri, true);

									} else {

										// Clear the status

										activity.audioCacheService.setStatus(
												uri, CacheItem.Status.NONE);

									}

								}

								hasChange = true;

							}

						}

					}

				}

			}

			return Boolean.valueOf(hasChange);

		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean hasChange =
					(Boolean) result;
			// The list is redrawn only when the pass changed something and the recycler still
			// exists.
			if (!this.isCancelled() && hasChange && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}

}
