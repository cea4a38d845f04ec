package com.mivorio.dev137436.app246770;

/**
 * How the player gets its audio; the radio screen streams.
 */
public enum PlayerType {
	STREAM
}
