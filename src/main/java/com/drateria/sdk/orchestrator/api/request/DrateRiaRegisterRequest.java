/*
 * Immutable, parcelable registration request holding a user token, a pairing token and a list of
 * named biometric export targets. Callers fill a Builder, whose name-to-URI map becomes
 * BiometricExportOptions objects on build; apart from parcel reading, the private constructor
 * leaves the Builder as the way to create one. Across process boundaries the request and each
 * option are flattened by writeToParcel and rebuilt by their Parcel constructors, which must read
 * fields in exactly the order they were written.
 */
package com.drateria.sdk.orchestrator.api.request;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.drateria.sdk.core.util.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrateRiaRegisterRequest implements Parcelable {

    /**
     * Android's Parcel machinery looks this field up when unmarshalling; it delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<DrateRiaRegisterRequest> CREATOR
            = new Parcelable.Creator<DrateRiaRegisterRequest>() {
        @Override
        public DrateRiaRegisterRequest createFromParcel(Parcel in) {
            return new DrateRiaRegisterRequest(in);
        }

        @Override
        public DrateRiaRegisterRequest[] newArray(int size) {
            return new DrateRiaRegisterRequest[size];
        }
    };
    /**
     * Built fresh by Builder.build, so its order follows HashMap iteration, not the order in which
     * withBiometricExport was called.
     */
    private final List<BiometricExportOptions> mBiometricExportOptionsList;
    private final String mPairingToken;
    private final String mUserToken;

    /**
     * Stores the list reference as given; neither token is checked, so either may be null.
     */
    private DrateRiaRegisterRequest(String userToken, String pairingToken,
                                      List<BiometricExportOptions> biometricExportOptionsList) {
        this.mUserToken = userToken;
        this.mPairingToken = pairingToken;
        this.mBiometricExportOptionsList = biometricExportOptionsList;
    }

    /**
     * Reads user token, pairing token, then the option list, mirroring writeToParcel; changing one
     * order without the other shifts every field.
     */
    protected DrateRiaRegisterRequest(Parcel in) {
        this.mUserToken = in.readString();
        this.mPairingToken = in.readString();
        this.mBiometricExportOptionsList = in.createTypedArrayList(BiometricExportOptions.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<BiometricExportOptions> getBiometricExportOptionsList() {
        return mBiometricExportOptionsList;
    }

    public String getPairingToken() {
        return mPairingToken;
    }

    public String getUserToken() {
        return mUserToken;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUserToken);
        dest.writeString(mPairingToken);
        // Written as a typed list so the reader can rebuild it with
        // BiometricExportOptions.CREATOR.
        dest.writeTypedList(mBiometricExportOptionsList);
    }

    @Override
    public String toString() {
        return "DrateRiaRegisterRequest{" +
                "userToken='" + mUserToken + '\'' +
                ", pairingToken='" + mPairingToken + '\'' +
                ", biometricExportOptionsList=" + mBiometricExportOptionsList +
                '}';
    }

    public static final class Builder {

        /**
         * Keyed by name, so calling withBiometricExport twice with "face" keeps only the second
         * URI.
         */
        private final Map<String, Uri> mBiometricExportOptions = new HashMap<>();
        private String mPairingToken;
        private String mUserToken;

        public Builder() {
        }

        /**
         * Wraps each map entry in a BiometricExportOptions after passing its name and URI through
         * Preconditions.checkNotNull; an empty map gives an empty list, not null. The Builder is
         * not reset, so calling build again yields another request with a new list from the same
         * state.
         */
        public DrateRiaRegisterRequest build() {
            List<BiometricExportOptions> biometricExportOptionsList = new ArrayList<>();
            for (Map.Entry<String, Uri> exportOption : mBiometricExportOptions.entrySet()) {
                String name = exportOption.getKey();
                Uri uri = exportOption.getValue();
                Preconditions.checkNotNull(name);
                Preconditions.checkNotNull(uri);
                biometricExportOptionsList.add(new BiometricExportOptions(name, uri));
            }
            return new DrateRiaRegisterRequest(mUserToken, mPairingToken, biometricExportOptionsList);
        }

        public Builder setPairingToken(String pairingToken) {
            mPairingToken = pairingToken;
            return this;
        }

        public Builder setUserToken(String userToken) {
            this.mUserToken = userToken;
            return this;
        }

        /**
         * Stores the pair without any check; names and URIs are checked only in build.
         */
        public Builder withBiometricExport(String name, Uri uri) {
            mBiometricExportOptions.put(name, uri);
            return this;
        }
    }

    /**
     * Parcelable pair of an export name and its URI, parcelled as a string followed by the URI.
     */
    public static final class BiometricExportOptions implements Parcelable {

        public static final Creator<BiometricExportOptions> CREATOR
                = new Creator<BiometricExportOptions>() {
            @Override
            public BiometricExportOptions createFromParcel(Parcel in) {
                return new BiometricExportOptions(in);
            }

            @Override
            public BiometricExportOptions[] newArray(int size) {
                return new BiometricExportOptions[size];
            }
        };

        private final String mName;
        private final Uri mUri;

        public BiometricExportOptions(String name, Uri uri) {
            this.mName = name;
            this.mUri = uri;
        }

        protected BiometricExportOptions(Parcel in) {
            this.mName = in.readString();
            // Uri's class loader is passed so the parcelled Uri object can be resolved when
            // reading.
            this.mUri = in.readParcelable(Uri.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getName() {
            return mName;
        }

        public Uri getUri() {
            return mUri;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mName);
            // Flags from the enclosing write are forwarded to the Uri.
            dest.writeParcelable(mUri, flags);
        }

        @Override
        public String toString() {
            return "BiometricExportOptions{" +
                    "name='" + mName + '\'' +
                    ", uri=" + mUri +
                    '}';
        }
    }
}
