package com.jalsaro.dzikirpagipetangoffline;

import android.os.AsyncTask;

/**
 * Fetches a track's info in the background and hands it, with the playlist item it was started
 * for, to the listener on the main thread. doInBackground returns null on failure; a subclass
 * that found an unreadable status page sets badStreamUri first.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {
    protected final AudioItem item;
    private final TrackInfoListener listener;
    protected volatile String badStreamUri;

    protected TrackInfoTask(AudioItem item, TrackInfoListener listener) {
        this.item = item;
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (listener == null) {
            return;
        }

        if (trackInfo != null) {
            listener.onTrackInfo(item, trackInfo);
        } else if (badStreamUri != null) {
            listener.onBadHtml(item, badStreamUri);
        } else {
            listener.onError(item);
        }
    }

    /**
     * A title from the metadata gives a result holding it; no title gives TrackInfo.empty().
     */
    protected static TrackInfo fromTitle(String title) {
        if (title == null || title.trim().length() == 0) {
            return TrackInfo.empty();
        }

        TrackInfo info = new TrackInfo();
        info.title = title.trim();
        return info;
    }
}
