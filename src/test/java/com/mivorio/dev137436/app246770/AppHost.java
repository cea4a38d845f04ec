package com.mivorio.dev137436.app246770;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import streamserver.ShoutcastStandIn;

/**
 * The small host part that does what Android would do for the app under Robolectric: started
 * services get real instances that run each intent, the bound playback service hands out its
 * binder, MediaPlayer knows the stations' media, and the stations' stand-in servers are at hand
 * (started by the test, on ports 18000 and 18001). Every class it runs is the app's own.
 */
final class AppHost extends ServiceRunner {

	final ShoutcastStandIn stationOne = new ShoutcastStandIn();
	final ShoutcastStandIn stationTwo = new ShoutcastStandIn();

	private ActivityController<Radio22800> radio;

	AppHost() throws ClassNotFoundException {
		super(Radio22800_PlaylistManager.BROADCAST_PLAYLIST_LOADED, Radio22800_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		// A new run of the app: no playlist is left over from an earlier test in this process.
		Radio22800_PlaylistManager.setCurrentPlaylist(null);
		// The shadowed MediaPlayer plays nothing; it walks its states for media it knows.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
		// The screens bind AudioService only.
		ComponentName name = new ComponentName(app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(name,
				controller(name.getClassName()).get().onBind(new Intent()));
	}

	/**
	 * Hands every intent the app has started to its service, until the app is quiet for a while.
	 * The main looper's clock moves at least millis on, however busy the machine is.
	 */
	void settle(long millis) throws Exception {
		long quietUntil = System.currentTimeMillis() + millis;
		for (long step = 0; step < millis || System.currentTimeMillis() < quietUntil; step += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (runNextStarted()) {
				quietUntil = System.currentTimeMillis() + millis;
			} else {
				Thread.sleep(20);
			}
		}
	}

	/**
	 * Opens the radio screen as the launcher does and waits for the playlist manager's answer (a
	 * loaded playlist, or an expanded one saved), which fills the station list; then lets the app
	 * settle.
	 */
	Radio22800 openRadio() throws Exception {
		radio = Robolectric.buildActivity(Radio22800.class).setup();
		await(Radio22800_PlaylistManager.BROADCAST_PLAYLIST_LOADED, Radio22800_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		settle(300);
		return radio.get();
	}

	/**
	 * Closes the screen, the services and the stations, so that none of them reaches the next test.
	 */
	@Override
	void close() {
		if (radio != null) {
			radio.pause().stop().destroy();
		}
		super.close();
		stationOne.stop();
		stationTwo.stop();
	}
}
