/*
 * Keeps the local policy.xml in the app's files directory tamper-evident with a signature, a
 * certificate and an algorithm name, all held in the default shared preferences. signPolicyFile
 * makes a fresh P-256 key pair and a self-signed certificate, signs the file's bytes, and stores
 * the Base64 signature and the PEM certificate. verifyPolicySignature reloads the certificate,
 * takes its public key, re-reads the file and checks it with verifySignature. If neither the
 * signature nor the certificate is stored, it signs the current file instead. A real mismatch sets
 * the static policyInvalid latch and reports a fault through a bound monitor connection.
 */
package com.valtalio.dynamic_defense.policies;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import com.valtalio.dynamic_defense.mvc.controllers.MonitorConnection;
import com.valtalio.dynamic_defense.mvc.controllers.ReportFaultTask;

/*
 * Signs and verifies the local policy file and keeps the keys and
 * certificates used for that in the default shared preferences.
 */

public class PolicySecurity {
    /**
     * Tag for every log line in this class, taken from the simple class name.
     */
    private static final String logTag = PolicySecurity.class.getSimpleName();
    /**
     * Set only after a signature check fails; from then on verifyPolicySignature returns false at
     * once, and no shown code clears it while the class stays loaded.
     */
    private static boolean policyInvalid = false;

    /**
     * Every member is static, so no instances are made.
     */
    private PolicySecurity() {

    }

