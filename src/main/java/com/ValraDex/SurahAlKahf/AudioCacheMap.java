/*
 * Keeps one CacheItem per url in an insertion-ordered LinkedHashMap. Every setter goes through
 * touch, which creates the entry when missing and stamps its time, and put evicts from the front
 * once the size passes capacity, deleting each evicted entry's file and telling deleteListener.
 * statusListener hears only real status changes. Public methods lock on the map itself; mergeFrom
 * snapshots the other map under its lock before locking this one, so one thread never holds two
 * maps' locks at once. write and read carry the entries to and from a JSON array.
 */
package com.ValraDex.SurahAlKahf;

import android.os.Environment;

import com.ValraDex.SurahAlKahf.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: an entry per url, oldest first. Past its capacity the oldest entries go and
 * their files are deleted. Status changes are told to statusListener. Safe to use from the screens'
 * background tasks.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0 every put removes all other entries, so EMPTY holds at most the key written
     * last.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are called from inside synchronized methods, so they run while this map's
     * lock is held.
     */
    public FileDeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The entry of the key, or an empty one that is not in the map. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        // The empty item returned for a missing key is never stored, so reading adds no entry;
        // only the setters create entries.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasEntry(String key) {
        // A null key answers false instead of being looked up.
        return key != null && entries.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).completed;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public synchronized void setFilePath(String key, String path) {
        // Like every setter, this creates the entry if needed and moves its timestamp forward,
        // which mergeFrom uses to pick the newer copy.
        touch(key).filePath = path;
    }

    /** Where the url's download is written: a file in getDirectory() named after the url. */
    public String getTempPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /** The key whose file is at that path, or "". */
    public synchronized String getKey(String filePath) {
        // A linear scan in map order; the first entry with an equal path wins.
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            if (entry.getValue().filePath.equals(filePath)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /** The app's external files folder for audio. */
    public String getDirectory() {
        // Built from the external storage root with the package folder written into the path, so
        // no Context is needed.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ValraDex.SurahAlKahf/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    public synchronized int getProgress(String key) {
        return getItem(key).progress;
    }

    public synchronized void setProgress(String key, int progress) {
        touch(key).progress = progress;
    }

    public synchronized void setProgress(String key, int progress, CacheStatus status) {
        // progress is set first, then setStatus touches the same entry again and notifies only if
        // the status differs.
        touch(key).progress = progress;
        setStatus(key, status);
    }

    public synchronized CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setStatus(String key, CacheStatus status) {
        CacheItem item = touch(key);
        // Setting the same status again notifies nobody, but touch above has still refreshed the
        // timestamp.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setCompleted(String key, boolean completed) {
        touch(key).completed = completed;
    }

    /** Takes the other map's entries that this map lacks or holds in an older state. */
    public void mergeFrom(AudioCacheMap other) {
        // The snapshot is taken under other's lock and the merge runs under this lock, so two maps
        // merging into each other from two threads cannot deadlock.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.entries);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem mine = entries.get(entry.getKey());
                // Example: mine stamped 1000 and theirs 1500 means theirs replaces mine; equal
                // stamps keep mine. Keys only this map has are left untouched.
                if (mine == null || mine.timestamp < entry.getValue().timestamp) {
                    // A copy is stored so the two maps never share a CacheItem; a replaced key
                    // keeps its old position, while a new key goes through put's eviction.
                    put(entry.getKey(), copyOf(entry.getValue()));
                }
            }
        }
    }

    /** The key's entry, created when missing, stamped as just changed. */
    private CacheItem touch(String key) {
        // An existing entry keeps its place in the order, so eviction removes the earliest created
        // entries, not the least recently changed.
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        item.timestamp = System.currentTimeMillis();
        return item;
    }

    private void put(String key, CacheItem item) {
        entries.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> oldest = entries.entrySet().iterator();
        // Example: capacity 2 holding a and b; adding c makes the size 3, so a is removed and its
        // file deleted, leaving b and c. The key just added is skipped, so it is never the one
        // evicted.
        while (entries.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            if (entry.getKey().equals(key)) {
                continue;
            }
            oldest.remove();
            String path = entry.getValue().filePath;
            // Only an entry whose non-empty path names an existing file has it deleted and
            // reported; the listener hears failed deletes as well as successful ones.
            if (path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(entry.getKey(), path, deleted);
                }
            }
        }
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.completed = item.completed;
        copy.filePath = item.filePath;
        copy.status = item.status;
        copy.progress = item.progress;
        copy.timestamp = item.timestamp;
        return copy;
    }

    /** Writes the entries as JSON, oldest first. */
    public synchronized void write(OutputStream out) throws IOException {
        // Entries are written in map order, so read restores the same oldest-first order.
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("filePath", item.filePath)
                        .put("status", item.status.name()).put("progress", item.progress)
                        .put("completed", item.completed).put("timestamp", item.timestamp));
            }
        } catch (JSONException e) {
            // JSON failures are rethrown as IOException so callers deal with one exception type;
            // the caller owns and closes the stream.
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Reads a map written by write, with the service's capacity and no listeners. */
    public static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        // Entries are put straight into the map, bypassing put, so a file with more entries than
        // the capacity is loaded whole and nothing is evicted or deleted on read.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.filePath = o.getString("filePath");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // reported as IOException just like malformed JSON.
                item.status = CacheStatus.valueOf(o.getString("status"));
                item.progress = o.getInt("progress");
                item.completed = o.getBoolean("completed");
                item.timestamp = o.getLong("timestamp");
                map.entries.put(o.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
