/*
 * Gets a device certificate through SCEP and sets up HTTPS around it, keeping all state in files
 * under the app's files directory. downloadPublicCert fetches the CA certificate into certPath.
 * enrollCertificate reads that file to verify the SCEP server, enrolls a fresh RSA key, and writes
 * the resulting PKCS12 keystore to keystorePath and to SharedPreferences. loadSocketFactory then
 * reads both files to install the process-wide default SSL socket factory. The calls must run in
 * that order: enrollment fails without the CA file, and loadSocketFactory returns false without
 * it. enrollCertificate and loadSocketFactory share a fixed keystore password literal and the key
 * alias "SCEP Key".
 */
package com.valtalio.dynamic_defense.scep;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.valtalio.dynamic_defense.util.AppGlobals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.jscep.client.Client;
import org.jscep.client.ClientException;
import org.jscep.client.EnrollmentResponse;
import org.jscep.client.verification.PreProvisionedCertificateVerifier;
import org.jscep.transaction.TransactionException;
import org.spongycastle.asn1.DERPrintableString;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;

public class ScepClient {
    private static final String TAG = ScepClient.class.getSimpleName();
    /**
     * Appended as a plain string to getFilesDir(), so the leading slash supplies the path
     * separator.
     */
    public static String keystorePath = "/scep.keystore";
    /**
     * Written by downloadPublicCert and read back by enrollCertificate and loadSocketFactory.
     */
    public static String certPath = "/pubcert.crt";
    private static String caPath = "/prep/ca";
    private static int bufferSize = 4096;
    /**
     * Used with the "BC" provider for the enrolled client keystore, both when writing and when
     * loading it.
     */
    private static String keystoreType = "PKCS12";
    /**
     * Used only for the in-memory trust store holding the downloaded CA certificate.
     */
    private static String bksKeystoreType = "BKS";
    public static String CLIENT_CERT_NAME = "EDD Client Certificate";

    /**
     * Reads a PEM formatted Certificate from the specified File.
     *
     * @param certName the filename of the certificate
     * @return the parsed X509Certificate
     * @throws java.io.IOException
     * @throws java.security.cert.CertificateException
     */
    static private X509Certificate readPemCertificate(String certName) throws IOException, CertificateException {
        FileReader certReader = new FileReader(certName);
        PEMParser pemparser = new org.spongycastle.openssl.PEMParser(certReader);
        // Returns the first PEM object in the file or null when there is none; any PEM object
        // other than a certificate makes the cast throw ClassCastException.
        X509CertificateHolder certificateHolder = (X509CertificateHolder) pemparser.readObject();
        if (certificateHolder == null) {
            throw new CertificateException("No PEM certificate in " + certName);
        }
        // Relies on a provider named "BC" being registered, which enrollCertificate does at its
        // start.
        return new org.spongycastle.cert.jcajce.JcaX509CertificateConverter().setProvider("BC").getCertificate(certificateHolder);
    }

    // Creates a trust manager that blindly trusts all certificates.
    public static TrustManager createTrustManager() {
        // Each call returns a new instance.
        return new AcceptAllTrustManager();
    }

    /**
     * Builds and signs a CSR for a new key pair, wraps the key in a throwaway self-signed
     * certificate to sign the SCEP exchange, and enrolls against the CA certificate stored by
     * downloadPublicCert. On success it saves the issued chain and the private key to the keystore
     * file and to preferences. A pending or failed response throws ClientException, and nothing is
     * stored in that case.
     */
    public static void enrollCertificate(Context context, URL scepUrl, String deviceIdentifier) throws IOException, CloneNotSupportedException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CertificateException, ClientException, TransactionException, OperatorCreationException {
        EnrollmentResponse enrollResponse;
        // Security.addProvider leaves the provider list unchanged when the provider is already
        // installed, so repeated enrollments do not stack providers.
        Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());

