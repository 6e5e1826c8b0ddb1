/*
 * STAND-IN for the device's AndroidKeyStore, the hardware-backed key store that Robolectric doesn't
 * have. A JCA provider named "AndroidKeyStore" that serves what the SDK asks of it: the key store
 * (load(null), aliases, keys, private-key entries, delete), AES keys generated from a
 * KeyGenParameterSpec, and EC or RSA key pairs with a self-signed certificate, each kept under the
 * spec's alias, with the KeyInfo of such a private key as its spec set it (KeyFactory). The keys are plain software keys held in memory only, for the life of the process;
 * the spec's purposes and user-authentication rules are not enforced, and no key is said to live
 * in secure hardware. Main code never installs it: tests and the program's start call install()
 * before the SDK starts. The device's event "a new biometric was enrolled" is biometricEnrolled(),
 * which only tests and tries call: after it, a key that needs the user's authentication and is
 * invalidated by biometric enrolment refuses initSign with KeyPermanentlyInvalidatedException,
 * as on the device; other keys keep working.
 */
package stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {

    private static final String NAME = "AndroidKeyStore";

    /** The entries by alias, shared by every KeyStore instance, as the device's store is. */
    private static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super(NAME, 1.0, "Stand-in for the device's AndroidKeyStore (software keys in memory)");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyFactory.EC", InfoFactory.class.getName());
        put("KeyFactory.RSA", InfoFactory.class.getName());
        // Unlike the device's store, whose own signatures serve all its keys, this provider's
        // SHA256withECDSA is picked, through SupportedKeyClasses, only for an InvalidatedKey, so
        // every other private key here is signed by the host's providers.
        put("Signature.SHA256withECDSA", InvalidatedSignature.class.getName());
        put("Signature.SHA256withECDSA SupportedKeyClasses", InvalidatedKey.class.getName());
    }

    /**
     * A new biometric was enrolled on the device: each key whose spec asks for the user's
     * authentication and invalidation by biometric enrolment is invalidated for good.
     */
    public static void biometricEnrolled() {
        for (Map.Entry<String, KeyStore.Entry> entry : ENTRIES.entrySet()) {
            if (entry.getValue() instanceof KeyStore.PrivateKeyEntry) {
                KeyStore.PrivateKeyEntry pair = (KeyStore.PrivateKeyEntry) entry.getValue();
                KeyGenParameterSpec spec = SPECS.get(pair.getPrivateKey());
                if (spec != null && spec.isUserAuthenticationRequired() && spec.isInvalidatedByBiometricEnrollment()) {
                    entry.setValue(new KeyStore.PrivateKeyEntry(
                            new InvalidatedKey(pair.getPrivateKey().getAlgorithm()), pair.getCertificateChain()));
                }
            }
        }
    }

    /** What the store holds in place of a key that biometric enrolment invalidated. */
    public static final class InvalidatedKey implements PrivateKey {

        private final String mAlgorithm;

        InvalidatedKey(String algorithm) {
            mAlgorithm = algorithm;
        }

        @Override
        public String getAlgorithm() {
            return mAlgorithm;
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    /** The only signature an invalidated key gets: initSign refuses it, as the device's store does. */
    public static final class InvalidatedSignature extends SignatureSpi {

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            throw new KeyPermanentlyInvalidatedException();
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            throw new InvalidKeyException("Not a key of this store");
        }

        @Override
        protected void engineUpdate(byte b) {
            throw new IllegalStateException("Not initialized");
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) {
            throw new IllegalStateException("Not initialized");
        }

        @Override
        protected byte[] engineSign() {
            throw new IllegalStateException("Not initialized");
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) {
            throw new IllegalStateException("Not initialized");
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Adds the provider unless this class has added it already. A provider of the name that comes
     * from another class loader (an earlier Robolectric sandbox) is replaced.
     */
    public static synchronized void install() {
        if (!(Security.getProvider(NAME) instanceof AndroidKeyStoreStandIn)) {
            Security.removeProvider(NAME);
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    private static KeyGenParameterSpec requireSpec(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        }
        return (KeyGenParameterSpec) params;
    }

    public static final class Store extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            if (entry instanceof KeyStore.SecretKeyEntry) {
                return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            }
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            }
            return null;
        }

        /** Entries take no password, as on the device. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        /** Nothing to read: the entries live in memory. */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        // Keys enter the store only through its generators, as the SDK makes them.

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Unlike the device's AndroidKeyStore, which imports a key given through setKeyEntry
            // or setEntry, this stub refuses every key offered to it.
            throw new KeyStoreException("Not served by the stand-in");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Not served by the stand-in");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // The device's store keeps a trusted certificate set here; this stub refuses every
            // certificate.
            throw new KeyStoreException("Not served by the stand-in");
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            // The device's store gives the alias of the entry that holds the certificate; this
            // stub throws instead.
            throw new UnsupportedOperationException("Not served by the stand-in");
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // The device's store gives the date an entry was made; this stub throws for every
            // alias.
            throw new UnsupportedOperationException("Not served by the stand-in");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Not served by the stand-in");
        }
    }

    /** AES keys of the spec's size (128 bits when the spec names none), kept under its alias. */
    public static final class AesGenerator extends KeyGeneratorSpi {

        private KeyGenParameterSpec mSpec;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            mSpec = requireSpec(params);
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (mSpec == null) {
                throw new IllegalStateException("Not initialized");
            }
            byte[] bytes = new byte[(mSpec.getKeySize() < 0 ? 128 : mSpec.getKeySize()) / 8];
            new SecureRandom().nextBytes(bytes);
            // Unlike a secret key of the device's store, whose getEncoded gives null, this key's
            // bytes can be read back.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            ENTRIES.put(mSpec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
            return key;
        }
    }

    /**
     * Key pairs from the host's own generator, kept under the spec's alias with a certificate of
     * the spec's subject, serial and validity, signed by the pair itself.
     */
    public abstract static class PairGenerator extends KeyPairGeneratorSpi {

        private final String mAlgorithm;
        private final int mDefaultKeySize;
        private final String mSignatureAlgorithm;
        private KeyGenParameterSpec mSpec;

        PairGenerator(String algorithm, int defaultKeySize, String signatureAlgorithm) {
            mAlgorithm = algorithm;
            mDefaultKeySize = defaultKeySize;
            mSignatureAlgorithm = signatureAlgorithm;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            mSpec = requireSpec(params);
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        public KeyPair generateKeyPair() {
            if (mSpec == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(mAlgorithm);
                if (mSpec.getAlgorithmParameterSpec() != null) {
                    generator.initialize(mSpec.getAlgorithmParameterSpec());
                } else {
                    generator.initialize(mSpec.getKeySize() < 0 ? mDefaultKeySize : mSpec.getKeySize());
                }
                // These are plain host keys, so the private key's getEncoded gives its bytes,
                // where a private key of the device's store gives null.
                KeyPair pair = generator.generateKeyPair();
                Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(mSpec.getCertificateSubject(),
                                mSpec.getCertificateSerialNumber(), mSpec.getCertificateNotBefore(),
                                mSpec.getCertificateNotAfter(), mSpec.getCertificateSubject(), pair.getPublic())
                                .build(new JcaContentSignerBuilder(mSignatureAlgorithm).build(pair.getPrivate())));
                ENTRIES.put(mSpec.getKeystoreAlias(),
                        new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{certificate}));
                SPECS.put(pair.getPrivate(), mSpec);
                return pair;
            } catch (GeneralSecurityException | OperatorCreationException e) {
                throw new ProviderException("Could not generate the key pair", e);
            }
        }
    }

    public static final class EcGenerator extends PairGenerator {
        public EcGenerator() {
            super("EC", 256, "SHA256withECDSA");
        }
    }

    /** The spec each generated private key was made with, for its KeyInfo. */
    private static final Map<Key, KeyGenParameterSpec> SPECS = new ConcurrentHashMap<>();

    /**
     * The KeyInfo of a private key made here: its alias, purposes, digests, paddings and the
     * user-authentication settings of its spec; software-backed.
     */
    public static final class InfoFactory extends KeyFactorySpi {

        @Override
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            KeyGenParameterSpec spec = SPECS.get(key);
            if (spec == null || !KeyInfo.class.equals(keySpec)) {
                throw new InvalidKeySpecException("Not a key of this store, or not a KeyInfo request");
            }
            return keySpec.cast(new KeyInfo(spec.getKeystoreAlias(), false, KeyProperties.ORIGIN_GENERATED,
                    spec.getKeySize(), spec.getKeyValidityStart(), spec.getKeyValidityForOriginationEnd(),
                    spec.getKeyValidityForConsumptionEnd(), spec.getPurposes(), new String[0],
                    spec.getSignaturePaddings(),
                    spec.isDigestsSpecified() ? spec.getDigests() : new String[0], new String[0],
                    spec.isUserAuthenticationRequired(), spec.getUserAuthenticationValidityDurationSeconds(),
                    spec.getUserAuthenticationType(), false, spec.isUserAuthenticationValidWhileOnBody(),
                    spec.isUnlockedDeviceRequired(), spec.isUserPresenceRequired(),
                    spec.isInvalidatedByBiometricEnrollment(), spec.isUserConfirmationRequired(),
                    KeyProperties.SECURITY_LEVEL_SOFTWARE, -1));
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keys are only generated in this store");
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keys are only generated in this store");
        }

        @Override
        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            throw new InvalidKeyException("Keys are only generated in this store");
        }
    }

    public static final class RsaGenerator extends PairGenerator {
        public RsaGenerator() {
            super("RSA", 2048, "SHA256withRSA");
        }
    }
}
