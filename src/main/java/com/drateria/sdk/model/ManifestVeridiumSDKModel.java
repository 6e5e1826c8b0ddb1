package com.drateria.sdk.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.drateria.sdk.IVeridiumSDKConfiguration;
import com.drateria.sdk.IVeridiumSDKModel;
import com.drateria.sdk.defaultdata.SecureKVStoreFactory;
import com.drateria.sdk.model.domain.MetaBiometricComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * The model of the default SDK instance: the SDK licence it is given and the biometric components
 * the application's manifest declares.
 */
public class ManifestVeridiumSDKModel implements IVeridiumSDKModel, IVeridiumSDKConfiguration {

    /**
     * An activity's meta-data naming it a biometric component, with the component's configuration
     * as value, e.g. "uid=TOUCHID, optional=true, validator=com.example.Validator".
     */
    private static final String META_DATA_COMPONENT = "com.drateria.sdk.BIOMETRIC_COMPONENT";

    private final String mLicence;
    private final Context mContext;

    public ManifestVeridiumSDKModel(String licence, Context context, SecureKVStoreFactory kvStoreFactory) {
        // No caller asks the model for a store yet, so the factory is not kept.
        mLicence = licence;
        mContext = context;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * The default instance carries no tag.
     */
    @Override
    public String getTag() {
        return null;
    }

    @Override
    public String getLicense() {
        return mLicence;
    }

    @Override
    public IVeridiumSDKConfiguration getConfiguration() {
        // The model is its own configuration, so both interfaces see the same licence and context.
        return this;
    }

    /**
     * One component for each activity of the application that carries the component meta-data;
     * the component's intent starts that activity.
     */
    @Override
    public MetaBiometricComponent[] detectComponents() {
        PackageInfo packageInfo;
        try {
            // GET_ACTIVITIES fills activities and GET_META_DATA fills each one's metaData. Without
            // the latter, every metaData is null and no component is found.
            packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // The running application's own package is installed, so this is not expected and is
            // rethrown unchecked.
            throw new IllegalStateException("The application's own package is not installed", e);
        }
        List<MetaBiometricComponent> components = new ArrayList<>();
        // activities is null when the application declares none; the result is then an empty
        // array, never null.
        if (packageInfo.activities != null) {
            for (ActivityInfo activity : packageInfo.activities) {
                // containsKey is used rather than getString, so a key with a non-string value
                // still yields a component, with a null configuration.
                if (activity.metaData != null && activity.metaData.containsKey(META_DATA_COMPONENT)) {
                    // This is an explicit intent to the declaring activity; activity.name is its
                    // fully qualified class name.
                    Intent intent = new Intent().setClassName(mContext, activity.name);
                    components.add(new MetaBiometricComponent(activity.metaData.getString(META_DATA_COMPONENT), intent));
                }
            }
        }
        return components.toArray(new MetaBiometricComponent[0]);
    }
}
