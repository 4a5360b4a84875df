/*
 * Queues download requests on one background thread, writes each response to a ".part" file beside
 * its target path and renames it into place once complete. onStartCommand either puts a new
 * Download into the URL-keyed map and the executor, or finds the running one for a CANCEL request.
 * Each Download reports over LocalBroadcastManager. Through finish, it removes itself from the map
 * on the main thread, and the service stops once the map is empty. The started, cancelled and
 * finished flags, guarded by each Download's own lock, decide whether cancel or run sends the
 * terminal broadcast.
 */
package com.obmemex.djrasasayangemp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads URLs over HTTP to the paths it is given, one at a time, and reports each download
 * through local broadcasts: DOWNLOADING, PROGRESS, then exactly one of DOWNLOADED, CANCELLED or
 * ERROR. A plain Service, so that its CANCEL action can stop a download that is running.
 */
public class FileDownloader extends Service {

    public static final String ACTION_CANCEL = "com.obmemex.djrasasayangemp3.FileDownloader.action.CANCEL";

    static final String BROADCAST = "com.obmemex.djrasasayangemp3.FileDownloader.broadcast.";
    static final String EXTRA_ACCEPT_HEADER = "com.obmemex.djrasasayangemp3.extra.ACCEPT_HEADER";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obmemex.djrasasayangemp3.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.obmemex.djrasasayangemp3.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.obmemex.djrasasayangemp3.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.obmemex.djrasasayangemp3.extra.TOTAL_BYTES";

    /** Least time between two PROGRESS reports of one download. */
    private static final long PROGRESS_INTERVAL_MS = 500;
    /**
     * Used for both the connect and every read, so a stalled connection ends within 30 s and a
     * pending cancel is then seen.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * Keyed by URL; a second request for the same URL replaces the entry, and finish removes only
     * its own Download.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<String, Download>();
    private ExecutorService executor;
    private Handler handler;
    /**
     * stopSelf(lastStartId) stops the service only when no start command has arrived after this
     * id, so a request coming in while a download finishes keeps the service running.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(this);
        // A single thread runs the Downloads one after another, in request order.
        executor = Executors.newSingleThreadExecutor();
        // Lets finish change the map on the main thread, where onStartCommand also runs, so the
        // emptiness check cannot interleave with a new request.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            Download download = downloads.get(url);
            // A CANCEL for a URL with no Download has nothing to end, so only this start id is
            // released.
            if (download != null)
                download.cancel();
            else
                stopSelf(startId);
        } else {
            Download download = new Download(intent, url);
            downloads.put(url, download);
            executor.execute(download);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Queued downloads send CANCELLED at once and a running one stops at its next read; after
        // shutdown, queued runs still start but return at once on the cancelled flag.
        for (Download download : downloads.values())
            download.cancel();
        executor.shutdown();
        super.onDestroy();
    }

    /** One requested download; it sends its terminal broadcast once, whichever way it ends. */
    private final class Download implements Runnable {
        final Intent request;
        final String url;
        final String path;
        private volatile boolean cancelled;
        /**
         * started and finished are read and written only under the Download's own lock.
         */
        private boolean started;
        private boolean finished;

        Download(Intent request, String url) {
            this.request = request;
            this.url = url;
            this.path = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        }

        /**
         * A queued download ends at once. A running one stops at its next read, or when the read
         * times out on a stalled connection.
         */
        void cancel() {
            boolean queued;
            // Setting cancelled and reading started under one lock means either run sees the flag
            // and returns, or cancel sees it started and leaves the CANCELLED report to run.
            synchronized (this) {
                cancelled = true;
                queued = !started;
            }
            if (queued)
                finish(report("CANCELLED"));
        }

        @Override
        public void run() {
            synchronized (this) {
                if (cancelled)
                    return;
                started = true;
            }
            // Bytes go to path + ".part", so the final path appears only through the rename after
            // a complete download.
            File part = new File(path + ".part");
            HttpURLConnection c = null;
            try {
                send(report("DOWNLOADING").putExtra(AudioCacheService.EXTRA_TO_PATH, path));
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null)
                    c.setRequestProperty("Accept", accept);
                int code = c.getResponseCode();
                // Any status outside 200 to 299, such as 404 (404 / 100 = 4), becomes an ERROR
                // report carrying the status line.
                if (code / 100 != 2)
                    throw new IOException("HTTP " + code + " " + c.getResponseMessage());
                String type = c.getContentType();
                // Drops parameters: "audio/mpeg; charset=x" gives "audio/mpeg", and no
                // Content-Type gives "", which is matched case-insensitively against the refused
                // list.
                String mime = type == null ? "" : type.split(";")[0].trim();
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (refused != null) {
                    for (String r : refused) {
                        if (r.equalsIgnoreCase(mime))
                            throw new IOException("Unacceptable content type " + mime + " from " + url);
                    }
                }
                // -1 when the server sends no length, which skips the completeness check after the
                // loop.
                long total = c.getContentLength();
                long done = 0;
                // Starting at 0 makes the first read report at once, since now - 0 exceeds the 500
                // ms interval; after that, reports come at most every 500 ms.
                long reported = 0;
                InputStream in = c.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (cancelled)
                            throw new IOException("cancelled");
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        if (now - reported >= PROGRESS_INTERVAL_MS) {
                            reported = now;
                            progress(done, total);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // With total 1000 and done 800 this fails as incomplete; a total of -1 accepts any
                // count.
                if (total >= 0 && done != total)
                    throw new IOException("Incomplete download of " + url);
                // A last PROGRESS with the full byte count, sent whatever the interval.
                progress(done, total);
                if (!part.renameTo(new File(path)))
                    throw new IOException("Unable to write " + path);
                Intent result = report("DOWNLOADED")
                        .putExtra(AudioCacheService.EXTRA_TO_PATH, path)
                        .putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
                // The autoplay flag and, when present, the pending intent are copied from the
                // request onto the DOWNLOADED broadcast.
                PendingIntent pi = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                if (pi != null)
                    result.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, pi);
                finish(result);
            } catch (IOException e) {
                part.delete();
                // A cancel surfaces as the "cancelled" IOException or as a read timeout; the flag,
                // not the message, picks CANCELLED over ERROR.
                if (cancelled)
                    finish(report("CANCELLED"));
                else
                    finish(report("ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
            } finally {
                if (c != null)
                    c.disconnect();
            }
        }

        private void progress(long done, long total) {
            send(report("PROGRESS")
                    .putExtra(AudioCacheService.EXTRA_TO_PATH, path)
                    .putExtra(EXTRA_PROGRESS_BYTES, done)
                    .putExtra(EXTRA_TOTAL_BYTES, total));
        }

        /** A broadcast that echoes the request's cache file and URL. */
        private Intent report(String what) {
            // Each event gets its own action, such as BROADCAST + "DOWNLOADED", in the default
            // category.
            Intent i = new Intent(BROADCAST + what);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
            i.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
            return i;
        }

        private void finish(Intent result) {
            synchronized (this) {
                // Whichever of cancel and run arrives second sends nothing, so each Download sends
                // exactly one terminal broadcast.
                if (finished)
                    return;
                finished = true;
            }
            send(result);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The two-argument remove leaves a newer Download for the same URL in the map.
                    downloads.remove(url, Download.this);
                    if (downloads.isEmpty())
                        stopSelf(lastStartId);
                }
            });
        }

        private void send(Intent i) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(i);
        }
    }
}