        // generate public/private pair to use and CSR
        KeyPairGenerator rsakgn = KeyPairGenerator.getInstance("RSA", "BC");
        rsakgn.initialize(2048, new SecureRandom());
        KeyPair keyPair = rsakgn.genKeyPair();

        // Subject DN built in order CN, OU, O; deviceIdentifier "abc" gives
        // CN=abc,OU=SNS,O=ExampleCorp.
        X500NameBuilder x500NameBld = new X500NameBuilder(BCStyle.INSTANCE);
        x500NameBld.addRDN(BCStyle.CN, deviceIdentifier);
        x500NameBld.addRDN(BCStyle.OU, "SNS");
        x500NameBld.addRDN(BCStyle.O, "ExampleCorp");
        X500Name newdn = x500NameBld.build();
        PKCS10CertificationRequestBuilder csrBuilder = new org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder(newdn, keyPair.getPublic());
        // The challenge password comes from AppGlobals.getDeviceId, not from the deviceIdentifier
        // argument.
        DERPrintableString cString = new DERPrintableString(AppGlobals.getDeviceId(context));
        csrBuilder.addAttribute(org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers.pkcs_9_at_challengePassword, cString);

        org.spongycastle.operator.jcajce.JcaContentSignerBuilder signerBldr = new org.spongycastle.operator.jcajce.JcaContentSignerBuilder("SHA1withRSA").setProvider("BC");
        // Signing with the new private key proves possession of the key whose public half sits in
        // the CSR.
        PKCS10CertificationRequest csr = csrBuilder.build(signerBldr.build(keyPair.getPrivate()));

        // Create a SCEP Client and enroll the certificate; the SCEP CA must be the portal certificate
        // downloaded at registration
        PreProvisionedCertificateVerifier verifier = new org.jscep.client.verification.PreProvisionedCertificateVerifier(readPemCertificate(context.getFilesDir() + certPath));
        Client client = new Client(scepUrl, verifier);

        // create a self-signed certificate to send with the request
        X500Name x500Name = new org.spongycastle.asn1.x500.X500Name("CN=Android");
        // A 32-bit random BigInteger, so the serial is non-negative and below 2^32.
        BigInteger serial = new java.math.BigInteger(32, new SecureRandom());
        // Issuer CN=Android with subject and public key copied from the CSR; 31536000000 ms is 365
        // days, so the certificate is valid for one year from now.
        X509v3CertificateBuilder v3CertGen = new X509v3CertificateBuilder(x500Name, serial, new Date(), new Date(System.currentTimeMillis() + 31536000000L), csr.getSubject(), csr.getSubjectPublicKeyInfo());
        ContentSigner sigGen = new org.spongycastle.operator.jcajce.JcaContentSignerBuilder("SHA1withRSA").setProvider("BC").build(keyPair.getPrivate());

        // The SCEP message is signed with the self-signed certificate and its private key; the CSR
        // is re-encoded into the org.bouncycastle class that the jscep API takes.
        enrollResponse = client.enrol(new org.spongycastle.cert.jcajce.JcaX509CertificateConverter().setProvider("BC").getCertificate(v3CertGen.build(sigGen)), keyPair.getPrivate(), new org.bouncycastle.pkcs.PKCS10CertificationRequest(csr.getEncoded()), "unused");

        Log.v(TAG, "enrollResponse = " + enrollResponse.isSuccess());
        if (!enrollResponse.isSuccess()) {
            // A pending response is not polled; it is reported like a failure with its own
            // message.
            throw new ClientException(enrollResponse.isPending() ? "SCEP enrollment pending" : "SCEP enrollment failed: " + enrollResponse.getFailInfo());
        }

        CertStore certStore = enrollResponse.getCertStore();
        Log.v(TAG, "certStore.size = " + certStore.getCertificates(null).size());

