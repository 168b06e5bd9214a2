package com.valtalio.dynamic_defense.security;

import android.content.Context;
import android.util.Log;

import com.valtalio.dynamic_defense.mvc.controllers.MonitorConnection;

final class StopServiceTask implements Runnable {
    final MonitorConnection controller;
    final Context context;

    StopServiceTask(MonitorConnection controller, Context context) {
        this.controller = controller;
        this.context = context;
    }

    @Override
    public void run() {
        // Two checks one second apart. If the connection is still not bound after about two
        // seconds, the service is not stopped, but unbind runs either way.
        int attempt=0, MAX_ATTEMPTS = 2;
        while (attempt < MAX_ATTEMPTS) {
            if (controller.bound) {
                Log.v(ActionDispatcher.TAG,  "SUCCESS connecting to stop service.");
                controller.service.stop();
                break;
            }
            else {
                Log.v(ActionDispatcher.TAG, "FAILED connecting to stop service.");
            }
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                Log.e(ActionDispatcher.TAG, "stopService timer error: " + e);
            }
            attempt++;
        }
        //unbind after stop attempt
        MonitorConnection.unbind(context, controller);
    }
}