    /**
     * Base64 of the DER bytes with NO_WRAP puts the body on one line between the markers; returns
     * null if encoding fails, and callers treat that null as failure.
     */
    private static String toPem(Certificate certificate) {
        String certPem = null;
        try {
            certPem = "-----BEGIN CERTIFICATE-----\n"
                    + Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP)
                    + "\n-----END CERTIFICATE-----";
        }catch (Exception e) {
            Log.e(logTag, "Failed converting certificate.");
        }
        return certPem;
    }

    /**
     * Parses PEM text into an X.509 certificate; parse errors reach the caller as
     * CertificateException rather than a null.
     */
    public static Certificate parseCertificate(String pemCert)
            throws CertificateException {
        CertificateFactory fact = CertificateFactory.getInstance("X.509");
        return fact.generateCertificate(org.apache.commons.io.IOUtils.toInputStream(pemCert, "UTF-8"));
    }

    /**
     * Overwrites the stored Base64 signature; apply() writes to disk later, but later reads in
     * this process already see the new value.
     */
    public static synchronized void setPolicySignature(Context context, String signature) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PolicySecurity.PolicySignature", signature);
        editor.apply();
    }


    /**
     * Writes one string preference through its own editor.
     */
    private static synchronized void storePref(Context context, String prefVal, String pref) {
        Log.v(logTag, "installCertificate: " + pref);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(pref, prefVal);
        editor.apply();
    }

    /**
     * Stores the same PEM under PublicKey, which verification uses, and RemoteCert, which
     * getRemoteCert reads; if PEM conversion fails, nothing is written.
     */
    public static synchronized void installCertificate(Context context, Certificate certificate) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String strCert = toPem(certificate);
        if (strCert != null) {
            storePref(context, strCert, "PolicySecurity.PublicKey");
            storePref(context, strCert, "PolicySecurity.RemoteCert");
            // The key's algorithm name, such as "RSA" or "EC", later picks the branch in
            // verifySignature.
            editor.putString("PolicySecurity.Algorithm", certificate.getPublicKey().getAlgorithm());
            editor.apply();
        }
    }

    /**
     * Each call makes a new key pair and replaces the stored certificate; the private key is used
     * only inside this call and is never stored. Any exception is logged and gives false.
     */
    public synchronized static boolean signPolicyFile(Context context) {
        FileInputStream fis = null;
        try {
            KeyPairGenerator kpgen = KeyPairGenerator.getInstance("EC", "BC");
            kpgen.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
            KeyPair kp = kpgen.generateKeyPair();

            X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
            nameBuilder.addRDN(BCStyle.CN, "CommonName");
            nameBuilder.addRDN(BCStyle.OU, "ExampleCorp");
            nameBuilder.addRDN(BCStyle.O, "ExampleCorp");

            // The issuer name differs from the subject built above, yet the certificate is signed
            // with its own private key.
            X500Name issuer = new X500Name("CN=Android");   // yes, it is self-signed
            // A random non-negative serial of at most 32 bits, so between 0 and 2^32-1.
            BigInteger serial = new BigInteger(32, new SecureRandom());
            Date notBefore = new Date();
            // 86400000 ms is one day, so 86400000 * 365 * 10 gives about ten years, with leap days
            // ignored.
            Date notAfter = new Date(System.currentTimeMillis() + 86400000L * 365 * 10);
            // Re-parses the key's X.509 encoding into the structure the certificate builder needs.
            SubjectPublicKeyInfo publicKeyInfo = new SubjectPublicKeyInfo(ASN1Sequence.getInstance(kp.getPublic().getEncoded()));

            X509v3CertificateBuilder certGen = new X509v3CertificateBuilder(issuer, serial, notBefore, notAfter, nameBuilder.build(), publicKeyInfo);
            ContentSigner sigGen = new JcaContentSignerBuilder("SHA256withECDSA").setProvider("BC").build(kp.getPrivate());
            X509CertificateHolder certHolder = certGen.build(sigGen);
            Certificate certificate = new JcaX509CertificateConverter().setProvider("BC").getCertificate(certHolder);
            String strCert = toPem(certificate);
            // Returning here, before signing, means no signature is stored without a matching
            // certificate.
            if (strCert == null) {
                return false;
            }

            // Read the file
            File policy = new File(context.getFilesDir() + "/" + "policy.xml");
            // A missing file gives false and leaves the stored preferences unchanged.
            if (!policy.exists()) {
                Log.e(logTag, "Policy file does not exist.");
                return false;
            }
            fis = new FileInputStream(policy);
            // The whole file is read into memory; the signature covers exactly these bytes, so any
            // later byte change fails verification.
            byte[] policyBytes = org.apache.commons.io.IOUtils.toByteArray(fis);

            // Sign the file
            Signature sig = Signature.getInstance("SHA256withECDSA", "BC");
            sig.initSign(kp.getPrivate());
            sig.update(policyBytes);
            byte[] rawSig = sig.sign();

            // Store signature
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // The signature and the algorithm share one editor, and the certificate follows
            // through storePref; with apply(), readers in this process see all three at once.
            editor.putString("PolicySecurity.PolicySignature", Base64.encodeToString(rawSig, Base64.NO_WRAP));
            editor.putString("PolicySecurity.Algorithm", "EC");
            editor.apply();
            // Only PublicKey is written; RemoteCert keeps whatever installCertificate last stored.
            storePref(context, strCert, "PolicySecurity.PublicKey");
            return true;
        }catch(Exception e){
            Log.e(logTag, "Failed signing policy file: " + e);
            return false;
        } finally {
            // Closing happens in finally so the stream is released on every path; a close failure
            // is only logged.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(logTag, "PolicySecurity has leaked");
                }
            }
        }
    }

    /**
     * encodedKey must be Base64 of an X.509 public key, not a PEM certificate. Any sigAlg other
     * than exactly "RSA" takes the EC branch. A mismatch returns false, while a key that won't
     * parse throws.
     */
    public static boolean verifySignature(byte[] rawData,
                                          String encodedSig,
                                          String encodedKey,
                                          String sigAlg)
            throws InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            SignatureException,
            InvalidKeySpecException {

        PublicKey pub;
        Signature sig;
        if (sigAlg.equals("RSA")) {
            KeyFactory kFact = KeyFactory.getInstance("RSA", "BC");
            pub = kFact.generatePublic(new X509EncodedKeySpec(Base64.decode(encodedKey, Base64.NO_WRAP)));
            sig = Signature.getInstance("SHA256withRSA");
        } else {
            KeyFactory kFact = KeyFactory.getInstance("EC", "BC");
            pub = kFact.generatePublic(new X509EncodedKeySpec(Base64.decode(encodedKey, Base64.NO_WRAP)));
            sig = Signature.getInstance("SHA256withECDSA");
        }
        sig.initVerify(pub);
        sig.update(rawData);
        // The signature is Base64-decoded here, so it must be NO_WRAP-compatible Base64 of the raw
        // signature bytes.
        return sig.verify(Base64.decode(encodedSig, Base64.NO_WRAP));
    }

    /**
     * Returns null both when the preference is absent and when it fails to parse, so callers can't
     * tell the two apart.
     */
    private static synchronized Certificate loadCertificate(Context context, String strPref) {
        Certificate certificate = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String pemPublicKey = prefs.getString(strPref, null);
        if (pemPublicKey != null) {
            try {
                CertificateFactory fact = CertificateFactory.getInstance("X.509");
                certificate = fact.generateCertificate(org.apache.commons.io.IOUtils.toInputStream(pemPublicKey, "UTF-8"));
            } catch (Exception e) {
                Log.e(logTag, "Failed attemping to convert certificate: " + e);
            }
        }
        return certificate;
    }

    public static synchronized boolean verifyPolicySignature(Context context) {
        FileInputStream fis = null;
        boolean rc = false;

        // Once latched, this returns false without touching the preferences or the file.
        if (policyInvalid) {
            return rc;
        }

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String encodedSig = prefs.getString("PolicySecurity.PolicySignature", null);
            Certificate certPublicKey = loadCertificate(context, "PolicySecurity.PublicKey");
            // With neither value stored, the file present now is signed and trusted, and the
            // signing result is returned.
            if ((certPublicKey == null) && (encodedSig == null)) {
                // Set up the policy signature if there isn't one
                return signPolicyFile(context);
            }

            // With only one value present, this returns false without setting the latch or
            // reporting a fault.
            if ((certPublicKey == null) || (encodedSig == null)) {
                // Something hosed the keys
                return rc;
            }

            // Converts the certificate's key into the Base64 form verifySignature expects.
            String keystr = Base64.encodeToString(certPublicKey.getPublicKey().getEncoded(), Base64.NO_WRAP);

            // Read the file
            File policy = new File(context.getFilesDir() + "/" + "policy.xml");
            if (!policy.exists()) {
                Log.e(logTag, "Policy file does not exist.");
                return rc;
            }
            fis = new FileInputStream(policy);
            byte[] policyBytes = org.apache.commons.io.IOUtils.toByteArray(fis);
            // A missing Algorithm defaults to "EC", which matches the keys signPolicyFile makes.
            rc = verifySignature(policyBytes, encodedSig, keystr, prefs.getString("PolicySecurity.Algorithm", "EC"));


            // Only a completed check that fails latches and reports. If verifySignature throws, rc
            // stays false and the catch below only logs.
            if (!rc) {
                policyInvalid = true;
                handleInvalidPolicy(context);
            }
        } catch (Exception e) {
            Log.e(logTag, "verifyPolicySignature: Failed verifying policy file: " + e);
        }finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(logTag, "verifyPolicySignture has leaked");
                }
            }
        }
        return rc;
    }

    /**
     * The bind is asynchronous, so the fault is reported on its own thread once it connects; that
     * thread always unbinds.
     */
    public static synchronized void handleInvalidPolicy(Context context) {
        /* Generate a fault here */
        MonitorConnection monCon = MonitorConnection.bind(context);
        // Returns right after starting the thread, so verifyPolicySignature gives its false result
        // without waiting for the report.
        new Thread(new ReportFaultTask(monCon, context, "Local Policy Signature Invalid")).start();

    }

    /**
     * Returns the certificate last stored by installCertificate, or null if none was stored or it
     * fails to parse.
     */
    public static synchronized Certificate getRemoteCert(Context context) {
        return loadCertificate(context, "PolicySecurity.RemoteCert");
    }
}
