/*
 * Reads an asset track's title tag on a worker thread with MediaMetadataRetriever and passes it to
 * fromTitle, closing the given descriptor either way.
 */
package com.jalsaro.dzikirpagipetangoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title of an asset track from its metadata. The descriptor is closed when done.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(AudioItem item, TrackInfoListener listener) {
        super(item, listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        // Without a descriptor there is nothing to read, so the result is null.
        if (afds == null || afds.length == 0 || afds[0] == null) {
            return null;
        }

        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The offset and length are needed because an asset descriptor covers a region inside
            // a larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            return fromTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A track the retriever cannot read yields null instead of an exception.
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
