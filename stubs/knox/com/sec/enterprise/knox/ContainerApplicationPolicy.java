/*
 * Declares the container application-policy calls with their signatures only. In this stub the
 * constructor and every method throw RuntimeException, whereas the Knox SDK class on a device
 * installs, lists and controls container packages and returns the outcome. The INSTALL_ONLY
 * constant is the one member that can be used without an exception, and no observer passed in is
 * ever called.
 */
package com.sec.enterprise.knox;

import java.util.List;

public class ContainerApplicationPolicy {
	public static final int INSTALL_ONLY = 503;

	ContainerApplicationPolicy() {
		throw new RuntimeException("Stub!");
	}

	public boolean addHomeShortcut(String packageName) {
		throw new RuntimeException("Stub!");
	}

	public boolean addPackageToInstallWhiteList(String packageName) {
		throw new RuntimeException("Stub!");
	}

	public boolean addPackagesToClearCacheBlackList(List packageList) {
		throw new RuntimeException("Stub!");
	}

	public boolean addPackagesToClearCacheWhiteList(List packageList) {
		throw new RuntimeException("Stub!");
	}

	public boolean addPackagesToClearDataBlackList(List packageList) {
		throw new RuntimeException("Stub!");
	}

	public boolean addPackagesToClearDataWhiteList(List packageList) {
		throw new RuntimeException("Stub!");
	}

	public boolean deleteHomeShortcut(String packageName) {
		throw new RuntimeException("Stub!");
	}

	public boolean getApplicationStateEnabled(String packageName) {
		throw new RuntimeException("Stub!");
	}

	public String[] getPackages() {
		throw new RuntimeException("Stub!");
	}

	public List getPackagesFromClearCacheBlackList() {
		throw new RuntimeException("Stub!");
	}

	public List getPackagesFromClearCacheWhiteList() {
		throw new RuntimeException("Stub!");
	}

	public List getPackagesFromClearDataBlackList() {
		throw new RuntimeException("Stub!");
	}

	public List getPackagesFromClearDataWhiteList() {
		throw new RuntimeException("Stub!");
	}

	public List getPackagesFromInstallWhiteList() {
		throw new RuntimeException("Stub!");
	}

	public boolean installPackage(String apkPath,
			int installationOption,
			EnterpriseContainerCallback observer) {
		throw new RuntimeException("Stub!");
	}

	public boolean isPackageInInstallWhiteList(String packageName) {
		throw new RuntimeException("Stub!");
	}

	public boolean removePackageFromInstallWhiteList(String packageName) {
		throw new RuntimeException("Stub!");
	}

	public boolean removePackagesFromClearCacheBlackList(List packageList) {
		throw new RuntimeException("Stub!");
	}

	public boolean removePackagesFromClearCacheWhiteList(List packageList) {
		throw new RuntimeException("Stub!");
	}

	public boolean removePackagesFromClearDataBlackList(List packageList) {
		throw new RuntimeException("Stub!");
	}

	public boolean removePackagesFromClearDataWhiteList(List packageList) {
		throw new RuntimeException("Stub!");
	}

	public boolean setDisableApplication(String packageName) {
		throw new RuntimeException("Stub!");
	}

	public boolean setEnableApplication(String packageName) {
		throw new RuntimeException("Stub!");
	}

	public boolean startApp(String packageName, String className) {
		throw new RuntimeException("Stub!");
	}

	public boolean stopApp(String packageName) {
		throw new RuntimeException("Stub!");
	}

	public boolean uninstallPackage(String packageName,
			EnterpriseContainerCallback observer) {
		throw new RuntimeException("Stub!");
	}

	public boolean writeData(String name, String className, byte[] data) {
		throw new RuntimeException("Stub!");
	}
}
