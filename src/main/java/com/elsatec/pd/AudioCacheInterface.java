package com.elsatec.pd;

/**
 * What the clients of the bound AudioCacheService call: the cache file in use, downloads into the
 * cache, deletes from it and the state of its items.
 */
public interface AudioCacheInterface {

    // Told of each change of an item's status; fileName is the item's key.
    interface AudioCacheStatusListener {
        /**
         * AudioCacheMap calls this outside its lock, on the thread that changed the status, which
         * can be a worker thread rather than the main one.
         */
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    void setCurrentFile(String fileName);

    boolean download(String fromUri);

    String getCacheDirectory();

    void setItemState(String key, CacheItem.Status status);

    void setItemStateWithSize(String key, int size, CacheItem.Status status);

    void setItemDownloaded(String key, boolean downloadStatus);

    void setItemSize(String key, int size);

    void mergeAndDeleteFile(String base);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);
}
