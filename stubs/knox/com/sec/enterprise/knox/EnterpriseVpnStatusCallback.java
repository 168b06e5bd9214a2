// Stand-in for the Samsung Knox framework: this SDK stub class now has a working constructor.
package com.sec.enterprise.knox;

import com.a.a.a.a.b;

public abstract class EnterpriseVpnStatusCallback extends b {

	public EnterpriseVpnStatusCallback() {
	}

	/**
	 * This is the only abstract method, and every concrete subclass must implement it.
	 */
	public abstract void updateStatus(String name, int status, String errorMsg);

}
