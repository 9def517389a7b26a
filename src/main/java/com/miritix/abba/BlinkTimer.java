/*
 * Runs a task every 500 ms on the main looper: start() clears and posts one tick, which runs the
 * task and reposts itself until stop() removes it.
 */
package com.miritix.abba;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread at a steady beat, from start() until stop(). */
public class BlinkTimer {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable task;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			// Reposted only after the task returns, so a slow task pushes the next beat later.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	/** Starts the beat afresh; a running one is restarted, not doubled. */
	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
