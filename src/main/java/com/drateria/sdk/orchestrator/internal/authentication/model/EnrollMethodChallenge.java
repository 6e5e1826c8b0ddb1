/*
 * Immutable description of a request to enroll an authentication method: type, enrollment tracker
 * id, reason, mandatory flag, user message and configuration map, plus the identity it applies to.
 * equals and hashCode compare every field except the identity id, so identical challenges
 * addressed to two different identities count as equal, for example in a set or as map keys.
 */
package com.drateria.sdk.orchestrator.internal.authentication.model;

import java.util.Map;
import java.util.Objects;

public final class EnrollMethodChallenge {

    private final String mType;
    private final String mEnrollmentTrackerId;
    private final String mReason;
    private final Map<String, Object> mConfiguration;
    /**
     * Boxed, so null means the mandatory flag was not given; unboxing the result of isMandatory
     * would then throw.
     */
    private final Boolean mMandatory;
    private final String mUserMessage;
    private final String mIdentityId;

    public EnrollMethodChallenge(String identityId, String type, String enrollmentTrackerId, String reason,
                                 Boolean mandatory,
                                 String userMessage,
                                 Map<String, Object> configuration) {
        mIdentityId = identityId;
        mType = type;
        mEnrollmentTrackerId = enrollmentTrackerId;
        mReason = reason;
        mMandatory = mandatory;
        mUserMessage = userMessage;
        mConfiguration = configuration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Exact class comparison; because the class is final this accepts only
        // EnrollMethodChallenge instances.
        if (o == null || EnrollMethodChallenge.class != o.getClass())
            return false;
        EnrollMethodChallenge that = (EnrollMethodChallenge) o;
        return Objects.equals(mType, that.mType) &&
                Objects.equals(mEnrollmentTrackerId, that.mEnrollmentTrackerId) &&
                Objects.equals(mReason, that.mReason) &&
                Objects.equals(mConfiguration, that.mConfiguration) &&
                Objects.equals(mMandatory, that.mMandatory) &&
                Objects.equals(mUserMessage, that.mUserMessage);
    }

    public Map<String, Object> getConfiguration() {
        return mConfiguration;
    }

    public String getEnrollmentTrackerId() {
        return mEnrollmentTrackerId;
    }

    public String getIdentityId() {
        return mIdentityId;
    }

    public String getReason() {
        return mReason;
    }

    public String getType() {
        return mType;
    }

    public String getUserMessage() {
        return mUserMessage;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields equals compares, keeping the two consistent.
        return Objects.hash(mType, mEnrollmentTrackerId, mReason, mConfiguration, mMandatory, mUserMessage);
    }

    /**
     * May return null; see the field.
     */
    public Boolean isMandatory() {
        return mMandatory;
    }

    @Override
    public String toString() {
        // The label reads EnrollAuthenticationMethod. The identity id is omitted, while the
        // configuration map is printed in full.
        return "EnrollAuthenticationMethod{" +
                "type='" + mType + '\'' +
                ", enrollmentTrackerId='" + mEnrollmentTrackerId + '\'' +
                ", reason='" + mReason + '\'' +
                ", configuration=" + mConfiguration +
                ", mandatory=" + mMandatory +
                ", userMessage=" + mUserMessage +
                '}';
    }
}
