/*
 * Keeps the in-memory cache map of downloaded audio for one active cache file and drives the
 * helper services that download, load, save and update that cache, reacting to their local
 * broadcasts through four inner receivers. Requests arrive through start intents, binding or
 * direct calls. They fan out to FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater, whose results come back as broadcasts and are re-sent under this service's
 * own actions. currentFile, loadingFile and savingFile stop a second load or save of the same file
 * from starting while one is in flight. activeCount holds the foreground notification while
 * downloads run, and changeTime against savedTime decides whether a save is needed. Maps are
 * handed between components through a static registry keyed by cache filename, so onCreate must
 * register the receivers before any work starts.
 */
package com.obmemex.djrasasayangemp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The active map lives in cacheMap, and the static cacheMaps registry holds every map known in the
 * process. Callbacks are handed to whichever map becomes active, so status changes and deletes
 * always report through this instance.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Reacts to the three outcomes of a save. Each is acted on only when its filename equals
     * savingFile, so results for any other filename are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            // A finished save updates savedTime, re-announces the save to local listeners, frees
            // savingFile and then starts any file load that was held back.
            if ("com.obmemex.djrasasayangemp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = i.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Any change stamped at or before the start of this save now counts as saved.
                    // A status change made while it ran keeps hasUnsavedChanges true.
                    savedTime = savingTime;
                    // The saver's result is re-sent under this service's own SAVED action, so
                    // listeners only need to know this class's constants.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Clearing savingFile lets startSaver accept this filename again; while it
                    // stays set, every further save of the same name is refused.
                    savingFile = "";
                    // Check for a pending file
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // startLoader already clears pendingFile when it accepts the file. The
                        // assignment after it also clears the field when startLoader refused
                        // because that file is the one being loaded.
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            // A cancelled save leaves savedTime alone, so hasUnsavedChanges stays true and the
            // next saveIfChanged writes the map again.
            if ("com.obmemex.djrasasayangemp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = i.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    // Check for a pending file
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            // A failed save also leaves savedTime alone and reports a generic error whose
            // EXTRA_FILE is empty.
            if ("com.obmemex.djrasasayangemp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = i.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    // Check for a pending file
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles two kinds of load, told apart by EXTRA_MERGE_AND_DELETE. Plain loads are matched
     * against loadingFile or currentFile. Merge loads come from mergeAndDelete and fold another
     * file's entries into the active cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();

            // A plain load makes the loaded map active. A merge load makes the loaded map active,
            // folds the old entries into it and drops the source file.
            if ("com.obmemex.djrasasayangemp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = i.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = i.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // Merging is only for files other than currentFile. Without this check,
                        // the active file's stored copy would be deleted further down.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            // The loaded data is looked up in the static registry by filename.
                            // When no map is registered under that name, the broadcast has no
                            // effect.
                            AudioCacheMap map = findMap(filename);
                            if (map != null) {
                                // Set new cache and delete old
                                if (map != null) {
                                    // The loaded map takes over this service's callbacks before it
                                    // becomes active, so its later status changes and deletes are
                                    // reported here.
                                    map.deleteCallback = deleteCallback;
                                    map.statusListener = statusCallback;
                                    // The entries of the previous active map are imported into the
                                    // loaded map. The identity check keeps a map from importing
                                    // itself.
                                    if (map != cacheMap && cacheMap != null)
                                        map.importJson(cacheMap);
                                    cacheMap = map;
                                    // The merged map is registered under the current file's name,
                                    // not the source name, so the next save of currentFile writes
                                    // the combined entries.
                                    registerMap(currentFile, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted on a background task whose
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(filePath);
                                }
                                // Mark the files as being not found.
                                markNotFound(AudioCacheService.this, filename);
                                // Only the source name is dropped from the registry. The map
                                // object itself stays registered under currentFile from the step
                                // above.
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                // Bumping changeTime makes hasUnsavedChanges true, so the next
                                // saveIfChanged persists the merged map.
                                changeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                        return;
                    } else if (filename.equals(currentFile) || filename.equals(loadingFile)) {
                        // With overwrite true, a map already registered under filename imports the
                        // old active entries. If none is registered, switchCacheFile calls
                        // startLoader, which refuses because loadingFile still names this file;
                        // loadingFile is only cleared two steps later.
                        switchCacheFile(filename, true);
                        if (filename.equals(pendingFile))
                            pendingFile = "";
                        // The freshly active map differs from what was last saved, so changeTime
                        // is bumped to mark it as unsaved.
                        changeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
                return;
            }
            // Only the load in flight is reported as cancelled. Clearing loadingFile lets a later
            // startLoader retry the same file.
            if ("com.obmemex.djrasasayangemp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = i.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }
            // A merge load whose file is missing is flagged in shared preferences, so
            // mergeAndDelete never asks for it again. A plain load reports an error only when it
            // is the one in flight.
            if ("com.obmemex.djrasasayangemp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = i.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete = i.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
            // Merge errors are dropped silently and set no not-found flag, so a later
            // mergeAndDelete call tries the same file again.
            if ("com.obmemex.djrasasayangemp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = i.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = i.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Receives results of the SET_DOWNLOADED requests that FileDownloaderReceiver sends to
     * AudioCacheUpdater for downloads tagged with another cache file. Each result is keyed by the
     * download url.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();

            if ("com.obmemex.djrasasayangemp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = i.getStringExtra("com.obmemex.djrasasayangemp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = i.getStringExtra("com.obmemex.djrasasayangemp3.extra.PATH");

                    // The autoplay PendingIntent is fired here as well. A PendingIntent that has
                    // already been cancelled is skipped without error.
                    boolean autoplay = i.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pi = i.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException canceledException) {
                            }
                        }
                    }

                    // Only a url still marked pending gives back its count, so the same url never
                    // lowers activeCount twice.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(key, toPath);
                        // When the last active download ends, the count is clamped at zero,
                        // changes are saved, and stopForeground(true) also removes the download
                        // notification.
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A url that is no longer pending is still announced as downloaded, but
                        // activeCount is left unchanged.
                        broadcastDownloaded(key, toPath);
                    }
                }
                return;
            }
            // A cancelled update only releases the pending url and its count; no broadcast is sent
            // for it.
            if ("com.obmemex.djrasasayangemp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = i.getStringExtra("com.obmemex.djrasasayangemp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            // Trigger a save if stuff changed.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // A failed update is handled the same way as a cancelled one: the url leaves the
            // pending set and the count falls.
            if ("com.obmemex.djrasasayangemp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = i.getStringExtra("com.obmemex.djrasasayangemp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            // Trigger a save if stuff changed.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Receives FileDownloader events. Each event carries the cache filename that startDownload
     * stamped on it. An event is handled when that filename is currentFile, or when the active map
     * has an entry for the url.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            String filename = i.getStringExtra("com.obmemex.djrasasayangemp3.extra.AUDIO_CACHE_FILENAME");
            // currentFile is read when the event arrives. After setCurrentFile switches files,
            // events for older downloads pass only through the containsEntry check.
            boolean isCurrentFile = filename != null && filename.equals(currentFile);

            // Marks the url as downloading and pending, then forwards the event to local
            // listeners. addPending does not change activeCount; that count was taken in
            // startDownload.
            if ("com.obmemex.djrasasayangemp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = i.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.containsEntry(key)) {
                        String toPath = i.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // pendingUrls is a set, so marking a url that is already pending changes
                        // nothing.
                        addPending(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, key);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // Finishing a download updates the active map and the count. A download tagged with
            // another cache file is also passed to AudioCacheUpdater, and both can happen for the
            // same event.
            if ("com.obmemex.djrasasayangemp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = i.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.containsEntry(key)) {
                        String toPath = i.getStringExtra(EXTRA_TO_PATH);

                        // Mark the item as done in the current cache map
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = i.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent pi = i.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException canceledException) {
                                }
                            }
                        }

                        // isPending is read before the url is removed below, because after the
                        // removal isPending(key) would always be false. A download for the current
                        // file counts as pending even if its url is not in the set.
                        boolean isPending = isCurrentFile || isPending(key);

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        broadcastDownloaded(key, toPath);
                        if (isPending) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                // Trigger a save if stuff changed.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download tagged with another cache file, AudioCacheUpdater is asked to
                    // mark the url downloaded in that file's stored map. Its result comes back
                    // through AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        String toPath = i.getStringExtra(EXTRA_TO_PATH);

                        if (filename != null && filename.length() > 0) {
                            if (key != null && key.length() > 0) {
                                if (toPath != null && toPath.length() > 0) {
                                    Intent downloadIntent = new Intent("com.obmemex.djrasasayangemp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                    // Every extra of the downloader broadcast is copied first,
                                    // including the autoplay fields. The three puts after it then
                                    // override the filename, key and path.
                                    if (i != null)
                                        downloadIntent.putExtras(i.getExtras());
                                    downloadIntent.putExtra("com.obmemex.djrasasayangemp3.extra.AUDIO_CACHE_FILENAME", filename);
                                    downloadIntent.putExtra("com.obmemex.djrasasayangemp3.extra.KEY", key);
                                    downloadIntent.putExtra("com.obmemex.djrasasayangemp3.extra.PATH", toPath);

                                    // Since Android 8, a service started with
                                    // startForegroundService is expected to call startForeground
                                    // shortly after it starts.
                                    ContextCompat.startForegroundService(AudioCacheService.this, downloadIntent);
                                }
                            }
                        }
                    }
                }
                return;
            }
            // Progress redraws the download notification with the file's display name. That name
            // is the text after the last '/', or after the last '\\' when there is no '/'. For
            // example, "/files/audio/song.mp3" becomes "song.mp3".
            if ("com.obmemex.djrasasayangemp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = i.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.containsEntry(key)) {
                        long progressBytes = i.getLongExtra("com.obmemex.djrasasayangemp3.extra.PROGRESS_BYTES", 0);
                        long totalBytes = i.getLongExtra("com.obmemex.djrasasayangemp3.extra.TOTAL_BYTES", 0);
                        String toPath = i.getStringExtra(EXTRA_TO_PATH);
                        String displayName = "";
                        if (toPath != null) {
                            int separatorPos = toPath.lastIndexOf('/');
                            if (separatorPos < 0)
                                separatorPos = toPath.lastIndexOf('\\');
                            if (separatorPos >= 0)
                                displayName = toPath.substring(separatorPos + 1);
                            else
                                displayName = toPath;
                        }

                        // The builder is cached and shared, so this content text stays on it until
                        // startDownload resets it to "".
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // The notification id is the same one used by startForeground, so the
                        // foreground notification is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            // A cancelled download marks the item CANCELLED and releases its count when it was
            // pending or belongs to the current file.
            if ("com.obmemex.djrasasayangemp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = i.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.containsEntry(key)) {
                        // Mark the item as cancelled in the current cache map
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        if (isCurrentFile || isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                // Trigger a save if stuff changed.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            // A failed download marks the item ERROR and reports it to local listeners.
            if ("com.obmemex.djrasasayangemp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = i.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.containsEntry(key)) {
                        // Mark the item as errored out in the current cache map
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String errorMessage = i.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty downloader message is sent in EXTRA_FILE with no key.
                        // broadcastErrorWithMessage instead puts the key in EXTRA_FILE and the
                        // message in EXTRA_ERROR_MESSAGE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else
                            broadcastError();
                        // The count is released under the same rule as for cancelled downloads, so
                        // an errored download does not keep the service in the foreground.
                        if (isCurrentFile || isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                // Trigger a save if stuff changed.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Start actions dispatched by onStartCommand. START and SET_ITEM do nothing beyond starting
     * the service.
     */
    public static final String ACTION_START = "com.obmemex.djrasasayangemp3.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.obmemex.djrasasayangemp3.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.obmemex.djrasasayangemp3.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "com.obmemex.djrasasayangemp3.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.obmemex.djrasasayangemp3.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM = "com.obmemex.djrasasayangemp3.AudioCache.action.SET_ITEM";

    /**
     * Actions this service sends through LocalBroadcastManager, so only receivers in this process
     * see them.
     */
    public static final String BROADCAST_DOWNLOADING = "com.obmemex.djrasasayangemp3.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.obmemex.djrasasayangemp3.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.obmemex.djrasasayangemp3.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_LOADED = "com.obmemex.djrasasayangemp3.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.obmemex.djrasasayangemp3.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.obmemex.djrasasayangemp3.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.obmemex.djrasasayangemp3.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.obmemex.djrasasayangemp3.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_STATUS_CHANGE = "com.obmemex.djrasasayangemp3.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra keys shared with the helper services and with listeners of this service's broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.obmemex.djrasasayangemp3.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.obmemex.djrasasayangemp3.extra.TO_PATH";
    public static final String EXTRA_FILENAME = "com.obmemex.djrasasayangemp3.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "com.obmemex.djrasasayangemp3.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.obmemex.djrasasayangemp3.extra.FILE";
    public static final String EXTRA_OVERWRITE = "com.obmemex.djrasasayangemp3.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.obmemex.djrasasayangemp3.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.obmemex.djrasasayangemp3.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_STATUS = "com.obmemex.djrasasayangemp3.extra.STATUS";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.obmemex.djrasasayangemp3.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.obmemex.djrasasayangemp3.extra.MERGE_AND_DELETE";

    // Pending downloads
    private Set<String> pendingUrls;
    /**
     * Time of the latest change in milliseconds. It is set by status changes and by completed
     * loads and merges.
     */
    private long changeTime;
    /**
     * Set to savingTime when a save succeeds. For example, a change at 1000, a save starting at
     * 1200 and a change at 1300 leave savedTime at 1200, which is less than 1300, so the data
     * still counts as unsaved.
     */
    private long savedTime;
    /**
     * The active map. It is replaced on file switches and merges, and set to null in onDestroy.
     */
    AudioCacheMap cacheMap;
    /**
     * Static, so the maps outlive any one service instance for as long as the process lives. It is
     * created lazily by registerMap as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheListener.StatusListener statusListener;
    /**
     * The name of the save in flight, or "" when none is running. startSaver refuses to start
     * another save of the same name.
     */
    private String savingFile;
    /**
     * When the save in flight started, so only changes made before it count as saved.
     */
    private long savingTime;
    /**
     * Downloads counted since startDownload. It is kept at or above zero, and the service leaves
     * the foreground when it reaches zero.
     */
    private int activeCount;
    /**
     * The empty string means no cache file is active. saveIfChanged then writes nothing.
     */
    private String currentFile = "";
    /**
     * The name of the plain load in flight, or "" when none is running. startLoader refuses to
     * start the same name twice.
     */
    private String loadingFile;
    /**
     * The name of a file whose load waits for the running save to finish. It is started and
     * cleared by AudioCacheSaverReceiver.
     */
    private String pendingFile = "";
    /**
     * Built once by getNotificationBuilder and reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handed to every map this service makes active. It turns each delete result into a DELETED or
     * ERROR broadcast.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorWithMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Field initializers run before this body, so deleteCallback is already set here. onCreate
     * later attaches statusCallback to this map.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(deleteCallback);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels only exist from Android 8. The id "audio_cache" must match the
        // builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // An empty sentinel map is replaced with a real one, so the service never writes into
        // AudioCacheMap.EMPTY.
        if (cacheMap == null ||
                cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // Without this listener, status changes would neither mark the cache unsaved nor be
        // broadcast.
        cacheMap.statusListener = statusCallback;


        // Each receiver is created and registered once, and its filter lists exactly the actions
        // its onReceive handles.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmemex.djrasasayangemp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obmemex.djrasasayangemp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obmemex.djrasasayangemp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obmemex.djrasasayangemp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obmemex.djrasasayangemp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmemex.djrasasayangemp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obmemex.djrasasayangemp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obmemex.djrasasayangemp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmemex.djrasasayangemp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obmemex.djrasasayangemp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obmemex.djrasasayangemp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obmemex.djrasasayangemp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        // Mark-as-downloaded handling
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmemex.djrasasayangemp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obmemex.djrasasayangemp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obmemex.djrasasayangemp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients get a ServiceBinder built around this instance and then call its public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent i) {
        // Returning true asks Android to call onRebind, instead of onBind, when clients bind again
        // later.
        return true;
    }

    /**
     * Receivers are unregistered first, so this instance no longer hears helper results once
     * destruction has begun.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is cleared here, before saveIfChanged runs below, so a save of the same
            // name that is still in flight cannot block this final save.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run while cacheMap is still set, because startSaver ignores a null map.
        saveIfChanged();

        if (cacheMap != null) {
            // Detaching the callbacks stops the registered map, which outlives this instance, from
            // reporting into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        switch (action) {
            case ACTION_START: {
                break;
            }
            case ACTION_SAVE_CACHE: {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename falls back to currentFile. If both are empty, startSaver
                // ignores the request.
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
                boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
                // With ONLY_IF_CHANGED set, the save is skipped while changeTime is not later than
                // savedTime.
                if (!onlyIfChanged || hasUnsavedChanges())
                    saveFile(filename);
                break;
            }
            case ACTION_LOAD_CACHE: {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The same fallback to currentFile applies as for saves. startLoader then ignores
                // an empty name or one that is already loading.
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
                // Trigger load.
                startLoader(filename);
                break;
            }
            case ACTION_SET_ITEM:
                break;
            case ACTION_DOWNLOAD:
                // The boolean result of startDownload is not used here; its outcome is reported
                // through broadcasts.
                startDownload(intent.getStringExtra(EXTRA_FROM_URI),
                        intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                        intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
                break;
            case ACTION_DELETE:
                // DELETE only asks for the file to be removed. The result arrives as a DELETED or
                // ERROR broadcast, or not at all when the url is not cached.
                deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
                break;
        }

        return START_NOT_STICKY;
    }

    /**
     * Saves the active map under currentFile only when a change is newer than the last save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Saves unconditionally, even with no unsaved changes.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The map is passed only through the static registry; the saver intent carries just the
     * filename. A null or empty name, a null map or a name already being saved does nothing.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null &&
                filename.length() > 0 &&
                map != null &&
                !filename.equals(savingFile)
            )
        {
            Intent i = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            i.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            // The timestamp is taken when the save starts, so any status change made while it runs
            // stays unsaved after it finishes.
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Starts a plain load as an ordinary service, and does nothing for an empty name or the file
     * already loading. The result arrives in AudioCacheLoaderReceiver.
     */
    final void startLoader(String filename) {
        if (filename != null &&
                filename.length() > 0 &&
                !filename.equals(loadingFile)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(i);
            if (filename.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Static so receivers and helpers can reach it. A null map removes the key, and an empty or
     * null key is ignored.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(key, map);
                else
                    cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for an empty key or before any map has been registered.
     */
    public static AudioCacheMap findMap(String key) {
        if (key != null && key.length() > 0 &&
                cacheMaps != null)
        {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Starts a merge load of another cache file. Its LOADED result folds the active entries into
     * that file's map and deletes the stored file. Files flagged not found and the current file
     * are skipped.
     */
    public final void mergeAndDelete(String key) {
        // Load the file for merging, unless it is already known to be missing.
        if (key.length() > 0) {
            boolean isMapNotFound = false;
            if (key != null && key.length() > 0) {
                // The same preference file and key prefix that markNotFound writes.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    isMapNotFound = prefs.getBoolean("notfound_" + key, false);
                }
            }
            if (!isMapNotFound && !key.equals(currentFile)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra(EXTRA_FILENAME, key);
                i.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(i);
            }
        }
    }

    /**
     * When no map is registered under filename, a fresh empty map becomes active and a load fills
     * it later. Otherwise the registered map is reused. Either way currentFile changes at once.
     * The outgoing map is not saved here.
     */
    private void switchCacheFile(String filename, boolean overwrite) {
        AudioCacheMap map = findMap(filename);
        if (map == null) {
            // Create and register new cache
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusCallback;
            registerMap(filename, cacheMap);
            // Trigger a cache load.
            startLoader(filename);
        } else {
            // Reuse the same cache map.
            map.deleteCallback = deleteCallback;
            map.statusListener = statusCallback;
            // With overwrite, the previous active entries are copied into the reused map; the
            // identity check avoids a self import.
            if (overwrite && cacheMap != null && map != cacheMap)
                map.importJson(cacheMap);
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * Switches the active cache file. For example, with currentFile "" and filename "a", the
     * current entries are carried into "a". With currentFile "a" and filename "b", "a" is
     * registered and saved, then "b" becomes active without importing "a".
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile))
                    return;
                // If there's already an active cache file, save it.
                if (currentFile != null && currentFile.length() > 0) {
                    registerMap(currentFile, cacheMap);
                    saveFile(currentFile);
                } else {
                    // No active cache file yet: switch and carry the current entries over.
                    switchCacheFile(filename, true);
                    return;
                }
            }
            switchCacheFile(filename, false);
        }
    }

    /**
     * Compares timestamps only, so any status change after the last saved start time counts as
     * unsaved.
     */
    private boolean hasUnsavedChanges() {
        return changeTime > savedTime;
    }

    /**
     * The set is created on first use, because removals set it back to null when it empties.
     */
    private void addPending(String url) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<String>();
        pendingUrls.add(url);
    }

    /**
     * A null url, or no pending set, gives false.
     */
    final boolean isPending(String url) {
        return (pendingUrls != null &&
                url != null &&
                pendingUrls.contains(url));
    }

    /**
     * Starts a download that reuses an existing cached file and does not autoplay.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * The builder uses the "audio_cache" channel created in onCreate. It is ongoing and alerts
     * only once, so progress updates replace it silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Returns true without counting again when the url is already pending. Otherwise activeCount
     * rises and the service enters the foreground before the url is checked, and both fall back
     * when no download starts.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent pi) {

        if (isPending(url))
            return true;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeCount++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && url != null && url.length() > 0) {
            String path = "";

            // Check if it already exists
            if (!overwrite && cacheMap.containsItem(url)) {
                path = cacheMap.getFilePath(url);
                File file = new File(path);
                if (file.exists()) {
                    // An item already on disk is marked READY and announced with ALREADY_IN_CACHE
                    // rather than DOWNLOADED.
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra(EXTRA_FROM_URI, url);
                    cachedIntent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(cachedIntent);
                    // Nothing is downloaded, so the count falls back.
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // With no network reported, the method falls through to release the count and returns
            // false.
            if (NetworkChecker.isAvailable()) {
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                // The return value of mkdirs is ignored, so an existing folder is not an error.
                File folder = new File(cacheMap.getCacheDir());
                folder.mkdirs();
                path = cacheMap.getFileName(url);
                cacheMap.setFilePath(url, path);

                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra(EXTRA_FROM_URI, url);
                i.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(url));
                i.putExtra("com.obmemex.djrasasayangemp3.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The download is tagged with the current cache file, so FileDownloaderReceiver
                // can tell its events apart after a file switch.
                i.putExtra("com.obmemex.djrasasayangemp3.extra.AUDIO_CACHE_FILENAME", currentFile);
                i.putExtra("com.obmemex.djrasasayangemp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (pi != null)
                    i.putExtra(EXTRA_AUTOPLAY_INTENT, pi);
                // The downloader is always told not to overwrite, whatever value was passed in.
                i.putExtra(EXTRA_OVERWRITE, false);
                // Responses typed text/html are listed as unacceptable for the downloader.
                ArrayList<String> badTypes = new ArrayList<String>();
                badTypes.add("text/html");
                i.putStringArrayListExtra("com.obmemex.djrasasayangemp3.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                startService(i);
                // Marking the url pending makes a repeated startDownload for it return early
                // without raising activeCount again.
                addPending(url);
                return true;
            }
        }

        // No download started, so the count falls back.
        activeCount--;
        if (activeCount <= 0) {
            activeCount = 0;
            stopForeground(true);
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. Their status and count change when the
     * downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(url);
            if (status == CacheItem.Status.QUEUED ||
                    status == CacheItem.Status.DOWNLOADING) {
                Intent i = new Intent("com.obmemex.djrasasayangemp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra(EXTRA_FROM_URI, url);
                i.putExtra("com.obmemex.djrasasayangemp3.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.obmemex.djrasasayangemp3.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(i);
            }
        }
    }

    public final boolean deleteCached(String url) {
        // As usual, check for null url, cache, and valid filesystem.
        // Besides that, check if the file is actually saved in the cache.
        // If it is, check if the file exists. If it does not, just unflag
        // the cache item. Otherwise, queue a delete task which will, on
        // success, update the item and broadcast a success status. On
        // failure, simply broadcast a failure status message.
        if (cacheMap == null || url == null || url.length() == 0)
            return false;
        // It returns true for any cached item, even one with an empty path. No connection is needed.
        if (cacheMap.containsItem(url)) {
            String path = cacheMap.getFilePath(url);
            // An item with an empty path is left unchanged, yet the method still returns true.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onDeleteFinished(boolean success) {
                            if (success) {
                                // The callback reads the cacheMap field when it runs, so after a
                                // file switch it updates whichever map is active at that time.
                                cacheMap.setDownloaded(url, false);
                                cacheMap.setStatus(url, CacheItem.Status.READY);
                                // Broadcast a success status event.
                                broadcastDeleted(url, path);
                            } else {
                                // Broadcast a failure status event.
                                broadcastErrorWithMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    // And execute it
                    deleteTask.execute(path);
                } else {
                    // With the file already gone, the item is unflagged right away and no
                    // broadcast is sent.
                    cacheMap.setDownloaded(url, false);
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    // Public status-related stuff
    public final CacheItem getItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    public final boolean hasEntry(String key) {
        if (cacheMap != null)
            return cacheMap.containsEntry(key);
        return false;
    }

    public final boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.containsItem(key);
        }
        return false;
    }

    /**
     * Pinning is stored as the map's downloaded flag.
     */
    public final void markPinned(String key, boolean pinned) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, pinned);
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public final String getFilePath(String key) {
        if (cacheMap != null)
            return cacheMap.getFilePath(key);
        return "";
    }

    /**
     * Attached to every map this service makes active. Each status change bumps changeTime, so the
     * cache counts as unsaved, and is broadcast with the status name and the key in EXTRA_FILE.
     */
    private AudioCacheListener.StatusListener statusCallback = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            changeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Sends DOWNLOADED with the url as EXTRA_FROM_URI and the local file path as EXTRA_TO_PATH.
     */
    final void broadcastDownloaded(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends LOADED after a plain load or a merge, carrying the file's name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends CANCELLED for a cancelled load or save of the named file.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends DELETED with the same url and path layout that DOWNLOADED uses.
     */
    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error carries no message and an empty EXTRA_FILE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An error tied to one url carries the url in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorWithMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Persists a not-found flag under "notfound_" plus the key, and ignores a null or empty key.
     * apply writes in the background. It is static and takes a Context, so the receivers can call
     * it.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

}
