package com.obmemex.djrasasayangemp3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Test fixtures: a screen's fixed playlist, bundled-track media info, a bounded wait. */
final class Fixtures {

    static final String NAME_62 = "Audio612462/playlist_1055232_823661_612462";

    /** The fixed playlist Audio612462 builds from its arrays. */
    static Playlist fixed62(Context context) {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(context);
        pe.name = NAME_62;
        pe = pe.addTracks(context, R.array.Audio612462_track_files, R.array.Audio612462_track_titles,
                R.array.Audio612462_track_descriptions, R.array.Audio612462_track_types);
        pe.activityClassName = "com.obmemex.djrasasayangemp3.Audio612462";
        return pe.build();
    }

    /** Lets MediaPlayer open the bundled tracks of a folder, each lasting durationMs. */
    static void registerBundledTracks(Context context, String folder, int durationMs) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : context.getAssets().list(folder)) {
            AssetFileDescriptor afd = context.getAssets().openFd(folder + "/" + file);
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(durationMs, 0));
            afd.close();
        }
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Fixtures() {
    }
}
