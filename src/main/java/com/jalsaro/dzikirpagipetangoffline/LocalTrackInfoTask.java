package com.jalsaro.dzikirpagipetangoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title of a track that is not an asset from its metadata: a file path, or the address
 * of a remote (not live) track.
 */
public class LocalTrackInfoTask extends TrackInfoTask<String> {
    public LocalTrackInfoTask(AudioItem item, TrackInfoListener listener) {
        super(item, listener);
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        if (paths == null || paths.length == 0 || paths[0] == null) {
            return null;
        }

        String path = paths[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return fromTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
