/*
 * Repeats a caller's Runnable on the main looper: start() posts the loop after 500 ms, each run
 * calls tick and posts itself again while running is true, and stop() clears the flag and removes
 * the pending post.
 */
package com.mivorio.dev616728.app604422;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the tick on the main thread every 500 ms from start() until stop().
 */
public class BlinkController {
	private static final long INTERVAL_MILLISECS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			if (running) {
				tick.run();
				handler.postDelayed(this, INTERVAL_MILLISECS);
			}
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		// A second start() while running posts nothing, so loops never stack.
		if (!running) {
			running = true;
			handler.postDelayed(loop, INTERVAL_MILLISECS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
