package com.mivorio.dev137436.app246770;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a title for an item that is neither a live stream nor an asset. A web uri gives the
 * icy-name header or, for an HTML page, its title element; any other uri is read as a local
 * media file. Nothing found gives TrackInfo.empty().
 */
final class HtmlInfoTask extends TrackInfoTask<String> {

	private static final int TIMEOUT_MS = 10000;
	/** The title element is looked for in this many leading characters of the page. */
	private static final int MAX_HEAD_CHARS = 16384;
	private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	HtmlInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	TrackInfo fetch(String uri) throws IOException {
		final Uri parsed = Uri.parse(uri);
		if (UriHelper.isWebUri(parsed)) {
			return fetchWeb(uri);
		}
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(parsed.getScheme() != null ? parsed.getPath() : uri);
			return ArtworkTask.read(retriever);
		} finally {
			retriever.release();
		}
	}

	private static TrackInfo fetchWeb(String uri) throws IOException {
		final HttpURLConnection connection = HttpDownloader.openConnection(uri, null, null, TIMEOUT_MS, TIMEOUT_MS);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return TrackInfo.empty();
			}
			String title = connection.getHeaderField("icy-name");
			final String type = connection.getContentType();
			if ((title == null || title.trim().length() == 0) && type != null
					&& type.toLowerCase().startsWith("text/html")) {
				final char[] head = new char[MAX_HEAD_CHARS];
				int length = 0;
				try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
					int count;
					while (length < head.length && (count = reader.read(head, length, head.length - length)) != -1) {
						length += count;
					}
				}
				final Matcher matcher = TITLE.matcher(new String(head, 0, length));
				title = matcher.find() ? matcher.group(1) : null;
			}
			if (title == null || title.trim().length() == 0) {
				return TrackInfo.empty();
			}
			final TrackInfo info = new TrackInfo(title.trim());
			info.status = 1;
			final String bitrate = connection.getHeaderField("icy-br");
			if (bitrate != null) {
				try {
					info.bitrate = Integer.parseInt(bitrate.trim());
				} catch (NumberFormatException e) {
					// keeps 0
				}
			}
			return info;
		} finally {
			connection.disconnect();
		}
	}
}
