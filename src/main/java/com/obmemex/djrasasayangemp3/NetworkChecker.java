package com.obmemex.djrasasayangemp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Tells from the device's connectivity and storage state whether the cache can download. The
 * connectivity check needs the application context, which the cache's helper services hand over
 * when they start (init).
 */
public class NetworkChecker {

    private static volatile Context context;

    static void init(Context c) {
        context = c.getApplicationContext();
    }

    /**
     * True when a network is connected. Before any context is handed over the state is unknown and
     * the answer is true, so that a download is tried and FileDownloader reports its failure.
     */
    public static boolean isAvailable() {
        Context c = context;
        if (c == null)
            return true;
        ConnectivityManager manager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the external storage that holds the cache folder is mounted and writable. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloading needs both a network and the cache storage. */
    public static boolean canDownload() {
        return isAvailable() && isStorageAvailable();
    }
}
