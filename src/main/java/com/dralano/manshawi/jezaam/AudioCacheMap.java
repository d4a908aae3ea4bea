package com.dralano.manshawi.jezaam;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The cache index, keyed by uri. It holds at most maxEntries items; past that the least recently
 * used one falls out and its cached file is deleted. Its methods lock the map, as maps pass
 * between the service's main thread and the worker services' threads. The index file that the
 * saver, loader and updater write and read is a JSON array of the items, least recently used
 * first.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile CacheServiceApi.Listener statusListener;
    volatile DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxEntries) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(String key, String path) {
        File file = new File(path);
        if (path.length() > 0 && file.exists()) {
            boolean success = file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(key, path, success);
            }
        }
    }

    /**
     * the item of key, created where there is none.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasPath(String key) {
        return getPath(key).length() > 0;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    /**
     * a new path for the uri under the cache directory, named after the uri and the time.
     */
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + System.currentTimeMillis() + "_" + (name != null ? name : "audio")).getPath();
    }

    /**
     * the app's own folder on external storage, which needs no Context (nor, from API 19, a permission).
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dralano.manshawi.jezaam/cache/audio").getPath();
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        CacheServiceApi.Listener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        return new ArrayList<>(items.entrySet());
    }

    /**
     * takes the other map's items into this one.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries = other.entries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * writes the index into the app's private file filename.
     */
    public void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : entries()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("flag", item.flag).put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * reads the app's private file filename into this map.
     * @throws java.io.FileNotFoundException where there is no such file.
     */
    public void load(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = item(object.getString("key"));
                    item.path = object.getString("path");
                    item.flag = object.getBoolean("flag");
                    item.status = CacheItem.Status.valueOf(object.getString("status"));
                }
            }
        } catch (JSONException | RuntimeException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
