/*
 * Supplies the current time in milliseconds to passcode computation.
 */
package com.drateria.mobilesdk.otp;

public interface Clock {

    long nowMillis();
}
