// Stand-in for the Samsung Knox framework: the (obfuscated) base class of EnterpriseVpnStatusCallback.
package com.a.a.a.a;

public abstract class b {
    public b() {
    }
}
