package com.elsatec.pd;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one audio cache file, keyed by the URI they are downloaded from. Each use of an
 * item makes it the most recently used; once past its capacity the least recently used item is
 * dropped, its file deleted and removalListener told. It is used from the main thread and from
 * the saver, loader and updater threads, so its item methods are synchronized. write and read
 * are the one stream format that the saver, loader and updater share.
 */
public class AudioCacheMap {

    // Told whether the file of an evicted item could be deleted.
    public interface CacheRemovalListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    // A map that keeps no item.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheInterface.AudioCacheStatusListener stateListener;
    public CacheRemovalListener removalListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheRemovalListener removalListener) {
        this.removalListener = removalListener;
        // Access order: get and put make an item the most recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each put. With capacity 2, a third new key evicts the least
                // recently used item. With capacity 0, as in EMPTY, a new item evicts itself.
                if (size() <= capacity)
                    return false;
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    // Deletes an evicted item's file, if it has one, and tells removalListener the result.
    private void deleteFile(final String key, final String path) {
        // An item with no path, or whose file is already gone, is dropped with no callback.
        if (path == null || path.length() <= 0 || !(new File(path)).exists())
            return;
        (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public final void onComplete(final boolean success) {
                // The listener is read once, so one cleared in the meantime is never called as
                // null.
                CacheRemovalListener listener = removalListener;
                if (listener != null)
                    listener.onDeleteResult(key, path, success);
            }
        })).execute(path);
    }

    // The item of the key, added as a new READY item if there is none.
    private CacheItem item(String key) {
        // Callers hold this map's lock. A new key can evict the least recently used item.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean containsItem(String key) {
        // containsKey is not a use: unlike getItem, it leaves the order alone.
        return items.containsKey(key);
    }

    // An unknown key gives CacheItem.empty().
    public synchronized CacheItem getItem(String key) {
        // This get counts as a use and moves the item to the most recently used end.
        CacheItem item = items.get(key);
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized CacheItem.Status getItemState(String key) {
        return getItem(key).status;
    }

    // stateListener is told only of a change, outside the lock.
    public void setItemState(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            if (item.status == status)
                return;
            item.status = status;
        }
        AudioCacheInterface.AudioCacheStatusListener listener = stateListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public void setItemStateWithSize(String key, int size, CacheItem.Status status) {
        // The size is set first, so a listener told of the new status already reads the new size.
        // The two steps are not one atomic change.
        setItemSize(key, size);
        setItemState(key, status);
    }

    public synchronized void setItemDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized String getItemPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setItemPath(String key, String path) {
        item(key).path = path;
    }

    // The path in the cache directory for the URI: its last segment, after a hash of the whole
    // URI so that files of the same name from different places do not meet.
    public String createItemPath(String key) {
        // Example: a key ending in /x.mp3 gives the key's hashCode in hex, then _x.mp3. A negative
        // hash gives eight hex digits and no minus sign. A key with no path segment gives the hex
        // alone.
        String name = Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(),
                Integer.toHexString(key.hashCode()) + (name != null ? "_" + name : "")).getPath();
    }

    public String getItemFileName(String key) {
        return AudioCacheService.fileNameFromPath(getItemPath(key));
    }

    // The app's own folder under the external storage directory.
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.elsatec.pd/cache/audio").getPath();
    }

    // Adds the other map's items, least recently used first, over any of the same key.
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Each lock is held on its own, so two maps merging into each other cannot deadlock. The
        // CacheItems are shared, not copied, and going past capacity evicts items and deletes
        // their files.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    // Writes the item count, then each item (key, path, size, downloaded, status name), least
    // recently used first, so that read restores the order too.
    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        // Items are read back by status name, so renaming a Status constant makes older files fail
        // to read. writeUTF takes at most 65535 encoded bytes per string.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.size);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
        }
        // The stream is only flushed; the caller closes it.
        out.flush();
    }

    // Reads what write wrote into this map. An unknown status name throws IllegalArgumentException.
    void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        // A count of zero or less reads nothing. Items go over any existing ones, and a read that
        // fails partway keeps the items read so far.
        for (int count = in.readInt(); count > 0; --count) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            item.size = in.readInt();
            item.downloaded = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            synchronized (this) {
                items.put(key, item);
            }
        }
    }
}
