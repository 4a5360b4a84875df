package com.obmemex.djrasasayangemp3;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the cache map registered with AudioCacheService under a file name to that file in the
 * app's files folder, as a foreground service, and answers SAVED, ERROR (also when no map is
 * registered), or CANCELLED for a request the service is stopped before.
 */
public class AudioCacheSaver extends Service {

    static final String BROADCAST = "com.obmemex.djrasasayangemp3.AudioCacheSaver.broadcast.";

    /**
     * Not AudioCacheService's download notification id: stopping this service would take that
     * ongoing notification with it.
     */
    private static final int NOTIFICATION_ID = 2;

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
        // Started with startForegroundService by AudioCacheService, which creates the channel.
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        executor.execute(new Save(intent, startId));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Runnable left : executor.shutdownNow())
            reply(((Save) left).filename, "CANCELLED");
        super.onDestroy();
    }

    private void reply(String filename, String what) {
        Intent i = new Intent(BROADCAST + what);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private final class Save implements Runnable {
        final String filename;
        final int startId;

        Save(Intent request, int startId) {
            this.filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            this.startId = startId;
        }

        @Override
        public void run() {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            try {
                if (map == null)
                    throw new IOException("No cache map for " + filename);
                map.save(AudioCacheSaver.this, filename);
                reply(filename, "SAVED");
            } catch (IOException e) {
                reply(filename, "ERROR");
            }
            stopSelf(startId);
        }
    }
}
