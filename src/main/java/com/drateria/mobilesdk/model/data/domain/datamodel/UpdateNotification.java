/*
 * Carries the text and action of an update prompt, plus an optional environment id, and can travel
 * between Android components as a Parcelable. All eight string fields go into the parcel in one
 * fixed order and are read back in that same order.
 */
package com.drateria.mobilesdk.model.data.domain.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

public class UpdateNotification implements Parcelable {

    public static final String ACTION_APP = "APP_UPDATE";
    public static final String ACTION_OS = "UPDATE_OS";
    public static final String ACTION_PATCH = "UPDATE_OS_BUILD_VERSION";

    private String mBody;
    private String mTitle;
    private String mAction;
    private String mInstructions;
    private String mSrvid;
    private String mActionLabel;
    private String mOutdated;
    private String environmentId;
    
    /**
     * The constructor leaves environmentId null; only setEnvironmentId fills it.
     */
    public UpdateNotification(final String body,
                              final String title,
                              final String action,
                              final String instructions,
                              final String srvid,
                              final String actionLabel,
                              final String outdated) {
        mBody = body;
        mTitle = title;
        mAction = action;
        mInstructions = instructions;
        mSrvid = srvid;
        mActionLabel = actionLabel;
        mOutdated = outdated;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side without the other shifts every later value.
     */
    protected UpdateNotification(Parcel in) {
        mBody = in.readString();
        mTitle = in.readString();
        mAction = in.readString();
        mInstructions = in.readString();
        mSrvid = in.readString();
        mActionLabel = in.readString();
        mOutdated = in.readString();
        environmentId = in.readString();
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays from a parcel.
     */
    public static final Creator<UpdateNotification> CREATOR = new Creator<UpdateNotification>() {
        @Override
        public UpdateNotification createFromParcel(Parcel in) {
            return new UpdateNotification(in);
        }

        @Override
        public UpdateNotification[] newArray(int size) {
            return new UpdateNotification[size];
        }
    };

    @Override
    public int describeContents() {
        // Returning 0 states that the parcel carries no file descriptors.
        return 0;
    }

    /**
     * environmentId is written last, matching the last read in the parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mBody);
        dest.writeString(mTitle);
        dest.writeString(mAction);
        dest.writeString(mInstructions);
        dest.writeString(mSrvid);
        dest.writeString(mActionLabel);
        dest.writeString(mOutdated);
        dest.writeString(environmentId);
    }

    public String getAction() {
        return mAction;
    }

    public String getActionLabel() {
        return mActionLabel;
    }

    public String getBody() {
        return mBody;
    }

    public String getEnvironmentId() {
        return environmentId;
    }

    public String getInstructions() {
        return mInstructions;
    }

    public String getOutdated() {
        return mOutdated;
    }

    public String getSrvid() {
        return mSrvid;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setEnvironmentId(String environmentId) {
        this.environmentId = environmentId;
    }
}
