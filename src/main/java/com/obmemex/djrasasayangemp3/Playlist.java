package com.obmemex.djrasasayangemp3;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks: its identity, the current track, the repeat and shuffle modes and a
 * shuffled play order. List positions never move; shuffling only changes the order they play in.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** How a playlist is built from its screen's arrays; part of its identity. */
    public enum ExpandMode {
        AUTOMATIC
    }

    /** Why the current track moves on: a user's skip, or the end of the track. */
    public enum AdvanceReason {
        MANUAL, AUTOMATIC
    }

    private static final Random RANDOM = new Random();

    String id;
    String name;
    /** The asset folder of the bundled tracks: the first segment of the name. */
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    volatile AudioService.State playerState = AudioService.State.Stopped;
    String sourceDirectory;
    String fileSuffix;
    String baseUrl;
    String options;

    private final List<AudioItem> items;
    private volatile int currentIndex = -1;
    /** The list positions in shuffled play order, used while shuffleMode is SHUFFLE. */
    private int[] order;

    private Playlist(String id, String name, String folder, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = folder;
        this.items = Collections.unmodifiableList(items);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        shuffle();
    }

    /** True when the types array holds an expandable entry with a file (a feed URL) to expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.parse(types[i]).isExpandable() && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Called by the screens before they compare playlists; ids need no preparation. */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The current list position, or -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the track at index current; an invalid index leaves no track current. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The position of the same track under the same title, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** The position of the first track with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order; with no current track, to the first. At the end
     * of a track (not MANUAL) ONE_TRACK keeps the current track. Past the last track the order
     * starts again only under ALL_TRACKS. Returns false when there is no track to move to.
     */
    public boolean next(AdvanceReason reason) {
        int[] sequence = sequence();
        if (sequence.length == 0) {
            return false;
        }
        int step = stepOf(sequence);
        if (step < 0) {
            currentIndex = sequence[0];
        } else if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        } else if (step + 1 < sequence.length) {
            currentIndex = sequence[step + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = sequence[0];
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track of the play order; with no current track, to the first. Before
     * the first track it goes to the last only under ALL_TRACKS. Returns false when it cannot move.
     */
    public boolean previous() {
        int[] sequence = sequence();
        if (sequence.length == 0) {
            return false;
        }
        int step = stepOf(sequence);
        if (step < 0) {
            currentIndex = sequence[0];
        } else if (step > 0) {
            currentIndex = sequence[step - 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = sequence[sequence.length - 1];
        } else {
            return false;
        }
        return true;
    }

    /** Draws a new play order for shuffle mode; list positions stay where they are. */
    public void shuffle() {
        int[] shuffled = order.clone();
        for (int i = shuffled.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = swap;
        }
        order = shuffled;
    }

    /** True for any copy of the same playlist (same id), whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** True when other is this playlist or has the same shuffled play order. */
    public boolean sharesShuffleOrder(Playlist other) {
        return other != null && (other == this || Arrays.equals(order, other.order));
    }

    private int[] sequence() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private int stepOf(int[] sequence) {
        int index = currentIndex;
        for (int step = 0; step < sequence.length; step++) {
            if (sequence[step] == index) {
                return step;
            }
        }
        return -1;
    }

    private static String folderOf(String name) {
        if (name == null) {
            return "";
        }
        int slash = name.indexOf('/');
        return slash < 0 ? "" : name.substring(0, slash);
    }

    /**
     * Builds a playlist from four parallel arrays of files, titles, descriptions and track types.
     * A podcast feed entry is downloaded and replaced by one remote file per feed item with an
     * enclosure; other entries pass through.
     */
    public static class PlaylistExpander {

        private enum Stage {
            PENDING, EXPANDING, DONE
        }

        private static final int TIMEOUT_MILLIS = 15000;

        private final String id;
        String name;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        String sourceDirectory;
        String fileSuffix;
        String baseUrl;
        String options;

        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        private volatile Stage stage = Stage.PENDING;
        private volatile boolean cancelled;

        /** For a screen's new playlist: its id comes from its name, expand mode and activity. */
        public PlaylistExpander(Context context) {
            this(null, null);
        }

        /** For a new copy of an existing playlist, which keeps its id and name. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId,
                int typesId) {
            return setTracks(context.getResources().getStringArray(filesId),
                    context.getResources().getStringArray(titlesId),
                    context.getResources().getStringArray(descriptionsId),
                    context.getResources().getStringArray(typesId));
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** Builds the playlist, reading any feeds; null if a feed fails or on cancel. */
        public Playlist build() {
            stage = Stage.EXPANDING;
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < files.length; i++) {
                    if (cancelled) {
                        return null;
                    }
                    TrackType type = TrackType.parse(at(types, i));
                    if (!type.isExpandable()) {
                        items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], type));
                    } else if (!readFeed(files[i], items)) {
                        return null;
                    }
                }
                if (cancelled) {
                    return null;
                }
                String playlistId = id != null ? id : name + "#" + expandMode + "#" + activityClassName;
                Playlist playlist = new Playlist(playlistId, name, folderOf(name), items);
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.sourceDirectory = sourceDirectory;
                playlist.fileSuffix = fileSuffix;
                playlist.baseUrl = baseUrl;
                playlist.options = options;
                return playlist;
            } finally {
                stage = Stage.DONE;
            }
        }

        /** Created and not yet building. */
        public boolean isPending() {
            return stage == Stage.PENDING;
        }

        public boolean isExpanding() {
            return stage == Stage.EXPANDING;
        }

        /** Makes a running or later build() return null. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        /** Adds one FILE item per feed item with an enclosure; false if the feed cannot be read. */
        private boolean readFeed(String feedUrl, List<AudioItem> items) {
            try {
                URLConnection connection = new URL(feedUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    boolean inItem = false;
                    String title = null;
                    String description = null;
                    String enclosure = null;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                            event = parser.next()) {
                        if (cancelled) {
                            return false;
                        }
                        String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            if ("item".equals(tag)) {
                                inItem = true;
                                title = null;
                                description = null;
                                enclosure = null;
                            } else if (inItem && "title".equals(tag)) {
                                title = parser.nextText();
                            } else if (inItem && "description".equals(tag)) {
                                description = parser.nextText();
                            } else if (inItem && "enclosure".equals(tag)) {
                                enclosure = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                            if (!TextUtils.isEmpty(enclosure)) {
                                items.add(new AudioItem(title, description, enclosure, TrackType.FILE));
                            }
                            inItem = false;
                        }
                    }
                    return true;
                } finally {
                    in.close();
                }
            } catch (IOException | XmlPullParserException e) {
                return false;
            }
        }
    }

    /** Saves a playlist as JSON in the app's files folder, with its save time, and loads it back. */
    public static class PlaylistStore {

        public enum FileState {
            IDLE, LOADING, LOADED, INVALID, SAVING, SAVED, CANCELLED
        }

        /** Set to CANCELLED from another thread to stop a load; never changes after that. */
        volatile FileState state = FileState.IDLE;
        /** When the file was saved, in ms since the epoch. */
        long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException, unusable content is invalid. */
        public void load(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            setState(FileState.LOADING);
            FileState result = FileState.IDLE;
            try {
                String text = read(context, fileName);
                if (isCancelled()) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(text);
                    playlist = fromJson(json);
                    timestamp = json.getLong("timestamp");
                    result = FileState.LOADED;
                } catch (JSONException | IllegalArgumentException e) {
                    result = FileState.INVALID;
                }
            } finally {
                setState(result);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            setState(FileState.SAVING);
            FileState result = FileState.IDLE;
            try {
                long now = System.currentTimeMillis();
                byte[] data = toJson(playlist, now).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                timestamp = now;
                result = FileState.SAVED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                setState(result);
            }
        }

        public boolean isLoading() {
            return state == FileState.LOADING;
        }

        public boolean isSaving() {
            return state == FileState.SAVING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** The file was read but holds no usable playlist. */
        public boolean isInvalid() {
            return state == FileState.INVALID;
        }

        /** The playlist last loaded or given to save. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        private void setState(FileState next) {
            if (state != FileState.CANCELLED) {
                state = next;
            }
        }

        private static String read(Context context, String fileName) throws IOException {
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("uri", item.uri)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("type", item.type.name()));
            }
            return new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("folder", playlist.folder)
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("sourceDirectory", playlist.sourceDirectory)
                    .put("fileSuffix", playlist.fileSuffix)
                    .put("baseUrl", playlist.baseUrl)
                    .put("options", playlist.options)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("title", null),
                        entry.optString("description", null), entry.getString("uri"),
                        TrackType.valueOf(entry.getString("type")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null),
                    json.optString("folder", null), items);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.sourceDirectory = json.optString("sourceDirectory", null);
            playlist.fileSuffix = json.optString("fileSuffix", null);
            playlist.baseUrl = json.optString("baseUrl", null);
            playlist.options = json.optString("options", null);
            return playlist;
        }
    }
}
