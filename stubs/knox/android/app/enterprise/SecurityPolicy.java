// Stand-in for the Samsung Knox framework: the credential keystore and encryption settings.
package android.app.enterprise;

import android.content.ComponentName;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Credential storage is always enabled (status 1). One keystore serves every keystore number.
 */
public class SecurityPolicy {
    private final Map<String, CertificateInfo> keystore = new LinkedHashMap<>();
    private boolean encryptionRequired;
    private boolean storageEncrypted;

    public int getCredentialStorageStatus() {
        return 1;
    }

    public List<CertificateInfo> getCertificatesFromKeystore(int keystoreType) {
        return new ArrayList<>(keystore.values());
    }

    public boolean installCertificateToKeystore(String type, byte[] value, String name, String password,
                                                int keystoreType) {
        Certificate certificate = CertificateInfo.read(type, value, password);
        if (certificate == null) {
            return false;
        }
        keystore.put(name, new CertificateInfo(name, certificate));
        return true;
    }

    public boolean deleteCertificateFromKeystore(CertificateInfo certificate, int keystoreType) {
        return keystore.remove(certificate.getAlias()) != null;
    }

    public boolean clearInstalledCertificates() {
        keystore.clear();
        return true;
    }

    public boolean setRequireDeviceEncryption(ComponentName admin, boolean require) {
        encryptionRequired = require;
        return true;
    }

    public boolean getRequireDeviceEncryption(ComponentName admin) {
        return encryptionRequired;
    }

    /**
     * Only the flag changes here, where Knox acts on the device's internal storage.
     */
    public void setInternalStorageEncryption(boolean encrypt) {
        storageEncrypted = encrypt;
    }

    public boolean isInternalStorageEncrypted() {
        return storageEncrypted;
    }
}
