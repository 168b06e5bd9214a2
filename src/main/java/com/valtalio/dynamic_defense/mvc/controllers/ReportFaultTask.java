/*
 * Sends one fault message to the bound monitor service from a worker thread, then releases the
 * binding. run first calls controller.awaitBound. Only when that returns true is the fault logged
 * and passed to controller.service.report with a null second argument. MonitorConnection.unbind
 * follows in both cases, so the binding is released whether or not the report went out.
 */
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
        // If the connection is not made, the fault is not reported, but unbind runs either way.
        if (controller.awaitBound()) {
            Log.e(logTag, "Fault: " + fault);
            controller.service.report(fault, null);
        }
        MonitorConnection.unbind(context, controller);
    }
}
