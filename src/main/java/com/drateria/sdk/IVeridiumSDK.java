package com.drateria.sdk;

import android.content.Intent;

import com.drateria.sdk.model.biometrics.engine.processing.matching.IBiometricMatcher;
import com.drateria.sdk.model.domain.MetaBiometricComponent;

import java.util.List;

/**
 * The biometric SDK: its components, the licences of its modules, and the intents that run an
 * enrolment, authentication or export through BiometricsAggregateActivity.
 */
public interface IVeridiumSDK {

    Intent abort(String description);

    IBiometricMatcher getBiometricMatcher();

    void setBiometricMatcher(IBiometricMatcher biometricMatcher);

    /**
     * @param checkEnrollmentPolicies also leave out the components that cannot enrol here
     */
    String[] getAvailableAuthenticatorIds(boolean checkEnrollmentPolicies);

    /**
     * Hands the SDK and module licences to the SDK; each module with a licence is initialised.
     */
    void init(List<String> licences);

    /**
     * @return a copy of the component, or null for an unknown id
     */
    MetaBiometricComponent resolveComponent(String id);

    /**
     * Each of these returns an intent for the caller to start for a result, under a request code
     * of its own.
     */
    Intent authenticate(String... componentUIDs);

    Intent authenticateExport(String... componentUIDs);

    /**
     * RegisterAuthenticatorsActivity passes one component id here per method it enrols.
     */
    Intent enroll(String... componentUIDs);

    Intent enrollExport(String... componentUIDs);

    Intent export(String... componentUIDs);

    String getVersionName();
}
