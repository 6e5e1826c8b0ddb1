/*
 * Holds one authentication session as an immutable snapshot whose fields are set once in a private
 * constructor. Instances come only from Builder.build, either from a fresh Builder or from one
 * seeded with an existing session so that selected fields can be replaced. build swaps a null
 * authentication, context or enroll-method challenge list for an empty immutable list, so those
 * three getters never return null. Every other reference field may be null, and the timeout
 * defaults to 0. Lists and other objects are stored by reference and are not copied here, so a
 * session and any session rebuilt from it share them.
 */
package com.drateria.sdk.orchestrator.internal.authentication.model;

import com.drateria.mobilesdk.model.data.domain.datamodel.AuthenticatorProfile;
import com.drateria.sdk.client.api.model.domain.server.UserBehaviourOutput;
import com.drateria.sdk.client.api.response.DeviceContext;
import com.drateria.sdk.orchestrator.internal.device.context.challenge.ContextChallenge;

import java.util.Collections;
import java.util.List;

public class AuthenticatingSession {

    private final String                        mSessionId;
    private final List<AuthenticationChallenge> mAuthenticationChallenges;
    private final AuthenticationDevice          mAuthenticatingDevice;
    private final List<ContextChallenge<?>>     mContextChallenges;
    private final List<EnrollMethodChallenge>   mEnrollMethodChallenges;
    private final DeviceContext                 mExploiterContext;
    private final AuthenticatorProfile                        mIdentity;
    private final IdentityToken                 mIdentityToken;
    private final SessionStatus                 mSessionStatus;
    private final String                        mSessionMode;
    /**
     * Stored as given; this class gives it no unit and does not check its range.
     */
    private final long                          mTimeout;
    private final String                        mTransactionText;
    private final List<String>                  mUserPresenceOptions;
    private final UserBehaviourOutput           mUserBehaviourMotionOutput;
    private final UserBehaviourOutput           mUserBehaviourContextOutput;

    /**
     * Private, so build is its only caller. Its parameter order differs from the field order, and
     * several neighbouring parameters are Strings (sessionId, sessionMode, transactionText), so a
     * swapped argument in build would compile and silently land in the wrong field.
     */
    private AuthenticatingSession(String sessionId,
                                  List<AuthenticationChallenge> authenticationChallenges,
                                  List<ContextChallenge<?>> contextChallenges,
                                  List<EnrollMethodChallenge> enrollMethodChallenges,
                                  SessionStatus sessionStatus,
                                  String sessionMode,
                                  AuthenticatorProfile identity,
                                  AuthenticationDevice authenticatingDevice,
                                  long timeout,
                                  DeviceContext exploiterContext,
                                  IdentityToken identityToken,
                                  String transactionText,
                                  List<String> userPresenceOptions,
                                  UserBehaviourOutput userBehaviourMotionOutput,
                                  UserBehaviourOutput userBehaviourContextOutput) {
        this.mSessionId = sessionId;
        this.mEnrollMethodChallenges = enrollMethodChallenges;
        this.mAuthenticationChallenges = authenticationChallenges;
        this.mContextChallenges = contextChallenges;
        this.mAuthenticatingDevice = authenticatingDevice;
        this.mSessionStatus = sessionStatus;
        this.mSessionMode = sessionMode;
        this.mIdentity = identity;
        this.mTimeout = timeout;
        this.mExploiterContext = exploiterContext;
        this.mIdentityToken = identityToken;
        this.mTransactionText = transactionText;
        this.mUserPresenceOptions = userPresenceOptions;
        this.mUserBehaviourMotionOutput = userBehaviourMotionOutput;
        this.mUserBehaviourContextOutput = userBehaviourContextOutput;
    }

    /**
     * Never null for sessions from build. When the list was never set, this returns
     * Collections.emptyList, which rejects add with UnsupportedOperationException.
     */
    public List<AuthenticationChallenge> getAuthenticationChallenges() {
        return mAuthenticationChallenges;
    }

    public AuthenticationDevice getAuthenticationDevice() {
        return mAuthenticatingDevice;
    }

