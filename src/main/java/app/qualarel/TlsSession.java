package app.qualarel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

final class TlsSession {
    private static final String CROCKFORD = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    private static final byte[] OID_ECDSA_SHA256 =
            {0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x04, 0x03, 0x02};
    private static final byte[] OID_CN = {0x55, 0x04, 0x03};
    private static final byte[] OID_BASIC_CONSTRAINTS = {0x55, 0x1D, 0x13};
    private static final byte[] OID_KEY_USAGE = {0x55, 0x1D, 0x0F};
    private static final byte[] OID_EXT_KEY_USAGE = {0x55, 0x1D, 0x25};
    private static final byte[] OID_SERVER_AUTH = {0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x03, 0x01};

    private static final byte[] OID_SAN = {0x55, 0x1D, 0x11};
    private static final List<String> PREFERRED_PROTOCOLS =
            Arrays.asList("TLSv1.3", "TLSv1.2");

    private static final List<String> PREFERRED_CIPHERS = Arrays.asList(
            "TLS_AES_256_GCM_SHA384",
            "TLS_AES_128_GCM_SHA256",
            "TLS_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256");

    final byte[] fingerprint;
    final String fingerprintHex;
    final String securityCode;
    private final SSLServerSocketFactory socketFactory;

    TlsSession(Inet4Address address) throws IOException {
        this(address, System.currentTimeMillis());
    }

