package com.mivorio.dev137436.app246770;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks that fetch the info for Radio22800's track-info dialog. A subclass
 * reads one source in fetch; any failure becomes TrackInfo.empty(). The result goes to the
 * listener on the main thread; AsyncTask skips this when the task was cancelled (cancel(true)).
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

	private final TrackInfoListener listener;

	TrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	/**
	 * Reads the info from the source on the worker thread.
	 */
	abstract TrackInfo fetch(P source) throws IOException;

	@SuppressWarnings("unchecked")
	@Override
	protected final TrackInfo doInBackground(P... params) {
		try {
			if (params.length > 0 && params[0] != null) {
				return fetch(params[0]);
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		return TrackInfo.empty();
	}

	@Override
	protected final void onPostExecute(TrackInfo info) {
		if (listener != null) {
			listener.onTrackInfo(info);
		}
	}
}
