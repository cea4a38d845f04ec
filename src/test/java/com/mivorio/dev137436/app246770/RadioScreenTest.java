/*
 * Drives the radio screen the way a user would, through its list, its playback buttons and its
 * options menu, and checks Up from the custom page. Before each test a fresh AppHost opens the
 * screen, and after each test the host is closed, so no state carries from one test to the next.
 * After every tap the host settles, so that the playback service can react and the controls can
 * follow it before the assertions run.
 */
package com.mivorio.dev137436.app246770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The radio screen as the app joins it: the list, playback from it, the options menu; and Up
 * from the custom page.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {

	private AppHost host;
	private Radio22800 screen;

	@Before
	public void open() throws Exception {
		host = new AppHost();
		screen = host.openRadio();
	}

	@After
	public void close() {
		host.close();
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	/**
	 * Clicks the view, then lets the host settle for 300 so that service callbacks reach the
	 * screen before the next check.
	 */
	private void click(int id) throws Exception {
		view(id).performClick();
		host.settle(300);
	}

	@Test
	public void tapPlaysStationAndControlsFollowTheService() throws Exception {
		RecyclerView list = (RecyclerView) view(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		// Tapping row 0 of the three-row list starts that station. The title is then set, and
		// Pause replaces Play.
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		host.settle(300);
		assertEquals("Loopback Radio One", ((TextView) view(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		// the list goes to the playing station, with no "no current track" toast
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(0, ShadowToast.shownToastCount());

		click(R.id.pause);
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());

		click(R.id.play);
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

		// Stop switches the controls back to Play and resets the elapsed time to 0:00.
		click(R.id.stop);
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals("0:00", ((TextView) view(R.id.time_current)).getText().toString());
	}

	@Test
	public void optionsMenuChangesAndSavesModes() throws Exception {
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		// The modes are stored under the enum names SHUFFLE and ALL_TRACKS, in the private
		// preferences file that this name selects.
		SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev137436.app246770.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// Nothing has been played in this test, so going to the current track shows a toast
		// instead of scrolling the list.
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

		shadowOf(screen).clickMenuItem(R.id.refresh);
		// While the refresh runs, its menu item carries an action view. Once the PLAYLIST_SAVED
		// broadcast has come, the action view is cleared and the status reads SAVED.
		assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
		host.await(Radio22800_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
		assertEquals(PlaylistStatus.SAVED, Radio22800_PlaylistManager.readStatus(screen));
		// the new list keeps the chosen order
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, Radio22800_PlaylistManager.getCurrentPlaylist().playbackOrder);
	}

	@Test
	public void upFromCustomPageGoesToRadio() {
		Custompage519715 page = Robolectric.buildActivity(Custompage519715.class).setup().get();
		shadowOf(page).clickMenuItem(android.R.id.home);
		// Up must start the radio screen and also finish the custom page.
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(Radio22800.class.getName(), next.getComponent().getClassName());
		assertTrue(page.isFinishing());
	}
}
