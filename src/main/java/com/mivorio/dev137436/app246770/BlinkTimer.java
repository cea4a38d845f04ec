package com.mivorio.dev137436.app246770;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delay ms on the main thread. The owner starts it by posting runnable on
 * handler and setting running; runnable then reposts itself until running is cleared.
 */
public class BlinkTimer {

	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Runnable runnable;
	public long delay = 500L;
	public boolean running;

	public BlinkTimer(final Runnable task) {
		runnable = new Runnable() {
			@Override
			public void run() {
				task.run();
				if (running) {
					handler.postDelayed(this, delay);
				}
			}
		};
	}
}
