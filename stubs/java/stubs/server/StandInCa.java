/*
 * STAND-IN: part of the stand-in for the product's own authentication server (see StandInServer).
 * The small certificate authority that the stand-in makes at start: it issues the stand-in's TLS
 * server certificate (SubjectAltName IP 127.0.0.1), the shared default client certificate handed
 * out with the pairing info, and a client certificate for each device's certificate request.
 * Keys and certificates live in memory only, for the life of one stand-in.
 */
package stubs.server;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.X509TrustManager;

final class StandInCa {

    private static final String KEY_ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final SecureRandom mRandom = new SecureRandom();
    private final KeyPair mCaKeys;
    private final X509Certificate mCaCertificate;

    StandInCa() throws GeneralSecurityException, IOException {
        mCaKeys = newKeyPair();
        X500Name name = new X500Name("CN=Stand-in CA,O=Stand-in server");
        X509v3CertificateBuilder builder = builder(name, name, SubjectPublicKeyInfo.getInstance(mCaKeys.getPublic().getEncoded()));
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        mCaCertificate = sign(builder);
    }

    X509Certificate getCaCertificate() {
        return mCaCertificate;
    }

    /**
     * A key pair and its certificate for the TLS server on 127.0.0.1.
     */
    KeyStore.PrivateKeyEntry issueServerCertificate() throws GeneralSecurityException, IOException {
        KeyPair keys = newKeyPair();
        X509v3CertificateBuilder builder = builder(new X500Name("CN=127.0.0.1"), caName(),
                SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        return new KeyStore.PrivateKeyEntry(keys.getPrivate(), new X509Certificate[]{sign(builder), mCaCertificate});
    }

    /**
     * A key pair and a client certificate with the given common name, as a Base64 (standard)
     * PKCS#12 protected by the password.
     */
    String issueClientPkcs12(String commonName, String password) throws GeneralSecurityException, IOException {
        KeyPair keys = newKeyPair();
        X509Certificate certificate = clientCertificate(commonName, SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("client", keys.getPrivate(), password.toCharArray(),
                new X509Certificate[]{certificate, mCaCertificate});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, password.toCharArray());
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * Signs a PEM PKCS#10 request: the certificate has the request's public key and the given
     * common name. Answers the certificate and the CA certificate as PEM, or null when the text is
     * no request or its signature does not verify.
     */
    String signCsr(String csrPem, String commonName) throws GeneralSecurityException, IOException {
        PKCS10CertificationRequest request;
        PEMParser parser = new PEMParser(new StringReader(csrPem));
        try {
            Object object = parser.readObject();
            if (!(object instanceof PKCS10CertificationRequest)) {
                return null;
            }
            request = (PKCS10CertificationRequest) object;
        } finally {
            parser.close();
        }
        try {
            if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo()))) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        X509Certificate certificate = clientCertificate(commonName, request.getSubjectPublicKeyInfo());
        StringWriter writer = new StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter(writer);
        pemWriter.writeObject(certificate);
        pemWriter.writeObject(mCaCertificate);
        pemWriter.close();
        return writer.toString();
    }

    /**
     * Trusts a client whose certificate this CA issued and that is valid now.
     */
    X509TrustManager clientTrustManager() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain == null || chain.length == 0) {
                    throw new CertificateException("No client certificate");
                }
                chain[0].checkValidity();
                try {
                    chain[0].verify(mCaCertificate.getPublicKey());
                } catch (GeneralSecurityException e) {
                    throw new CertificateException("The client certificate is not from the stand-in's CA", e);
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("Trusts clients only");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[]{mCaCertificate};
            }
        };
    }

    /**
     * Base64 (standard) of SHA-1 over the certificate's SubjectPublicKeyInfo DER.
     */
    static String pin(X509Certificate certificate) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getPublicKey().getEncoded());
        return Base64.getEncoder().encodeToString(digest);
    }

    private X509Certificate clientCertificate(String commonName, SubjectPublicKeyInfo publicKey)
            throws GeneralSecurityException, IOException {
        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, commonName).build();
        X509v3CertificateBuilder builder = builder(subject, caName(), publicKey);
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
        return sign(builder);
    }

    private X500Name caName() {
        return X500Name.getInstance(mCaCertificate.getSubjectX500Principal().getEncoded());
    }

    private X509v3CertificateBuilder builder(X500Name subject, X500Name issuer, SubjectPublicKeyInfo publicKey) {
        // the real clock (java.util.Date), not a test sandbox's fake one: clients check the
        // validity against the real clock
        long now = new Date().getTime();
        return new X509v3CertificateBuilder(issuer, new BigInteger(63, mRandom), new Date(now - DAY_MS),
                new Date(now + 365 * DAY_MS), subject, publicKey);
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws GeneralSecurityException {
        PrivateKey caKey = mCaKeys.getPrivate();
        try {
            ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(caKey);
            return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        generator.initialize(KEY_SIZE, mRandom);
        return generator.generateKeyPair();
    }
}
