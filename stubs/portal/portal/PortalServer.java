/*
 * Stand-in for the organisation's portal server: a small HTTPS server on 127.0.0.1 that answers
 * the app's /device/* calls, serves its CA at /prep/ca and enrols SCEP client certificates at
 * /prep/scep. Licence answers always refuse (license_status FAIL).
 */
package portal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.gson.JsonObject;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jscep.server.ScepServlet;
import org.jscep.transaction.TransactionId;
import org.jscep.transport.response.Capability;

/**
 * Portal stand-in. Start it with
 * {@code PortalServer <port> <policy.xml> <files dir> <commands file> <record file>}
 * or in-process with {@link #start}. Port 0 picks a free port.
 */
public class PortalServer {
    private static final char[] PASSWORD = "secret".toCharArray();

    private final File policy;
    private final File filesDir;
    private final File commands;
    private final File record;
    private final KeyPair caKeys;
    private final X509Certificate caCert;
    private final KeyPair serverKeys;
    private final X509Certificate serverCert;
    private Server server;
    private ServerConnector connector;

    private PortalServer(File policy, File filesDir, File commands, File record) throws Exception {
        this.policy = policy;
        this.filesDir = filesDir;
        this.commands = commands;
        this.record = record;
        caKeys = newKeyPair();
        X500Name caName = new X500Name("CN=Portal Stand-in CA, O=ExampleCorp");
        caCert = issue(caName, caKeys.getPrivate(), caName,
                SubjectPublicKeyInfo.getInstance(caKeys.getPublic().getEncoded()), true, null);
        serverKeys = newKeyPair();
        GeneralNames san = new GeneralNames(new GeneralName[] {
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"),
                new GeneralName(GeneralName.dNSName, "localhost")});
        serverCert = issue(caName, caKeys.getPrivate(), new X500Name("CN=localhost, O=ExampleCorp"),
                SubjectPublicKeyInfo.getInstance(serverKeys.getPublic().getEncoded()), false, san);
    }

    /** Starts the portal on 127.0.0.1:port (0 = any free port). */
    public static PortalServer start(int port, File policy, File filesDir, File commands, File record)
            throws Exception {
        PortalServer portal = new PortalServer(policy, filesDir, commands, record);
        portal.run(port);
        return portal;
    }

