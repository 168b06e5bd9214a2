// Stand-in for the Samsung Knox framework: one keystore entry, an alias and its certificate.
package android.app.enterprise;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;

public class CertificateInfo {
    private final String alias;
    private final Certificate certificate;

    public CertificateInfo(String alias, Certificate certificate) {
        this.alias = alias;
        this.certificate = certificate;
    }

    public String getAlias() {
        return alias;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    /**
     * Stand-in glue: the first certificate of a PKCS12 store when type is "PKCS12", otherwise an
     * X.509 certificate (DER or PEM). Null when the bytes are missing or hold neither.
     */
    public static Certificate read(String type, byte[] value, String password) {
        if (value == null) {
            return null;
        }
        try {
            if ("PKCS12".equals(type)) {
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(new ByteArrayInputStream(value), password == null ? null : password.toCharArray());
                for (String alias : Collections.list(store.aliases())) {
                    if (store.getCertificate(alias) != null) {
                        return store.getCertificate(alias);
                    }
                }
                return null;
            }
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(value));
        } catch (GeneralSecurityException | IOException e) {
            return null;
        }
    }
}
