/*
 * Receives heartbeat broadcasts and the direct null-intent call from startHeartbeat, and hands
 * each one to a ReceiveTask on a new thread, so the network work runs outside onReceive.
 */
package com.valtalio.dynamic_defense.license;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class HeartbeatReceiver extends WakefulBroadcastReceiver {
    final HeartbeatManager heartbeat;

    public HeartbeatReceiver(HeartbeatManager parent) {
        heartbeat = parent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Thread t = new Thread(new ReceiveTask(this, intent));
        t.start();
    }
}
