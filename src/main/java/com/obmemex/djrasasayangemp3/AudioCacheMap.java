package com.obmemex.djrasasayangemp3;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The records of one cache file: one CacheItem per URL, and the folder the downloaded files are
 * kept in. Thread-safe: loaders, savers and the screens' sync tasks use it off the main thread.
 * Stored in a cache file as a JSON object keyed by URL.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String key, String filePath, boolean success);
    }

    /** A shared empty map that AudioCacheService replaces with one of its own. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteCallback deleteCallback;
    /** Told of every setStatus call. */
    AudioCacheListener.StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean containsEntry(String key) {
        return items.containsKey(key);
    }

    /** True when the URL has a record whose file is kept in the cache. */
    public synchronized boolean containsItem(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** A copy of the URL's record, or an empty one. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The file of a URL's record, or, for an argument that is no key, the argument itself as a
     * file: an absolute path stays as it is, a bare file name is taken in the cache folder.
     */
    public synchronized String getFilePath(String key) {
        if (key == null)
            return "";
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        if (name.length() == 0 || new File(name).isAbsolute())
            return name;
        return new File(getCacheDir(), name).getPath();
    }

    public synchronized void setFilePath(String key, String path) {
        record(key).fileName = path;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        record(key).cached = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        record(key).progress = progress;
    }

    /** Sets the status and tells the status listener, whether or not the status changed. */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            record(key).status = status;
        }
        AudioCacheListener.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    /** The folder of the downloaded files: the app's cache folder on the external storage. */
    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.obmemex.djrasasayangemp3/cache/audio").getPath();
    }

    /**
     * The path a URL is downloaded to in the cache folder: the same for the same URL, named by a
     * digest of the URL and keeping the URL's file extension.
     */
    public String getFileName(String url) {
        String name = hex(url);
        String last = Uri.parse(url).getLastPathSegment();
        if (last != null && last.matches(".*\\.[A-Za-z0-9]{1,5}"))
            name += last.substring(last.lastIndexOf('.'));
        return new File(getCacheDir(), name).getPath();
    }

    /** Copies every record of the other map into this one, replacing records of the same URL. */
    public void importJson(AudioCacheMap other) {
        importJson(other.toJson());
    }

    synchronized void importJson(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject o = json.optJSONObject(key);
            CacheItem item = new CacheItem();
            item.cached = o.optBoolean("cached");
            item.status = CacheItem.Status.valueOf(o.optString("status", "NONE"));
            item.fileName = o.optString("fileName");
            item.progress = o.optInt("progress");
            items.put(key, item);
        }
    }

    synchronized JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject o = new JSONObject();
                o.put("cached", item.cached);
                o.put("status", item.status.name());
                o.put("fileName", item.fileName);
                o.put("progress", item.progress);
                json.put(entry.getKey(), o);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** Adds the records of a cache file in the app's files folder; a missing file throws FileNotFoundException. */
    void load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        importJson(new JSONObject(bytes.toString("UTF-8")));
    }

    /**
     * Writes the records to a cache file in the app's files folder. Holding the map while it writes
     * keeps two saves of one map in order, so the file ends with the later records.
     */
    synchronized void save(Context context, String filename) throws IOException {
        byte[] data = toJson().toString().getBytes("UTF-8");
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem c = new CacheItem();
        c.cached = item.cached;
        c.status = item.status;
        c.fileName = item.fileName;
        c.progress = item.progress;
        return c;
    }

    private static String hex(String url) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8")))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
