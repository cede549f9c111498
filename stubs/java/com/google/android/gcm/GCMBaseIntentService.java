/*
 * Stand-in for the GCM client library's GCMBaseIntentService: turns the REGISTRATION and RECEIVE
 * intents that GCMBroadcastReceiver passes on into the service's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + senderIds[0]);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
			String sId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String sGone = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
			String sError = intent.getStringExtra("error");
			if (sId != null) {
				GCMRegistrar.setRegistrationId(context, sId);
				onRegistered(context, sId);
			}
			else if (sGone != null) {
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, sGone);
			}
			else if (sError != null) {
				// Every error goes straight to onError here and onRecoverableError is never
				// called, whereas the GCM library asks onRecoverableError about
				// SERVICE_NOT_AVAILABLE and retries with backoff.
				onError(context, sError);
			}
		}
		else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				onDeletedMessages(context, intent.getIntExtra("total_deleted", 0));
			}
			else {
				onMessage(context, intent);
			}
		}
	}

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	protected void onDeletedMessages(Context context, int total) {
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);
}
