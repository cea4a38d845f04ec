/*
 * Builds the Custompage519715 activity and calls its WebView client directly, as WebView would, to
 * check which urls stay in the view, which are handed to other apps as started activities, how a
 * failure of the main page offers a retry, and what back and refresh do. Started intents are read
 * from the activity's shadow, and each clickLink asserts whether the client consumed the url.
 */
package com.mivorio.dev137436.app246770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The custom page shows its bundled content and hands non-web links to other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomPageTest {

	/**
	 * The asset page the activity loads at start, and again on retry and on refresh.
	 */
	private static final String CONTENT = "file:///android_asset/Custompage519715/index.html";

	private Custompage519715 activity;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Custompage519715.class).setup().get();
		webView = activity.findViewById(R.id.webView1);
		client = shadowOf(webView).getWebViewClient();
	}

	/**
	 * consumed must equal what shouldOverrideUrlLoading returns; the result is the next started
	 * activity, or null when the url stays in the WebView.
	 */
	private Intent clickLink(String url, boolean consumed) {
		assertEquals(consumed, client.shouldOverrideUrlLoading(webView, url));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void showsContentAndOpensLinksInOtherApps() {
		assertEquals(CONTENT, shadowOf(webView).getLastLoadedUrl());

		Intent intent = clickLink("tel:+15550100", true);
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		// The data is compared after decoding, so the number passes in either its encoded or its
		// plain form.
		assertEquals("tel:+15550100", Uri.decode(intent.getDataString()));

		intent = clickLink("mailto:radio@example.org", true);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("mailto:radio@example.org", intent.getDataString());

		intent = clickLink("market://details?id=com.mivorio.dev137436.app246770", true);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.mivorio.dev137436.app246770", intent.getDataString());

		// the app's own scheme opens the app's screen
		intent = clickLink("mivorio://radio", true);
		// resolveActivity checks the intent against the app's declared activities, showing that
		// the link reaches Radio22800.
		assertEquals(Radio22800.class.getName(),
				activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

		// web links stay in the WebView
		assertNull(clickLink("https://example.org/", false));
	}

	@Test
	public void otherSchemesOpenTheirBrowserFallback() {
		// An intent: url whose browser_fallback_url extra is percent-encoded must open the decoded
		// fallback address in a viewer.
		final Intent intent = clickLink("intent://scan/#Intent;scheme=zxing;"
				+ "S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fscan;end", true);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.org/scan", intent.getDataString());
	}

	@Test
	public void mainPageErrorOffersRetry() {
		// The page is started first; an error for another url, such as an image, then shows no
		// dialog, while an error for CONTENT blanks the view and shows a retry dialog.
		client.onPageStarted(webView, CONTENT, null);

		// a failed image or script is ignored
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "failed", "https://example.org/a.png");
		assertNull(ShadowDialog.getLatestDialog());

		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "failed", CONTENT);
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());

		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(CONTENT, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void backAfterTheRendererIsGoneLeavesThePage() {
		// A gone renderer is reported as handled, and a back press afterwards is still consumed by
		// the activity.
		assertTrue(client.onRenderProcessGone(webView, null));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void refreshReloadsThePageAfterBlank() {
		// The view now shows about:blank; refresh must load CONTENT rather than the blank page,
		// and must not finish the activity.
		client.onPageStarted(webView, CONTENT, null);
		webView.loadUrl("about:blank");
		client.onPageStarted(webView, "about:blank", null);

		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		assertEquals(CONTENT, shadowOf(webView).getLastLoadedUrl());
		assertFalse(activity.isFinishing());
	}
}
