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
	// Robolectric loads the test classes anew for each sandbox; the one running stand-in is kept
	// in the system properties, as its request list and its stop, which all sandboxes share.
	private static final String REQUESTS = "contentserver.requests";
	private static final String STOP = "contentserver.stop";

	/**
	 * Starts the content-server stand-in once for the whole run, serving target/server, and
	 * returns the requests it recorded.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized java.util.List<String> server() throws Exception {
		if (System.getProperties().get(REQUESTS) == null) {
			final ContentServer server = new ContentServer(new File("target/server"), ContentServer.DEFAULT_PORT);
			server.start();
			System.getProperties().put(STOP, (Runnable)server::stop);
			System.getProperties().put(REQUESTS, server.requests);
		}
		return (java.util.List<String>)System.getProperties().get(REQUESTS);
	}

	/** Stops the stand-in, as a server that is down; server() starts it again. */
	public static synchronized void stopServer() {
		Object stop = System.getProperties().remove(STOP);
		if (stop != null) {
			((Runnable)stop).run();
			System.getProperties().remove(REQUESTS);
		}
	}

	public static ActivityController<GHI1Activity> start() {
		lowerCaseFolders();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the phone has room for downloads
		org.robolectric.shadows.ShadowStatFs.registerStats(org.robolectric.RuntimeEnvironment.getApplication().getExternalCacheDir(), 100000, 100000, 100000);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<GHI1Activity> controller = Robolectric.buildActivity(GHI1Activity.class, intent).setup();
		return controller;
	}

	/**
	 * A phone's app folders are lower case, and Main loads images by lower-cased paths; the run's
	 * folder and the app folder here are not. Links from their lower-case names to them give the
	 * phone its folders under both; they are removed at the end of the run.
	 */
	private static void lowerCaseFolders() {
		File app = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir().getParentFile();
		for (File f : new File[] { app.getParentFile(), app }) {
			File lower = new File(f.getParentFile(), f.getName().toLowerCase());
			if (lower.getName().equals(f.getName()) || java.nio.file.Files.exists(lower.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) continue;
			try {
				java.nio.file.Files.createSymbolicLink(lower.toPath(), f.toPath());
				lower.deleteOnExit();
			}
			catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the reader and waits for its main layout. */
	public static GHI1Activity startReader() throws Exception {
		server();
		GHI1Activity activity = start().get();
		if (!until(() -> activity.m_assetHandler != null)) throw new AssertionError("the reader did not start");
		settle();
		return activity;
	}

	/** Lets the animations and posted work of the next few seconds run. */
	public static void settle() {
		settle(3000);
	}

	/** Lets the animations and posted work of the given milliseconds run. */
	public static void settle(long lMillis) {
		// task by task, each taking a millisecond, so work that posts itself again at once (a
		// gallery's fling) runs out in time instead of holding the clock
		org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long lEnd = android.os.SystemClock.uptimeMillis() + lMillis;
		long lNext;
		while ((lNext = looper.getNextScheduledTaskTime().toMillis()) != 0 && lNext <= lEnd) {
			looper.runOneTask();
			android.os.SystemClock.sleep(1);
		}
		long lLeft = lEnd - android.os.SystemClock.uptimeMillis();
		if (lLeft > 0) looper.idleFor(java.time.Duration.ofMillis(lLeft));
	}

	/** The web view that shows the gallery's selected page. */
	public static com.calmevel.common.Controls.MyWebView page(GHI1Activity activity) {
		return (com.calmevel.common.Controls.MyWebView)activity.m_gMainImage.getSelectedView();
	}

	/** Taps a link of the page's web view, as the web view's client gets it. */
	public static void tapLink(GHI1Activity activity, String sHref) {
		com.calmevel.common.Controls.MyWebView wv = page(activity);
		String sHtml = shadowOf(wv).getLastLoadDataWithBaseURL().data;
		if (sHtml.indexOf("href=\"" + sHref + "\"") < 0) throw new AssertionError("no link " + sHref + " in " + sHtml);
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, sHref);
		settle();
	}

	/** The shown button under the view with the given text. */
	public static android.widget.Button button(android.view.View v, String sText) {
		if (v instanceof android.widget.Button && ((android.widget.Button)v).getText().toString().equals(sText) && v.isShown()) {
			return (android.widget.Button)v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup)v).getChildCount(); i++) {
				android.widget.Button b = button(((android.view.ViewGroup)v).getChildAt(i), sText);
				if (b != null) return b;
			}
		}
		return null;
	}

	/** Presses a button of the dialog shown last. */
	public static void answer(int iButton) {
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(iButton).performClick();
		settle();
	}

	/** Agrees to the download that View or Update asked for, and waits for the issue to read VIEW ISSUE. */
	public static void agreeToDownload(GHI1Activity activity) {
		java.util.function.Supplier<String> message = () -> shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		org.junit.Assert.assertTrue(until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null && message.get().startsWith("This issue is a")));
		org.junit.Assert.assertEquals("This issue is a 1 MB download. Are you sure you would like to continue?", message.get());
		answer(android.content.DialogInterface.BUTTON_POSITIVE);
		org.junit.Assert.assertTrue(until(() -> "VIEW ISSUE".equals(((android.widget.TextView)activity.findViewById(com.pelbevio.nursecomunbound.R.id.btnViewIssue)).getText().toString())));
	}

	/** Fills SubscriberDB with the issue ids, as the app that opens the reader does. */
	public static void subscribe(String... ids) {
		android.database.sqlite.SQLiteDatabase db = new com.calmevel.common.dataClasses.DBHelper(org.robolectric.RuntimeEnvironment.getApplication()).getWritableDatabase();
		for (String sId : ids) {
			db.execSQL("insert into SubscriberDB (issueID) values (?)", new Object[] { sId });
		}
		db.close();
	}

	/** Takes the phone off every network. */
	public static void offline() {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager)org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo[] infos = cm.getAllNetworkInfo();
		for (int i = 0; infos != null && i < infos.length; i++) {
			shadowOf(infos[i]).setConnectionStatus(android.net.NetworkInfo.State.DISCONNECTED);
		}
	}

	/** Runs the main looper, letting background tasks deliver, until the condition holds. */
	public static boolean until(BooleanSupplier condition) {
		return until(condition, 20000);
	}

	public static boolean until(BooleanSupplier condition, long lMillis) {
		long lEnd = System.currentTimeMillis() + lMillis;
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
