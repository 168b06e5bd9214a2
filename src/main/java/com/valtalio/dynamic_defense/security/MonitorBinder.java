/*
 * Binder that carries a MonitorService reference so a bound caller can reach the service.
 */
package com.valtalio.dynamic_defense.security;

import android.os.Binder;

public class MonitorBinder extends Binder{

    final MonitorService service;

    public MonitorBinder(MonitorService service) {
        this.service = service;
    }

    public MonitorService getService() {
        return service;
    }
}
