/*
 * A Clock backed by System.currentTimeMillis, in milliseconds since the epoch.
 */
package com.drateria.mobilesdk.otp;

public class SystemWallClock implements Clock{

    @Override
    public long nowMillis() {
        return System.currentTimeMillis();
    }
}
