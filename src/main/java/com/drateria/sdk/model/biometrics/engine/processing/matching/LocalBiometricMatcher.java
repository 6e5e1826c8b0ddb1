package com.drateria.sdk.model.biometrics.engine.processing.matching;

import com.drateria.sdk.model.biometrics.persistence.ITemplatesProvider;
import com.drateria.sdk.model.domain.BiometricsResult;

/**
 * Baseline class for local biometric matching
 * requiring providing templates (retrieved from some {@link ITemplatesProvider})
 */
public abstract class LocalBiometricMatcher implements IBiometricMatcher, ITemplatesProvider {

    /**
     * Stays null when the no-arg constructor is used until setTemplatedProvider is called;
     * provideTemplates then returns null.
     */
    private ITemplatesProvider mTemplatesProvider = null;

    public LocalBiometricMatcher() { }

    public LocalBiometricMatcher(ITemplatesProvider mTemplatesProvider){
        this.mTemplatesProvider = mTemplatesProvider;
    }

    @Override
    public byte[][] provideTemplates() {
        // With no provider set this returns null rather than throwing, so subclasses must accept
        // null stored templates.
        if(mTemplatesProvider != null)
            return mTemplatesProvider.provideTemplates();
        else
            return null;
    }

    @Override
    public boolean matchBiometrics(BiometricsResult<?> result){
        // Templates are fetched on every call, so a non-caching provider is queried each time a
        // result is matched.
        return matchBiometrics(provideTemplates(), result);
    }

    /**
     * Do the match.
     *
     * @param storedTemplates raw templates to check against
     * @param biometricsResult biometrics processing and detection
     * @return true if it matches, false if not
     */
    public abstract boolean matchBiometrics(byte[][] storedTemplates, BiometricsResult<?> biometricsResult);

    public void setTemplatedProvider(ITemplatesProvider mTemplatesProvider){
        this.mTemplatesProvider = mTemplatesProvider;
    }
}
