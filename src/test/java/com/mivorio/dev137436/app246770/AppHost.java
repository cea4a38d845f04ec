package com.mivorio.dev137436.app246770;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The small host part that does what Android would do for the app under Robolectric: started
 * services get real instances that run each intent, the bound services hand out their binders,
 * and MediaPlayer knows the stations' media. Every class it runs is the app's own.
 */
final class AppHost {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	AppHost() {
		// The shadowed MediaPlayer plays nothing; it walks its states for media it knows.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
		// The screens bind AudioService only.
		ComponentName name = new ComponentName(app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(name, controller(name).get().onBind(new Intent()));
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> controller(ComponentName name) {
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			try {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
				controller = Robolectric.buildService(type).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, controller);
		}
		return controller;
	}

	/**
	 * Hands every intent the app has started to its service, until the app is quiet for a while.
	 */
	void settle(long millis) throws InterruptedException {
		long quietUntil = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < quietUntil) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				controller(intent.getComponent()).withIntent(intent).startCommand(0, ++startId);
				quietUntil = System.currentTimeMillis() + millis;
			} else {
				Thread.sleep(20);
			}
		}
	}
}
