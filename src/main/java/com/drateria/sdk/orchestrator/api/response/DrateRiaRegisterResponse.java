/*
 * Success result of a registration that carries one id and travels between components as a
 * Parcelable; writeToParcel writes only the id, and CREATOR reads it back in the same order.
 */
package com.drateria.sdk.orchestrator.api.response;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a registration that succeeded, carrying the id of what was registered.
 */
public class DrateRiaRegisterResponse implements DrateRiaResponse {

    public static final Parcelable.Creator<DrateRiaRegisterResponse> CREATOR
            = new Parcelable.Creator<DrateRiaRegisterResponse>() {
        @Override
        public DrateRiaRegisterResponse createFromParcel(Parcel in) {
            return new DrateRiaRegisterResponse(in.readString());
        }

        @Override
        public DrateRiaRegisterResponse[] newArray(int size) {
            return new DrateRiaRegisterResponse[size];
        }
    };
    /**
     * May be null; writeString and readString carry null through.
     */
    private final String mId;

    public DrateRiaRegisterResponse(String id) {
        this.mId = id;
    }

    public String getId() {
        return mId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
    }

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written, so 0.
        return 0;
    }
}
