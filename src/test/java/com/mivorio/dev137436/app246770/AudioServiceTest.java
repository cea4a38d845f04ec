/*
 * Checks AudioService by calling onStartCommand directly on a service built with Robolectric and
 * moving the main looper's clock by hand. Each source is given a ten-second length and no
 * preparation delay, except UNKNOWN, which gets no media info. A receiver registered with
 * LocalBroadcastManager records every broadcast, and the STATE extra of each, so the tests compare
 * the full sequence of player states. Time passes only when idle runs, so positions and track ends
 * fall at exact points.
 */
package com.mivorio.dev137436.app246770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playback service plays a playlist of a live stream and a bundled asset with the
 * (shadowed) MediaPlayer and reports through its local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * The service's names are this prefix plus audio.action., extra. or broadcast. and a suffix.
	 */
	private static final String P = "com.mivorio.dev137436.app246770.";
	private static final String STREAM = "http://localhost:18000/";
	/**
	 * The one uri for which the info provider returns null, so the shadowed player cannot play it
	 * and play ends in Stopped with an error.
	 */
	private static final String UNKNOWN = "http://localhost:18009/";

	/**
	 * Only broadcasts that carry the STATE extra add to this list, in the order they arrive.
	 */
	private final List<String> states = new ArrayList<>();
	private final List<Intent> broadcasts = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp() {
		// Every medium lasts 10 s and prepares at once, except the unknown uri.
		final DataSource unknown = DataSource.toDataSource(UNKNOWN);
		// With a 10000 ms length, an idle of 10500 ms always runs past the end of the current
		// track.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(unknown) ? null : new ShadowMediaPlayer.MediaInfo(10000, 0));

		final IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + action);
		}
		// An intent matches a filter only if the filter lists each of the intent's categories, so
		// DEFAULT is added for broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
				if (intent.hasExtra(P + "extra.STATE")) {
					states.add(intent.getStringExtra(P + "extra.STATE"));
				}
			}
		}, filter);

		// Created but not started; each test sets its own playlist and sends its own intents.
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	private static AudioItem item(String uri, String title, AudioItem.AudioItemType type) {
		final AudioItem.Builder builder = new AudioItem.Builder();
		builder.uri = uri;
		builder.title = title;
		builder.type = type;
		return builder.build();
	}

	/** The screen's playlist: a live stream and the bundled Radio22800/tone.wav. */
	private static Playlist playlist(String streamUri) {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.id = P + "Radio22800";
		builder.items = Arrays.asList(item(streamUri, "Loopback Radio One", AudioItem.AudioItemType.LIVE_STREAM),
				item("tone.wav", "Bundled Tone", AudioItem.AudioItemType.ASSET));
		return builder.build();
	}

	/** A start intent as the screen sends it; the looper is idled afterwards. */
	private void send(String action, int trackIndex) {
		final Intent intent = new Intent(P + "audio.action." + action, null, RuntimeEnvironment.getApplication(), AudioService.class);
		// A negative index leaves the extra out, as for PAUSE, NEXT and STOP.
		if (trackIndex >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		}
		// Every call uses flags 0 and start id 1; idle(0) then runs whatever the call posted to
		// the main looper without moving the clock.
		service.onStartCommand(intent, 0, 1);
		idle(0);
	}

	/**
	 * Moves the main looper's clock forward by millis and runs every task due by then, including
	 * the player's completion.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Goes through every recorded broadcast and keeps overwriting found, so the latest one with
	 * that action wins; returns null when there is none.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if ((P + "broadcast." + action).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void playsStreamAndAssetWithPauseResumeNextAndStop() {
		final Playlist list = playlist(STREAM);
		service.setPlaylist(list);
		// The value 3 is only echoed back: the STATE_CHANGED broadcast must carry it as
		// PLAYER_TYPE.
		service.playerType = 3;

		send("PLAY", 0);
		assertEquals(Arrays.asList("Preparing", "Playing"), states);
		assertTrue(service.isPlaying() && service.isStreaming());
		assertEquals("Loopback Radio One", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
		assertEquals(3, last("STATE_CHANGED").getIntExtra(P + "extra.PLAYER_TYPE", 0));

		// One simulated second after play starts, the reported position is exactly 1000 ms.
		idle(1000);
		assertEquals(1000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));

		send("PAUSE", -1);
		assertTrue(service.isPaused());
		// PLAY while paused resumes the track, giving Playing with no new Preparing; the NEXT that
		// follows prepares the asset anew.
		send("PLAY", 0);
		send("NEXT", -1);
		assertEquals(1, list.getCurrentIndex());
		assertTrue(service.getCurrentItem().isAsset() && !service.isStreaming());
		assertEquals(AudioService.PlayerState.Playing, list.playerState);

		send("STOP", -1);
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Stopped"), states);
		assertTrue(service.isStopped());
		// A stopped service reports its position as -1.
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void completionFollowsRepeatMode() {
		final Playlist list = playlist(STREAM);
		service.setPlaylist(list);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Starts on the second item, the asset.
		send("PLAY", 1);

		// After 10500 ms the 10000 ms track has ended; with ONE_TRACK the same index is prepared
		// and played again.
		idle(10500);
		assertEquals(1, list.getCurrentIndex());
		assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states);

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS the end of the last item wraps round to index 0, the stream.
		idle(10500);
		assertEquals(0, list.getCurrentIndex());
		assertTrue(service.isStreaming());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With OFF, NEXT goes from the stream to the asset, and the asset's end stops the player
		// while its title remains as the now-playing text.
		send("NEXT", -1);
		idle(10500);
		assertEquals("Stopped", states.get(states.size() - 1));
		assertEquals("Bundled Tone", service.getNowPlayingText());
	}

	@Test
	public void pauseWhilePreparingReloadedPlaylistAndUnknownMedia() {
		service.setPlaylist(playlist(STREAM));
		// This PLAY names no component and the looper is not idled, so the PAUSE arrives while the
		// player is still Preparing.
		service.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
		send("PAUSE", -1);
		assertEquals(Arrays.asList("Preparing", "Paused"), states);
		send("PLAY", -1);
		assertTrue(service.isPlaying());

		// A reload of the same playlist from the manager's thread replaces the service's list,
		// keeping the playing track current in it.
		final Playlist reloaded = playlist(STREAM);
		AudioService.onPlaylistLoaded(reloaded);
		// Runs whatever the call posted to the main looper before the checks.
		idle(0);
		assertSame(reloaded, service.getPlaylist());
		assertEquals(0, reloaded.getCurrentIndex());
		assertEquals(AudioService.PlayerState.Playing, reloaded.playerState);

		// The new list's stream is UNKNOWN, so PLAY of index 0 fails: the last state is Stopped
		// and the error message names the item's title.
		service.setPlaylist(playlist(UNKNOWN));
		send("PLAY", 0);
		assertEquals("Stopped", states.get(states.size() - 1));
		assertEquals("Unable to play Loopback Radio One", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
	}

	@Test
	public void formatsTimes() {
		// format takes milliseconds: 65000 is 1:05, and 3723000 (1 h 2 min 3 s) is the only case
		// here that shows an hours field.
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("1:02:03", TimeFormatter.format(3723000));
	}
}
