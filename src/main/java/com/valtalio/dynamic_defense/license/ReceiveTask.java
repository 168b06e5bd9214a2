package com.valtalio.dynamic_defense.license;

import android.content.Intent;

class ReceiveTask implements Runnable {
    final HeartbeatReceiver receiver;
    final Intent intent;

    ReceiveTask(HeartbeatReceiver parent, Intent intent) {
        this.receiver = parent;
        this.intent = intent;
    }

    public void run() {
        // GCM has reported in, cancel any outstanding alarms
        if (intent != null && intent.getAction().equals("GCM_EVENT")) {
            receiver.heartbeat.cancelAlarm();
        }
        // This runs for every event, including the null intent from startHeartbeat, so each one
        // sends and reschedules.
        receiver.heartbeat.rescheduleHeartbeat();
    }
}
