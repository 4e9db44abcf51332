package com.elsatec.pd;

/**
 * One track of a playlist: its file (a name relative to the playlist's source, or a URL), title,
 * description and track type.
 */
public class AudioItem {
    /**
     * skip() and the cache go by the URI built from this field and the playlist's source.
     */
    public String file;
    public String title;
    public String description;
    public String trackType;

    public AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
