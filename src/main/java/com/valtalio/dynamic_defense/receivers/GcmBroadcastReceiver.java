/*
 * Forwards each incoming push intent to GcmIntentService in this package and starts that service
 * through startWakefulService. It then reports RESULT_OK to the broadcast sender.
 */
package com.valtalio.dynamic_defense.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.valtalio.dynamic_defense.mvc.controllers.GcmIntentService;

/**
 * Receives GCM pushes and hands them to GcmIntentService, holding a wake lock until the service
 * calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        // setComponent changes and returns the same intent, so the service receives the pushed
        // extras unchanged.
        startWakefulService(context, intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);
    }
}
