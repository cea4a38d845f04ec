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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import streamserver.ShoutcastStandIn;

/**
 * Job 5: "Track info" on a station shows what its server's SHOUTcast v1 status page reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ScratchH56Test {

	private final ShoutcastStandIn stationOne = new ShoutcastStandIn();
	private final ShoutcastStandIn stationTwo = new ShoutcastStandIn();

	@After
	public void stopStations() {
		stationOne.stop();
		stationTwo.stop();
	}

	private static Radio22800 openScreen() throws Exception {
		final AppHost host = new AppHost();
		final Radio22800 screen = Robolectric.buildActivity(Radio22800.class).setup().get();
		host.settle(300);
		return screen;
	}

	/**
	 * Picks "Track info" in the context menu of the track and waits for the info dialog (no info
	 * dialog may be showing before).
	 */
	private static View trackInfo(Radio22800 screen, int track) throws InterruptedException {
		final RoboMenuItem menuItem = new RoboMenuItem(track);
		menuItem.setGroupId(6);
		screen.onContextItemSelected(menuItem);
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
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void bundled() throws Exception {
		final Radio22800 screen = openScreen();
		View info = trackInfo(screen, 2);
		System.out.println("BUNDLED: " + text(info, R.id.title_text) + " / " + text(info, R.id.shoutcast_text) + " / " + text(info, R.id.description_text));
	}
}
