/*
 * Parcelable result of an authentication attempt: a status plus whichever extras that outcome
 * carries. Each of the four constructors fills one combination, namely status only, an offline
 * OTP, an identity token with user behaviour results and text, or an external session id with an
 * authentication code id, and sets every other field to null. The authentication code itself is
 * never parcelled: only its id is written, and the Parcel constructor fetches the code from the
 * SDK singleton's authentication manager by that id, so instances made with the public
 * constructors hold a null code.
 */
package com.drateria.sdk.orchestrator.api.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.drateria.mobilesdk.VeridiumMobileSDK;

public class DrateRiaAuthenticationResponse implements DrateRiaResponse {

    public static final Parcelable.Creator<DrateRiaAuthenticationResponse> CREATOR =
            new Parcelable.Creator<DrateRiaAuthenticationResponse>() {
                @Override
                public DrateRiaAuthenticationResponse createFromParcel(Parcel source) {
                    return new DrateRiaAuthenticationResponse(source);
                }

                @Override
                public DrateRiaAuthenticationResponse[] newArray(int size) {
                    return new DrateRiaAuthenticationResponse[size];
                }
            };
    private final AuthenticationStatus mAuthenticationStatus;
    private final String mIdentityToken;
    private final String mOfflineOtp;
    private final String mExternalSessionId;
    /**
     * Only this id is parcelled; the matching code is looked up on the reading side.
     */
    private final String mAuthenticationCodeId;
    private final String mAuthenticationCode;
    private final UserBehaviourResult mUserBehaviourMotionResult;
    private final UserBehaviourResult mUserBehaviourContextResult;
    private final String mUbaResultText;

    /**
     * Status-only result; every extra field is null.
     */
    public DrateRiaAuthenticationResponse(AuthenticationStatus status) {
        this.mAuthenticationStatus = status;
        this.mIdentityToken = null;
        this.mOfflineOtp = null;
        this.mExternalSessionId = null;
        this.mAuthenticationCodeId = null;
        this.mAuthenticationCode = null;
        this.mUserBehaviourMotionResult = null;
        this.mUserBehaviourContextResult = null;
        this.mUbaResultText = null;
    }

    /**
     * Picked over the external-session overload by passing one string after the status instead of
     * two.
     */
    public DrateRiaAuthenticationResponse(AuthenticationStatus status, String offlineOtp) {
        this.mAuthenticationStatus = status;
        this.mOfflineOtp = offlineOtp;
        this.mIdentityToken = null;
        this.mExternalSessionId = null;
        this.mAuthenticationCodeId = null;
        this.mAuthenticationCode = null;
        this.mUserBehaviourMotionResult = null;
        this.mUserBehaviourContextResult = null;
        this.mUbaResultText = null;
    }

    /**
     * Only overload that sets the identity token, behaviour results and UBA text; the
     * authentication code and its id stay null.
     */
    public DrateRiaAuthenticationResponse(AuthenticationStatus status, String identityToken,
                                            UserBehaviourResult motionBehaviourResult,
                                            UserBehaviourResult contextBehaviourResult,
                                            String ubaResultText) {
        this.mAuthenticationStatus = status;
        this.mIdentityToken = identityToken;
        this.mUserBehaviourMotionResult = motionBehaviourResult;
        this.mUserBehaviourContextResult = contextBehaviourResult;
        this.mOfflineOtp = null;
        this.mExternalSessionId = null;
        this.mAuthenticationCodeId = null;
        this.mAuthenticationCode = null;
        this.mUbaResultText = ubaResultText;
    }

    /**
     * Sets the external session id and code id but leaves the code null; it is filled only when a
     * parcelled copy is read back.
     */
    public DrateRiaAuthenticationResponse(AuthenticationStatus status, String externalSessionId,
                                            String authCodeId) {
        this.mAuthenticationStatus = status;
        this.mExternalSessionId = externalSessionId;
        this.mAuthenticationCodeId = authCodeId;
        this.mIdentityToken = null;
        this.mUserBehaviourMotionResult = null;
        this.mUserBehaviourContextResult = null;
        this.mAuthenticationCode = null;
        this.mOfflineOtp = null;
        this.mUbaResultText = null;
    }

