package com.calmevel.common;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import contentserver.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Starts the reader as a phone would: external storage mounted, the content-server stand-in
 * running, the launcher intent to GHI1Activity, and the background work let finish.
 */
public final class ReaderRun {
	private static ContentServer s_server = null;

	private ReaderRun() {
	}

	/** The content-server stand-in, started once for the whole run, serving target/server. */
	public static synchronized ContentServer server() throws Exception {
		if (s_server == null) {
			s_server = new ContentServer(new File("target/server"), ContentServer.DEFAULT_PORT);
			s_server.start();
		}
		return s_server;
	}

	/** Stops the stand-in, as a server that is down; server() starts it again. */
	public static synchronized void stopServer() {
		if (s_server != null) {
			s_server.stop();
			s_server = null;
		}
	}

	public static ActivityController<GHI1Activity> start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<GHI1Activity> controller = Robolectric.buildActivity(GHI1Activity.class, intent).setup();
		return controller;
	}

	/** Runs the main looper, letting background tasks deliver, until the condition holds. */
	public static boolean until(BooleanSupplier condition) {
		long lEnd = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < lEnd) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			}
			catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}
}
