// Stand-in for the Samsung Knox framework: a container's manager for its VPN policy.
package com.sec.enterprise.knox;

public class EnterpriseContainerManager {
    private final ContainerVpnPolicy containerVpnPolicy = new ContainerVpnPolicy();

    public ContainerVpnPolicy getContainerVpnPolicy() {
        return containerVpnPolicy;
    }
}
