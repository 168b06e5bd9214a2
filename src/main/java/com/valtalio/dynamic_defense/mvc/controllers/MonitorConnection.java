package com.valtalio.dynamic_defense.mvc.controllers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.valtalio.dynamic_defense.security.MonitorBinder;
import com.valtalio.dynamic_defense.security.MonitorService;

/**
 * Connects to the {@link MonitorService} and allows the view to get data from the service.
 */
public class MonitorConnection implements ServiceConnection {

    private static final String logTag = MonitorConnection.class.getSimpleName();
    public MonitorService service;
    public boolean bound;

    /**
     * Private so that instances only come from bind().
     */
    private MonitorConnection() {
    }

    /**
     * bindService is asynchronous: the returned connection has service null and bound false until
     * onServiceConnected runs on the main thread.
     */
    public static MonitorConnection bind(Context c) {
        Intent intent = new Intent(c, MonitorService.class);
        MonitorConnection connection = new MonitorConnection();
        c.bindService(intent, connection, Context.BIND_IMPORTANT);
        return connection;
    }

    /**
     * Waits on the calling thread for the asynchronous bind: two checks one second apart. False if
     * the connection is still not bound after about two seconds.
     */
    public boolean awaitBound() {
        for (int attempt = 0; attempt < 2; attempt++) {
            if (bound) {
                return true;
            }
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                Log.e(logTag, "bind timer error: " + e);
            }
        }
        return false;
    }

    public static void unbind(Context c, MonitorConnection connection) {
        // A normal unbind does not call onServiceDisconnected, so bound stays true afterwards.
        c.unbindService(connection);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        Log.i(logTag, "Service Connected");
        // Assumes MonitorService returns a MonitorBinder; any other binder throws
        // ClassCastException here.
        service = ((MonitorBinder) binder).getService();
        bound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        Log.i(logTag, "Service Disconnected");
        // The service reference is kept after a disconnect, so check bound before using it.
        bound = false;
    }
}
