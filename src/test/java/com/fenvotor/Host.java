/*
 * Lets a test wait on work done off the main thread: waitFor advances Robolectric's main looper by
 * 20 ms and also sleeps 20 ms of real time, repeating until the condition holds or twenty seconds
 * pass.
 */
package com.fenvotor;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: runs the main looper while the app's own threads work.
 */
public class Host {

	/** Runs the main looper until the condition holds, for twenty seconds at most. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		// One last idle runs whatever the final step posted, even when the condition held on the
		// first check.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
