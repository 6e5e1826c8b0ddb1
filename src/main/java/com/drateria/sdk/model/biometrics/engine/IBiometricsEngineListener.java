package com.drateria.sdk.model.biometrics.engine;

import com.drateria.sdk.model.business.ICallback;
import com.drateria.sdk.model.domain.BiometricsResult;

import java.util.Map;

/**
 * Receives the outcome of a biometrics engine run on the UI thread.
 *
 * @param <InputType> the sampler's sample type
 */
public interface IBiometricsEngineListener<InputType> {

    /**
     * The sampler is ready; sampling begins when the listener calls the callback.
     */
    void onSamplingReady(ICallback callBack);

    /**
     * Every processor succeeded.
     *
     * @param results the results of each processor, by its UID
     */
    void onComplete(Map<String, BiometricsResult<InputType>> results);

    /**
     * A processor's result was handled and refused (for example no match).
     */
    void onFailure(int code, String message);

    /**
     * This is a failure to run or to handle results, as opposed to onFailure's refused result.
     */
    void onError(int code, String message);

    void onTimeout();

    /**
     * The run was cancelled, so no results are given.
     */
    void onCancelled();
}
