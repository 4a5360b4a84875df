package com.obmemex.djrasasayangemp3;

import java.util.Locale;

/** What a playlist entry is, as the screens' *_track_types arrays name it. */
public enum TrackType {
    /** A file bundled in the app's assets, under the playlist's folder. */
    ASSET,
    /** An audio file on a web server, which can be downloaded and shared. */
    FILE,
    /** A live stream by URL. */
    LIVE_STREAM,
    /** An RSS feed whose item enclosures take its place when the playlist is expanded. */
    PODCAST;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    public boolean isExpandable() {
        return this == PODCAST;
    }

    /** Parses "asset", "file", "stream" or "podcast"; anything else is a plain file. */
    public static TrackType parse(String name) {
        String key = name == null ? "" : name.trim().toLowerCase(Locale.US);
        if (key.equals("asset")) {
            return ASSET;
        }
        if (key.equals("stream")) {
            return LIVE_STREAM;
        }
        if (key.equals("podcast")) {
            return PODCAST;
        }
        return FILE;
    }
}
