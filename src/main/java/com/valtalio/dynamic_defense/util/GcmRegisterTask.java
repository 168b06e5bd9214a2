/*
 * Runs GCM registration off the main thread for a GcmRegistrar and writes the client and the id
 * back into that registrar's fields. It retries once a minute until the server accepts the id, and
 * only then stores the id in preferences.
 */
package com.valtalio.dynamic_defense.util;

import android.os.AsyncTask;
import android.util.Log;

import com.valtalio.dynamic_defense.license.GcmIdSender;

import java.io.IOException;

class GcmRegisterTask extends AsyncTask {

    final GcmRegistrar owner;

    GcmRegisterTask(GcmRegistrar gcmRegistrar) {
        owner = gcmRegistrar;
    }

    /**
     * Loops until GcmIdSender accepts the id, so it returns normally only with true. An
     * IOException or a rejection leads to a 60 second wait and a retry; an interrupt during the
     * wait just starts the next attempt early.
     */
    protected Boolean registerInBackground(Void... nothing) {

        // Finish registration
        boolean success = false;
        while (!success) {
            try {
                if (owner.gcmClient == null) {
                    owner.gcmClient = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(owner.context);
                }
                owner.registrationId = owner.gcmClient.register("YOUR_GCM_SENDER_ID");

                // Try to register GCM ID with server
                GcmIdSender sender = new GcmIdSender(owner.context);

                success = sender.registerGcmId(owner.registrationId);
                if (success) {
                    owner.storeRegistrationId(owner.context, owner.registrationId);
                    Log.v(owner.logTag, "Loaded GCM key successfully");
                } else {
                    Log.e(owner.logTag, "GCM Reg Failed");
                }
            } catch (IOException ex) {
                Log.e(owner.logTag, "gcmRegisterInBackground: " + ex);
            }

            // Wait for a bit before trying again if necessary.
            if (!success) {
                try {
                    Thread.sleep(60 * 1000);
                } catch (InterruptedException ex) {
                    Log.e(owner.logTag, "gcmRegistration: " + ex);
                }
            }
        }
        return success;
    }

    protected void onRegistrationDone(Boolean success) {}

    @Override
    protected Object doInBackground(Object[] objects) {
        // The cast holds because GcmRegistrar passes a Void array.
        return registerInBackground((Void[]) objects);
    }

    @Override
    protected void onPostExecute(Object success) {
        onRegistrationDone((Boolean) success);
    }
}
