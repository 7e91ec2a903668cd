package com.dranelix.LaguRhomaIramaOffline;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The records of one audio cache file, keyed by track URI, in the order they were added. Records
 * are looked up by URI or by their file name. Past maxItems the oldest record is dropped and its
 * downloaded file deleted, which deleteListener hears of. Every change is passed to
 * statusListener. Safe to use from several threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fileName, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile DeleteListener deleteListener;
    public volatile StatusListener statusListener;
    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a cache file from the app's private files. A missing file throws
     * FileNotFoundException, a malformed one IOException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        try (InputStream in = context.openFileInput(fileName)) {
            JSONArray records = new JSONObject(StorageUtils.readText(in)).getJSONArray("items");
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            for (int index = 0; index < records.length(); index++) {
                JSONObject record = records.getJSONObject(index);
                CacheItem item = new CacheItem();
                item.cached = record.getBoolean("cached");
                item.fileName = record.getString("fileName");
                item.status = CacheItem.Status.valueOf(record.getString("status"));
                item.progress = record.getInt("progress");
                map.put(record.getString("uri"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Malformed cache file " + fileName, e);
        }
    }

    synchronized void save(Context context, String fileName) throws IOException {
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            JSONArray records = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                records.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("cached", item.cached)
                        .put("fileName", item.fileName)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
            out.write(new JSONObject().put("items", records).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Unable to write cache file " + fileName, e);
        }
    }

    private CacheItem find(String uriOrFileName) {
        if (uriOrFileName == null || uriOrFileName.length() == 0) {
            return null;
        }
        CacheItem item = items.get(uriOrFileName);
        if (item == null) {
            for (CacheItem candidate : items.values()) {
                if (uriOrFileName.equals(candidate.fileName)) {
                    return candidate;
                }
            }
        }
        return item;
    }

    private void put(String uri, CacheItem item) {
        items.put(uri, item);
        if (items.size() > maxItems) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            CacheItem dropped = eldest.getValue();
            if (dropped.cached && dropped.fileName.length() > 0) {
                String path = getDirectory() + "/" + dropped.fileName;
                boolean deleted = new File(path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(eldest.getKey(), path, deleted);
                }
            }
        }
    }

    /**
     * The record for uri, added when there is none yet.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem item) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, item.status);
        }
    }

    private synchronized Map<String, CacheItem> copyOfItems() {
        return new LinkedHashMap<>(items);
    }

    /**
     * Takes the records of another map. A record this map lacks is added, and one that is
     * downloaded there but not here replaces this map's.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.copyOfItems().entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || (!mine.cached && entry.getValue().cached)) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized boolean hasItem(String uriOrFileName) {
        return find(uriOrFileName) != null;
    }

    public synchronized boolean isCached(String uriOrFileName) {
        CacheItem item = find(uriOrFileName);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String uriOrFileName) {
        CacheItem item = find(uriOrFileName);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uriOrFileName) {
        return getItem(uriOrFileName).status;
    }

    /**
     * The full path of the record's file, or "" when it has none.
     */
    public synchronized String getPath(String uriOrFileName) {
        String fileName = getItem(uriOrFileName).fileName;
        return fileName.length() > 0 ? getDirectory() + "/" + fileName : "";
    }

    /**
     * Only the file name of path is kept; cached files all live in getDirectory().
     */
    public synchronized void setPath(String uri, String path) {
        obtain(uri).fileName = AudioCacheService.fileNameOf(path);
    }

    public synchronized String getFileName(String uriOrFileName) {
        return getItem(uriOrFileName).fileName;
    }

    public synchronized void setFlag(String uri, boolean cached) {
        CacheItem item = obtain(uri);
        if (item.cached != cached) {
            item.cached = cached;
            changed(uri, item);
        }
    }

    public synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = obtain(uri);
        if (item.status != status) {
            item.status = status;
            changed(uri, item);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        setProgressAndStatus(uri, progress, obtain(uri).status);
    }

    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        CacheItem item = obtain(uri);
        item.progress = progress;
        item.status = status;
        changed(uri, item);
    }

    /**
     * A path in the cache directory for uri's download, named after the URI's file name. A name
     * another record already uses gets a number, as in "song-2.mp3".
     */
    public synchronized String createTempPath(String uri) {
        String name = AudioCacheService.fileNameOf(uri);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int number = 2; isNameTaken(candidate, uri); number++) {
            candidate = stem + "-" + number + extension;
        }
        return getDirectory() + "/" + candidate;
    }

    private boolean isNameTaken(String fileName, String uri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The app's own folder on external storage, where downloads are kept.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.dranelix.LaguRhomaIramaOffline/files/audio_cache";
    }
}
