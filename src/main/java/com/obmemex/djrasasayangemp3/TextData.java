package com.obmemex.djrasasayangemp3;

import android.media.MediaMetadataRetriever;

/** A track's tags: title, artist, album and year, each "" when the file has none. */
public class TextData {

    private final String title;
    private final String artist;
    private final String album;
    private final String year;

    /** Reads the tags of the retriever's data source. */
    TextData(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    /** Always "": MediaMetadataRetriever reads no description or comment tag. */
    public String getDescription() {
        return "";
    }
}