        // getCertificates(null) selects every certificate in the store.
        Collection<? extends Certificate> certCollection = certStore.getCertificates(null);
        // certChain[0] is taken as the issued certificate in the collection's order; an empty
        // store makes the indexing below throw ArrayIndexOutOfBoundsException.
        Certificate[] certChain = certCollection.toArray(new Certificate[certCollection.size()]);
        KeyStore keyStore = KeyStore.getInstance(keystoreType, "BC");
        // Loading from null initializes an empty keystore that can then take entries.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("SCEP Certificate", certChain[0]);

        // Must match the password loadSocketFactory uses for the keystore, or loading the file
        // there fails.
        char[] password = "secret".toCharArray();
        // The key entry holds the full chain under "SCEP Key", the alias loadSocketFactory looks
        // up.
        keyStore.setKeyEntry("SCEP Key", keyPair.getPrivate(), password, certChain);
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        keyStore.store(byteOutputStream, "secret".toCharArray());
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still works when
        // preferences are written below.
        byteOutputStream.close();

        String newKeyStorePath = context.getFilesDir() + keystorePath;
        File newKeyStoreFile = new File(newKeyStorePath);

        // Delete the old key store if it exists
        if (newKeyStoreFile.exists()) {
            // The delete result is ignored; FileOutputStream would truncate an existing file
            // anyway.
            newKeyStoreFile.delete();
        }

        FileOutputStream newKeyStoreOutputStream = null;
        try {
            newKeyStoreOutputStream = new FileOutputStream(newKeyStorePath);
            // Serializes the keystore a second time, now to the file that loadSocketFactory reads.
            keyStore.store(newKeyStoreOutputStream, "secret".toCharArray());
            newKeyStoreOutputStream.flush();
        } finally {
            if (newKeyStoreOutputStream != null) {
                newKeyStoreOutputStream.close();
            }
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // The in-memory copy is stored Base64-encoded on a single line under key "scepCert".
        editor.putString("scepCert", Base64.encodeToString(byteOutputStream.toByteArray(), Base64.NO_WRAP));
        // apply writes asynchronously, so the preference may not be on disk yet when this method
        // returns.
        editor.apply();
    }

    /**
     * Downloads the CA certificate into a ".part" file and renames it to certPath only after the
     * stream ends. Returns true only when that rename succeeds. Every exception is caught and
     * logged, so callers see only false.
     */
    public static boolean downloadPublicCert(Context context, String scepUrl) {
        HttpsURLConnection urlConnection = null;
        InputStream inputStream = null;
        boolean downloadSuccess = false;
        FileOutputStream certOutput = null;

        try {
            String newCertPath = context.getFilesDir() + certPath;
            // With files dir "/data/x/files" the temporary file is
            // "/data/x/files/pubcert.crt.part".
            File newCertFile = new File(newCertPath + ".part");

            // Delete the partial download of an earlier attempt if it exists
            if (newCertFile.exists()) {
                newCertFile.delete();
            }

            certOutput = new FileOutputStream(newCertFile);

            SSLContext sc = SSLContext.getInstance("TLS");
            // This context is used only for this connection; the file it downloads becomes the
            // trust anchor in loadSocketFactory.
            sc.init(null, new TrustManager[]{createTrustManager()}, new SecureRandom());

            URL url = new URL(scepUrl + caPath);
            // An http URL yields a connection that is not an HttpsURLConnection, so the cast
            // throws ClassCastException, which the generic catch turns into a false return.
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(sc.getSocketFactory());
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("Accept", "*/*");
            urlConnection.connect();
            if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                // A non-200 status returns false and leaves the empty ".part" file behind, to be
                // removed on the next attempt.
                Log.e(TAG, "Received bad response code for certificate download: " + urlConnection.getResponseCode());
            } else {
                inputStream = urlConnection.getInputStream();
                byte[] buffer = new byte[bufferSize];
                while (true) {
                    // read returns -1 only at end of stream; a chunk may be anything from 1 to
                    // bufferSize bytes.
                    int rd = inputStream.read(buffer);
                    if (rd == -1) {
                        Log.v(TAG, "Certificate download successful.");
                        // Only a whole download replaces the old cert
                        downloadSuccess = newCertFile.renameTo(new File(newCertPath));
                        break;
                    }
                    certOutput.write(buffer, 0, rd);
                    certOutput.flush();
                }
            }
        } catch (NoSuchAlgorithmException | KeyManagementException | IOException e) {
            Log.e(TAG, "Failed downloading public certificate: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        } finally {
            // Each close is attempted separately so that one failing close does not skip the rest;
            // close errors are only logged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "downloadPublicCert has leaked (inputStream)");
                }
            }

