/*
 * Groups the method challenges offered under one challenge id, with a flag that marks implicit
 * options.
 */
package com.drateria.sdk.orchestrator.internal.authentication.model;

import java.util.List;
import java.util.Objects;

public class AuthenticationChallenge {

    private final String                              mId;
    private final boolean                             mImplicitOption;
    private final List<AuthenticationMethodChallenge> mAuthenticationMethodChallenges;

    /**
     * This two-argument form always marks the challenge as not implicit.
     */
    public AuthenticationChallenge(String id, List<AuthenticationMethodChallenge> authenticationMethodChallenges) {
        this.mId = id;
        this.mImplicitOption = false;
        this.mAuthenticationMethodChallenges = authenticationMethodChallenges;
    }

    /**
     * Compares only the method challenge lists and ignores the id and the implicit flag, so
     * challenges "a" and "b" with equal method lists are equal, and a HashSet keeps just one of
     * them. hashCode uses the same list to keep the equals contract.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AuthenticationChallenge that = (AuthenticationChallenge) o;
        return Objects.equals(mAuthenticationMethodChallenges, that.mAuthenticationMethodChallenges);
    }

    public AuthenticationChallenge(String id, List<AuthenticationMethodChallenge> authenticationMethodChallenges, boolean implicitOption) {
        this.mId = id;
        this.mAuthenticationMethodChallenges = authenticationMethodChallenges;
        this.mImplicitOption = implicitOption;
    }

    public List<AuthenticationMethodChallenge> getAuthenticationMethodChallenges() {
        return mAuthenticationMethodChallenges;
    }

    public String getId() {
        return mId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mAuthenticationMethodChallenges);
    }

    public boolean isImplicitOption() {
        return mImplicitOption;
    }

    /**
     * Omits the implicit flag.
     */
    @Override
    public String toString() {
        return "AuthenticationChallenge{" +
                "id='" + mId + '\'' +
                ", methods=" + mAuthenticationMethodChallenges +
                '}';
    }
}
