/*
 * Stand-in for the Urban Airship SDK's UAirship, which can't be had here: takeOff() keeps the
 * application, so the stand-in PushManager can deliver pushes to it.
 */
package com.urbanairship;

import android.app.Application;

public class UAirship {
	private static UAirship s_shared = null;
	private final Application m_application;

	private UAirship(Application application) {
		m_application = application;
	}

	public static synchronized void takeOff(Application application, AirshipConfigOptions options) {
		s_shared = new UAirship(application);
	}

	/** The airship that took off, or null before takeOff(). */
	public static synchronized UAirship shared() {
		return s_shared;
	}

	public Application getApplicationContext() {
		return m_application;
	}
}
