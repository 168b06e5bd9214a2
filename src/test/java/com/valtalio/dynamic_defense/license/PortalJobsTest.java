/*
 * Runs the app's remote jobs (SCEP enrolment, policy download and verification, listed file
 * downloads, APK sync, heartbeat commands and fault and audit log uploads) against a local portal
 * server that each test starts in its own temporary folder. Tests check what the app sent by
 * reading the portal's request record kept in that folder. They check what the app kept by reading
 * its files directory and default SharedPreferences. startPortal must run first so that context
 * and portal exist, and stopPortal frees the server afterwards. Work the app does on its own
 * threads is awaited by polling with Fixtures.waitFor, never assumed to be finished.
 */
package com.valtalio.dynamic_defense.license;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valtalio.dynamic_defense.Fixtures;
import com.valtalio.dynamic_defense.admin.AdminPolicyManager;
import com.valtalio.dynamic_defense.install.ApkInstaller;
import com.valtalio.dynamic_defense.policies.PolicySecurity;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.scep.ScepClient;
import com.valtalio.dynamic_defense.security.AuditLogManager;
import com.valtalio.dynamic_defense.util.AppGlobals;
import com.valtalio.dynamic_defense.util.InstalledFile;
import com.valtalio.dynamic_defense.util.InstalledFileStore;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import portal.PortalServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The remote jobs behind the portal's registration, against the portal stand-in. Its registration
 * is a licence check that always refuses, so each test starts from the state a granted one leaves
 * (Fixtures.remoteProvisioned, or license-registered and the SCEP common name for the enrolment).
 */
@RunWith(RobolectricTestRunner.class)
public class PortalJobsTest {
    /**
     * The folder is the portal's root: it serves what tests put there (policy.xml, files/,
     * commands.txt) and holds the request record; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PortalServer portal;
    private Context context;

    @Before
    public void startPortal() throws Exception {
        context = Fixtures.context();
        portal = Fixtures.startPortal(tmp.getRoot());
    }

    @After
    public void stopPortal() throws Exception {
        portal.stop();
    }

    /**
     * Re-read on every call, so text written after an earlier read shows up; tests match pieces
     * with contains, so request order is not checked.
     */
    private String record() {
        return Fixtures.portalRecord(tmp.getRoot());
    }

