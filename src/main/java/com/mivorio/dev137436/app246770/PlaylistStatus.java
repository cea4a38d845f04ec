package com.mivorio.dev137436.app246770;

/**
 * State of the last load, expand or save done by Radio22800_PlaylistManager. The name is stored
 * in its preferences and sent with its broadcasts, so renaming a constant breaks both.
 */
public enum PlaylistStatus {
	/** Nothing done yet. */
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	/** A saved playlist was loaded and was young enough. */
	FRESH,
	/** A saved playlist was loaded but was too old. */
	STALE,
	/** No saved playlist file. */
	NOT_FOUND,
	ERROR_LOADING,
	SAVED,
	ERROR_SAVING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING,
	EXPANDED,
	ERROR_EXPANDING
}
