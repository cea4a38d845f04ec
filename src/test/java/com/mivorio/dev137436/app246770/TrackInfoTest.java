/*
 * Checks the "Track info" dialog for a station against what the station's SHOUTcast v1 status page
 * reports. Each test gets a fresh AppHost, starts only the stations it needs, then uses trackInfo
 * to pick the menu item and wait for the dialog. A station that cannot be reached is recorded in
 * lastBadHtml. After that, its page is not fetched again. parse is also called directly with pages
 * that must be rejected.
 */
package com.mivorio.dev137436.app246770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * "Track info" on a station shows what its server's SHOUTcast v1 status page reports.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private AppHost host;

	@Before
	public void open() throws Exception {
		host = new AppHost();
	}

	@After
	public void close() {
		host.close();
	}

	/**
	 * Picks "Track info" in the context menu of the track and waits for the info dialog (no info
	 * dialog may be showing before).
	 */
	private static View trackInfo(Radio22800 screen, int track) throws InterruptedException {
		// The menu item id is the track index, and group 6 is the group the screen handles for
		// this item.
		final RoboMenuItem menuItem = new RoboMenuItem(track);
		menuItem.setGroupId(6);
		screen.onContextItemSelected(menuItem);
		// Up to 500 rounds, each idling the main looper for 20 ms and sleeping 20 ms, give the
		// background fetch time to finish.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			final Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()
					&& dialog.findViewById(R.id.title_text) != null) {
				return dialog.findViewById(R.id.scrollview);
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no track info dialog");
	}

	private static String text(View info, int id) {
		final TextView view = info.findViewById(id);
		// A hidden view yields null, so a hidden section is not mistaken for an empty one.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void showsServerTitleAndStatistics() throws Exception {
		host.stationOne.start(18000);
		// The title contains commas. The assertion below shows it survives whole, after the
		// station name and a blank line.
		host.stationOne.setSongTitle("Band, The - Song, Part 2");
		final Radio22800 screen = host.openRadio();

		final View info = trackInfo(screen, 0);

		assertEquals("Loopback Radio One\n\nBand, The - Song, Part 2", text(info, R.id.title_text));
		assertEquals("Server is online\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
				+ "Maximum listeners: 32\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
	}

	@Test
	public void unreachableServerShowsTitleOnlyAndIsNotAskedAgain() throws Exception {
		// No station is started, so the fetch for station two fails.
		final Radio22800 screen = host.openRadio();

		View info = trackInfo(screen, 1);
		assertEquals("Loopback Radio Two", text(info, R.id.title_text));
		assertEquals(null, text(info, R.id.shoutcast_text));
		assertEquals("http://localhost:18001/", screen.lastBadHtml);

		// the station is marked bad: even once it is up, its status page is not fetched again
		host.stationTwo.start(18001);
		// The first dialog is removed first, because trackInfo needs no info dialog to be showing.
		screen.removeDialog(2);
		info = trackInfo(screen, 1);
		assertNotNull(info);
		assertEquals("Loopback Radio Two", text(info, R.id.title_text));
		assertEquals(null, text(info, R.id.shoutcast_text));
	}

	@Test
	public void pageWithoutStatusLineIsRejected() {
		try {
			MetadataFetchTask.parse("<html><body>Not found</body></html>");
			fail();
		} catch (IOException expected) {
		}
		try {
			// A line of comma-separated values inside an ordinary body is rejected as well.
			MetadataFetchTask.parse("<html><body>1,1,1,32,1,high,Title</body></html>");
			fail();
		} catch (IOException expected) {
		}
	}
}
