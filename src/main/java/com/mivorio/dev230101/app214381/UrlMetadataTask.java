/*
 * Takes a stream URL in the background, fetches the status page at the same protocol, host and
 * port, and parses the body into StreamMetadata. doInBackground keeps the URL, fetch downloads the
 * body and parse splits it. onPostExecute then gives the listener the metadata, or reports the
 * kept URL as failed when parsing returned null or any step threw.
 */
package com.mivorio.dev230101.app214381;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a stream's SHOUTcast (v1) status page, /7.html on the stream's server, whose body is
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,song".
 */
public class UrlMetadataTask extends TrackInfoTask<String, StreamMetadata> {
    private static final int TIMEOUT_MILLISECS = 5000;

    private final OnStreamMetadataListener listener;
    /**
     * Written on the worker thread and read in onPostExecute, so a failure report can name the
     * stream.
     */
    private String url;

    public UrlMetadataTask(OnStreamMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        url = params[0];
        try {
            URL streamUrl = new URL(url);
            return parse(fetch(new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html")));
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String fetch(URL pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // SHOUTcast servers answer the status page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 becomes an IOException, so the listener is told the lookup
            // failed.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for " + pageUrl);
            StringBuilder body = new StringBuilder();
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1)
                    body.append(buffer, 0, count);
            }
            return body.toString();
        } finally {
            // Runs after success and after failure, so the connection is always released.
            connection.disconnect();
        }
    }

    /** Null when the body has fewer than seven fields; the song may itself hold commas. */
    static StreamMetadata parse(String body) {
        // Tags are stripped first, so "<body>5,1,9,100,4,128,A, B</body>" gives six numbers and
        // the song "A, B". A non-number in the first six fields throws NumberFormatException,
        // which doInBackground catches.
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null)
            listener.onMetadataLoaded(metadata);
        else
            listener.onMetadataFailed(url);
    }
}
