package com.mivorio.dev137436.app246770;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents a custom page uses to leave the WebView.
 */
final class IntentHelper {

	private IntentHelper() {
	}

	/**
	 * sms and smsto uris are sent to (ACTION_SENDTO); any other uri is viewed.
	 */
	static Intent buildExternalIntent(Uri uri, String scheme) {
		final String action = "sms".equals(scheme) || "smsto".equals(scheme)
				? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
		return new Intent(action, uri);
	}

	/**
	 * Opens a uri of the app's own scheme in this app only. False when no screen of the app takes
	 * it.
	 */
	static boolean tryOpenUri(Context context, Uri uri) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage(context.getPackageName());
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			return false;
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Views the url in whatever app takes it; throws ActivityNotFoundException when none does.
	 */
	static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
