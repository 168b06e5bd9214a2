/*
 * Wraps the Knox SecurityPolicy to install, remove and clear keystore certificates, and picks a
 * certificate format from a file name. Each method builds a new EnterpriseDeviceManager from the
 * given context.
 */
package com.valtalio.dynamic_defense.devicepolicy;

import android.app.enterprise.CertificateInfo;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.SecurityPolicy;
import android.content.Context;

import java.io.File;
import java.util.List;

public class CertificateStore {
	private final static String TAG = CertificateStore.class.getSimpleName();
	
	private CertificateStore() {
	}
	
	public static String getKeystoreType() {
		return "PKCS12";
	}
	
	public static String getCertFormat(File file) {
		String ext = "";
		
		String fileName = file.getName();
		int pos = fileName.lastIndexOf('.');
		// Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the whole name
		// becomes the extension: "vpn.P12" and "a.pfx" give PKCS12, while "ca.crt" and "README"
		// give CERT.
		ext = fileName.substring(pos + 1);
		
		if (ext.equalsIgnoreCase("p12") || ext.equalsIgnoreCase("pfx"))
			return "PKCS12";
		else
			return "CERT";		
	}

	public static boolean isCredentialStorageEnabled(Context context) {
		EnterpriseDeviceManager edm = new EnterpriseDeviceManager(context);
		SecurityPolicy policy = edm.getSecurityPolicy();
		return ( policy.getCredentialStorageStatus() == 1);		
	}
	
	public static boolean removeCertificate(Context context, String alias) {
		EnterpriseDeviceManager edm = new EnterpriseDeviceManager(context);
		SecurityPolicy policy = edm.getSecurityPolicy();
		List<CertificateInfo> certs = null;

		// Install and delete use the same keystore value 4, so certificates handled here all share
		// one keystore.
		certs =  policy.getCertificatesFromKeystore(4);
		
		boolean result = false;
		// Every certificate with a matching alias is deleted. The result is that of the last
		// delete, or false when no alias matched.
		for (CertificateInfo certInfo: certs) {
			String certAlias = certInfo.getAlias();
			if (certAlias.equals(alias))
				result = policy.deleteCertificateFromKeystore(certInfo, 4);
		}	
		return result;
	}
	
	public static boolean installCertificate(Context context, String alias, byte[] certificate, 
											 String password, String format) {
		EnterpriseDeviceManager edm = new EnterpriseDeviceManager(context);
		SecurityPolicy securityPolicy = edm.getSecurityPolicy();
		
		// format is passed through unchanged, for example a value from getCertFormat.
		boolean result = securityPolicy.installCertificateToKeystore(alias, certificate, password, format, 4);
		return result;
	}
	
	public static boolean clearCertificates(Context context) {	
		EnterpriseDeviceManager edm = new EnterpriseDeviceManager(context);
		SecurityPolicy securityPolicy = edm.getSecurityPolicy();
		boolean result = true;
		
		// Uses the same status check as isCredentialStorageEnabled; when the check fails, nothing
		// is cleared and true is still returned.
		if (securityPolicy.getCredentialStorageStatus() == 1)
			result = securityPolicy.clearInstalledCertificates();
		
		return result;
	}	
}
