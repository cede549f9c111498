/*
 * Handles Urban Airship push broadcasts. A received push and an opened notification both log the
 * alert text, and only an opened notification launches GHI1Activity; other actions are ignored.
 */
package com.calmevel.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.push.PushManager;

/**
 * Receives what Urban Airship sends: a received push is logged, and an opened notification opens
 * the reader.
 */
public class IntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Main main = (Main)context.getApplicationContext();
		String sAlert = intent.getStringExtra(PushManager.EXTRA_ALERT);
		if (PushManager.ACTION_PUSH_RECEIVED.equals(intent.getAction())) {
			main.debug("IntentReceiver:onReceive() - push received: " + sAlert);
		}
		else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			main.debug("IntentReceiver:onReceive() - notification opened: " + sAlert);
			Intent launch = new Intent(context, GHI1Activity.class);
			// A receiver's context is not an activity, so starting one from it requires a new
			// task.
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launch);
		}
	}
}