    @Test
    public void scepEnrolmentGivesTheClientCertificate() throws Exception {
        String url = Fixtures.portalUrl(portal);
        // With false the socket factory loads from the downloaded CA certificate alone; true is
        // only asserted once enrolment has stored a client key.
        assertTrue(ScepClient.downloadPublicCert(context, url));
        assertTrue(ScepClient.loadSocketFactory(context, false));
        // Behind the licence check: a granted registration sets license-registered and hands out
        // the CSR common name (LicenseClient.getScepCommonName); the test sets both.
        LicenseClient.setLicenseRegistered(context, true);
        String commonName = "alice-device";

        // Posts a CSR for the common name to /prep/scep and stores the issued certificate and its
        // key in scep.keystore, which the lines below read back.
        ScepClient.enrollCertificate(context, new URL(url + "/prep/scep"), commonName);
        assertTrue(ScepClient.loadSocketFactory(context, true));

        // The store is opened directly as PKCS12 under the aliases ScepClient writes, so changing
        // its format, password or aliases in ScepClient breaks these reads.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(context.getFilesDir(), "scep.keystore"))) {
            keyStore.load(in, "secret".toCharArray());
        }
        X509Certificate cert = (X509Certificate) keyStore.getCertificate("SCEP Certificate");
        // RFC 2253 names list the RDNs last first: the CSR's subject was CN, OU, O.
        assertEquals("O=ExampleCorp,OU=SNS,CN=" + commonName, cert.getSubjectX500Principal().getName());
        assertTrue(cert.getIssuerX500Principal().getName().contains("CN=Portal Stand-in CA"));
        assertTrue(keyStore.isKeyEntry("SCEP Key"));
        // The record proves the common name went into the request itself, not only into the stored
        // certificate.
        assertTrue(record().contains("/prep/scep enrol subject=CN=" + commonName));
    }

    @Test
    public void aFailedCertificateDownloadKeepsTheDownloadedCertificate() throws Exception {
        String url = Fixtures.portalUrl(portal);
        assertTrue(ScepClient.downloadPublicCert(context, url));
        // Stopping the server makes the next download fail with a connection error; stopPortal
        // then calls stop again after the test.
        portal.stop();   // the portal can't be reached on the next try

        // A failed download returns false but leaves the certificate from the first download in
        // place, so loading without a client key still works.
        assertFalse(ScepClient.downloadPublicCert(context, url));
        assertTrue(ScepClient.loadSocketFactory(context, false));
    }

    @Test
    public void policyDownloadsVerifiesAndIsStoredAndATamperedOneIsRefused() throws Exception {
        // The policy is stored without the whitespace around the served file, so it is compared
        // with the served text trimmed.
        Fixtures.remoteProvisioned(portal);

        String stored = FileUtils.readFileToString(new File(context.getFilesDir(), "policy.xml"), StandardCharsets.UTF_8);
        String served = FileUtils.readFileToString(new File(tmp.getRoot(), "policy.xml"), StandardCharsets.UTF_8);
        assertEquals(served.trim(), stored);
        // The registration server is kept as host and port without a scheme.
        assertEquals("127.0.0.1:" + portal.getPort(), new PolicyXmlHandler(context).getRegServer());
        assertTrue(record().contains("/device/policy get_cert=true"));

        // The same reply with its policy altered on the way must not verify nor replace the policy.
        String body = post("/device/policy", "uuid=unknown&get_cert=true");
        String tampered = body.replace("<heartbeat>5</heartbeat>", "<heartbeat>60</heartbeat>");
        // If the served policy held no heartbeat of 5 the replace would change nothing and the
        // refusal below would prove nothing.
        assertFalse(tampered.equals(body));
        assertFalse(new AdminPolicyManager(context).verifyPolicy(tampered, false, true));
        assertEquals(stored, FileUtils.readFileToString(new File(context.getFilesDir(), "policy.xml"), StandardCharsets.UTF_8));

        // Nor a reply carrying a certificate the portal's CA did not issue, with its matching
        // signature: the app's own local signing makes such a pair.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read before local signing, to show afterwards that the refused reply did not overwrite
        // the stored portal certificate.
        String remoteCert = prefs.getString("PolicySecurity.RemoteCert", null);
        PolicySecurity.signPolicyFile(context);
        // A reply is the key or certificate line, the signature line, then the policy, joined by
        // newlines; here the first two lines come from the app's local signing.
        String selfSigned = prefs.getString("PolicySecurity.PublicKey", null) + "\n"
                + prefs.getString("PolicySecurity.PolicySignature", null) + "\n" + stored;
        assertFalse(new AdminPolicyManager(context).verifyPolicy(selfSigned, false, true));
        assertEquals(remoteCert, prefs.getString("PolicySecurity.RemoteCert", null));
    }

    @Test
    public void listedFilesDownloadIntoCertsAndApplications() throws Exception {
        File files = new File(tmp.getRoot(), "files");
        // The served name carries an extra ".1" that the stored file drops: vpn_ca.pem.1 lands as
        // certs/vpn_ca.pem.
        Fixtures.copy("vpn_ca.pem", new File(files, "vpn_ca.pem.1"));
        Fixtures.copy("corp_mail.apk", new File(files, "corp_mail.apk"));
        Fixtures.remoteProvisioned(portal);
        // downloadFiles writes into certs/ and applications/ under AppGlobals.valtalioDirectory,
        // so these folders must exist before it runs.
        ServerClient.createDirectories(); // the folders RemoteActivity makes when it opens

        // As PolicyDownloadTask does with the stored policy (container disabled).
        PolicyXmlHandler policy = new PolicyXmlHandler(context);
        String result = new ServerClient(context).downloadFiles(policy.getCertRules().toArray(),
                policy.getAppRules().toArray(), null);

        // The outcome comes back as a string and is compared exactly.
        assertEquals("SUCCESS", result);
        // Byte-for-byte equality shows each file was stored exactly as served.
        assertArrayEquals(FileUtils.readFileToByteArray(new File(files, "vpn_ca.pem.1")),
                FileUtils.readFileToByteArray(new File(AppGlobals.valtalioDirectory + "certs/vpn_ca.pem")));
        assertArrayEquals(FileUtils.readFileToByteArray(new File(files, "corp_mail.apk")),
                FileUtils.readFileToByteArray(new File(AppGlobals.valtalioDirectory + "applications/corp_mail.apk")));
    }

    @Test
    public void aChangedAppIsUpdatedInPlace() throws Exception {
        Fixtures.remoteProvisioned(portal);
        // As Provisioner.downloadAndInstall does: the listed app is downloaded, then synced. The
        // name's last extension is the file's hash.
        File apk = new File(AppGlobals.valtalioDirectory + "applications/corp_mail.apk");
        // The same bytes are copied both times; only the hash in the name changes (1, then 2), so
        // the update is driven by that hash and not by the file's content.
        Fixtures.copy("corp_mail.apk", apk);
        assertTrue(ApkInstaller.syncApks(context, new String[] {"corp_mail.apk.1"}, false));
        // A later policy lists a new build of the same app.
        Fixtures.copy("corp_mail.apk", apk);
        assertTrue(ApkInstaller.syncApks(context, new String[] {"corp_mail.apk.2"}, false));

        // Installation is checked through the enterprise application policy, by package name.
        assertTrue(new android.app.enterprise.EnterpriseDeviceManager(context).getApplicationPolicy()
                .isApplicationInstalled("com.example.corpmail"));
        // One record holding hash 2: the second sync replaced the app's record instead of adding
        // another.
        List<InstalledFile> records = new InstalledFileStore(context).findFiles("applications/", false);
        assertEquals(1, records.size());
        assertEquals("2", records.get(0).hash);
    }

    @Test
    public void heartbeatCommandsLockTheDeviceAndFetchThePolicyAgain() throws Exception {
        // The portal answers a heartbeat with the commands in this file, one per line, so the file
        // must be in place before the heartbeat starts.
        FileUtils.writeStringToFile(new File(tmp.getRoot(), "commands.txt"), "lock_device\npolicy\n", StandardCharsets.UTF_8);
        Fixtures.remoteProvisioned(portal);
        // Locking the device needs an active device admin.
        Fixtures.activateDeviceAdmin();

        // As MonitorService starts it for remote provisioning: the first heartbeat goes out at once.
        new HeartbeatManager(context).startHeartbeat();

        // The run ends by setting the alarm for the next heartbeat.
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The next alarm is set only when the heartbeat run ends, so the record and the lock are
        // checked only after this wait.
        assertTrue(Fixtures.waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null));
        assertTrue(record().contains("/device/heartbeat carrier="));
        // The policy fetched again by command asks with get_cert=false, unlike the get_cert=true
        // of provisioning.
        assertTrue(record().contains("/device/policy get_cert=false"));
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        assertTrue(keyguard.isDeviceLocked());
    }

    @Test
    public void faultsReachTheLogOnceEach() throws Exception {
        Fixtures.remoteProvisioned(portal);
        // Faults left queued by an earlier run, one with neither text nor actions; the monitor
        // service loads the queue at each start.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The queue is a count plus indexed entries, each holding the fault text, a semicolon,
        // then the actions: "Root Caution;" has no actions, ";" has neither.
        prefs.edit().putInt("RemoteLogs.QueueCount", 2).putString("RemoteLogs.QueueEntry0", "Root Caution;")
                .putString("RemoteLogs.QueueEntry1", ";").commit();
        // Loading twice stands for two service starts; the counts of one below show a second load
        // does not duplicate queued faults.
        RemoteLogger.loadQueue(context);
        RemoteLogger.loadQueue(context);

        // Logging a new fault sends it together with the queued ones, and the wait below lasts
        // until the queue count drops to zero.
        new RemoteLogger(context).log("Camera Enabled", Arrays.asList("send_audit", "lock_device"));

        assertTrue(Fixtures.waitFor(() -> prefs.getInt("RemoteLogs.QueueCount", -1) == 0));
        // The actions are joined with ", " in the request.
        assertTrue(record().contains("/device/log actions=send_audit, lock_device fault=Camera Enabled uuid=unknown"));
        assertEquals(1, count(record(), "fault=Root Caution"));
        // The empty entry is still sent, once, with empty fields.
        assertEquals(1, count(record(), "/device/log actions= fault= uuid"));
    }

    @Test
    public void auditLogReachesLogs() throws Exception {
        Fixtures.remoteProvisioned(portal);
        // Clears the shared instance so that getInstance builds one for this test's context.
        AuditLogManager.reset();
        AuditLogManager.getInstance(context).writeEntry("12-15 09:00 AM Device Fault: Camera Enabled");

        new RemoteLogger(context).sendFullLogs(true);

        assertTrue(Fixtures.waitFor(() -> record().contains("/device/logs")));
        // The audit file's lines travel in the send_audit field.
        assertTrue(record().contains("/device/logs uuid=unknown send_audit=12-15 09:00 AM Device Fault: Camera Enabled"));
        // The upload's thread deletes the file once it has the portal's reply.
        assertTrue(Fixtures.waitFor(() -> !new File(context.getFilesDir(), "Old/Audit_Logs.txt").exists()));
    }

    /**
     * Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
     * number of matches even when the text ends with the part; for example "a x b x" split on "x"
     * gives ["a ", " b ", ""], which is 3 - 1 = 2. Pattern.quote makes the part match literally.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** A plain POST to the portal over the trusted connection, read as the app reads replies. */
    private String post(String path, String form) throws Exception {
        // Opened through AppGlobals.openConnection, so the request uses the app's own connection
        // setup.
        HttpsURLConnection conn = AppGlobals.openConnection(Fixtures.portalUrl(portal) + path);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Read with AppGlobals.readStream, so the body matches what verifyPolicy receives inside
        // the app.
        return AppGlobals.readStream(conn.getInputStream());
    }
}
