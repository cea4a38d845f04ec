package com.mivorio.dev137436.app246770;

import java.util.Locale;

/**
 * Formats a playback position for the time view.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * "m:ss", or "h:mm:ss" from one hour on. For example 65000 gives "1:05".
	 */
	public static String format(int millis) {
		final int totalSeconds = millis / 1000;
		final int seconds = totalSeconds % 60;
		final int minutes = totalSeconds / 60 % 60;
		final int hours = totalSeconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