            if (certOutput != null) {
                try {
                    certOutput.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "downloadPublicCert has leaked (certOutput)");
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return downloadSuccess;
    }

    // loadSocketFactory - Set up the default SSL socket factory, trusting the downloaded public certificate.
    //                  If deviceCert is true, the enrolled SCEP key is also used as client key;
    //                  without an enrolled keystore nothing is set up.
    // Arguments:
    //      pContext(Context): The context of the application
    //      deviceCert(boolean): Flag to indicate whether to load the enrolled certificate.
    //
    // Return:
    //      true on success, false on failure.
    public static boolean loadSocketFactory(Context pContext, boolean deviceCert) {

        FileInputStream keyInput = null;
        KeyManager[] keyManagers = null;

        try {
            String keystorePathToLoad = pContext.getFilesDir() + keystorePath;

            File keystoreFile = new File(keystorePathToLoad);

            // With deviceCert true and no enrolled keystore, the method returns false before
            // touching the default socket factory.
            if (deviceCert && keystoreFile.exists()) {
                Log.v(TAG, "Loading keystore");
                KeyStore ks = KeyStore.getInstance(keystoreType, "BC");
                keyInput = new FileInputStream(keystoreFile);
                char[] keystorePassword = "secret".toCharArray();
                ks.load(keyInput, keystorePassword);
                // Both results are discarded; getKey can still throw UnrecoverableKeyException,
                // which the catch below turns into false.
                ks.getCertificate("SCEP Key");
                ks.getKey("SCEP Key", keystorePassword);
                KeyManagerFactory kmFactory = KeyManagerFactory.getInstance("X509");
                // The keystore password also unlocks the private key, since enrollCertificate
                // stored both with the same literal.
                kmFactory.init(ks, keystorePassword);
                keyManagers = kmFactory.getKeyManagers();
            } else {
                Log.v(TAG, "Not loading SCEP keystore");
                // The device certificate was requested but has not been enrolled yet
                if (deviceCert) {
                    return false;
                }
            }

            String newCertPath = pContext.getFilesDir() + certPath;
            File file = new File(newCertPath);

            // A missing CA file returns false even when a client keystore was loaded, because a
            // context without trust material is never built.
            if (!file.exists()) {
                Log.v(TAG, "No cert file yet....");
                return false;
            } else {
                X509Certificate x509Certificate = readPemCertificate(newCertPath);
                // The trust store is built in memory and holds only the downloaded certificate, so
                // the resulting context accepts only servers whose chain leads to it.
                KeyStore ts = KeyStore.getInstance(bksKeystoreType);
                ts.load(null,null);
                ts.setCertificateEntry("SCEP Certificate", x509Certificate);
                TrustManagerFactory tMFactory = TrustManagerFactory.getInstance("X509");
                tMFactory.init(ts);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // A null SecureRandom makes SSLContext use its default source of randomness.
                sslContext.init(keyManagers, tMFactory.getTrustManagers(), null);
                // Process-wide: every HttpsURLConnection created after this call uses the factory,
                // while connections already open keep their old one.
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                return true;
            }

        } catch (IOException | KeyManagementException | NoSuchAlgorithmException | KeyStoreException | CertificateException | NoSuchProviderException | UnrecoverableKeyException ce) {
            Log.e(TAG, "Failed loading socket factory settings: " + ce.getMessage());
            return false;
        } finally {
            if (keyInput != null) {
                try {
                    keyInput.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "SCEP Client has leaked");
                }
            }
        }
    }
}
