/*
 * Opens each screen as a user would, saves a screenshot as a PNG under target/screenshots and
 * reads back the text the screen shows. Both tests pass through show, which draws the window into
 * a bitmap and writes the file. show then walks the content views depth first with describe,
 * collecting visible text, bracketed image descriptions and, for a WebView, the text of its asset
 * page. The qualifiers give a 720 by 1280 pixel screen at xhdpi.
 */
package com.mivorio.dev137436.app246770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Scanner;

/**
 * The README's start commands: each opens a screen as a user would, saves a screenshot under
 * target/screenshots and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenStartTest {

	private AppHost host;

	@After
	public void close() {
		if (host != null) {
			host.close();
		}
	}

	@Test
	public void radio() throws Exception {
		host = new AppHost();
		// Both stations are listening on ports 18000 and 18001 before the screen opens.
		host.stationOne.start(18000);
		host.stationTwo.start(18001);
		Radio22800 screen = host.openRadio();

		String shown = show(screen, "radio");
		assertTrue(shown, shown.startsWith("Radio\n"));
		assertTrue(shown, shown.contains("Loopback Radio One\nLive stream from the local stand-in server, port 18000"));
		assertTrue(shown, shown.contains("Bundled Tone"));
		// Nothing is playing yet, so only the Play image shows. describe writes images as their
		// content description in brackets.
		assertTrue(shown, shown.contains("[Play]") && !shown.contains("[Pause]"));
	}

	@Test
	public void customPage() throws Exception {
		Custompage519715 screen = Robolectric.buildActivity(Custompage519715.class).setup().get();
		String shown = show(screen, "custompage");
		// The expected text is the action bar title, then the page URL line, then the text of the
		// asset page with its tags removed.
		assertTrue(shown, shown.startsWith("Custom Page\npage file:///android_asset/Custompage519715/index.html\nCustom Page\nCall us\n"));
	}

	/**
	 * Saves the screenshot and returns (and prints) the title, then each visible text and
	 * [button] in the order a reader meets them.
	 */
	static String show(AppCompatActivity screen, String name) throws Exception {
		View root = screen.getWindow().getDecorView();
		// The decor view is drawn at its laid-out size, so the screenshot covers the whole window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screenshots");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// String.valueOf writes "null" here if the action bar has no title.
		StringBuilder text = new StringBuilder(String.valueOf(screen.getSupportActionBar().getTitle())).append('\n');
		// The walk begins at the content frame. The title reaches the text only through the line
		// above.
		describe(screen.findViewById(android.R.id.content), text);
		System.out.println("Screenshot: " + file.getAbsolutePath() + "\n" + text);
		return text.toString();
	}

	/**
	 * The text a WebView shows for a page of the app's assets (Robolectric's WebView draws none).
	 */
	private static String pageText(View view, String url) throws IOException {
		if (!url.startsWith("file:///android_asset/")) {
			return "";
		}
		try (Scanner page = new Scanner(view.getContext().getAssets().open(url.substring(22)), "UTF-8")) {
			// With the "\A" delimiter the scanner returns the whole stream as a single token.
			String html = page.useDelimiter("\\A").next();
			// The head block and every tag become newlines, and any run of whitespace around a
			// newline collapses to one newline. For example, "<h1>Custom Page</h1> <p>Call us</p>"
			// becomes "Custom Page\nCall us\n".
			return html.replaceAll("(?s)<head>.*</head>|<[^>]*>", "\n").replaceAll("\\s*\n\\s*", "\n").trim() + "\n";
		}
	}

	private static void describe(View view, StringBuilder text) throws IOException {
		// Views that are hidden or gone are skipped together with their whole subtree.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		// WebView is checked before ViewGroup so that its children are not walked.
		if (view instanceof WebView) {
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			text.append("page ").append(url).append('\n').append(pageText(view, url));
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ImageView && view.getContentDescription() != null) {
			text.append('[').append(view.getContentDescription()).append("]\n");
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are visited in index order, which makes the text follow the order of the
			// layout.
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), text);
			}
		}
	}
}
