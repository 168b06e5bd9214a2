package com.valtalio.dynamic_defense.mvc.controllers;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.valtalio.dynamic_defense.receivers.GcmBroadcastReceiver;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This service exists to handle GCM notifications.
 */
public class GcmIntentService extends IntentService {

    private final String logTag = GcmIntentService.class.getSimpleName();

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so blocking work is
     * acceptable here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Empty extras skip all handling, but control still reaches completeWakefulIntent, which
        // must run on every path or the wake lock stays held.
        if (!extras.isEmpty()) {
            /*
             * Filter messages based on message type; any other message
             * types are ignored.
             */
            if ("send_error".equals(messageType)) {
                Log.v(logTag, "Received a GCM error message.");
            } else if ("deleted_messages".equals(messageType)) {
                Log.v(logTag, "Received a GCM delete message.");
            } else if ("gcm".equals(messageType)) { //This is the regular message type.
                Log.v(logTag, "Received GCM Message: " + extras.toString());
                // The broadcast carries no extras, so receivers get only the signal and never the
                // message payload.
                sendBroadcast(new Intent("GCM_EVENT"));
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
