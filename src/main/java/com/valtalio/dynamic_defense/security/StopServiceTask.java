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
        // If the connection is not made, the service is not stopped, but unbind runs either way.
        if (controller.awaitBound()) {
            Log.v(ActionDispatcher.TAG,  "SUCCESS connecting to stop service.");
            controller.service.stop();
        }
        else {
            Log.v(ActionDispatcher.TAG, "FAILED connecting to stop service.");
        }
        //unbind after stop attempt
        MonitorConnection.unbind(context, controller);
    }
}
