package com.obmemex.djrasasayangemp3;

/** A live stream's status, as its SHOUTcast server reports it. */
public class TrackData {

    private static final TrackData EMPTY = new TrackData(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    /** Takes the values in the order of the server's status line. */
    TrackData(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared instance that stands for "nothing loaded"; callers compare it with ==. */
    public static TrackData empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
