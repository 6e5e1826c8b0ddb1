/*
 * Parcelable error response made of a numeric code and a description, which can be built directly
 * from a localized exception. Subclasses extend the parcel layout by calling the parent's write
 * and Parcel constructor first, so code and description lead.
 */
package com.drateria.sdk.orchestrator.api.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.drateria.sdk.orchestrator.DrateRiaLocalizedException;

public class DrateRiaErrorResponse implements DrateRiaResponse {

    public static final Parcelable.Creator<DrateRiaErrorResponse> CREATOR
            = new Parcelable.Creator<DrateRiaErrorResponse>() {
        @Override
        public DrateRiaErrorResponse createFromParcel(Parcel in) {
            return new DrateRiaErrorResponse(in);
        }

        @Override
        public DrateRiaErrorResponse[] newArray(int size) {
            return new DrateRiaErrorResponse[size];
        }
    };
    private final int mCode;
    private final String mDescription;

    public DrateRiaErrorResponse(int code, String description) {
        this.mCode = code;
        this.mDescription = description;
    }

    /**
     * Reads code then description, the order writeToParcel uses; a subclass's Parcel constructor
     * depends on this order.
     */
    protected DrateRiaErrorResponse(Parcel in) {
        this.mCode = in.readInt();
        this.mDescription = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCode);
        dest.writeString(mDescription);
    }

    /**
     * The description is the exception's full message, which includes the ErrorCode suffix when
     * the exception was built in verbose mode.
     */
    public static DrateRiaErrorResponse from(DrateRiaLocalizedException e) {
        return new DrateRiaErrorResponse(e.getErrorCode(), e.getMessage());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getCode() {
        return mCode;
    }

    public String getDescription() {
        return mDescription;
    }

}
