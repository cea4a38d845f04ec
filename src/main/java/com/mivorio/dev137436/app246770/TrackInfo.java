package com.mivorio.dev137436.app246770;

/**
 * What a track-info task found out about an item: a title reported by its source and, for live
 * streams, the server statistics. The shared instance from empty() means "nothing found" and is
 * recognised by identity.
 */
public final class TrackInfo {

	private static final TrackInfo EMPTY = new TrackInfo("");

	private final String serverTitle;

	/** Stream status as the server reports it: 0 offline, anything else online. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;

	TrackInfo(String serverTitle) {
		this.serverTitle = serverTitle != null ? serverTitle : "";
	}

	/**
	 * The shared instance that stands for "no info".
	 */
	public static TrackInfo empty() {
		return EMPTY;
	}

	/**
	 * The title the source reports, or "" when it reports none. Never null.
	 */
	public String getServerTitle() {
		return serverTitle;
	}
}
