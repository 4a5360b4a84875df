package com.obmemex.djrasasayangemp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track, then closes its descriptor. Gives null on failure. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TextData> {

    public AssetMetadataTask(TaskListener<TextData> listener) {
        super(listener);
    }

    @Override
    protected TextData doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
            return new TextData(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                // The tags are read; nothing is left to do.
            }
        }
    }
}
