package com.drateria.mobilesdk.otp;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * The HOTP step of RFC 4226: signs the counter and truncates the signature to a decimal code of
 * the given length, padded with leading zeros.
 */
public class PasscodeGenerator {

    private final Signer mSigner;
    private final int mCodeLength;

    public PasscodeGenerator(Signer signer, int codeLength) {
        mSigner = signer;
        mCodeLength = codeLength;
    }

    public String generateResponseCode(long counter) {
        byte[] hash = mSigner.sign(ByteBuffer.allocate(8).putLong(counter).array());
        // The low four bits of the last byte pick where the four bytes of the code start.
        int offset = hash[hash.length - 1] & 0xf;
        // Masking the sign bit keeps the code non-negative. The offset is at most 15, so the
        // signature must be at least 19 bytes long.
        long code = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
        // modulo becomes 10^mCodeLength, e.g. 1000000 for six digits, so code % modulo keeps the
        // lowest digits.
        long modulo = 1;
        for (int i = 0; i < mCodeLength; i++) {
            modulo *= 10;
        }
        return String.format(Locale.US, "%0" + mCodeLength + "d", code % modulo);
    }

    /**
     * Signs with the seed, e.g. an HMAC keyed by it.
     */
    public interface Signer {
        byte[] sign(byte[] data);
    }
}
