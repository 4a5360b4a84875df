package com.obmemex.djrasasayangemp3;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Marks a URL downloaded in a cache file other than AudioCacheService's current one (its action
 * SET_DOWNLOADED), as a foreground service: the record gets the cached flag, status DOWNLOADED and
 * the downloaded path, and the file is saved. Answers SAVED (with the key, path and autoplay
 * extras), ERROR, or CANCELLED for a request the service is stopped before.
 */
public class AudioCacheUpdater extends Service {

    static final String BROADCAST = "com.obmemex.djrasasayangemp3.AudioCacheUpdater.broadcast.";
    static final String EXTRA_KEY = "com.obmemex.djrasasayangemp3.extra.KEY";
    static final String EXTRA_PATH = "com.obmemex.djrasasayangemp3.extra.PATH";

    /** Neither AudioCacheService's download notification id nor AudioCacheSaver's. */
    private static final int NOTIFICATION_ID = 3;

    private ExecutorService executor;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        Update update = new Update(intent, startId);
        // A map registered for the file is updated here, on the main thread, as its status
        // listener may still be AudioCacheService's; a later save of it then keeps the change.
        if (update.map != null)
            update.mark(update.map);
        executor.execute(update);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Runnable left : executor.shutdownNow())
            ((Update) left).reply("CANCELLED");
        super.onDestroy();
    }

    private final class Update implements Runnable {
        final Intent request;
        final int startId;
        final String filename;
        final String key;
        final String path;
        final AudioCacheMap map;

        Update(Intent request, int startId) {
            this.request = request;
            this.startId = startId;
            filename = request.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
            key = request.getStringExtra(EXTRA_KEY);
            path = request.getStringExtra(EXTRA_PATH);
            map = AudioCacheService.findMap(filename);
        }

        void mark(AudioCacheMap target) {
            target.setFilePath(key, path);
            target.setDownloaded(key, true);
            target.setStatus(key, CacheItem.Status.DOWNLOADED);
        }

        @Override
        public void run() {
            try {
                AudioCacheMap target = map;
                if (target == null) {
                    target = new AudioCacheMap(null);
                    try {
                        target.load(AudioCacheUpdater.this, filename);
                    } catch (FileNotFoundException e) {
                        // The file gets its first record.
                    }
                    mark(target);
                }
                target.save(AudioCacheUpdater.this, filename);
                reply("SAVED");
            } catch (IOException | JSONException e) {
                reply("ERROR");
            }
            stopSelf(startId);
        }

        /** Answers with the key; SAVED also with the path and the echoed autoplay extras. */
        void reply(String what) {
            Intent i = new Intent(BROADCAST + what);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_KEY, key);
            if ("SAVED".equals(what)) {
                i.putExtra(EXTRA_PATH, path);
                i.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
                PendingIntent pi = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                if (pi != null)
                    i.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, pi);
            }
            LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(i);
        }
    }
}
