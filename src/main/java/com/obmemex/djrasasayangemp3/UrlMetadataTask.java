package com.obmemex.djrasasayangemp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file from its URL. Gives null on failure. */
public class UrlMetadataTask extends MetadataTask<String, TextData> {

    public UrlMetadataTask(TaskListener<TextData> listener) {
        super(listener);
    }

    @Override
    protected TextData doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers opens a URL; the one without takes a file path.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TextData(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // The tags are read; nothing is left to do.
            }
        }
    }
}