    /**
     * Follows the same null-to-empty rule as getAuthenticationChallenges.
     */
    public List<ContextChallenge<?>> getContextChallenges() {
        return mContextChallenges;
    }

    /**
     * Follows the same null-to-empty rule as getAuthenticationChallenges.
     */
    public List<EnrollMethodChallenge> getEnrollMethodChallenges() {
        return mEnrollMethodChallenges;
    }

    public DeviceContext getExploiterContext() {
        return mExploiterContext;
    }

    public AuthenticatorProfile getIdentity() {
        return mIdentity;
    }

    public IdentityToken getIdentityToken() {
        return mIdentityToken;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getSessionMode() {
        return mSessionMode;
    }

    public SessionStatus getSessionStatus() {
        return mSessionStatus;
    }

    /**
     * Returns 0 when the builder never set a timeout.
     */
    public long getTimeout() {
        return mTimeout;
    }

    public String getTransactionText() {
        return mTransactionText;
    }

    public UserBehaviourOutput getUserBehaviourContextOutput() {
        return mUserBehaviourContextOutput;
    }

    public UserBehaviourOutput getUserBehaviourMotionOutput() {
        return mUserBehaviourMotionOutput;
    }

    /**
     * Unlike the three challenge lists, this returns null when the list was never set.
     */
    public List<String> getUserPresenceOptions() {
        return mUserPresenceOptions;
    }

    @Override
    public String toString() {
        // Leaves out the authenticating device and the enroll-method challenges. Lists print
        // through their own toString, so challenge contents appear in full.
        return "AuthenticatingSession{" +
                "id='" + mSessionId + '\'' +
                ", authenticationChallenges=" + mAuthenticationChallenges +
                ", contextChallenges=" + mContextChallenges +
                ", status=" + mSessionStatus +
                ", mode='" + mSessionMode + '\'' +
                ", identity=" + mIdentity +
                ", timeout=" + mTimeout +
                ", exploiterContext=" + mExploiterContext +
                ", identityToken=" + mIdentityToken +
                ", transactionText='" + mTransactionText + '\'' +
                ", userPresenceOptions='" + mUserPresenceOptions + '\'' +
                ", userBehaviourMotionOutput='" + mUserBehaviourMotionOutput + '\'' +
                ", userBehaviourContextOutput='" + mUserBehaviourContextOutput + '\'' +
                '}';
    }

    /**
     * Mutable collector for the session fields. Each setter returns the same builder for chaining,
     * fields that are never set stay null or 0, and build can be called more than once, with every
     * resulting session sharing the stored references.
     */
    public static final class Builder {

        private String                        mSessionId;
        private List<AuthenticationChallenge> mAuthenticationChallenges;
        private List<ContextChallenge<?>>     mContextChallenges;
        private List<EnrollMethodChallenge>   mEnrollMethodChallenges;
        private SessionStatus                 mSessionStatus;
        private String                        mSessionMode;
        private AuthenticatorProfile          mIdentity;
        private AuthenticationDevice          mAuthenticatingDevice;
        private long                          mTimeout;
        private DeviceContext                 mExploiterContext;
        private IdentityToken                 mIdentityToken;
        private String                        mTransactionText;
        private List<String>                  mUserPresenceOptions;
        private UserBehaviourOutput           mUserBehaviourMotionOutput;
        private UserBehaviourOutput           mUserBehaviourContextOutput;

        public Builder() {
        }

        /**
         * Copies every field, so a session can be rebuilt with some of them changed.
         */
        public Builder(AuthenticatingSession initialData) {
            // Fields are read directly from the private members, and references are shared, so the
            // rebuilt session points at the same lists and objects as initialData.
            this.mSessionId = initialData.mSessionId;
            this.mAuthenticationChallenges = initialData.mAuthenticationChallenges;
            this.mContextChallenges = initialData.mContextChallenges;
            this.mEnrollMethodChallenges = initialData.mEnrollMethodChallenges;
            this.mSessionStatus = initialData.mSessionStatus;
            this.mSessionMode = initialData.mSessionMode;
            this.mIdentity = initialData.mIdentity;
            this.mAuthenticatingDevice = initialData.mAuthenticatingDevice;
            this.mTimeout = initialData.mTimeout;
            this.mExploiterContext = initialData.mExploiterContext;
            this.mIdentityToken = initialData.mIdentityToken;
            this.mTransactionText = initialData.mTransactionText;
            this.mUserPresenceOptions = initialData.mUserPresenceOptions;
            this.mUserBehaviourMotionOutput = initialData.mUserBehaviourMotionOutput;
            this.mUserBehaviourContextOutput = initialData.mUserBehaviourContextOutput;
        }

        public Builder setAuthenticatingDevice(AuthenticationDevice authenticatingDevice) {
            this.mAuthenticatingDevice = authenticatingDevice;
            return this;
        }

        public Builder setAuthenticationChallenges(List<AuthenticationChallenge> authenticationChallenges) {
            mAuthenticationChallenges = authenticationChallenges;
            return this;
        }

        public Builder setContextChallenges(List<ContextChallenge<?>> contextChallenges) {
            this.mContextChallenges = contextChallenges;
            return this;
        }

        public Builder setEnrollMethodChallenges(List<EnrollMethodChallenge> enrollMethodChallenges) {
            this.mEnrollMethodChallenges = enrollMethodChallenges;
            return this;
        }

        public Builder setExploiterContext(DeviceContext exploiterContext) {
            this.mExploiterContext = exploiterContext;
            return this;
        }

        public Builder setIdentity(AuthenticatorProfile identity) {
            mIdentity = identity;
            return this;
        }

        public Builder setIdentityToken(IdentityToken identityToken) {
            mIdentityToken = identityToken;
            return this;
        }

        public Builder setSessionId(String id) {
            mSessionId = id;
            return this;
        }

        public Builder setSessionMode(String mode) {
            mSessionMode = mode;
            return this;
        }

        public Builder setSessionStatus(SessionStatus status) {
            mSessionStatus = status;
            return this;
        }

        public Builder setTimeout(long timeout) {
            mTimeout = timeout;
            return this;
        }

        public Builder setTransactionText(String transactionText) {
            mTransactionText = transactionText;
            return this;
        }

        /**
         * Feeds getUserBehaviourContextOutput, while setUserBehaviourMotion feeds
         * getUserBehaviourMotionOutput; both take the same type, so calling the wrong setter
         * compiles and swaps the two values.
         */
        public Builder setUserBehaviourContext(UserBehaviourOutput userBehaviourContextOutput) {
            mUserBehaviourContextOutput = userBehaviourContextOutput;
            return this;
        }

        public Builder setUserBehaviourMotion(UserBehaviourOutput userBehaviourMotionOutput) {
            mUserBehaviourMotionOutput = userBehaviourMotionOutput;
            return this;
        }

        public Builder setUserPresenceOptions(List<String> userPresenceOptions) {
            mUserPresenceOptions = userPresenceOptions;
            return this;
        }

        /**
         * Null defaults are resolved here rather than in the setters, so passing null to a list
         * setter and then calling build still yields empty lists. No field is validated, so a
         * session without an id or status can be built.
         */
        public AuthenticatingSession build() {
            List<AuthenticationChallenge> authenticationChallenges = (mAuthenticationChallenges == null) ? Collections.<AuthenticationChallenge>emptyList() : mAuthenticationChallenges;
            List<ContextChallenge<?>> contextChallenges = (mContextChallenges == null) ? Collections.<ContextChallenge<?>>emptyList() : mContextChallenges;
            List<EnrollMethodChallenge> enrollMethodChallenges = (mEnrollMethodChallenges == null) ? Collections.<EnrollMethodChallenge>emptyList() : mEnrollMethodChallenges;
            return new AuthenticatingSession(
                    mSessionId,
                    authenticationChallenges,
                    contextChallenges,
                    enrollMethodChallenges,
                    mSessionStatus,
                    mSessionMode,
                    mIdentity,
                    mAuthenticatingDevice,
                    mTimeout,
                    mExploiterContext,
                    mIdentityToken,
                    mTransactionText,
                    mUserPresenceOptions,
                    mUserBehaviourMotionOutput,
                    mUserBehaviourContextOutput);
        }
    }
}
