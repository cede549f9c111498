/*
 * Stand-in for the Urban Airship SDK's PushManager, which can't be had here. There is no Airship
 * server: deliverPush() and openNotification() play what the service would send, as broadcasts to
 * the receiver class the app set, once push is enabled.
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Intent;

import com.urbanairship.UAirship;

public class PushManager {
	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
	private static final PushManager s_shared = new PushManager();
	private boolean m_bEnabled = false;
	private Class<? extends BroadcastReceiver> m_receiver = null;

	public static PushManager shared() {
		return s_shared;
	}

	public static void enablePush() {
		s_shared.m_bEnabled = true;
	}

	public boolean isPushEnabled() {
		return m_bEnabled;
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		m_receiver = receiver;
	}

	/** Sends a received push with the given alert; false when nothing can take it. */
	public boolean deliverPush(String sAlert) {
		return send(ACTION_PUSH_RECEIVED, sAlert);
	}

	/** Sends the opening of the notification of a push with the given alert. */
	public boolean openNotification(String sAlert) {
		return send(ACTION_NOTIFICATION_OPENED, sAlert);
	}

	private boolean send(String sAction, String sAlert) {
		UAirship airship = UAirship.shared();
		if (!m_bEnabled || m_receiver == null || airship == null) {
			return false;
		}
		Intent intent = new Intent(sAction).setClass(airship.getApplicationContext(), m_receiver);
		intent.putExtra(EXTRA_ALERT, sAlert);
		airship.getApplicationContext().sendBroadcast(intent);
		return true;
	}
}
