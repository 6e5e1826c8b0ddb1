package com.drateria.sdk.fourf;

import android.content.Context;
import android.text.TextUtils;

import com.drateria.sdk.IVeridiumSDKModuleInitializer;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.model.help.MetaBiometricsOrderHelper;

public class VeridiumSDKFourFInitializer implements IVeridiumSDKModuleInitializer {

    private static final String LOG_TAG = VeridiumSDKFourFInitializer.class.getSimpleName();

    /**
     * At runtime must be provide a valid Licence string
     */
    private String licence = "";


    /**
     * Instantiate a new VeridiumSDKFourFInitializer without a licence; set it later with {@link #setLicense(String)}
     */
    public VeridiumSDKFourFInitializer() {
    }

    /**
     * Instantiate a new VeridiumSDKFourFInitializer with the given <code>licence</code>
     *
     * @param licence licence used when the FourF library is loaded
     */
    public VeridiumSDKFourFInitializer(String licence) {
        this.licence = licence;
    }
    @Override
    public void initializeModule(Context context) throws SDKInitializationException {
        long time = System.nanoTime();
        try {
            if (TextUtils.isEmpty(licence)){
                throw new SDKInitializationException("4F Licence is null or empty");
            }
            FourFLoader.safeStaticLoading(context, licence);
            // The elapsed load time is computed but not used further.
            time = System.nanoTime() - time;

            // Registers this module in the biometric order only after a successful load.
            MetaBiometricsOrderHelper.next("4F");
        } catch (Throwable e) {
            if (e instanceof Error)
                throw new SDKInitializationException(e.getMessage());

            if (e instanceof SDKInitializationException)
                throw e;

            throw new SDKInitializationException(e);
        }
    }


    public FourFIntegrationWrapper.InitResult getFourFLicenseStatus() {
        return FourFLoader.getInstance().getFourFLicenseStatus();
    }

    @Override
    public String getId() {
        return "4F";
    }

    @Override
    public String getVersion() {
        return FourFInterface.PUBLIC_VERSION;
    }

    @Override
    public void setLicense(String licence) {
        this.licence = licence;
    }
}
