package com.mivorio.dev137436.app246770;

/**
 * STAND-IN for the ad service's settings (see AdLoader): only the placement the screens name.
 */
public final class AdSettings {

	private AdSettings() {
	}

	public enum AdPlacement {
		NONE
	}
}
