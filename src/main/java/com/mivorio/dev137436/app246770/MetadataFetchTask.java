package com.mivorio.dev137436.app246770;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Reads the SHOUTcast v1 status page of a live stream: scheme://host:port/7.html of the stream
 * uri. The page holds one line "currentlisteners,status,peaklisteners,maxlisteners,
 * uniquelisteners,bitrate,songtitle", usually inside html and body tags.
 */
final class MetadataFetchTask extends TrackInfoTask<String> {

	private static final int TIMEOUT_MS = 10000;
	/** The page is one short line; anything longer is not a status page. */
	private static final int MAX_PAGE_BYTES = 16384;

	MetadataFetchTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	TrackInfo fetch(String streamUri) throws IOException {
		final URL statusUrl;
		try {
			final URI uri = new URI(streamUri);
			statusUrl = new URL(uri.getScheme(), uri.getHost(), uri.getPort(), "/7.html");
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}

		// v1 servers hand the status page only to browsers; other clients get the stream.
		final HttpURLConnection connection = HttpDownloader.openConnection(statusUrl.toString(), null,
				Collections.singletonMap("User-Agent", "Mozilla/5.0 (Android)"), TIMEOUT_MS, TIMEOUT_MS);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Status page answered " + connection.getResponseCode());
			}
			final ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				final byte[] buffer = new byte[1024];
				int count;
				while ((count = in.read(buffer)) != -1) {
					page.write(buffer, 0, count);
					if (page.size() > MAX_PAGE_BYTES) {
						throw new IOException("Not a status page");
					}
				}
			}
			return parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Parses the status line. Tags are dropped first; the title is everything after the sixth
	 * comma, so it may itself contain commas.
	 */
	static TrackInfo parse(String page) throws IOException {
		final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			throw new IOException("Not a status page");
		}
		try {
			final TrackInfo info = new TrackInfo(fields[6].trim());
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			return info;
		} catch (NumberFormatException e) {
			throw new IOException("Not a status page", e);
		}
	}
}
