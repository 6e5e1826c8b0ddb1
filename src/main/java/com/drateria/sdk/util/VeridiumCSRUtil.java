/*
 * Creates an RSA key pair and a signed PKCS#10 request, returning both as PEM text for the caller
 * to keep and send. Once a certificate is issued, the caller passes the same private-key PEM and
 * the certificate PEM to generateP12. That method bundles them into a password-protected PKCS12
 * keystore and returns it as Base64. Bouncy Castle handles PEM and PKCS#10, while JCA covers key
 * generation, certificate parsing and the keystore. The two calls share no state; the caller links
 * them through the PEM strings.
 */
package com.drateria.sdk.util;

import android.util.Base64;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Builds the device's certificate signing request and, once the certificate is issued, the
 * PKCS12 bundle of key and certificate.
 */
public final class VeridiumCSRUtil {

    private static final String KEY_ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;
    /**
     * Must match KEY_ALGORITHM: an RSA key can only build an RSA signer.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /**
     * Alias of the single key entry in the bundle; whoever reads the PKCS12 looks the key up under
     * this name.
     */
    private static final String KEY_ENTRY_ALIAS = "client";

    /**
     * Generates a new RSA key pair and a PKCS#10 request signed with it, for the subject
     * CN=commonName, OU=organizationalUnit, O=organization.
     *
     * @return the request and the PKCS#8 private key, both PEM encoded, in that order
     */
    public static String[] generateCSR(String commonName, String organizationalUnit, String organization) {
        // Every checked failure is rethrown as an unchecked IllegalStateException, so callers get
        // no checked exceptions from this method.
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
            generator.initialize(KEY_SIZE);
            KeyPair keyPair = generator.generateKeyPair();

            // The subject's RDNs come out in the order added: CN, then OU, then O.
            X500Name subject = new X500NameBuilder(BCStyle.INSTANCE)
                    .addRDN(BCStyle.CN, commonName)
                    .addRDN(BCStyle.OU, organizationalUnit)
                    .addRDN(BCStyle.O, organization)
                    .build();
            // The request is signed with its own private key, which lets the receiver verify that
            // the requester holds the key matching the public key inside.
            ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate());
            PKCS10CertificationRequest request =
                    new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic()).build(signer);

            // With a null encryptor, the PKCS#8 PEM holds the private key unencrypted, so whoever
            // stores the second element holds the key in plain form.
            return new String[]{toPem(request), toPem(new JcaPKCS8Generator(keyPair.getPrivate(), null))};
        } catch (GeneralSecurityException | OperatorCreationException | IOException e) {
            throw new IllegalStateException("Could not generate CSR", e);
        }
    }

    /**
     * Puts the PEM private key (as written by generateCSR) and the PEM certificate chain into a
     * PKCS12 keystore protected, store and key alike, by the password.
     *
     * @return the PKCS12 keystore, Base64 encoded
     */
    public static String generateP12(String privateKeyPem, String certificatePem, String password)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        PrivateKey privateKey;
        PEMParser parser = new PEMParser(new StringReader(privateKeyPem));
        try {
            // The cast fits the unencrypted PKCS#8 block that generateCSR writes. A traditional
            // RSA PRIVATE KEY PEM parses to a PEMKeyPair instead, and the cast then throws
            // ClassCastException.
            privateKey = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) parser.readObject());
        } finally {
            parser.close();
        }
        // Every certificate in the PEM text is read in order, so a leaf followed by its issuers
        // becomes the chain. The leaf must come first because setKeyEntry takes chain[0] as the
        // key's certificate.
        Certificate[] chain = CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(certificatePem.getBytes(StandardCharsets.UTF_8)))
                .toArray(new Certificate[0]);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store, which must happen before any entry can be set.
        keyStore.load(null, null);
        // The same password protects the entry here and the whole store below, so one secret opens
        // both.
        keyStore.setKeyEntry(KEY_ENTRY_ALIAS, privateKey, password.toCharArray(), chain);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, password.toCharArray());
        // NO_WRAP yields one line with no line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static String toPem(Object object) throws IOException {
        StringWriter writer = new StringWriter();
        // The PEM writer buffers, so its output is complete in the StringWriter only after close
        // flushes it; that is why the close comes before toString.
        JcaPEMWriter pemWriter = new JcaPEMWriter(writer);
        pemWriter.writeObject(object);
        pemWriter.close();
        return writer.toString();
    }
}
