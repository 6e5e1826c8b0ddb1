/*
 * Reports a base clock's time plus a millisecond offset that can be changed after construction; a
 * negative offset moves the reported time back.
 */
package com.drateria.mobilesdk.otp;

public class TotpClock implements Clock {

    private final Clock mBaseClock;

    /**
     * Not final, unlike the base clock, so setOffsetMillis changes every later reading.
     */
    private long mOffsetMillis;

    public TotpClock(Clock baseClock, long offsetMillis) {
        this.mBaseClock = baseClock;
        this.mOffsetMillis = offsetMillis;
    }

    public long getOffsetMillis() {
        return mOffsetMillis;
    }

    @Override
    public long nowMillis() {
        return mBaseClock.nowMillis() + mOffsetMillis;
    }

    public void setOffsetMillis(long offsetMillis) {
        this.mOffsetMillis = offsetMillis;
    }
}
