package com.elsatec.pd;

/**
 * What TrackLoader hands back for a track: the path of its file in the audio cache.
 */
public class TrackResult {
    /**
     * Null when the broadcast carried no TO_PATH extra.
     */
    public final String path;

    public TrackResult(String path) {
        this.path = path;
    }
}
