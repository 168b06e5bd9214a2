/*
 * Builds a fresh list of the five container command names on every call, in a fixed order, so
 * callers may change it without affecting later calls.
 */
package com.valtalio.dynamic_defense.security.container;

import java.util.ArrayList;
import java.util.List;

public class ContainerCommands {

    public static List getCommands() {


        List list = new ArrayList();

        list.add("wipe_container");
        list.add("disable_container_data");
        list.add("enable_container_data");
        list.add("lock_container");
        list.add("unlock_container");

        return list;
    }

}
