/*
 * Every constructor and method here throws RuntimeException, unlike the Knox SDK class on a
 * device, which applies or reads the restriction and returns a result.
 */
package com.sec.enterprise.knox;

import java.util.List;

public class AdvancedRestrictionPolicy {
	AdvancedRestrictionPolicy() {
		throw new RuntimeException("Stub!");
	}

	public boolean addNewAdminActivationAppWhiteList(List apkHashList) {
		throw new RuntimeException("Stub!");
	}

	public boolean allowFirmwareAutoUpdate(boolean enable) {
		throw new RuntimeException("Stub!");
	}

	public boolean clearNewAdminActivationAppWhiteList() {
		throw new RuntimeException("Stub!");
	}

	public boolean enableODETrustedBootVerification(boolean enable) {
		throw new RuntimeException("Stub!");
	}

	public List getNewAdminActivationAppWhiteList() {
		throw new RuntimeException("Stub!");
	}

	public boolean isCCModeEnabled(boolean throwExp) {
		throw new RuntimeException("Stub!");
	}

	public boolean isFirmwareAutoUpdateAllowed(boolean throwExp) {
		throw new RuntimeException("Stub!");
	}

	public boolean isNewAdminActivationEnabled(boolean throwExp) {
		throw new RuntimeException("Stub!");
	}

	public boolean isNewAdminInstallationEnabled(boolean throwExp) {
		throw new RuntimeException("Stub!");
	}

	public boolean isODETrustedBootVerificationEnabled() {
		throw new RuntimeException("Stub!");
	}

	public boolean preventNewAdminActivation(boolean preventActivation) {
		throw new RuntimeException("Stub!");
	}

	public boolean preventNewAdminInstallation(boolean preventInstallation) {
		throw new RuntimeException("Stub!");
	}

	public boolean setCCMode(boolean enable) {
		throw new RuntimeException("Stub!");
	}
}
