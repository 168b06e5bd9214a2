package com.valtalio.dynamic_defense.mvc.controllers;

import android.content.Context;
import android.util.Log;

/**
 * Reports a fault to MonitorService once the asynchronous bind has connected, the way
 * StopServiceTask stops it; run it on its own thread.
 */
public final class ReportFaultTask implements Runnable {
    private static final String logTag = ReportFaultTask.class.getSimpleName();
    final MonitorConnection controller;
    final Context context;
    final String fault;

    public ReportFaultTask(MonitorConnection controller, Context context, String fault) {
        this.controller = controller;
        this.context = context;
        this.fault = fault;
    }

    @Override
    public void run() {
        // Two checks one second apart. If the connection is still not bound after about two
        // seconds, the fault is not reported, but unbind runs either way.
        int attempt=0, MAX_ATTEMPTS = 2;
        while (attempt < MAX_ATTEMPTS) {
            if (controller.bound) {
                Log.e(logTag, "Fault: " + fault);
                controller.service.report(fault, null);
                break;
            }
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                Log.e(logTag, "report timer error: " + e);
            }
            attempt++;
        }
        MonitorConnection.unbind(context, controller);
    }
}
