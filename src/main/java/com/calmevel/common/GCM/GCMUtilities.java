/*
 * Reports this device's push registration id to the app's server in a form-encoded HTTP POST, and
 * records through GCMRegistrar whether the server holds it. register() also stores the id on the
 * application object, and unregister() posts to a second URL; both URLs come from string
 * resources. post() turns network errors and non-200 replies alike into false.
 */
package com.calmevel.common.GCM;

import android.content.Context;

import com.calmevel.common.Main;
import com.calmevel.common.R;
import com.google.android.gcm.GCMRegistrar;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the app's push server about this device's GCM registration id.
 */
public final class GCMUtilities {

	private GCMUtilities() {
	}

	/** Sends the id to gcm_register_url and, when the server took it, marks the device registered there. */
	public static void register(Context context, String registrationId) {
		Main main = (Main)context.getApplicationContext();
		// Stored before posting and kept even when the post fails.
		main.registrationId = registrationId;
		boolean bOK = post(context, context.getString(R.string.gcm_register_url), registrationId);
		main.debug("GCMUtilities:register() - " + registrationId + " sent=" + bOK);
		if (bOK)
			GCMRegistrar.setRegisteredOnServer(context, true);
	}

	/** Sends the id to gcm_unregister_url and marks the device no longer registered there. */
	public static void unregister(Context context, String registrationId) {
		boolean bOK = post(context, context.getString(R.string.gcm_unregister_url), registrationId);
		((Main)context.getApplicationContext()).debug("GCMUtilities:unregister() - " + registrationId + " sent=" + bOK);
		// Runs whether or not the post succeeded, so the local flag ends cleared either way.
		GCMRegistrar.setRegisteredOnServer(context, false);
	}

	private static boolean post(Context context, String sURL, String registrationId) {
		HttpURLConnection conn = null;
		try {
			// The id is URL-encoded so it stays one form field; for example "a+b" is sent as
			// regId=a%2Bb.
			byte[] body = ("regId=" + URLEncoder.encode(registrationId, "UTF-8")).getBytes("UTF-8");
			conn = (HttpURLConnection)new URL(sURL).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			// Only status 200 counts; any other code, other 2xx codes included, gives false.
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		}
		catch (Exception e) {
			((Main)context.getApplicationContext()).debug("GCMUtilities:post() - Exception: " + e.getMessage());
			return false;
		}
		finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
