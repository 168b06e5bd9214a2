/*
 * Broadcast receiver tied to one monitor activity. A status update refreshes the last-attestation
 * display and rebuilds the attestation list. A fault update reloads the faults, and any other
 * action is ignored.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valtalio.dynamic_defense.util.AppGlobals;

class MonitorUpdateReceiver extends BroadcastReceiver {
    final MonitorActivity activity;

    MonitorUpdateReceiver(MonitorActivity activity){
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(AppGlobals.statusUpdateAction)){
            this.activity.updateLastAttestation();
            // run() is called directly rather than posted, so the list is rebuilt inside
            // onReceive.
            new MonitorRefreshTask(this.activity).run();
        } else if(intent.getAction().equals(AppGlobals.faultUpdateAction)){
            this.activity.reloadFaults();
        }
    }
}
