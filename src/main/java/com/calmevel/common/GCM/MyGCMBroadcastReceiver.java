/*
 * Routes GCM broadcasts to GCMIntentService by returning its fully qualified class name, so moving
 * or renaming that class stops delivery.
 */
package com.calmevel.common.GCM;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class MyGCMBroadcastReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return "com.calmevel.common.GCM.GCMIntentService";
    }
}
