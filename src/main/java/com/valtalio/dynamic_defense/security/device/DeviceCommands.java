/*
 * Builds a new list of the eleven device command names on each call, in a fixed order, so callers
 * can change it without affecting later calls.
 */
package com.valtalio.dynamic_defense.security.device;

import java.util.ArrayList;
import java.util.List;

public class DeviceCommands {

    public static List getCommands() {

        List list = new ArrayList();

        list.add("send_audit");
        list.add("disable_device_data");
        list.add("enable_device_data");
        list.add("lock_device");
        list.add("policy");
        list.add("reboot");
        list.add("uninstall");
        list.add("wipe_device");
        list.add("trust_device");

        list.add("toggle_wifi");

        list.add("clear_faults");

        return list;
    }

}
