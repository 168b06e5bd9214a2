// Stand-in for the Samsung Knox framework: this SDK stub class now keeps what the app sets.
package com.sec.enterprise.knox;

import android.app.enterprise.CertificateInfo;

import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The methods the app calls keep connections (by name), certificates (by profile) and the mode in
 * memory. The others still throw RuntimeException.
 */
public class EnterprisePremiumVpnPolicy {
	/**
	 * This is the only string this class defines for the type parameter of the connection methods.
	 */
	public static final String VPN_TYPE_KEYVPN = "key_vpn";

	private final Map<String, EnterprisePremiumVpnConnection> connections = new HashMap<>();
	private final Map<String, CertificateInfo> userCertificates = new HashMap<>();
	private final Map<String, CertificateInfo> caCertificates = new HashMap<>();
	private boolean perApp;

	EnterprisePremiumVpnPolicy() {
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
		return caCertificates.get(profileId);
	}

	public EnterprisePremiumVpnConnection getEnterprisePremiumVpnConnection(String type, String profileId) {
		return connections.get(profileId);
	}

	public List getForwardRoutes(String profileId, String packageName) {
		throw new RuntimeException("Stub!");
	}

	public CertificateInfo getUserCertificate(String packageName, String profileId) {
		return userCertificates.get(profileId);
	}

	public int getVpnModeOfOperation() {
		return perApp ? 1 : 0;
	}

	public boolean isDefaultRouteEnabled(String profileId, String packageName) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Also drops the profile's certificates. The callback hears status 0 when a connection was
	 * removed, -1 when there was none.
	 */
	public boolean removeEnterpriseVpnConnection(String type, String profileId, EnterpriseVpnStatusCallback callback) {
		boolean removed = connections.remove(profileId) != null;
		userCertificates.remove(profileId);
		caCertificates.remove(profileId);
		if (callback != null) {
			callback.updateStatus(profileId, removed ? 0 : -1, removed ? "removed" : "no such connection");
		}
		return removed;
	}

	public boolean removeVpnForApplication(String packageName) {
		throw new RuntimeException("Stub!");
	}

	public boolean setCACertificate(String packageName, String profileId, byte[] caCert, String certAlias) {
		return storeCertificate(caCertificates, profileId, caCert, certAlias);
	}

	public boolean setEnterpriseVpnConnection(EnterprisePremiumVpnConnection vpnConnection, String type) {
		connections.put(vpnConnection.name, vpnConnection);
		return true;
	}

	public boolean setForwardRoutes(String profileId, String packageName, List routeList) {
		throw new RuntimeException("Stub!");
	}

	public boolean setUserCertificate(String packageName, String profileId, byte[] userCert, String certAlias) {
		return storeCertificate(userCertificates, profileId, userCert, certAlias);
	}

	/**
	 * getVpnModeOfOperation then reads 1 for true and 0 for false.
	 */
	public boolean setVpnModeOfOperation(boolean PerApp) {
		perApp = PerApp;
		return true;
	}

	/**
	 * The bytes are read as an X.509 certificate, or else as a PKCS12 store opened with the last
	 * argument, which the app passes as the store's password.
	 */
	private static boolean storeCertificate(Map<String, CertificateInfo> certificates, String profileId,
			byte[] value, String password) {
		Certificate certificate = CertificateInfo.read("CERT", value, null);
		if (certificate == null) {
			certificate = CertificateInfo.read("PKCS12", value, password);
		}
		if (certificate == null) {
			return false;
		}
		certificates.put(profileId, new CertificateInfo(profileId, certificate));
		return true;
	}
}
