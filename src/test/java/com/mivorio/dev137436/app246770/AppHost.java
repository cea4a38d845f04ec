package com.mivorio.dev137436.app246770;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The small host part that does what Android would do for the app under Robolectric: started
 * services get real instances that run each intent, the bound playback service hands out its
 * binder, and MediaPlayer knows the stations' media. Every class it runs is the app's own.
 */
final class AppHost extends ServiceRunner {

	AppHost() throws ClassNotFoundException {
		// The shadowed MediaPlayer plays nothing; it walks its states for media it knows.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
		// The screens bind AudioService only.
		ComponentName name = new ComponentName(app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(name,
				controller(name.getClassName()).get().onBind(new Intent()));
	}

	/**
	 * Hands every intent the app has started to its service, until the app is quiet for a while.
	 */
	void settle(long millis) throws Exception {
		long quietUntil = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < quietUntil) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (runNextStarted()) {
				quietUntil = System.currentTimeMillis() + millis;
			} else {
				Thread.sleep(20);
			}
		}
	}
}
