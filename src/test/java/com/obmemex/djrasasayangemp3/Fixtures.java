package com.obmemex.djrasasayangemp3;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Test fixtures: a screen's fixed playlist, bundled-track media info, a bounded wait, a media store. */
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

    /** Long-presses a track's row and picks the item titled title in the context menu the screen built. */
    static void contextItem(Activity activity, int row, int title) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row)
                .itemView.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (activity.getString(title).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        fail("no item " + activity.getString(title));
    }

    /** The device's media store: its audio table in SQLite, under the authority "media". */
    static class MediaStore extends ContentProvider {
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, title TEXT,"
                    + " mime_type TEXT, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
            return true;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return db.query("audio", p, s, a, null, null, o);
        }
        @Override public Uri insert(Uri u, ContentValues v) {
            return ContentUris.withAppendedId(u, db.insertOrThrow("audio", null, v));
        }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) {
            return db.update("audio", v, s, a);
        }
        @Override public int delete(Uri u, String s, String[] a) {
            return db.delete("audio", s, a);
        }
        @Override public String getType(Uri u) {
            return null;
        }
    }

    /**
     * Plays the system's part for the app's services, which Robolectric only records: the
     * screens' bindings get the real AudioService and AudioCacheService, and every started
     * service is created once and handed its intents by pump().
     */
    static final class Host {

        final Application app = RuntimeEnvironment.getApplication();
        private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
        private final Set<String> bound = new HashSet<>();
        private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
        private int startId;
        private ActivityController<? extends AndromoActivity> activity;

        Host() {
            // The screens bind the player with several intents and the cache with a plain one.
            Intent cache = new Intent(app, AudioCacheService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                    service(AudioCacheService.class).onBind(cache));
            Intent player = new Intent(app, AudioService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(player.getComponent(),
                    service(AudioService.class).onBind(player));
            bound.addAll(running.keySet());
        }

        /** Starts a screen as the launcher does: its MAIN/LAUNCHER intent, resolved through the manifest. */
        AndromoActivity launch(String screen) throws Exception {
            return launch(screen, Bundle.EMPTY);
        }

        /** Starts a screen from its launcher intent with the extras added. */
        AndromoActivity launch(String screen, Bundle extras) throws Exception {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
                if (info.activityInfo.name.endsWith("." + screen)) {
                    Intent intent = new Intent(launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .setClassName(info.activityInfo.packageName, info.activityInfo.name).putExtras(extras);
                    activity = Robolectric.buildActivity(
                            Class.forName(info.activityInfo.name).asSubclass(AndromoActivity.class), intent).setup();
                    pump();
                    return activity.get();
                }
            }
            throw new IllegalArgumentException("no launcher screen " + screen);
        }

        @SuppressWarnings("unchecked")
        <T extends Service> T service(Class<T> cls) {
            ServiceController<? extends Service> c = running.get(cls.getName());
            if (c == null) {
                running.put(cls.getName(), c = Robolectric.buildService(cls).create());
            }
            return (T) c.get();
        }

        /** Runs the main looper and hands each started service its intent. */
        @SuppressWarnings("unchecked")
        void pump() throws ClassNotFoundException {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric records each bind as a start too. The screens bind the cache with a
                // plain intent and the player with START or with the PLAY intent they just
                // started; a bind runs no start command.
                if (!delivered.add(i) || i.getAction() == null && bound.contains(i.getComponent().getClassName())) {
                    continue;
                }
                service((Class<? extends Service>) Class.forName(i.getComponent().getClassName()));
                running.get(i.getComponent().getClassName()).withIntent(i).startCommand(0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        /** Pumps until done holds, for at most ten seconds. */
        void await(BooleanSupplier done) throws Exception {
            for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
                Thread.sleep(10);
                pump();
            }
            assertTrue(done.getAsBoolean());
        }

        /** Stops the screen and the services, so that none hears the next test's broadcasts. */
        void stop() {
            if (activity != null) {
                activity.pause().stop().destroy();
            }
            for (ServiceController<? extends Service> c : running.values()) {
                c.destroy();
            }
        }
    }

    private Fixtures() {
    }
}
