/*
 * Checks push through GCM and through Urban Airship, Flurry analytics, location fixes and crash
 * reports, all as wired up by the app's own start. For GCM, the test replays each service intent
 * the app starts through the GCM service, then lets the looper settle. The Airship test runs
 * AirshipMain, which answers "no" for enablePush so the app turns to Urban Airship. Flurry's
 * session counters and event list carry over between tests, so tests clear them or record them
 * before checking.
 */
package com.calmevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;

import com.calmevel.common.GCM.GCMIntentService;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.pelbevio.nursecomunbound.R;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/** J14, J15, J16 and J17: push, analytics, location and crash reports, from the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/** The app as shipped, but with GCM push switched off, so Urban Airship is used. */
	public static class AirshipMain extends Main {
		/**
		 * Each call builds fresh Resources on the same assets, metrics and configuration. Only
		 * getString of enablePush is changed; every other string comes from the base.
		 */
		@Override
		public Resources getResources() {
			Resources base = super.getResources();
			return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
				@Override
				public String getString(int id) {
					return id == R.string.enablePush ? "no" : super.getString(id);
				}
			};
		}
	}

	/** Hands the intent the app started for the GCM service to that service, as the host would. */
	private static void runGcmService() throws Exception {
		// Fails unless the next service the app started is the GCM intent service.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
		// Creates the service with that intent and runs one start command; settle then lets its
		// posted work finish.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		ReaderRun.settle();
	}

	@Test
	public void gcmRegistrationMessagesAndUnregistration() throws Exception {
		ReaderRun.startReader();
		Main main = (Main)RuntimeEnvironment.getApplication();
		// The count before registering tells the index at which the register request will be
		// recorded.
		int iRequests = ReaderRun.server().size();
		runGcmService();
		assertTrue(ReaderRun.until(() -> GCMRegistrar.isRegisteredOnServer(main)));
		String sId = GCMRegistrar.getRegistrationId(main);
		assertTrue(sId.startsWith("gcm-" + main.getString(R.string.gcm_project_id)));
		assertEquals(sId, main.registrationId);
		// The registration id is posted to the server as the request right after the ones already
		// counted.
		assertEquals("POST /gcm/register regId=" + sId, ReaderRun.server().get(iRequests));

		// a message with an alert posts the notification that opens the reader; an empty one nothing
		NotificationManager nm = (NotificationManager)main.getSystemService(Context.NOTIFICATION_SERVICE);
		// An empty alert must post no notification.
		Intent message = new Intent(GCMRegistrar.ACTION_RECEIVE).setPackage(main.getPackageName()).putExtra("alert", "");
		main.sendBroadcast(message);
		ReaderRun.settle();
		runGcmService();
		// No condition is awaited; the second of looper time lets a late notification show up.
		ReaderRun.until(() -> false, 1000);
		assertEquals(0, shadowOf(nm).size());
		// The same intent is reused with its alert replaced by a non-empty one.
		main.sendBroadcast(message.putExtra("alert", "New issue out"));
		ReaderRun.settle();
		runGcmService();
		assertTrue(ReaderRun.until(() -> shadowOf(nm).size() == 1));
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals(main.getString(R.string.app_name), shadowOf(n).getContentTitle().toString());
		assertEquals("New issue out", shadowOf(n).getContentText().toString());
		// Tapping the notification opens the reader's main activity.
		assertEquals(GHI1Activity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		GCMRegistrar.unregister(main);
		ReaderRun.settle();
		runGcmService();
		assertTrue(ReaderRun.until(() -> !GCMRegistrar.isRegisteredOnServer(main)));
		assertEquals("POST /gcm/unregister regId=" + sId, ReaderRun.server().get(ReaderRun.server().size() - 1));
		assertFalse(GCMRegistrar.isRegisteredOnServer(main));
		// not registered on the server any more: nothing is sent
		int iCount = ReaderRun.server().size();
		// A second unregister clears the local id but sends no request, since the server no longer
		// has it.
		GCMRegistrar.unregister(main);
		ReaderRun.settle();
		runGcmService();
		assertTrue(ReaderRun.until(() -> GCMRegistrar.getRegistrationId(main).isEmpty()));
		ReaderRun.until(() -> false, 1000);
		assertEquals(iCount, ReaderRun.server().size());
	}

	@Test
	@Config(application = AirshipMain.class)
	public void urbanAirshipPush() throws Exception {
		Main main = (Main)RuntimeEnvironment.getApplication();
		assertTrue(PushManager.shared().isPushEnabled());
		// Delivering a push starts nothing; only opening its notification starts the reader.
		assertTrue(PushManager.shared().deliverPush("New issue out"));
		ReaderRun.settle();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(PushManager.shared().openNotification("New issue out"));
		ReaderRun.settle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GHI1Activity.class.getName(), intent.getComponent().getClassName());
		// The reader is started from the application, not an activity, which Android allows only
		// with FLAG_ACTIVITY_NEW_TASK.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void analyticsAndLocation() throws Exception {
		// The counters carry over from other tests, so this test records them before it starts.
		FlurryAgent.events.clear();
		int iStarted = FlurryAgent.sessionsStarted;
		ActivityController<GHI1Activity> controller = ReaderRun.start();
		Main main = (Main)controller.get().getApplication();
		// Starting the activity starts one Flurry session with the app's Flurry key and logs
		// Launch_App tagged with the app name.
		assertEquals(iStarted + 1, FlurryAgent.sessionsStarted);
		assertEquals(main.getString(R.string.flurry_id), FlurryAgent.sessionKey);
		assertEquals("Launch_App", FlurryAgent.events.get(0).get("event"));
		assertEquals(main.getString(R.string.app_name), FlurryAgent.events.get(0).get("Shell"));

		// enableGPS: the reader listens to the location providers
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.1);
		fix.setLongitude(4.3);
		fix.setTime(System.currentTimeMillis());
		// A simulated GPS fix reaches the reader's geo manager, which keeps it as the last
		// location.
		shadowOf((LocationManager)main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ReaderRun.settle();
		assertEquals(52.1, controller.get().m_geoManager.m_lastLocation.getLatitude(), 0.0001);

		int iEnded = FlurryAgent.sessionsEnded;
		// Stopping the activity ends the Flurry session.
		controller.pause().stop();
		assertEquals(iEnded + 1, FlurryAgent.sessionsEnded);
	}

	@Test
	public void locationStoppedBeforeAFixTimesNothingOut() throws Exception {
		ReaderRun.server();
		ActivityController<GHI1Activity> controller = ReaderRun.start();
		// The callback is added only once the reader has finished starting.
		assertTrue(ReaderRun.until(() -> controller.get().m_assetHandler != null));
		final boolean[] timedOut = { false };
		controller.get().m_geoManager.addCallback(new com.calmevel.common.Geo.GeoManager.GeoManagerI() {
			public void onTimeout() {
				timedOut[0] = true;
			}

			public void onLocationChanged(Location location) {
			}
		});
		controller.pause().stop().destroy();
		// The looper runs for 31 seconds after destroy, and no timeout may fire.
		ReaderRun.settle(31000);
		assertFalse(timedOut[0]);
	}

	@Test
	public void addToFlurryForms() throws Exception {
		Main main = (Main)RuntimeEnvironment.getApplication();
		FlurryAgent.events.clear();
		// With a key and value, Shell is added as the app name. With an array, the given Shell
		// replaces it.
		main.addToFlurry("A", "IssueID", "x");
		main.addToFlurry("B", new String[] { "Shell", "other", "PageID", "p1" });
		assertEquals("x", FlurryAgent.events.get(0).get("IssueID"));
		assertEquals(main.getString(R.string.app_name), FlurryAgent.events.get(0).get("Shell"));
		assertEquals("other", FlurryAgent.events.get(1).get("Shell"));
		assertEquals("p1", FlurryAgent.events.get(1).get("PageID"));
		// no Flurry id: nothing is sent
		main.m_sFlurryID = "";
		main.addToFlurry("C");
		assertEquals(2, FlurryAgent.events.size());
	}

	@Test
	public void crashReport() throws Exception {
		Main main = (Main)RuntimeEnvironment.getApplication();
		// Main installs its handler as the default at start.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof Main.DefaultExceptionHandler);
		// the handler it replaced gets the crash after the report
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		Main.DefaultExceptionHandler handler = main.new DefaultExceptionHandler();
		// The handler is created only after the recording handler is the default, so that is the
		// one it hands the crash on to.
		Thread.setDefaultUncaughtExceptionHandler(handler);
		Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); });
		crashing.start();
		// Join waits until the crash has been handled on the crashing thread.
		crashing.join();
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("Reader Exception", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail's text holds the exception and its message.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("java.lang.IllegalStateException: boom"));
		// After the report, the crash goes on to the replaced handler exactly once.
		assertEquals(1, handedOn.size());
	}
}
