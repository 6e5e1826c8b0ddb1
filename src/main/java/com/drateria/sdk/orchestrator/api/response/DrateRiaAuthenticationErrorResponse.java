/*
 * Error response that adds a profile id to the code and description of its parent, and travels
 * through parcels with the parent's fields first and the profile id last.
 */
package com.drateria.sdk.orchestrator.api.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.drateria.sdk.orchestrator.DrateRiaLocalizedException;

public class DrateRiaAuthenticationErrorResponse extends DrateRiaErrorResponse {

    /**
     * Declared here because Android finds CREATOR on the concrete class through reflection;
     * without it the inherited one would rebuild a plain DrateRiaErrorResponse.
     */
    public static final Parcelable.Creator<DrateRiaAuthenticationErrorResponse> CREATOR
            = new Parcelable.Creator<DrateRiaAuthenticationErrorResponse>() {
        @Override
        public DrateRiaAuthenticationErrorResponse createFromParcel(Parcel in) {
            return new DrateRiaAuthenticationErrorResponse(in);
        }

        @Override
        public DrateRiaAuthenticationErrorResponse[] newArray(int size) {
            return new DrateRiaAuthenticationErrorResponse[size];
        }
    };
    private final String mProfileId;

    public DrateRiaAuthenticationErrorResponse(int code, String description, String profileId) {
        super(code, description);
        this.mProfileId = profileId;
    }

    /**
     * The parent constructor reads code and description before the profile id, matching the write
     * order below.
     */
    protected DrateRiaAuthenticationErrorResponse(Parcel in) {
        super(in);
        this.mProfileId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mProfileId);
    }

    /**
     * Uses the exception's message as description, so in verbose mode the description already ends
     * with the ErrorCode suffix.
     */
    public static DrateRiaAuthenticationErrorResponse from(DrateRiaLocalizedException e, String profileId) {
        return new DrateRiaAuthenticationErrorResponse(e.getErrorCode(), e.getMessage(), profileId);
    }

    public String getProfileId() {
        return mProfileId;
    }
}