    /**
     * Fields are read in the exact order writeToParcel writes them; the code id must be read
     * before the lookup, and the lookup runs on each unmarshal, so reading the same data twice
     * calls consumeAuthenticationCode twice.
     */
    protected DrateRiaAuthenticationResponse(Parcel in) {
        // Status travels as a Serializable, so enum constants are matched by name; a null status
        // writes and reads back as null.
        this.mAuthenticationStatus = (AuthenticationStatus) in.readSerializable();
        this.mIdentityToken = in.readString();
        this.mOfflineOtp = in.readString();
        this.mExternalSessionId = in.readString();
        this.mAuthenticationCodeId = in.readString();
        if (mAuthenticationCodeId != null) {
            // Runs during unmarshalling, so it reaches the SDK singleton's authentication manager
            // in whichever process reads the parcel.
            mAuthenticationCode = VeridiumMobileSDK.getInstance().getSDKProvider().getAuthenticationManager().consumeAuthenticationCode(mAuthenticationCodeId);
        } else {
            mAuthenticationCode = null;
        }
        // readParcelable returns null where null was written, which the status-only, OTP and
        // external-session constructors always produce.
        this.mUserBehaviourMotionResult =
                in.readParcelable(UserBehaviourResult.class.getClassLoader());
        this.mUserBehaviourContextResult =
                in.readParcelable(UserBehaviourResult.class.getClassLoader());
        this.mUbaResultText = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Null unless this object came from a parcel carrying a non-null code id.
     */
    public String getAuthenticationCode() {
        return mAuthenticationCode;
    }

    public AuthenticationStatus getAuthenticationStatus() {
        return mAuthenticationStatus;
    }

    public String getExternalSessionId() {
        return mExternalSessionId;
    }

    public String getIdentityToken() {
        return mIdentityToken;
    }

    public String getOfflineOtp() {
        return mOfflineOtp;
    }

    /**
     * Set only by the identity-token constructor or read from a parcel; null otherwise.
     */
    public String getUbaResultDescription() {
        return mUbaResultText;
    }

    @Deprecated
    public UserBehaviourResult getUserBehaviourContextResult() {
        return mUserBehaviourContextResult;
    }

    @Deprecated
    public UserBehaviourResult getUserBehaviourMotionResult() {
        return mUserBehaviourMotionResult;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The authentication code is not written; only its id is, and the reader rebuilds the code
        // from it.
        dest.writeSerializable(mAuthenticationStatus);
        dest.writeString(mIdentityToken);
        dest.writeString(mOfflineOtp);
        dest.writeString(mExternalSessionId);
        dest.writeString(mAuthenticationCodeId);
        // Null behaviour results are written as null and read back as null.
        dest.writeParcelable(mUserBehaviourMotionResult, 0);
        dest.writeParcelable(mUserBehaviourContextResult, 0);
        dest.writeString(mUbaResultText);
    }

    /**
     * Parcelled through writeSerializable, so renaming a constant breaks reading data written
     * under the old name.
     */
    public enum AuthenticationStatus {
        AUTHENTICATED,
        AUTHENTICATED_BY_ADMIN,
        DEFERRED,
        FAILED,
        TIMEOUT,
        CANCELED
    }

    /**
     * Immutable user behaviour result exposed as public final fields; its six fields are parcelled
     * in declaration order and read back in that same order.
     */
    public static class UserBehaviourResult implements Parcelable {

        public static final Parcelable.Creator<UserBehaviourResult> CREATOR =
                new Parcelable.Creator<UserBehaviourResult>() {
                    @Override
                    public UserBehaviourResult createFromParcel(Parcel source) {
                        return new UserBehaviourResult(source);
                    }

                    @Override
                    public UserBehaviourResult[] newArray(int size) {
                        return new UserBehaviourResult[size];
                    }
                };
        public final int answer;
        public final String answerConfidence;
        public final double score;
        public final String resolveType;
        public final String errorMessage;
        public final String errorCausedBy;

        public UserBehaviourResult(int answer,
                                   String confidence,
                                   double score,
                                   String resolveType,
                                   String errorMessage,
                                   String errorCausedBy) {
            this.answer = answer;
            this.answerConfidence = confidence;
            this.score = score;
            this.resolveType = resolveType;
            this.errorMessage = errorMessage;
            this.errorCausedBy = errorCausedBy;
        }

        protected UserBehaviourResult(Parcel in) {
            this.answer = in.readInt();
            this.answerConfidence = in.readString();
            this.score = in.readDouble();
            this.resolveType = in.readString();
            this.errorMessage = in.readString();
            this.errorCausedBy = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.answer);
            dest.writeString(this.answerConfidence);
            dest.writeDouble(this.score);
            dest.writeString(this.resolveType);
            dest.writeString(this.errorMessage);
            dest.writeString(this.errorCausedBy);
        }
    }
}
