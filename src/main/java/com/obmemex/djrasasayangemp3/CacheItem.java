package com.obmemex.djrasasayangemp3;

/**
 * The cache record of one URL: whether its file is kept in the cache, its status, the file it is
 * stored in and a saved play position.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public Status status = Status.NONE;
    /** The stored file as set with AudioCacheMap.setFilePath; "" when none is set. */
    public String fileName = "";
    public int progress;

    /** A record for a URL the cache does not know: not cached, NONE, no file. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
