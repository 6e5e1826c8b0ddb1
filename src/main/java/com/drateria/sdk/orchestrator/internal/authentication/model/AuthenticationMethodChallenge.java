/*
 * Immutable value holder for one authentication method challenge: an id, the raw challenge bytes,
 * a timeout, a key id, a retry count and a configuration map, all set once in the constructor and
 * read back through getters. Equality and hashing compare the challenge array by content rather
 * than by reference, so two instances built from separately allocated but identical byte arrays
 * are equal.
 */
package com.drateria.sdk.orchestrator.internal.authentication.model;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public class AuthenticationMethodChallenge {

    private final String mId;
    private final byte[] mChallenge;
    private final long mTimeout;
    private final String mKeyId;
    private final int mRetries;
    private final Map<String, Object> mConfiguration;

    public AuthenticationMethodChallenge(String id, byte[] challenge, long timeout, String keyId,
                                         int retries, Map<String, Object> configuration) {
        mId = id;
        mChallenge = challenge;
        mTimeout = timeout;
        mKeyId = keyId;
        mRetries = retries;
        mConfiguration = configuration;

    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        AuthenticationMethodChallenge that = (AuthenticationMethodChallenge) o;
        // The retry count is not compared, so two challenges that differ only in retries are
        // equal.
        return mTimeout == that.mTimeout &&
                Objects.equals(mId, that.mId) &&
                Arrays.equals(mChallenge, that.mChallenge) &&
                Objects.equals(mKeyId, that.mKeyId) &&
                Objects.equals(mConfiguration, that.mConfiguration);
    }

    @Override
    public int hashCode() {
        // Folds the challenge array's content hash into the hash of id, timeout and key id.
        // Configuration and retries are left out, which keeps hashes consistent with equals
        // because equal objects always share every hashed field.
        int result = Objects.hash(mId, mTimeout, mKeyId);
        result = 31 * result + Arrays.hashCode(mChallenge);
        return result;
    }

    /**
     * Returns the stored array itself, so writing into it changes this challenge and its equals
     * and hashCode results.
     */
    public byte[] getChallenge() {
        return mChallenge;
    }

    public Map<String, Object> getConfiguration() {
        return mConfiguration;
    }

    public String getId() {
        return mId;
    }

    public String getKeyId() {
        return mKeyId;
    }

    public int getRetries() {
        return mRetries;
    }

    public long getTimeout() {
        return mTimeout;
    }

    @Override
    public String toString() {
        // Shows only whether challenge bytes exist, never their content, and leaves the
        // configuration map out.
        return "AuthenticationMethodChallenge{" +
                "id='" + mId + '\'' +
                ", hasChallenge=" + (mChallenge != null) +
                ", timeout=" + mTimeout +
                ", keyId='" + mKeyId + '\'' +
                ", retries=" + mRetries +
                '}';
    }
}
