package com.sec.enterprise.knox;

import com.a.a.a.a.b;

public abstract class EnterpriseVpnStatusCallback extends b {

	/**
	 * Subclass constructors must call this one, which throws, so no subclass can be instantiated
	 * in this form.
	 */
	public EnterpriseVpnStatusCallback() {
		throw new RuntimeException("Stub!");
	}

	/**
	 * This is the only abstract method, and every concrete subclass must implement it.
	 */
	public abstract void updateStatus(String name, int status, String errorMsg);

}
