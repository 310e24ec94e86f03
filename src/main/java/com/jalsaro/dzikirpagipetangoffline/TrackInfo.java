package com.jalsaro.dzikirpagipetangoffline;

/**
 * What a track info task found: the title from a file's metadata or a stream's status page, and
 * for a live stream the Shoutcast counters (online is the page's status, non-zero when a source
 * is connected).
 */
public class TrackInfo {
    /**
     * The shared "nothing known" result. The screen compares results with it by reference.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String title = "";

    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Never null: a missing title is "".
     */
    public String getTitle() {
        return title != null ? title : "";
    }
}
