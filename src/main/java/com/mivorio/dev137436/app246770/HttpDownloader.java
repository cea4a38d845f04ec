package com.mivorio.dev137436.app246770;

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
import java.util.Map;

/**
 * Opens HTTP connections and copies their bodies into files.
 */
public final class HttpDownloader {

    /**
     * Reports a download in chunks of getBufferSize() bytes.
     */
    public interface ProgressListener {
        /**
         * Called after each chunk with the bytes read so far; returning true stops the download.
         */
        boolean onProgress(long bytesRead);

        /**
         * The length the server announced, -1 when unknown.
         */
        void setTotalBytes(long totalBytes);

        int getBufferSize();
    }

    private HttpDownloader() {
    }

    /**
     * An unconnected HTTP(S) connection to url with the given timeouts in milliseconds; the Accept
     * header and the extra request headers are set when given.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /**
     * True when the response's MIME type, without parameters, is one of types (case ignored).
     * Connects if not yet connected.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : types) {
            if (type != null && contentType.equals(type.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body into file. The body goes to file + ".part" first and replaces file
     * only when complete; a stopped or failed download leaves file untouched. A status other than
     * 2xx throws.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        final File partFile = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            listener.setTotalBytes(connection.getContentLength());
            final byte[] buffer = new byte[listener.getBufferSize()];
            long bytesRead = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                boolean stopped = false;
                boolean end = false;
                while (!end && !stopped) {
                    // A chunk is a full buffer, or what is left at the end of the body.
                    int filled = 0;
                    while (filled < buffer.length) {
                        int count = in.read(buffer, filled, buffer.length - filled);
                        if (count < 0) {
                            end = true;
                            break;
                        }
                        filled += count;
                    }
                    if (filled > 0) {
                        out.write(buffer, 0, filled);
                        bytesRead += filled;
                        stopped = listener.onProgress(bytesRead);
                    }
                }
                complete = !stopped;
            } finally {
                out.close();
                in.close();
            }
            if (complete && !partFile.renameTo(file)) {
                complete = false;
                throw new IOException("Unable to rename " + partFile + " to " + file);
            }
        } finally {
            if (!complete) {
                partFile.delete();
            }
            connection.disconnect();
        }
    }
}
