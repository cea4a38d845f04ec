/*
 * Drives Radio22800_PlaylistManager by calling onStartCommand, then draining its worker looper and
 * the main looper, so each action finishes and its local broadcasts are delivered before the
 * checks. A receiver records every broadcast in order; assertLast checks the latest action and its
 * STATUS extra, while readStatus gives the status the manager keeps. The current playlist is held
 * through the static setCurrentPlaylist and getCurrentPlaylist, so it is set before expanding and
 * cleared before loading.
 */
package com.mivorio.dev137436.app246770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The playlist manager expands, saves and loads the radio playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Prefix for actions and broadcasts; extras use the shorter prefix X, without Radio22800.
	 */
	private static final String P = "com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.";
	private static final String X = "com.mivorio.dev137436.app246770.PlaylistManager.extra.";
	/**
	 * The playlist file in the app's files directory.
	 */
	private static final String FILE = "Radio22800_playlist.json";
	private static final String ID = Radio22800.class.getName();

	private Application app;
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		final IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(P + "broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/** Runs the intent through the service's worker thread, then delivers its broadcasts. */
	private Radio22800_PlaylistManager run(Radio22800_PlaylistManager service, Intent intent) {
		// A null service means a new one is built, as on a fresh start; passing one back reuses
		// its state, which the cancel check needs.
		if (service == null) {
			service = Robolectric.buildService(Radio22800_PlaylistManager.class, intent).create().get();
		}
		service.onStartCommand(intent, 0, 1);
		// The worker's looper, read by reflection from the field mServiceLooper, is idled first so
		// the intent is handled; then the main looper delivers the broadcasts it posted.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/**
	 * Sets a bare playlist with only the id as current, then asks for it to be expanded from the
	 * bundled arrays and saved to FILE; the titles array is a parameter so that a mismatched one
	 * can be passed.
	 */
	private Intent expandIntent(int titlesResId) {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = ID;
		Radio22800_PlaylistManager.setCurrentPlaylist(builder.build());
		return new Intent(P + "action.EXPAND")
				.putExtra(X + "FILES_RES_ID", R.array.Radio22800_track_files)
				.putExtra(X + "TITLES_RES_ID", titlesResId)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio22800_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio22800_track_types)
				.putExtra(X + "FILENAME", FILE)
				.putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * maxAge is the oldest timestamp accepted, in ms; 86400000 is one day.
	 */
	private Intent loadIntent(long maxAge) {
		return new Intent(P + "action.LOAD").putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
	}

	/**
	 * Writes raw text as the playlist file, so a stale or broken file can be set up by hand.
	 */
	private void write(String text) throws Exception {
		try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	/** The last broadcast must be action, with status as its STATUS extra (null for none). */
	private void assertLast(String action, String status) {
		final Intent last = received.get(received.size() - 1);
		assertEquals(P + "broadcast." + action, last.getAction());
		assertEquals(status, last.getStringExtra(X + "STATUS"));
	}

	@Test
	public void expandSavesThePlaylistAndLoadReadsItBackFresh() {
		assertTrue(Playlist.isExpandable(app));
		final Intent expand = expandIntent(R.array.Radio22800_track_titles);
		// The player holds the list as it was before the expansion.
		final ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		player.get().setPlaylist(Radio22800_PlaylistManager.getCurrentPlaylist());
		run(null, expand);

		// EXPANDED is the first broadcast and SAVED the last, both for the Radio22800 id.
		assertEquals(P + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
		assertEquals(ID, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
		assertLast("PLAYLIST_SAVED", null);
		assertEquals(PlaylistStatus.SAVED, Radio22800_PlaylistManager.readStatus(app));
		assertTrue(new File(app.getFilesDir(), FILE).exists());
		final Playlist expanded = Radio22800_PlaylistManager.getCurrentPlaylist();
		// The expansion gives three items: index 0 is a live stream, and index 2 is the tone
		// asset, whose path carries the Radio22800 folder.
		assertEquals(3, expanded.size());
		assertEquals("Radio22800/tone.wav", expanded.getItemPath(2));
		assertEquals(AudioItem.AudioItemType.LIVE_STREAM, expanded.getItem(0).type);
		// The player's list has grown to three as well, so the expansion reached the list
		// AudioService was holding.
		assertEquals(3, player.get().getPlaylist().size());
		player.destroy();

		// Cleared so that the load has to come from the file.
		Radio22800_PlaylistManager.setCurrentPlaylist(null);
		run(null, loadIntent(86400000L));

		assertLast("PLAYLIST_LOADED", null);
		assertEquals(FILE, received.get(received.size() - 1).getStringExtra(X + "FILENAME"));
		assertEquals(PlaylistStatus.FRESH, Radio22800_PlaylistManager.readStatus(app));
		final Playlist loaded = Radio22800_PlaylistManager.getCurrentPlaylist();
		// The loaded list matches the expanded one item by item, with the folder Radio22800.
		assertTrue(loaded.isSame(expanded));
		assertEquals(expanded.items, loaded.items);
		assertEquals("Radio22800", loaded.folder);
	}

	@Test
	public void loadReportsMissingStaleAndCorruptFiles() throws Exception {
		run(null, loadIntent(86400000L));
		assertLast("PLAYLIST_NOT_LOADED", "NOT_FOUND");

		// A timestamp two days old against a one-day limit makes the file STALE.
		final long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
		write("{\"id\":\"" + ID + "\",\"timestamp\":" + twoDaysAgo
				+ ",\"items\":[{\"uri\":\"tone.wav\",\"title\":\"T\",\"type\":\"ASSET\"}]}");
		run(null, loadIntent(86400000L));
		assertLast("PLAYLIST_NOT_LOADED", "STALE");
		assertEquals(PlaylistStatus.STALE, Radio22800_PlaylistManager.readStatus(app));
		// The app's own load intent accepts any age
		run(null, Radio22800_PlaylistManager.createLoadIntent(app, FILE));
		assertLast("PLAYLIST_LOADED", null);
		// The loaded timestamp is the file's own, not the time of the load.
		assertEquals(twoDaysAgo, Radio22800_PlaylistManager.getCurrentPlaylist().timestamp);

		// Cut-off JSON is reported as ERROR_LOADING.
		write("{\"id\": \"broken");
		run(null, loadIntent(86400000L));
		assertLast("PLAYLIST_NOT_LOADED", "ERROR_LOADING");
		assertEquals(PlaylistStatus.ERROR_LOADING, Radio22800_PlaylistManager.readStatus(app));
	}

	@Test
	public void expandFailsOnUnevenArraysAndCancelStopsLaterWork() {
		// One title for three files: nothing is expanded or saved
		run(null, expandIntent(R.array.activity_000_classes));
		// Exactly one broadcast, an ERROR with ERROR_EXPANDING, and no file is written.
		assertEquals(1, received.size());
		assertLast("ERROR", "ERROR_EXPANDING");
		assertFalse(new File(app.getFilesDir(), FILE).exists());

		// The same instance that received CANCEL then runs a LOAD, which reports CANCELLED_LOADING
		// instead of loading.
		final Radio22800_PlaylistManager service = run(null, new Intent(P + "action.CANCEL"));
		run(service, loadIntent(0L));
		assertLast("ERROR", "CANCELLED_LOADING");
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Radio22800_PlaylistManager.readStatus(app));
	}
}
