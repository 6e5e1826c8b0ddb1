/*
 * Authentication turns a matcher's yes-or-no verdict on the collected results into an outcome:
 * code 300 on a match and 213 otherwise.
 */
package com.drateria.sdk.model.biometrics.engine.processing.handling.impl;

import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.processing.handling.IBiometricResultHandler;
import com.drateria.sdk.model.biometrics.engine.processing.matching.IBiometricMatcher;
import com.drateria.sdk.model.domain.BiometricsResult;

public class AuthenticationHandler<InputType> implements IBiometricResultHandler<InputType> {
    private static final String LOG_TAG = AuthenticationHandler.class.getName();
    private final IBiometricMatcher delegate;

    public AuthenticationHandler(IBiometricMatcher matcher) {
        delegate = matcher;
    }

    @Override
    public BiometricOutcome handleResult(BiometricsResult<InputType> results) {
        // Exceptions from the matcher are not caught here and go straight to the caller.
        boolean authenticated = delegate.matchBiometrics(results);

        if (authenticated) {
            return new BiometricOutcome(true, 300, "Auth match success");
        } else {
            return new BiometricOutcome(false, 213, "Auth match failure");
        }
    }
}
