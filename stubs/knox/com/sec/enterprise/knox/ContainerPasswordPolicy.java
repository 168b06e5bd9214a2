/*
 * Every method throws RuntimeException in this stub, including the void setters, whereas the Knox
 * SDK class on a device stores each password rule for the container and its getters return the
 * rule in force. The two quality constants are the only members that can be used without an
 * exception, and the stub checks no argument.
 */
package com.sec.enterprise.knox;

import android.content.ComponentName;

import java.util.List;

public class ContainerPasswordPolicy {
	public static final int PASSWORD_QUALITY_COMPLEX = 393216;
	public static final int PASSWORD_QUALITY_ALPHANUMERIC = 327680;

	ContainerPasswordPolicy() {
		throw new RuntimeException("Stub!");
	}

	public boolean enforcePwdChange() {
		throw new RuntimeException("Stub!");
	}

	public List getForbiddenStrings(boolean bGetDefault) {
		throw new RuntimeException("Stub!");
	}

	public int getMaximumCharacterOccurences() {
		throw new RuntimeException("Stub!");
	}

	public int getMaximumCharacterSequenceLength() {
		throw new RuntimeException("Stub!");
	}

	public int getMaximumFailedPasswordsForDeviceDisable(ComponentName admin) {
		throw new RuntimeException("Stub!");
	}

	public int getMaximumNumericSequenceLength() {
		throw new RuntimeException("Stub!");
	}

	public int getMaximumTimeToLock(ComponentName admin) {
		throw new RuntimeException("Stub!");
	}

	public int getMinPasswordComplexChars(ComponentName admin) {
		throw new RuntimeException("Stub!");
	}

	public int getMinimumCharacterChangeLength() {
		throw new RuntimeException("Stub!");
	}

	public int getPasswordExpires(ComponentName admin) {
		throw new RuntimeException("Stub!");
	}

	public int getPasswordHistory(ComponentName admin) {
		throw new RuntimeException("Stub!");
	}

	public int getPasswordMinimumLength(ComponentName admin) {
		throw new RuntimeException("Stub!");
	}

	public int getPasswordQuality(ComponentName admin) {
		throw new RuntimeException("Stub!");
	}

	public boolean isActivePasswordSufficient() {
		throw new RuntimeException("Stub!");
	}

	public boolean isPasswordVisibilityEnabled() {
		throw new RuntimeException("Stub!");
	}

	public boolean resetPassword() {
		throw new RuntimeException("Stub!");
	}

	public boolean setForbiddenStrings(List forbiddenStrList) {
		throw new RuntimeException("Stub!");
	}

	public boolean setMaximumCharacterOccurrences(int maxCharacterOccurrences) {
		throw new RuntimeException("Stub!");
	}

	public boolean setMaximumCharacterSequenceLength(int maxCharacterSequenceLength) {
		throw new RuntimeException("Stub!");
	}

	public boolean setMaximumFailedPasswordsForDeviceDisable(ComponentName admin, int num) {
		throw new RuntimeException("Stub!");
	}

	public boolean setMaximumNumericSequenceLength(int maxNumericSequenceLength) {
		throw new RuntimeException("Stub!");
	}

	public boolean setMaximumTimeToLock(ComponentName admin, int timeMs) {
		throw new RuntimeException("Stub!");
	}

	public void setMinPasswordComplexChars(ComponentName admin, int num) {
		throw new RuntimeException("Stub!");
	}

	public boolean setMinimumCharacterChangeLength(int minimumCharacterChangeLength) {
		throw new RuntimeException("Stub!");
	}

	public void setPasswordExpires(ComponentName admin, int expiryDays) {
		throw new RuntimeException("Stub!");
	}

	public void setPasswordHistory(ComponentName admin, int passwordHistoryLength) {
		throw new RuntimeException("Stub!");
	}

	public void setPasswordMinimumLength(ComponentName admin, int length) {
		throw new RuntimeException("Stub!");
	}

	public void setPasswordQuality(ComponentName admin, int quality) {
		throw new RuntimeException("Stub!");
	}

	public boolean setPasswordVisibilityEnabled(boolean enable) {
		throw new RuntimeException("Stub!");
	}
}
