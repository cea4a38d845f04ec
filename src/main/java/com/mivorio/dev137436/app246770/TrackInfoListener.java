package com.mivorio.dev137436.app246770;

/**
 * Receives the result of a TrackInfoTask on the main thread. Not called when the task was
 * cancelled.
 */
interface TrackInfoListener {

	/**
	 * A failed fetch hands over TrackInfo.empty().
	 */
	void onTrackInfo(TrackInfo info);
}
