/*
 * Builds a TlsSession for the phone's address and accepts one connection on its server socket. A
 * client reads one byte through it, trusting only the certificate whose SHA-256 equals the session
 * fingerprint. The captured certificate must be valid now, list the phone's address among its
 * alternative names, use ECDSA with SHA-256, not be a CA, allow digital signatures, carry one
 * extended usage, and digest to the fingerprint. The security code must be two groups of three
 * digits or capitals, and a session dated 2051 must still build.
 */
package app.qualarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

public class TlsSessionTest {
    @Test
    public void handshakeShowsTheSessionsCertificateForItsAddress() throws Exception {
        Inet4Address phone = (Inet4Address) InetAddress.getByName(Display.PHONE);
        TlsSession session = new TlsSession(phone);
        X509Certificate[] seen = new X509Certificate[1];
        // Trusts nothing but the certificate whose SHA-256 is the session's fingerprint.
        X509TrustManager pinned = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String type)
                throws CertificateException {
                try {
                    // Only the first, leaf certificate is hashed.
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
                    if (!TlsSession.toHex(digest).equals(session.fingerprintHex)) {
                        throw new CertificateException("not the session's certificate");
                    }
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new CertificateException(e);
                }
                // Set only after the fingerprint matched, so seen[0] is non-null only if pinning
                // succeeded.
                seen[0] = chain[0];
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try (SSLServerSocket server = session.createServerSocket()) {
            // Port 0 lets the system pick a free port, which the client reads back below.
            server.bind(new InetSocketAddress(phone, 0));
            Thread accept = new Thread(() -> {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    // Writing one byte proves data flows after the handshake. Errors are swallowed
                    // so the thread always ends.
                    socket.getOutputStream().write(7);
                } catch (Exception ignored) {
                }
            });
            accept.start();
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {pinned}, null);
            try (SSLSocket client = (SSLSocket) context.getSocketFactory()
                .createSocket(phone, server.getLocalPort())) {
                assertEquals(7, client.getInputStream().read());
                // The negotiated protocol must be TLS 1.3.
                assertEquals("TLSv1.3", client.getSession().getProtocol());
            }
        }
        X509Certificate certificate = seen[0];
        certificate.checkValidity(new Date());
        assertTrue(certificate.getSubjectAlternativeNames().contains(List.of(7, Display.PHONE)));
        assertEquals("SHA256withECDSA", certificate.getSigAlgName());
        // -1 means the certificate is not a CA.
        assertEquals(-1, certificate.getBasicConstraints());
        assertTrue(certificate.getKeyUsage()[0]);
        assertEquals(List.of("1.3.6.1.5.5.7.3.1"), certificate.getExtendedKeyUsage());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()),
            session.fingerprint);
        assertTrue(session.securityCode.matches("[0-9A-Z]{3}-[0-9A-Z]{3}"));
        // After 2049 the validity dates take GeneralizedTime.
        new TlsSession(phone, Instant.parse("2051-06-01T00:00:00Z").toEpochMilli());
    }
}
