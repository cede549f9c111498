/*
 * Receives pushed messages through the GCM base service and turns each non-empty "alert" extra
 * into a status-bar notification that brings the main activity forward when tapped. Registration
 * results go to GCMUtilities so the app's server learns the device's registration id.
 * Unregistration is forwarded there only when the registrar records the device as registered on
 * that server.
 */
package com.calmevel.common.GCM;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.calmevel.common.GHI1Activity;
import com.calmevel.common.R;

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService(String SenderId) {
        super(SenderId);
    }
    
    /**
     * The system creates services through a public no-argument constructor, so this one must
     * exist; it passes a fixed sender string to the base class.
     */
    public GCMIntentService() {
    	super("Whatever");
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        // Message is deleted by the GCM server.
    }

    @Override
    public void onError(Context context, String errorId) {
    	
    }
    
    @Override
    protected void onRegistered(Context context, String registrationId) {
        // Register user with your server
        GCMUtilities.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        // The server is told only when the registrar's record says it knows this device; otherwise
        // the call is skipped.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            // Unregister user from your server
            GCMUtilities.unregister(context, registrationId);
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        int icon = R.drawable.icon;
        long when = System.currentTimeMillis();
        String sData = intent.getStringExtra("alert");
        // A missing or empty alert shows nothing, so such messages are dropped without any notice.
        if ( sData != null && sData.length() > 0 ) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification notification = new Notification(icon, sData, when);
            String title = getString(R.string.app_name);
            Intent notificationIntent = new Intent(context, GHI1Activity.class);
            // set intent so it does not start a new activity
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 and flags 0 are used for every alert, and the target intent carries
            // no extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            notification.setLatestEventInfo(context, title, sData, pendingIntent);
            // Auto-cancel removes the notification from the bar once the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Notification id 0 is reused, so each new alert replaces the previous one instead of
            // stacking.
            notificationManager.notify(0, notification);	
        }
    }

}
