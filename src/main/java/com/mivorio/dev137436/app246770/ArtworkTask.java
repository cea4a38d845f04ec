package com.mivorio.dev137436.app246770;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's own metadata from its opened asset. The track's title becomes the
 * server title; a track without a title gives TrackInfo.empty(). The descriptor is closed here.
 */
final class ArtworkTask extends TrackInfoTask<AssetFileDescriptor> {

	ArtworkTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	TrackInfo fetch(AssetFileDescriptor asset) throws IOException {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return read(retriever);
		} finally {
			retriever.release();
			asset.close();
		}
	}

	/**
	 * Title and bitrate (bit/s, given in kbit/s) of the retriever's source. The source could be
	 * read, so the status is online.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		if (title == null || title.trim().length() == 0) {
			return TrackInfo.empty();
		}
		final TrackInfo info = new TrackInfo(title.trim());
		info.status = 1;
		final String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (bitrate != null) {
			try {
				info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
			} catch (NumberFormatException e) {
				// keeps 0
			}
		}
		return info;
	}
}
