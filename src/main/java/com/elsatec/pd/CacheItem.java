package com.elsatec.pd;

/**
 * One file of the audio cache: where it is kept, its size, whether it has been downloaded and
 * the status of its download.
 */
public class CacheItem {
    /**
     * A status value is only held here; nothing in this class moves an item from one status to
     * another.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public int size;
    public boolean downloaded;
    public Status status = Status.READY;

    // The item of an unknown key: no path, not downloaded, READY.
    public static CacheItem empty() {
        // Each call gives a new item, so a caller may change it without touching any other item.
        return new CacheItem();
    }
}
