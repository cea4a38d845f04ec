package com.mivorio.dev137436.app246770;

import android.content.Context;

/**
 * Player settings kept in the app's preferences.
 */
public final class PodcastPreferences {

	private static final String PREFS_NAME = "com.mivorio.dev137436.app246770.PodcastPreferences";
	private static final String PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	/**
	 * The saved player type, STREAM when none was saved.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