    public int getPort() {
        return connector.getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: PortalServer <port> <policy.xml> <files dir> <commands file> <record file>");
            System.exit(2);
        }
        PortalServer portal = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]),
                new File(args[3]), new File(args[4]));
        System.out.println("Portal stand-in listening on https://127.0.0.1:" + portal.getPort());
        portal.server.join();
    }

    private void run(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", serverKeys.getPrivate(), PASSWORD,
                new X509Certificate[] {serverCert, caCert});
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", caCert);

        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStore(keyStore);
        ssl.setKeyStorePassword("secret");
        ssl.setTrustStore(trustStore);
        // The SCEP client certificate is checked when presented, never required.
        ssl.setWantClientAuth(true);

        server = new Server();
        connector = new ServerConnector(server, ssl);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new Scep()), "/prep/scep");
        context.addServlet(new ServletHolder(new Device()), "/*");
        server.setHandler(context);
        server.start();
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** Issues a certificate for {key} signed with {signKey}, valid from yesterday for a year. */
    private static X509Certificate issue(X500Name issuer, PrivateKey signKey, X500Name subject,
            SubjectPublicKeyInfo key, boolean ca, GeneralNames san) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer,
                new BigInteger(63, new SecureRandom()), new Date(now - 86400000L),
                new Date(now + 365L * 86400000L), subject, key);
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        if (san != null) {
            builder.addExtension(Extension.subjectAlternativeName, false, san);
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signKey)));
    }

    private static String pem(X509Certificate cert) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----";
    }

    /** Prints one line and appends it to the record file. */
    private synchronized void record(String line) throws IOException {
        System.out.println(line);
        Files.write(record.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * The policy text as the client rebuilds it with AppGlobals.readStream: LF line ends and no
     * trailing newline. The signature covers exactly this text.
     */
    private String policyText() throws IOException {
        String text = new String(Files.readAllBytes(policy.toPath()), StandardCharsets.UTF_8);
        text = text.replace("\r\n", "\n").replace('\r', '\n');
        while (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    /** SCEP through jscep's server side; the CA signs every request, any challenge accepted. */
    private class Scep extends ScepServlet {
        @Override
        protected Set<Capability> doCapabilities(String identifier) {
            return EnumSet.of(Capability.POST_PKI_OPERATION, Capability.SHA_256, Capability.SHA_1,
                    Capability.AES, Capability.TRIPLE_DES);
        }

        @Override
        protected List<X509Certificate> doGetCaCertificate(String identifier) {
            return Collections.singletonList(caCert);
        }

        @Override
        protected List<X509Certificate> getNextCaCertificate(String identifier) {
            return Collections.emptyList();
        }

        /**
         * Issued certificates are not kept, so a GetCert lookup by issuer and serial always finds
         * nothing, where SCEP returns the certificate with that serial.
         */
        @Override
        protected List<X509Certificate> doGetCert(X500Name issuer, BigInteger serial) {
            return Collections.emptyList();
        }

        /**
         * doEnrol issues at once and never leaves a request pending, so there is nothing to poll
         * and this always answers with no certificate.
         */
        @Override
        protected List<X509Certificate> doGetCertInitial(X500Name issuer, X500Name subject,
                TransactionId transId) {
            return Collections.emptyList();
        }

        /**
         * No CRL is kept here, so a GetCRL request always gets null instead of a revocation list.
         */
        @Override
        protected java.security.cert.X509CRL doGetCrl(X500Name issuer, BigInteger serial) {
            return null;
        }

        @Override
        protected List<X509Certificate> doEnrol(PKCS10CertificationRequest csr,
                X509Certificate sender, TransactionId transId) throws Exception {
            record("/prep/scep enrol subject=" + csr.getSubject());
            return Collections.singletonList(issue(X500Name.getInstance(
                    caCert.getSubjectX500Principal().getEncoded()), caKeys.getPrivate(),
                    csr.getSubject(), csr.getSubjectPublicKeyInfo(), false, null));
        }

        @Override
        protected PrivateKey getRecipientKey() {
            return caKeys.getPrivate();
        }

        @Override
        protected X509Certificate getRecipient() {
            return caCert;
        }

        @Override
        protected PrivateKey getSignerKey() {
            return caKeys.getPrivate();
        }

        @Override
        protected X509Certificate getSigner() {
            return caCert;
        }

        @Override
        protected X509Certificate[] getSignerCertificateChain() {
            return new X509Certificate[] {caCert};
        }
    }

    /** /prep/ca and the /device/* calls. */
    private class Device extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            if (!"/prep/ca".equals(req.getPathInfo())) {
                error(resp, 404, "Unknown request");
                return;
            }
            try {
                reply(resp, "application/x-pem-file", pem(caCert) + "\n");
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String path = req.getPathInfo() == null ? "" : req.getPathInfo();
            if (path.equals("/device/logs")) {
                recordMultipart(req);
                reply(resp, "text/plain", "OK");
                return;
            }
            StringBuilder line = new StringBuilder(path);
            for (Map.Entry<String, String[]> e : new TreeMap<>(req.getParameterMap()).entrySet()) {
                line.append(' ').append(e.getKey()).append('=').append(String.join(",", e.getValue()));
            }
            record(line.toString());

            JsonObject json = new JsonObject();
            if (path.equals("/device/provision")) {
                // Licence answer: always refused.
                json.addProperty("license_status", "FAIL");
                reply(resp, "application/json", json.toString());
            } else if (path.equals("/device/heartbeat")) {
                json.addProperty("license_status", "FAIL");
                if (commands.isFile()) {
                    for (String tag : Files.readAllLines(commands.toPath(), StandardCharsets.UTF_8)) {
                        if (!tag.trim().isEmpty()) {
                            json.addProperty(tag.trim(), "True");
                        }
                    }
                }
                reply(resp, "application/json", json.toString());
            } else if (path.equals("/device/policy")) {
                try {
                    String xml = policyText();
                    Signature signature = Signature.getInstance("SHA256withRSA");
                    signature.initSign(serverKeys.getPrivate());
                    signature.update(xml.getBytes(StandardCharsets.UTF_8));
                    String body = Base64.getEncoder().encodeToString(signature.sign()) + "\n" + xml;
                    if ("true".equalsIgnoreCase(req.getParameter("get_cert"))) {
                        body = pem(serverCert) + "\n" + body;
                    }
                    reply(resp, "text/plain", body);
                } catch (Exception ex) {
                    error(resp, 500, "Policy unavailable: " + ex.getMessage());
                }
            } else if (path.startsWith("/device/files/")) {
                File file = new File(filesDir, path.substring("/device/files/".length()));
                String dir = filesDir.getCanonicalPath() + File.separator;
                if (!file.getCanonicalPath().startsWith(dir) || !file.isFile()) {
                    error(resp, 404, "File not found: " + file.getName());
                    return;
                }
                resp.setContentType("application/octet-stream");
                resp.getOutputStream().write(Files.readAllBytes(file.toPath()));
            } else if (path.equals("/device/status") || path.equals("/device/log")
                    || path.equals("/device/gcm_id")) {
                reply(resp, "text/plain", "OK");
            } else {
                error(resp, 404, "Unknown request");
            }
        }

        /** Records the uuid and send_audit parts of a multipart/form-data body. */
        private void recordMultipart(HttpServletRequest req) throws IOException {
            String type = String.valueOf(req.getContentType());
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = req.getInputStream().read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            StringBuilder line = new StringBuilder("/device/logs");
            for (String part : bytes.toString("UTF-8").split(java.util.regex.Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                int nameAt = part.indexOf("name=\"");
                if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                    continue;
                }
                String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                String value = part.substring(headerEnd + 4);
                if (value.endsWith("\r\n")) {
                    value = value.substring(0, value.length() - 2);
                }
                line.append(' ').append(name).append('=').append(value);
            }
            record(line.toString());
        }

        private void reply(HttpServletResponse resp, String type, String body) throws IOException {
            resp.setStatus(200);
            resp.setContentType(type + "; charset=utf-8");
            resp.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }

        private void error(HttpServletResponse resp, int code, String msg) throws IOException {
            JsonObject json = new JsonObject();
            json.addProperty("msg", msg);
            resp.setStatus(code);
            resp.setContentType("application/json; charset=utf-8");
            resp.getOutputStream().write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
