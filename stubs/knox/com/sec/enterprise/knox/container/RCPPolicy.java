// Stand-in for the Samsung Knox framework: moving apps between the device and a container.
package com.sec.enterprise.knox.container;

public class RCPPolicy {
    /**
     * allow is ignored and nothing changes here; Knox records whether apps may be moved into the
     * container.
     */
    public boolean allowMoveAppsToContainer(boolean allow) {
        return true;
    }
}
