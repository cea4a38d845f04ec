package com.mivorio.dev137436.app246770;

/**
 * Null-safe comparison used when playlists and items are compared field by field.
 */
public final class ObjectUtils {

	private ObjectUtils() {
	}

	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
