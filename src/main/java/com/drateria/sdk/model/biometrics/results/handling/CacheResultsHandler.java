package com.drateria.sdk.model.biometrics.results.handling;

import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.processing.handling.IBiometricResultHandler;
import com.drateria.sdk.model.domain.BiometricsResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Accumulates results per UID across calls, merging each new batch into one cached
 * BiometricsResult.
 */
public class CacheResultsHandler<InputType> implements IBiometricResultHandler<InputType> {

    private Map<String, BiometricsResult<InputType>> biometricResults;

    /**
     * Ctor for <code>CacheResultsHandler</code>
     */
    public CacheResultsHandler(){
        // The synchronized map guards single map calls only; handleResult locks the map for its
        // check-then-act, other sequences below are not atomic as a whole.
        biometricResults = Collections.synchronizedMap(new HashMap<String, BiometricsResult<InputType>>());
    }

    /**
     * Returns a count of collected outputs, of specified UID
     * @param uid biometric UID
     * @return count of outputs
     */
    public int countResults(String uid){
        // Unknown UIDs count as zero.
        if(biometricResults.containsKey(uid)){
            return biometricResults.get(uid).count();
        }
        return 0;
    }

    /**
     * Exports cached results, of specified UID, in new <code>BiometricsResult</code> instance
     * @param uid biometric UID
     * @return exported results as new instance
     */
    public BiometricsResult<InputType> exportResults(String uid){
        // Returns a fresh copy so callers can modify it without touching the cache; null when the
        // UID was never cached.
        return biometricResults.containsKey(uid)
                ? new BiometricsResult<InputType>(uid).merge(biometricResults.get(uid))
                : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BiometricOutcome handleResult(BiometricsResult<InputType> result) {
        // Null or empty results are rejected and leave the cache unchanged.
        if (result != null && result.count() > 0) {
            BiometricsResult<InputType> cached;
            // The first result for a UID creates its entry; later ones append to it, e.g. 2 then 3
            // outputs give a count of 5.
            synchronized (biometricResults) {
                if (biometricResults.containsKey(result.getUID())) {
                    cached = biometricResults.get(result.getUID());
                } else {
                    cached = new BiometricsResult<InputType>(result.getUID());
                    biometricResults.put(result.getUID(), cached);
                }
                cached.merge(result);
            }
            return new BiometricOutcome(true, 300,
                    "Cache success");
        } else {
            return new BiometricOutcome(false,
                    187, "Cache failed due to empty biometric data");
        }
    }

    /**
     * Clears any cached results data
     */
    public void clear() {
        biometricResults.clear();
    }
}
