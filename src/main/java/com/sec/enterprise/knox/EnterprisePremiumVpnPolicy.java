package com.sec.enterprise.knox;

import android.app.enterprise.CertificateInfo;

import java.util.List;

/**
 * Every method throws RuntimeException, so no profile, route or certificate is ever stored by this
 * code.
 */
public class EnterprisePremiumVpnPolicy {
	/**
	 * This is the only string this class defines for the type parameter of the connection methods.
	 */
	public static final String VPN_TYPE_KEYVPN = "key_vpn";

	EnterprisePremiumVpnPolicy() {
		throw new RuntimeException("Stub!");
	}

	public boolean addVpnProfileToApp(String profileId, String packageName) {
		throw new RuntimeException("Stub!");
	}

	public boolean enableDefaultRoute(String profileId, String packageName, boolean enableDefaultRoute) {
		throw new RuntimeException("Stub!");
	}

	public List getAllEnterpriseVpnConnections(String type) {
		throw new RuntimeException("Stub!");
	}

	public String[] getAllPackagesForProfile(String profileId) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * The certificate methods take packageName before profileId, while the route methods take
	 * profileId first. Both are Strings, so a swapped call still compiles.
	 */
	public CertificateInfo getCACertificate(String packageName, String profileId) {
		throw new RuntimeException("Stub!");
	}

	public EnterprisePremiumVpnConnection getEnterprisePremiumVpnConnection(String type, String profileId) {
		throw new RuntimeException("Stub!");
	}

	public List getForwardRoutes(String profileId, String packageName) {
		throw new RuntimeException("Stub!");
	}

	public CertificateInfo getUserCertificate(String packageName, String profileId) {
		throw new RuntimeException("Stub!");
	}

	public int getVpnModeOfOperation() {
		throw new RuntimeException("Stub!");
	}

	public boolean isDefaultRouteEnabled(String profileId, String packageName) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * The callback is never invoked here, because the body throws first.
	 */
	public boolean removeEnterpriseVpnConnection(String type, String profileId, EnterpriseVpnStatusCallback callback) {
		throw new RuntimeException("Stub!");
	}

	public boolean removeVpnForApplication(String packageName) {
		throw new RuntimeException("Stub!");
	}

	public boolean setCACertificate(String packageName, String profileId, byte[] caCert, String certAlias) {
		throw new RuntimeException("Stub!");
	}

	public boolean setEnterpriseVpnConnection(EnterprisePremiumVpnConnection vpnConnection, String type) {
		throw new RuntimeException("Stub!");
	}

	public boolean setForwardRoutes(String profileId, String packageName, List routeList) {
		throw new RuntimeException("Stub!");
	}

	public boolean setUserCertificate(String packageName, String profileId, byte[] userCert, String certAlias) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * The constructor is package-private and every method here throws, including this mode setter.
	 */
	public boolean setVpnModeOfOperation(boolean PerApp) {
		throw new RuntimeException("Stub!");
	}
}
