/*
 * Adaptive enrollment appends newly acquired templates to those the provider already holds and
 * saves the combined set, but only while it fits the capacity. A provider failure ends the call
 * early with failure code 187, and a storage failure turns the result into code 187 too. Otherwise
 * the outcome is success code 300, even when the set is over capacity and nothing is stored.
 */
package com.drateria.sdk.model.biometrics.engine.processing.handling.impl;

import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.processing.handling.IBiometricResultHandler;
import com.drateria.sdk.model.biometrics.persistence.ITemplatesProvider;
import com.drateria.sdk.model.biometrics.persistence.ITemplatesStorage;
import com.drateria.sdk.model.domain.BiometricsResult;

public class AdaptiveEnrollmentHandler<InputType> implements IBiometricResultHandler<InputType> {
    private static final String LOG_TAG = AdaptiveEnrollmentHandler.class.getName();
    private final ITemplatesProvider provider;
    private final ITemplatesStorage storage;

    private final int maxAdaptiveCapacity;

    public AdaptiveEnrollmentHandler(
            ITemplatesProvider provider,
            ITemplatesStorage storage,
            int adaptiveCapacity) {
        this.provider = provider;
        this.storage = storage;
        maxAdaptiveCapacity = adaptiveCapacity;
    }

    @Override
    public BiometricOutcome handleResult(BiometricsResult<InputType> results) {
        BiometricOutcome outcome = new BiometricOutcome(true, 300, "Adaptive enrol success");

        //append acquired ones
        byte[][] adaptive = null;
        // A provider RuntimeException returns failure before the results are read.
        try {
            adaptive = provider.provideTemplates();
        } catch (RuntimeException e) {
            e.printStackTrace();

            return new BiometricOutcome(false, 187, "Adaptive enrol fatal error");
        }

        byte[][] outputs = results.getOutputs();

        // If the provider returns null, the new outputs are used alone. Otherwise existing
        // templates come first: 3 existing plus 2 new give a 5-slot array with the new ones at
        // index 3 and 4.
        if (adaptive == null) {
            adaptive = outputs;
        } else {
            final byte[][] tempAdaptive = new byte[adaptive.length + outputs.length][];
            System.arraycopy(adaptive, 0, tempAdaptive, 0, adaptive.length);
            System.arraycopy(outputs, 0, tempAdaptive, adaptive.length, outputs.length);
            adaptive = tempAdaptive;
        }

        // Example with capacity 4: a combined length of 5 skips storing, and the default success
        // outcome is still returned.
        if (adaptive.length <= maxAdaptiveCapacity) {
            try {
                storage.store(adaptive);
            } catch (RuntimeException e) {
                e.printStackTrace();

                outcome = new BiometricOutcome(false, 187, "Adaptive enrol fatal error");
            }
        }

        return outcome;
    }
}
