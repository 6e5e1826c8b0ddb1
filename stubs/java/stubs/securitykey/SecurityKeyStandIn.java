/*
 * STAND-IN for a YubiKey tapped on the phone over NFC (a hardware security key with the PIV
 * application), which Robolectric has no device for. It is an NfcYubiKeyDevice of the real yubikit,
 * so the real yubikit code (PivSession, PivProvider) talks to it: its SmartCardConnection answers the
 * PIV APDUs that code sends (SELECT of the PIV application, GET VERSION 5.2.7, GET SERIAL, VERIFY of
 * the PIN with its retries counter, GET DATA of a slot's certificate object, GENERAL AUTHENTICATE
 * signing a digest) from a software P-256 key and its certificate in the authentication slot (9a),
 * issued by the given Issuer, or no certificate at all. A wrong PIN counts down from three tries;
 * none left blocks the PIN. Main code never makes one: a test hands it to the certificate service
 * where yubikit hands a discovered NFC key.
 */
package stubs.securitykey;

import com.yubico.yubikit.android.transport.nfc.NfcYubiKeyDevice;
import com.yubico.yubikit.core.Transport;
import com.yubico.yubikit.core.YubiKeyConnection;
import com.yubico.yubikit.core.smartcard.SmartCardConnection;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Executors;

public class SecurityKeyStandIn extends NfcYubiKeyDevice {

    private static final byte[] PIV_AID = {(byte) 0xA0, 0x00, 0x00, 0x03, 0x08};
    /** the certificate object of the authentication slot (9a) */
    private static final byte[] AUTHENTICATION_OBJECT = {0x5F, (byte) 0xC1, 0x05};
    private static final int SW_OK = 0x9000;
    private static final int SW_NOT_FOUND = 0x6A82;
    private static final int SW_PIN_BLOCKED = 0x6983;
    private static final int SW_NOT_VERIFIED = 0x6982;
    private static final int SW_INS_NOT_SUPPORTED = 0x6D00;

    private final byte[] mPin;
    private final KeyPair mKey;
    private final X509Certificate mCertificate;
    private int mPinRetries = 3;

    /** A key with that PIN, holding a certificate of the issuer (none when null) and its key in slot 9a. */
    public SecurityKeyStandIn(String pin, Issuer issuer) throws Exception {
        super(null, 0, Executors.newSingleThreadExecutor());
        mPin = pin.getBytes(StandardCharsets.UTF_8);
        mKey = Issuer.newKey();
        mCertificate = issuer != null ? issuer.issue("CN=Security key holder", mKey.getPublic()) : null;
    }

    @Override
    public <T extends YubiKeyConnection> T openConnection(Class<T> connectionType) {
        return connectionType.cast(new Connection());
    }

    /** One tap: the PIN counts as verified until the key leaves the phone. */
    private final class Connection implements SmartCardConnection {

        private boolean mVerified;

