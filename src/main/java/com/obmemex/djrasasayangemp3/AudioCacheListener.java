package com.obmemex.djrasasayangemp3;

/**
 * What the download cache is to the screens (AudioCacheService is one). Its StatusListener hears
 * every status set on a cache map.
 */
public interface AudioCacheListener {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
