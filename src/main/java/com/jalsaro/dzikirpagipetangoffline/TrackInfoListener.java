package com.jalsaro.dzikirpagipetangoffline;

/**
 * Receives the result of a track info task for the playlist item it was started for.
 */
public interface TrackInfoListener {
    void onTrackInfo(AudioItem item, TrackInfo trackInfo);

    /**
     * The stream's status page could not be read. streamUri is the stream whose page was bad.
     */
    void onBadHtml(AudioItem item, String streamUri);

    void onError(AudioItem item);
}
