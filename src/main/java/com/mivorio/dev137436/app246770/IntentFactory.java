package com.mivorio.dev137436.app246770;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Makes the data uris for the launches of a custom page. The int argument is the caller's request
 * code; the uri does not depend on it.
 */
final class IntentFactory {

	private IntentFactory() {
	}

	/**
	 * The dial uri "tel:number" of a phone number.
	 */
	static Uri createUri(String phoneNumber, int requestCode) {
		return Uri.fromParts("tel", phoneNumber, null);
	}

	/**
	 * An sms, mailto, geo, market or vnd.youtube uri is launched as it is.
	 */
	static Uri createUri(Uri uri, int requestCode) {
		return uri;
	}

	/**
	 * The uri to open for a scheme the page does not handle itself: an intent: uri gives its
	 * browser_fallback_url when it has one; anything else is opened as it is.
	 */
	static Uri toFallbackUri(Uri uri) throws URISyntaxException {
		if ("intent".equals(uri.getScheme())) {
			final String fallback = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
					.getStringExtra("browser_fallback_url");
			if (fallback != null && fallback.length() > 0) {
				return Uri.parse(fallback);
			}
		}
		return uri;
	}
}