        @Override
        public byte[] sendAndReceive(byte[] apdu) {
            synchronized (SecurityKeyStandIn.this) {
                byte[] data = apdu.length > 7 && apdu[4] == 0
                        ? Arrays.copyOfRange(apdu, 7, 7 + ((apdu[5] & 0xff) << 8 | (apdu[6] & 0xff)))
                        : apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xff)) : new byte[0];
                try {
                    return answer(apdu[1] & 0xff, apdu[2] & 0xff, apdu[3] & 0xff, data);
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        private byte[] answer(int ins, int p1, int p2, byte[] data) throws GeneralSecurityException {
            switch (ins) {
                case 0xA4: // SELECT
                    // SELECT answers the bare AID here, where a real PIV card answers with its
                    // application property template (tag 61).
                    return Arrays.equals(data, PIV_AID) ? reply(SW_OK, PIV_AID) : reply(SW_NOT_FOUND);
                case 0xFD: // GET VERSION
                    // The version and serial are fixed here, where a real key reports its own.
                    return reply(SW_OK, new byte[]{5, 2, 7});
                case 0xF8: // GET SERIAL
                    return reply(SW_OK, new byte[]{0, 0x12, 0x34, 0x56});
                case 0x20: // VERIFY the PIN (padded with 0xFF to 8 bytes); no data asks for the tries left
                    if (mPinRetries == 0) {
                        return reply(SW_PIN_BLOCKED);
                    }
                    if (data.length > 0) {
                        int length = 0;
                        while (length < data.length && data[length] != (byte) 0xFF) {
                            length++;
                        }
                        mVerified = Arrays.equals(Arrays.copyOf(data, length), mPin);
                        // A correct PIN restores three tries here, where a real key restores its
                        // configured count, which need not be three.
                        mPinRetries = mVerified ? 3 : mPinRetries - 1;
                    }
                    return mVerified ? reply(SW_OK) : reply(mPinRetries == 0 ? SW_PIN_BLOCKED : 0x63C0 | mPinRetries);
                case 0xCB: // GET DATA of an object (5C tag with its id)
                    if (mCertificate == null || !Arrays.equals(value(data, 0x5C), AUTHENTICATION_OBJECT)) {
                        return reply(SW_NOT_FOUND);
                    }
                    byte[] object = concat(tlv(0x70, mCertificate.getEncoded()), tlv(0x71, new byte[]{0}), tlv(0xFE, new byte[0]));
                    return reply(SW_OK, tlv(0x53, object));
                case 0x87: // GENERAL AUTHENTICATE: sign the digest (tag 81) with the key of slot 9a (P-256: 0x11)
                    // Only P2, the slot, is checked here. P1, the algorithm, is ignored, where a
                    // real key refuses an algorithm that does not match the slot's key.
                    if (p2 != 0x9A || mCertificate == null) {
                        return reply(SW_NOT_FOUND);
                    }
                    if (!mVerified) {
                        return reply(SW_NOT_VERIFIED);
                    }
                    Signature signer = Signature.getInstance("NONEwithECDSA");
                    signer.initSign(mKey.getPrivate());
                    signer.update(value(value(data, 0x7C), 0x81));
                    return reply(SW_OK, tlv(0x7C, tlv(0x82, signer.sign())));
                default:
                    return reply(SW_INS_NOT_SUPPORTED);
            }
        }

        @Override
        public Transport getTransport() {
            return Transport.NFC;
        }

        @Override
        public boolean isExtendedLengthApduSupported() {
            return false;
        }

        @Override
        public byte[] getAtr() {
            return new byte[0];
        }

        @Override
        public void close() {
        }
    }

    private static byte[] reply(int sw, byte[]... data) {
        return concat(concat(data), new byte[]{(byte) (sw >> 8), (byte) sw});
    }

    /** The value of the first TLV with that one-byte tag in a run of TLVs (BER lengths). */
    private static byte[] value(byte[] tlvs, int tag) {
        int i = 0;
        while (i < tlvs.length) {
            int t = tlvs[i++] & 0xff;
            int length = tlvs[i++] & 0xff;
            if (length > 0x80) {
                int bytes = length - 0x80;
                length = 0;
                while (bytes-- > 0) {
                    length = length << 8 | (tlvs[i++] & 0xff);
                }
            }
            if (t == tag) {
                return Arrays.copyOfRange(tlvs, i, i + length);
            }
            i += length;
        }
        return new byte[0];
    }

    private static byte[] tlv(int tag, byte[] value) {
        int n = value.length;
        byte[] length = n < 0x80 ? new byte[]{(byte) n}
                : n < 0x100 ? new byte[]{(byte) 0x81, (byte) n}
                : new byte[]{(byte) 0x82, (byte) (n >> 8), (byte) n};
        return concat(new byte[]{(byte) tag}, length, value);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** A certificate authority: its self-signed certificate and key, issuing certificates for security keys. */
    public static final class Issuer {

        public final X509Certificate certificate;
        private final KeyPair mKey;

        public Issuer(String name) throws Exception {
            mKey = newKey();
            certificate = sign(name, name, mKey.getPublic());
        }

        X509Certificate issue(String subject, PublicKey publicKey) throws Exception {
            return sign(certificate.getSubjectX500Principal().getName(), subject, publicKey);
        }

        private X509Certificate sign(String issuer, String subject, PublicKey publicKey) throws Exception {
            long now = System.currentTimeMillis();
            return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                    new X500Name(issuer), BigInteger.valueOf(now), new Date(now - 60_000), new Date(now + 86_400_000L),
                    new X500Name(subject), publicKey)
                    .build(new JcaContentSignerBuilder("SHA256withECDSA").build(mKey.getPrivate())));
        }

        static KeyPair newKey() throws GeneralSecurityException {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        }
    }
}
