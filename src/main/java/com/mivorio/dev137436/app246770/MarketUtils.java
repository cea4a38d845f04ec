package com.mivorio.dev137436.app246770;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Chooses the app store that store links go to and opens them.
 */
final class MarketUtils {

	/**
	 * Link prefix of another store this build is published in, joined with the sub-link. Empty:
	 * this build targets no other store.
	 */
	private static final String ALTERNATE_MARKET_PREFIX = "";

	private MarketUtils() {
	}

	/**
	 * True on Amazon devices (Fire OS), whose store is the Amazon Appstore.
	 */
	static boolean isAmazonMarket() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * The Amazon Appstore form of a Play sub-link: "details?id=pkg" gives "android?p=pkg" and
	 * "search?q=words" gives "android?s=words". "" for links it has no form for.
	 */
	static String getAmazonAppId(String subLink) {
		final Uri link = Uri.parse("market://" + subLink);
		final String id = link.getQueryParameter("id");
		if ("details".equals(link.getHost()) && id != null && id.length() > 0) {
			return "android?p=" + Uri.encode(id);
		}
		final String query = link.getQueryParameter("q");
		if ("search".equals(link.getHost()) && query != null && query.length() > 0) {
			return "android?s=" + Uri.encode(query);
		}
		return "";
	}

	static boolean isAlternateMarket() {
		return ALTERNATE_MARKET_PREFIX.length() > 0;
	}

	/**
	 * The other store's link for a sub-link, or "" when this build targets no other store.
	 */
	static String getAlternateMarketLink(Context context, String subLink) {
		return isAlternateMarket() ? ALTERNATE_MARKET_PREFIX + subLink : "";
	}

	/**
	 * Views url in the store app; when no app takes it, views webUrl (in a browser).
	 */
	static void openMarketLink(Context context, String url, String webUrl) {
		try {
			context.startActivity(viewIntent(context, url));
		} catch (ActivityNotFoundException e) {
			try {
				context.startActivity(viewIntent(context, webUrl));
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static Intent viewIntent(Context context, String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}
