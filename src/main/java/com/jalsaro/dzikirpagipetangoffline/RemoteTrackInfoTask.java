package com.jalsaro.dzikirpagipetangoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, 7.html at the stream's host and port. Its body is
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE. A page
 * that answers but does not hold these values is reported through onBadHtml with the stream uri;
 * a server that cannot be reached is an error.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MS = 15000;
    /**
     * The page is a single short line. A server that sends more (an audio stream instead of the
     * page) is not read further than this.
     */
    private static final int MAX_PAGE_BYTES = 8192;

    public RemoteTrackInfoTask(AudioItem item, TrackInfoListener listener) {
        super(item, listener);
    }

    @Override
    protected TrackInfo doInBackground(String... streamUris) {
        if (streamUris == null || streamUris.length == 0 || streamUris[0] == null) {
            return null;
        }

        String streamUri = streamUris[0];
        HttpURLConnection connection = null;

        try {
            URL streamUrl = new URL(streamUri);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers answer the status page only to browsers; other clients get the
            // stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                badStreamUri = streamUri;
                return null;
            }

            TrackInfo info = parse(readPage(connection.getInputStream()));

            if (info == null) {
                badStreamUri = streamUri;
            }
            return info;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;

            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }

    /**
     * Returns null when the body does not hold the seven values. The song title may itself hold
     * commas, so everything after the sixth comma is the title.
     */
    private static TrackInfo parse(String html) {
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");

        if (start < 0 || end < start) {
            return null;
        }

        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);

        if (fields.length < 7) {
            return null;
        }

        TrackInfo info = new TrackInfo();

        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.title = fields[6].trim();
        return info;
    }
}