    TlsSession(Inet4Address address, long now) throws IOException {
        try {
            SecureRandom random = new SecureRandom();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"), random);
            KeyPair keyPair = generator.generateKeyPair();
            byte[] certificateDer = buildCertificate(keyPair, address, now, random);
            X509Certificate certificate = (X509Certificate) CertificateFactory
                    .getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificateDer));
            certificate.verify(keyPair.getPublic());
            fingerprint = MessageDigest.getInstance("SHA-256")
                    .digest(certificate.getEncoded());
            fingerprintHex = toHex(fingerprint);
            securityCode = formatSecurityCode(fingerprint);
            // Throwaway key store password, wiped once the key managers are built.
            char[] password = toHex(randomBytes(random, 16)).toCharArray();
            try {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(null, password);
                keyStore.setKeyEntry("drift", keyPair.getPrivate(), password,
                        new Certificate[] {certificate});
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(
                        KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keyStore, password);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers.getKeyManagers(), null, random);
                socketFactory = context.getServerSocketFactory();
            } finally {
                Arrays.fill(password, '\0');
            }
        } catch (GeneralSecurityException error) {
            throw new IOException("Could not initialize TLS session", error);
        }
    }

    SSLServerSocket createServerSocket() throws IOException {
        SSLServerSocket socket = (SSLServerSocket) socketFactory.createServerSocket();
        socket.setUseClientMode(false);
        socket.setNeedClientAuth(false);
        socket.setWantClientAuth(false);

        Set<String> supportedProtocols = new LinkedHashSet<String>(
                Arrays.asList(socket.getSupportedProtocols()));
        List<String> enabledProtocols = new ArrayList<String>();
        for (String protocol : PREFERRED_PROTOCOLS) {
            if (supportedProtocols.contains(protocol)) {
                enabledProtocols.add(protocol);
            }
        }
        if (enabledProtocols.isEmpty()) {
            socket.close();
            throw new IOException("No TLS 1.2/1.3 protocol available");
        }
        socket.setEnabledProtocols(enabledProtocols.toArray(new String[0]));

        Set<String> supportedCiphers = new LinkedHashSet<String>(
                Arrays.asList(socket.getSupportedCipherSuites()));
        List<String> enabledCiphers = new ArrayList<String>();
        for (String cipher : PREFERRED_CIPHERS) {
            if (supportedCiphers.contains(cipher)) {
                enabledCiphers.add(cipher);
            }
        }
        if (enabledCiphers.isEmpty()) {
            socket.close();
            throw new IOException("No strong AEAD ECDSA cipher suite available");
        }
        socket.setEnabledCipherSuites(enabledCiphers.toArray(new String[0]));
        SSLParameters parameters = socket.getSSLParameters();
        parameters.setUseCipherSuitesOrder(true);
        socket.setSSLParameters(parameters);
        return socket;
    }

    // Six Crockford base32 digits taken from the top 30 bits of the fingerprint.
    static String formatSecurityCode(byte[] fingerprint) {
        long value = ((long) fingerprint[0] & 0xFF) << 24
                | ((long) fingerprint[1] & 0xFF) << 16
                | ((long) fingerprint[2] & 0xFF) << 8
                | (long) fingerprint[3] & 0xFF;
        char[] code = new char[] {
                CROCKFORD.charAt((int) ((value >>> 27) & 0x1F)),
                CROCKFORD.charAt((int) ((value >>> 22) & 0x1F)),
                CROCKFORD.charAt((int) ((value >>> 17) & 0x1F)),
                '-',
                CROCKFORD.charAt((int) ((value >>> 12) & 0x1F)),
                CROCKFORD.charAt((int) ((value >>> 7) & 0x1F)),
                CROCKFORD.charAt((int) ((value >>> 2) & 0x1F)),
        };
        return new String(code);
    }

    static String toHex(byte[] bytes) {
        final char[] digits = "0123456789abcdef".toCharArray();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xFF;
            out[i * 2] = digits[value >>> 4];
            out[i * 2 + 1] = digits[value & 0x0F];
        }
        return new String(out);
    }

    private static byte[] randomBytes(SecureRandom random, int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] buildCertificate(KeyPair keyPair, Inet4Address address,
                                           long now, SecureRandom random)
            throws GeneralSecurityException, IOException {
        byte[] serial = randomBytes(random, 16);
        // Keep the serial positive with a non-zero leading byte.
        serial[0] = (byte) (serial[0] & 0x3F | 0x40);
        byte[] version = tlv(0xA0, new byte[] {2, 1, 2});
        byte[] signatureInfo = seq(oid(OID_ECDSA_SHA256));
        byte[] name = seq(set(seq(oid(OID_CN), utf8("QualaRel Session"))));
        byte[] validity = seq(asn1Time(now - 5 * 60_000L), asn1Time(now + 12L * 60L * 60L * 1000L));
        byte[] publicKey = keyPair.getPublic().getEncoded();

        byte[] basicConstraints = extension(OID_BASIC_CONSTRAINTS, true,
                seq());
        byte[] keyUsage = extension(OID_KEY_USAGE, true,
                new byte[] {3, 2, 7, (byte) 0x80});
        byte[] extKeyUsage = extension(OID_EXT_KEY_USAGE, false,
                seq(oid(OID_SERVER_AUTH)));
        byte[] san = extension(OID_SAN, false,
                seq(tlv(0x87, address.getAddress())));
        byte[] extensions = tlv(0xA3, seq(basicConstraints, keyUsage, extKeyUsage, san));
        byte[] tbs = seq(version, integer(serial), signatureInfo, name, validity, name,
                publicKey, extensions);

        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keyPair.getPrivate(), random);
        signer.update(tbs);
        return seq(tbs, signatureInfo, bitString(signer.sign()));
    }

    private static byte[] extension(byte[] oid, boolean critical, byte[] valueDer)
            throws IOException {
        return critical ? seq(oid(oid), new byte[] {1, 1, (byte) 0xFF},
                tlv(4, valueDer)) : seq(oid(oid), tlv(4, valueDer));
    }

    private static byte[] asn1Time(long milliseconds) throws IOException {
        Date date = new Date(milliseconds);
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.US);
        yearFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        int year = Integer.parseInt(yearFormat.format(date));
        SimpleDateFormat format = new SimpleDateFormat(
                year < 2050 ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return tlv(year < 2050 ? 0x17 : 0x18,
                format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] seq(byte[]... parts) throws IOException {
        return tlv(0x30, parts);
    }

    private static byte[] set(byte[]... parts) throws IOException {
        return tlv(0x31, parts);
    }

    private static byte[] oid(byte[] bytes) throws IOException {
        return tlv(0x06, bytes);
    }

    private static byte[] utf8(String value) throws IOException {
        return tlv(0x0C, value.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] integer(byte[] value) throws IOException {
        int start = 0;
        while (start < value.length - 1 && value[start] == 0
                && (value[start + 1] & 0x80) == 0) {
            start++;
        }
        if ((value[start] & 0x80) != 0) {
            byte[] positive = new byte[value.length - start + 1];
            System.arraycopy(value, start, positive, 1, value.length - start);
            return tlv(0x02, positive);
        }
        return tlv(0x02, Arrays.copyOfRange(value, start, value.length));
    }

    private static byte[] bitString(byte[] signature) throws IOException {
        byte[] value = new byte[signature.length + 1];
        System.arraycopy(signature, 0, value, 1, signature.length);
        return tlv(0x03, value);
    }

    private static byte[] tlv(int tag, byte[]... values) throws IOException {
        int length = 0;
        for (byte[] value : values) {
            length += value.length;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(length + 6);
        bytes.write(tag);
        if (length < 128) {
            bytes.write(length);
        } else if (length < 0x100) {
            bytes.write(0x81);
            bytes.write(length);
        } else if (length < 0x10000) {
            bytes.write(0x82);
            bytes.write(length >>> 8);
            bytes.write(length & 0xFF);
        } else {
            throw new IOException("DER item too large");
        }
        for (byte[] value : values) {
            bytes.write(value);
        }
        return bytes.toByteArray();
    }

}
