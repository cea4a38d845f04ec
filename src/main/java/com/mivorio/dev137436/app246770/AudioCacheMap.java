package com.mivorio.dev137436.app246770;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache file, keyed by the uri each was downloaded from. At most capacity
 * items are held: adding one more drops the oldest, and the kept file of a dropped item is deleted
 * and reported to deleteListener. Methods may be called from any thread.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * Holds nothing: with capacity 0 every item added is dropped at once.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * The app's download directory, taken from the first Context that creates the service or loads or saves a cache.
     */
    private static volatile String cacheDirectory;

    public volatile CacheDeleteListener deleteListener;
    public volatile AudioCache.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) {
                return false;
            }
            deleteFile(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Learns the download directory from context: "audio" in the app's external cache directory,
     * or in its internal one while no external storage is there.
     */
    static void initDirectory(Context context) {
        if (cacheDirectory == null) {
            File base = context.getExternalCacheDir();
            if (base == null) {
                base = context.getCacheDir();
            }
            cacheDirectory = new File(base, "audio").getAbsolutePath();
        }
    }

    /**
     * The directory AudioCacheService learned when it was created.
     */
    public String getDirectory() {
        return cacheDirectory;
    }

    /**
     * Writes all items as JSON to fileName in the app's files directory; nothing is written once
     * task is cancelled.
     */
    public void save(Context context, String fileName, CancelableTask task) throws IOException {
        initDirectory(context);
        final String text;
        try {
            JSONArray array = new JSONArray();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    if (task.isCancelled()) {
                        return;
                    }
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("path", item.filePath)
                            .put("saved", item.saved)
                            .put("state", item.state.name())
                            .put("progress", item.progress));
                }
            }
            text = new JSONObject().put("items", array).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (task.isCancelled()) {
            return;
        }
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Adds the items saved in fileName; a missing file throws FileNotFoundException, and reading
     * stops once task is cancelled.
     */
    public void load(Context context, String fileName, CancelableTask task) throws IOException {
        initDirectory(context);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0 && !task.isCancelled()) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        if (task.isCancelled()) {
            return;
        }
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length() && !task.isCancelled(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.filePath = object.optString("path");
                item.saved = object.optBoolean("saved");
                item.state = CacheItem.CacheState.valueOf(object.optString("state", "NONE"));
                item.progress = object.optInt("progress");
                synchronized (this) {
                    items.put(object.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Moves every item of other into this map, replacing items with the same key.
     */
    public void moveFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        final Map<String, CacheItem> moved;
        synchronized (other) {
            moved = new LinkedHashMap<>(other.items);
            other.items.clear();
        }
        synchronized (this) {
            items.putAll(moved);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the item's downloaded file is kept.
     */
    public synchronized boolean isStored(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    /**
     * A copy of the item, or an empty one for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * The name of the item's file, empty when it has none.
     */
    public synchronized String getItemName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.filePath.length() > 0 ? new File(item.filePath).getName() : "";
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The path a download of url goes to: the item's own path when it is in the cache directory,
     * else a file named after the url there, numbered when another item or file has that name.
     */
    public synchronized String createPendingPath(String url) {
        final File directory = new File(getDirectory());
        CacheItem own = items.get(url);
        if (own != null && own.filePath.length() > 0 && directory.equals(new File(own.filePath).getParentFile())) {
            return own.filePath;
        }
        final String name = URLUtil.guessFileName(url, null, null);
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(directory, name);
        for (int n = 1; file.exists() || isPathUsed(file.getAbsolutePath()); n++) {
            file = new File(directory, base + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    public synchronized void setPath(String key, String path) {
        if (key != null) {
            obtain(key).filePath = path != null ? path : "";
        }
    }

    /**
     * Marks the item's downloaded file as kept or not.
     */
    public synchronized void setFlag(String key, boolean flag) {
        if (key != null) {
            obtain(key).saved = flag;
        }
    }

    public synchronized void setProgress(String key, int progress) {
        if (key != null) {
            obtain(key).progress = progress;
        }
    }

    public void setProgressState(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setStatus(key, state);
    }

    /**
     * statusListener is told when the state differs from the one the item had.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        boolean changed = false;
        synchronized (this) {
            if (key != null && state != null) {
                CacheItem item = obtain(key);
                changed = item.state != state;
                item.state = state;
            }
        }
        AudioCache.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the kept file of a dropped item in the background.
     */
    private void deleteFile(final String key, CacheItem item) {
        final String path = item.filePath;
        if (item.saved && path.length() > 0 && new File(path).exists()) {
            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {

                @Override
                public void onDeleteResult(boolean deleted) {
                    CacheDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }
}
