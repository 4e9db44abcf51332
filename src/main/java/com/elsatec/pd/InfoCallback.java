package com.elsatec.pd;

/**
 * Takes the track info once it has been read, on the main thread.
 */
public interface InfoCallback {
    /**
     * This runs on the main thread, so the work done here should be short.
     */
    void onTrackInfoLoaded(TrackInfo info);
}
