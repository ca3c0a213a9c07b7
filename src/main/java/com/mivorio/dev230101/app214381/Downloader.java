/*
 * Downloads a URL into a file in a fixed order: it sets the Accept header, connects, rejects HTTP
 * error statuses and listed content types, then streams the body. Before any body byte is read,
 * the listener is asked for the total size and its chunk size; during the read it gets progress
 * calls, and any of them can cancel. The connection is disconnected on every way out, whether the
 * download completes, is cancelled or fails.
 */
package com.mivorio.dev230101.app214381;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file, reporting progress after each chunk of the listener's buffer size.
 * The data goes to a temporary file beside the target, which is renamed to the target once
 * complete, so the target never holds a partial download.
 */
public final class Downloader {

    public interface ProgressListener {
        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long progressBytes);

        int getBufferSize();

        void setTotalBytes(long totalBytes);
    }

    /**
     * This caps only the read buffer. Progress still follows the listener's chunk size, so a chunk
     * larger than 64 KiB spans several reads before a report.
     */
    private static final int MAX_READ_BUFFER = 64 * 1024;

    private Downloader() {
    }

    /**
     * Returns normally when the download completed or the listener cancelled it (the partial
     * file is then deleted). An HTTP status of 400 or more, or a content type in
     * unacceptableMimeTypes, is an IOException.
     */
    public static void download(String uri, File target, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        final URLConnection connection = new URL(uri).openConnection();
        try {
            // A null or empty header sends no Accept property at all.
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            connection.connect();
            // Status is checked only for HTTP connections; other URL schemes skip straight to the
            // content type check.
            if (connection instanceof HttpURLConnection) {
                final HttpURLConnection http = (HttpURLConnection) connection;
                final int status = http.getResponseCode();
                if (status >= 400) {
                    final String message = http.getResponseMessage();
                    throw new IOException("HTTP error " + status
                            + ((message != null && message.length() > 0) ? " " + message : "") + ": " + uri);
                }
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped and the base type is lowercased, so "Audio/MPEG;
                // charset=x" becomes "audio/mpeg". It then matches a list entry such as "
                // audio/mpeg" after that entry is also trimmed and lowercased; null entries are
                // skipped.
                String baseType = contentType;
                final int semicolon = baseType.indexOf(';');
                if (semicolon >= 0) baseType = baseType.substring(0, semicolon);
                baseType = baseType.trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable != null && baseType.equals(unacceptable.trim().toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + baseType + ": " + uri);
                    }
                }
            }

            // getContentLength gives -1 when the length is unknown, so the listener gets 0 in that
            // case.
            listener.setTotalBytes(Math.max(0, connection.getContentLength()));
            // A buffer size of zero or less becomes 1, which makes every read that returns data
            // trigger a report.
            final int chunkSize = Math.max(1, listener.getBufferSize());
            final byte[] buffer = new byte[Math.min(chunkSize, MAX_READ_BUFFER)];

            final File temp = new File(target.getPath() + ".part");
            boolean complete = false;
            final InputStream in = connection.getInputStream();
            try {
                final OutputStream out = new FileOutputStream(temp);
                try {
                    long total = 0;
                    long sinceReport = 0;
                    boolean cancelled = false;
                    int count;
                    // With a chunk size of 100000 and 64 KiB reads, the first report comes after
                    // the second read, at total 131072. The counter then resets to 0, so the 31072
                    // bytes past the chunk are not carried into the next chunk.
                    while (!cancelled && (count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                        total += count;
                        sinceReport += count;
                        if (sinceReport >= chunkSize) {
                            sinceReport = 0;
                            cancelled = listener.onProgress(total);
                        }
                    }
                    // Reports the leftover bytes at the end so the listener sees the final total.
                    // If the last report already fell exactly on the end, no extra call is made.
                    if (!cancelled && sinceReport > 0) {
                        cancelled = listener.onProgress(total);
                    }
                    complete = !cancelled;
                } finally {
                    out.close();
                }
            } finally {
                in.close();
                // complete is still false after a cancel or after an exception in the loop, so in
                // both cases the partial file is removed.
                if (!complete) temp.delete();
            }
            // A failed rename discards the finished data and turns the download into an error.
            if (complete && !temp.renameTo(target)) {
                temp.delete();
                throw new IOException("Unable to write " + target.getPath());
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
