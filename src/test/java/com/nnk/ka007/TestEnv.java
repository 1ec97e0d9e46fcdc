/*
 * Shared helpers for the tests. server() starts one StubServer lazily and keeps it for later
 * tests, idleUntil polls the main looper, and shownText walks a view tree depth-first.
 */
package com.nnk.ka007;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The host's part for tests and the start example: the stub server on this machine, the proxy
 * settings that send the app's requests to it, and the main looper idled until an answer arrives.
 */
public final class TestEnv {
	/**
	 * Read and written only inside the synchronized static methods, so it is guarded by the class
	 * lock.
	 */
	private static StubServer server;

	private TestEnv() {
	}

	public static synchronized StubServer server() {
		if (server == null) {
			server = StubServer.start();
		}
		return server;
	}

	/** Stops the stub server; the next server() starts a new one with no orders. */
	public static synchronized void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Idles the main looper until cond holds, 200 rounds of 50 ms at most. */
	public static boolean idleUntil(BooleanSupplier cond) {
		// The limit is 200 rounds of 50 ms, about ten seconds plus idle time. The condition is
		// checked after each idle, so if it already holds the method returns without sleeping.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and reports the condition as unmet.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}

	/** The texts of the shown TextViews (buttons included) under v, one per line. */
	public static String shownText(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// A view that is invisible or gone is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped; the lines follow the order in which children appear.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}
}
