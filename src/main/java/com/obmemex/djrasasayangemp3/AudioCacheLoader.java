package com.obmemex.djrasasayangemp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads a cache file of the app's files folder into a new AudioCacheMap, registers it with
 * AudioCacheService under the file name and answers LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED
 * for a request the service is stopped before.
 */
public class AudioCacheLoader extends Service {

    static final String BROADCAST = "com.obmemex.djrasasayangemp3.AudioCacheLoader.broadcast.";

    private ExecutorService executor;

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(this);
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executor.execute(new Load(intent, startId));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Runnable left : executor.shutdownNow())
            reply(((Load) left).request, "CANCELLED");
        super.onDestroy();
    }

    /** Answers with the request's file name and merge flag. */
    private void reply(Intent request, String what) {
        Intent i = new Intent(BROADCAST + what);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FILENAME, request.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        i.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private final class Load implements Runnable {
        final Intent request;
        final int startId;

        Load(Intent request, int startId) {
            this.request = request;
            this.startId = startId;
        }

        @Override
        public void run() {
            String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            AudioCacheMap map = new AudioCacheMap(null);
            try {
                map.load(AudioCacheLoader.this, filename);
                AudioCacheService.registerMap(filename, map);
                reply(request, "LOADED");
            } catch (FileNotFoundException e) {
                reply(request, "FILE_NOT_FOUND");
            } catch (IOException | JSONException e) {
                reply(request, "ERROR");
            }
            stopSelf(startId);
        }
    }
}
