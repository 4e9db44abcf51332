package com.elsatec.pd;

/**
 * The tags read from a track's file for the info dialog; a tag the file lacks is null.
 */
public class TrackInfo {
    /**
     * Any of these may be null; ShowTrackInfoCallback copies them to the activity as they are.
     */
    public String artist;
    public String album;
    public String genre;
}
