package com.mivorio.dev137436.app246770;

import android.net.Uri;

/**
 * Small checks on the uris a custom page navigates to.
 */
final class UriHelper {

	/** Scheme of links that open screens of this app. */
	static final String APP_SCHEME = "mivorio";

	private UriHelper() {
	}

	static boolean isAppScheme(Uri uri) {
		return APP_SCHEME.equals(uri.getScheme());
	}

	static boolean isWebUri(Uri uri) {
		final String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	static boolean isWebUrl(String url) {
		return url != null && isWebUri(Uri.parse(url));
	}

	/**
	 * The number of a tel: uri, decoded: "tel:+1%20555" gives "+1 555".
	 */
	static String getPhoneNumber(Uri uri) {
		return uri.getSchemeSpecificPart();
	}

	/**
	 * The uri with its escapes decoded, for messages.
	 */
	static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}
}
