/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * reports each outcome as a local broadcast, and keeps the last good playlist in a static field.
 * onHandleIntent dispatches on the intent action: LOAD reads a stored playlist through
 * PlaylistStore and rejects it if it is too old, EXPAND builds a new playlist from four
 * string-array resources through PlaylistExpander, and SAVE writes the current playlist out. Each
 * status change is stored both in a field and in shared preferences, so other components can poll
 * it through the static getStatus helpers without binding to the service. CANCEL is handled on the
 * main thread in onStartCommand, which sets cancel states on the store and expander that the
 * worker checks once its current step returns.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio612462_PlaylistManager extends IntentService
{

  /**
   * Shared by the static getter and setter and by the worker thread; LOAD and EXPAND replace it
   * only on success, so a failed job leaves the previous playlist in place.
   */
  private static Playlist currentPlaylist = null;

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread, and each side reads what the other writes.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistStore store = null;
  private volatile Playlist.PlaylistExpander expander = null;
  /**
   * Only ever set to true, never reset, so after one CANCEL every later LOAD or EXPAND handled by
   * this service instance reports a cancel.
   */
  private volatile boolean cancelled = false;

  /**
   * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
   * calls below can use it without a null check.
   */
  private LocalBroadcastManager broadcaster = null;

  public Audio612462_PlaylistManager ()
  {
    super("Audio612462_PlaylistManager");  // Name the worker thread
  }

  /**
   * Lets callers supply the playlist that EXPAND and SAVE work on when no LOAD has run in this
   * process.
   */
  static void setPlaylist (final Playlist pl)
  {
    currentPlaylist = pl;
  }

  static Playlist getPlaylist ()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Runs on the main thread when the service stops, possibly while the worker is still inside a
   * store or expander call.
   */
  @Override
  public void onDestroy()
  {
    // Only cancel the PlaylistStore if it isn't currently in the process of saving
    if
      (
       ( status != PlaylistStatus.SAVING ) &&
       ( store != null ) &&
       ( store.isLoading() || store.isSaving() )
      )
    {
      // A store whose status is SAVING is left alone, so a write that has started can finish
      // instead of being cut short.
      store.state = Playlist.PlaylistStore.FileState.CANCELLED;
    }

    if ( ( expander != null ) && ( expander.isExpanding() || expander.isPending() ) )
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect at once even while
   * the worker is busy with an earlier job.
   */
  @Override
  public int onStartCommand (Intent intent, int flags, int startId)
  {
    if ( intent != null )
    {
      final String action = intent.getAction();
      if ( ACTION_CANCEL.equals(action))
      {
        cancelled = true;  // Signal to methods that they should abort what they're doing
        if (store != null)
        {
          store.state = Playlist.PlaylistStore.FileState.CANCELLED;
        }
        if (expander != null )
        {
          expander.cancel();
        }
        // The intent is still passed to super below and queued; onHandleIntent then reaches the
        // empty CANCEL branch and does nothing with it.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);

  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if ( ACTION_LOAD.equals(action))
      {
        this.setStatus(PlaylistStatus.LOADING);

        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra gives a one-day limit, while 0 or a negative value turns off the age
        // check in loadPlaylist.
        final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // Max file age in milliseconds; default is 24 hours

        // An empty name is treated the same as a missing one; broadcastError then adds the empty
        // string as the filename extra, but skips a null.
        if ( fileName == null || "".equals( fileName ) )
        {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(fileName, null);
        }
        else {
          final Playlist pl = this.loadPlaylist(fileName, maxPlaylistAgeMillisecs);
          // Any one of the three cancel states wins over the load result, so a playlist read just
          // before a cancel is dropped and currentPlaylist stays as it was.
          if
            (
             cancelled ||
             (
              ( store != null ) &&
              ( store.isCancelled() )
             ) ||
             (
              ( expander != null ) &&
              ( expander.isCancelled() )
             )
            )
          {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(fileName, null);
          }
          else if ( pl == null )
          {
            // Sent when the load finished without a playlist; the status extra tells receivers
            // why, for example STALE, NOT_FOUND or ERROR_LOADING.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Audio612462_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(Audio612462_PlaylistManager.EXTRA_STATUS, this.status.name());
            broadcastIntent.putExtra(Audio612462_PlaylistManager.EXTRA_FILENAME, fileName);
            this.broadcaster.sendBroadcast(broadcastIntent);
          }
          else // Successfully loaded playlist
          {
            if (pl != null)
            {
              // Notify the rest of the app about the playlist that was loaded
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(Audio612462_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast so receivers calling getPlaylist see the new
              // playlist.
              currentPlaylist = pl;
              broadcastIntent.putExtra(Audio612462_PlaylistManager.EXTRA_FILENAME, fileName);
              broadcastIntent.putExtra( Audio612462_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id );
              this.broadcaster.sendBroadcast(broadcastIntent);
            }
          }
        }
      }
      
      // EXPAND
      else if ( ACTION_EXPAND.equals(action))
      {
        this.setStatus(PlaylistStatus.EXPANDING);

        // EXPAND works on whatever playlist is current, loaded earlier or set with setPlaylist;
        // with none it fails at once.
        final Playlist pl = currentPlaylist;
        if ( pl == null )
        {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        }
        else
        {
          Playlist newPl = null;

          final String playlistId = pl.id;

          // Each of the four ids falls back to 0 when its extra is missing and is passed to
          // getStringArray unchanged.
          final int filesResId =          intent.getIntExtra( EXTRA_FILES_RES_ID, 0 ); 
          final int titlesResId =         intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
          final int descriptionsResId =   intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
          final int trackTypesResId =     intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

          final String saveFilename = intent.getStringExtra( EXTRA_FILENAME );
          // A null filename still passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          final boolean autoSave =
            (
             !"".equals(saveFilename) &&
             intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false )
            );

          if ( this.cancelled )
          {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, pl.id);
            return;
          }
          else
          {
            final Resources resources = getResources();
            if ( resources != null )
            {
              this.expander = new Playlist.PlaylistExpander( pl.id, pl.name );
              if ( this.expander != null )
              {
                final String[] files = resources.getStringArray( filesResId );
                final String[] titles = resources.getStringArray( titlesResId );
                final String[] descriptions = resources.getStringArray( descriptionsResId );
                final String[] trackTypes = resources.getStringArray( trackTypesResId );

                this.expander.sourceDirectory =   pl.sourceDirectory;
                this.expander.fileSuffix =        pl.fileSuffix;
                this.expander.baseUrl =           pl.baseUrl;
                this.expander.options =           pl.options;

                newPl = this.expander.setTracks( files, titles, descriptions, trackTypes ).build();
              }
            }
          }

          if
          (
           ( this.expander != null ) &&
           this.expander.isCancelled()
          )
          {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
          }
          else if ( newPl == null )
          {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
          }
          else
          {
            this.setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told about the new playlist before currentPlaylist changes and
            // before the broadcast is sent.
            AudioService.onPlaylistExpanded(newPl);
            if (newPl != null)
            {
              // Notify the rest of the app about the playlist that was expanded
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(Audio612462_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newPl;
              broadcastIntent.putExtra(Audio612462_PlaylistManager.EXTRA_PLAYLIST_ID, newPl.id);
              this.broadcaster.sendBroadcast(broadcastIntent);
            }

            if ( autoSave )
            {
              // Runs on this same worker thread, so status moves from EXPANDED to SAVING and then
              // to SAVED or ERROR_SAVING before the next queued intent starts.
              savePlaylist(newPl, saveFilename);
            }
          }
        }
      }

      // SAVE
      else if ( ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again on valid input; this earlier call also covers the
        // invalid-input path, which goes straight to ERROR_SAVING.
        this.setStatus(PlaylistStatus.SAVING);
        final Playlist plist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        this.savePlaylist(plist, filename);
      }

      // CANCEL is handled in onStartCommand()
      else if ( ACTION_CANCEL.equals(action))
      {
      }
    }
  }

    /**
     * Returns the playlist only when it loaded and is fresh enough; otherwise returns null and
     * leaves the reason in status, except after a cancel, where status stays LOADING.
     */
    private Playlist loadPlaylist (final String fileName, final long maxPlaylistAgeMillisecs)
    {
      Playlist pl = null;

      // Kept in the field, not a local, so onStartCommand and onDestroy can cancel the load in
      // progress.
      this.store = new Playlist.PlaylistStore();
      if ( this.store != null )
      {
        try
        {
          // The time is read before the load, so the time spent reading the file does not count
          // toward the playlist's age.
          final long now = System.currentTimeMillis();
          store.load(this, fileName);
          if
            (
              ( store.isCancelled() ) ||
              ( store.isInvalid() )
            )
            {
              // Nothing loaded. A cancel is reported by the caller.
              if ( store.isInvalid() )
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
          else
          {
            // For example, with a limit of 86400000 ms and a file saved two days earlier, age is
            // 172800000, which is over the limit, so the playlist is STALE and null is returned; a
            // timestamp later than now gives a negative age and is also STALE.
            final long age = now - store.timestamp;
            if
              (
                ( maxPlaylistAgeMillisecs > 0 ) &&
                (
                  ( age < 0 ) ||
                  ( age > maxPlaylistAgeMillisecs )
                )
              )
              {
                this.setStatus(PlaylistStatus.STALE);
              }
              else
              {
                pl = store.toPlaylist(this);

                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the loaded playlist here, before the caller checks
                // for a cancel or sends any broadcast.
                AudioService.onPlaylistLoaded(pl);
              }
          }
        }
        catch (FileNotFoundException fnf)
        {
          // This catch must stay ahead of the IOException catch, because FileNotFoundException is
          // a subclass and would otherwise be caught there as ERROR_LOADING.
          this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace();
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }

      return pl;
    }

    /**
     * Every path that does not return early falls through to the ERROR_SAVING report at the end: a
     * null playlist, a null or empty filename, or an IOException from the write.
     */
    private void savePlaylist (final Playlist thePlaylistToSave, final String filenameToSaveTo)
    {
      if
        (
          ( thePlaylistToSave == null ) ||
          ( filenameToSaveTo == null ) ||
          "".equals(filenameToSaveTo)
        )
      {
          // NOP; invalid parameters
      }
      else
      {
        // Status turns SAVING before the store is created, so an onDestroy arriving during the
        // write finds SAVING and does not cancel the store.
        this.setStatus(PlaylistStatus.SAVING);
        this.store = new Playlist.PlaylistStore(thePlaylistToSave);
        if (this.store == null)
        {
          return;
        }
        try
        {
          store.save(this, filenameToSaveTo);
          this.setStatus(PlaylistStatus.SAVED);

          // Notify the rest of the app
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(Audio612462_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(Audio612462_PlaylistManager.EXTRA_FILENAME, filenameToSaveTo);
          this.broadcaster.sendBroadcast(broadcastIntent);

          return; // finished!
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace(); // NOP, but log it
        }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filenameToSaveTo, null);
    }

    private void setStatus(final PlaylistStatus newStatus)
    {
      this.status = newStatus;
      // commit writes synchronously, so the new status is already stored when a broadcast sent
      // after this call prompts another component to call getStatus.
      final SharedPreferences settings = this.getSharedPreferences("com.acmeaudio.djrasasayangemp3.Audio612462.PlaylistManager", Context.MODE_PRIVATE);
      if (settings != null)
      {
        final SharedPreferences.Editor editor = settings.edit();
        if (editor != null)
        {
          editor.putString("STATUS", newStatus.name());
          editor.commit();
        }
      }
    }



  // Attributes

  static PlaylistStatus getStatus( final ContextWrapper app )
  {
    // UNKNOWN is returned when nothing has been stored yet; Enum.valueOf throws
    // IllegalArgumentException if the stored text matches no PlaylistStatus constant.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = app.getSharedPreferences("com.acmeaudio.djrasasayangemp3.Audio612462.PlaylistManager", Context.MODE_PRIVATE);

    if (settings != null)
    {
      if (settings.contains("STATUS"))
      {
        status = Enum.valueOf(PlaylistStatus.class, settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  static boolean isExpanding ( final ContextWrapper app )
  {
    return getStatus(app) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding ( final ContextWrapper app )
  {
    final PlaylistStatus status = getStatus(app);
    return
      (
       ( status == PlaylistStatus.LOADING ) ||
       ( status == PlaylistStatus.EXPANDING )
      );
  }

  static boolean isSavingOrExpanding ( final ContextWrapper app )
  {
    final PlaylistStatus status = getStatus(app);
    return
      (
       ( status == PlaylistStatus.SAVING ) ||
       ( status == PlaylistStatus.EXPANDING )
      );
  }

   // Utils

   static Intent createLoadIntent( final Context context, final String filename )
   {
     final Intent intent = new Intent( Audio612462_PlaylistManager.ACTION_LOAD, null, context, Audio612462_PlaylistManager.class );
     intent.putExtra( Audio612462_PlaylistManager.EXTRA_FILENAME, filename );
     // A max age of 0 turns off the staleness check, so a load started with this intent accepts a
     // playlist of any age.
     intent.putExtra( Audio612462_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0 );
     return intent;
   }

    private void broadcastError( final String filename, final String playlistId )
    {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(Audio612462_PlaylistManager.BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Uses the status field as it stands at the time of the call, so callers set the failure
      // status first and then broadcast.
      broadcastIntent.putExtra(Audio612462_PlaylistManager.EXTRA_STATUS, this.status.name());
      if (filename != null) broadcastIntent.putExtra(Audio612462_PlaylistManager.EXTRA_FILENAME, filename);
      if ( playlistId != null ) broadcastIntent.putExtra( Audio612462_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId );
      this.broadcaster.sendBroadcast(broadcastIntent);
    }

   /**
    * A method rather than a constant, so the static field initializers below can call it whatever
    * their order in the class.
    */
   public static String getActionPrefix() { return "com.obmemex.djrasasayangemp3.Audio612462.PlaylistManager."; }

   public static final String ACTION_LOAD =                                         Audio612462_PlaylistManager.getActionPrefix() + "action.LOAD";
   public static final String ACTION_SAVE =                                         Audio612462_PlaylistManager.getActionPrefix() + "action.SAVE";
   public static final String ACTION_EXPAND =                                       Audio612462_PlaylistManager.getActionPrefix() + "action.EXPAND";
   public static final String ACTION_CANCEL =                                       Audio612462_PlaylistManager.getActionPrefix() + "action.CANCEL";

   /**
    * The EXTRA keys use a prefix without the Audio612462 segment that the action and broadcast
    * names share through getActionPrefix.
    */
   public static final String EXTRA_FILENAME =                                      "com.obmemex.djrasasayangemp3.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_MAX_AGE_MILLISECS =                             "com.obmemex.djrasasayangemp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_PLAYLIST_ID =                                   "com.obmemex.djrasasayangemp3.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_STATUS =                                        "com.obmemex.djrasasayangemp3.PlaylistManager.extra.STATUS";
   public static final String EXTRA_FILES_RES_ID =                                  "com.obmemex.djrasasayangemp3.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID =                                 "com.obmemex.djrasasayangemp3.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID =                           "com.obmemex.djrasasayangemp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID =                            "com.obmemex.djrasasayangemp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING =                          "com.obmemex.djrasasayangemp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   public static final String BROADCAST_PLAYLIST_LOADED =                           Audio612462_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED =                       Audio612462_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED =                         Audio612462_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED =                            Audio612462_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";

   public static final String BROADCAST_ERROR =                                     Audio612462_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
}
