/*
 * Runs Market150682.runIntent on the test application and reads the activity it started from the
 * application's shadow. With activity checks off, any intent counts as started; with them on, only
 * intents that some registered activity resolves are started.
 */
package com.mivorio.dev137436.app246770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/**
 * The market link opens the app's store page, in the store app or else on the web.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {

	/**
	 * The web fallback address; it becomes resolvable only once a browser is registered for
	 * exactly this intent.
	 */
	private static final String WEB_PAGE =
			"http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app246770";

	private final Application app = RuntimeEnvironment.getApplication();

	private Intent run() {
		new Market150682().runIntent(app);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void opensStorePage() {
		final Intent intent = run();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.mivorio.dev137436.app246770", intent.getDataString());
	}

	@Test
	public void withoutStoreAppOpensWebPageOrSaysSo() {
		// From here on, starting an intent that no activity resolves fails, as on a device with no
		// store app.
		shadowOf(app).checkActivities(true);

		// neither a store app nor a browser
		assertNull(run());
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

		final ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "org.example.browser.Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_PAGE)), browser);
		assertEquals(WEB_PAGE, run().getDataString());
	}

	@Test
	public void amazonDeviceOpensAmazonAppstore() {
		// Only the manufacturer is changed, and the link switches to the amzn scheme.
		ShadowBuild.setManufacturer("Amazon");
		assertEquals("amzn://apps/android?p=com.mivorio.dev137436.app246770", run().getDataString());
	}
}
