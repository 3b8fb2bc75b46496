/*
 * Stand-in support, not part of the app: one self-signed certificate for 127.0.0.1 and localhost
 * that the stand-in servers in this folder serve, and that the JVM running them (a test or the
 * start command) trusts through javax.net.ssl.trustStore.
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class StubTls {
    private static HandshakeCertificates server;

    private StubTls() {
    }

    /** The server side of the TLS handshake; the first call also makes this JVM trust it. */
    public static synchronized HandshakeCertificates server() throws IOException {
        if (server == null) {
            HeldCertificate localhost = new HeldCertificate.Builder()
                    .addSubjectAlternativeName("localhost")
                    .addSubjectAlternativeName("127.0.0.1")
                    .build();
            trust(localhost);
            server = new HandshakeCertificates.Builder().heldCertificate(localhost).build();
        }
        return server;
    }

    private static void trust(HeldCertificate certificate) throws IOException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("stub", certificate.certificate());
            File file = File.createTempFile("stub-trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, "stub".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "stub");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
