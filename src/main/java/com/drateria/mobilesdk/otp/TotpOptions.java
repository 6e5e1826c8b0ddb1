/*
 * Immutable TOTP settings: the Mac algorithm name, the period length in seconds, and the token
 * length passed to the generator.
 */
package com.drateria.mobilesdk.otp;

public class TotpOptions {
    public final String algorithm;
    public final int validity;
    public final int tokenLength;

    public TotpOptions(String algorithm, int validity, int tokenLength) {
        this.algorithm = algorithm;
        this.validity = validity;
        this.tokenLength = tokenLength;
    }
}
