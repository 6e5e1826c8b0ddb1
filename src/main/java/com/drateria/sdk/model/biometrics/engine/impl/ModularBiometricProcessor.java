/*
 * Collects biometric templates by digesting each input sample on a single-thread executor and
 * storing every non-null output in a BiometricsResult until the required count is reached. Subject
 * detection, digesting and result handling are each delegated to an injected strategy, and any
 * non-BiometricsException failure from those strategies is wrapped with its own code. A digest
 * failure on the worker thread is kept in unrecoverableError and thrown by the next detectSubject
 * call. pips counts digests still running and is added to the stored result count, so
 * processSample stops asking for samples once enough are stored or running. init must run before
 * processSample, and uninit stops both executors.
 */
package com.drateria.sdk.model.biometrics.engine.impl;

import com.drateria.sdk.model.biometrics.engine.processing.IBiometricDigestTemplateMethod;
import com.drateria.sdk.model.biometrics.engine.processing.IBiometricProcessor;
import com.drateria.sdk.model.biometrics.engine.processing.IBiometricSubjectDetectorTemplateMethod;
import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.processing.handling.IBiometricResultHandler;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplingMessageListener;
import com.drateria.sdk.model.biometrics.exception.BiometricsException;
import com.drateria.sdk.model.domain.BiometricsResult;
import com.drateria.sdk.model.time.SimpleChronometer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class ModularBiometricProcessor<InputType, SubjectType>
        implements IBiometricProcessor<InputType, SubjectType>,
        IBiometricDigestTemplateMethod<InputType>,
        IBiometricSubjectDetectorTemplateMethod<InputType, SubjectType>,
        IBiometricResultHandler<InputType> {
    private static final String LOG_TAG = ModularBiometricProcessor.class.getName();
    /**
     * The constructor rejects any timeout below this, which is 5000 ms.
     */
    public static final long MIN_ALLOWED_TIMEOUT_MILLIS = 5 * 1000;
    private final boolean mIsAsyncMode;
    private final BiometricsResult<InputType> mResults;
    private final String uid;
    private final long mTimeoutMillis;
    private final int mRequiredNumberOfSuccessfullyProcessedDetailedSamples;
    private final int allowedRetries;
    private ExecutorService mDetailedSampleExecutorService;
    private ExecutorService mBasicSampleExecutorService;
    private IBiometricDigestTemplateMethod<InputType> mSampleDigest;
    private IBiometricSubjectDetectorTemplateMethod<InputType, SubjectType> mSubjectDetector;
    private IBiometricResultHandler<InputType> resultsHandler;
    /**
     * Written by the caller thread in processSample and by the executor thread after a successful
     * digest.
     */
    private volatile int attempts = 0;
    /**
     * Set on the executor thread and read on the caller thread by detectSubject; nothing in this
     * class resets it.
     */
    private Throwable unrecoverableError;
    private long requiredSteadyTime = 0;
    private final AtomicInteger fpsCounter = new AtomicInteger(0);

    private SimpleChronometer mStillTimeMonitor;
    /**
     * Number of submitted digests that have not yet finished: it is incremented before submit and
     * decremented in the task's finally block.
     */
    private volatile int pips = 0;


    public ModularBiometricProcessor(String trackingUID,
                                     long timeout,
                                     int requiredNumberOfSuccessfullyProcessedDetailedSamples,
                                     int retryLimit,
                                     boolean isAsyncMode) {
        // Only the sample count and the timeout are checked. For example, timeout 4999 or a
        // required count of 0 throws IllegalArgumentException.
        if (requiredNumberOfSuccessfullyProcessedDetailedSamples < 1 || timeout < MIN_ALLOWED_TIMEOUT_MILLIS) {
            throw new IllegalArgumentException("requiredNumberOfSuccessfullyProcessedDetailedSamples < 1 || timeout < 5s");
        }
        uid = trackingUID;
        mTimeoutMillis = timeout;
        mRequiredNumberOfSuccessfullyProcessedDetailedSamples = requiredNumberOfSuccessfullyProcessedDetailedSamples;
        mIsAsyncMode = isAsyncMode;
        // Internal store for digested outputs, labelled with the tracking UID; getResults hands
        // out a merged new instance rather than this one.
        mResults = new BiometricsResult<InputType>(trackingUID);
        allowedRetries = retryLimit;

        mStillTimeMonitor = new SimpleChronometer();

    }

    /**
     * Calls get whenever wait is set or the digest has not finished, so a running digest is always
     * waited for. Failures from get are printed and not rethrown, and the method then reports
     * isDone.
     */
    private boolean checkAndWaitForExecution(Future<byte[]> f, boolean wait) {
        if (wait || !f.isDone()) {
            try {
                f.get();   // blocks & waits until the digest completes
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return f.isDone();
    }

    @Override
    public final SubjectType detectSubject(InputType inputSample) throws BiometricsException {
        // Once a digest has failed, every later call throws here until a new processor is built.
        if (unrecoverableError != null) {
            if (unrecoverableError instanceof BiometricsException) {
                throw (BiometricsException) unrecoverableError;
            } else {
                throw new BiometricsException("Unexpected exception", unrecoverableError, 2);
            }
        }

        // attempts counts processSample calls since the last stored output. With allowedRetries 2,
        // three calls in a row with no stored output make attempts 3, and this throws.
        if (attempts > allowedRetries) {
            throw new BiometricsException("Digesting retries exceeded", 7);
        }

        SubjectType subject = null;
        subject = detectSubjectTemplateMethod(inputSample);

        // A missing subject stops the still timer. A found subject starts it only if it is not
        // already running, so it keeps timing across consecutive frames that have a subject.
        if (subject == null) {
            mStillTimeMonitor.stop();
        } else {
            if (!mStillTimeMonitor.isRunning()) {
                mStillTimeMonitor.start();
            }
        }

        return subject;
    }

    @Override
    public SubjectType detectSubjectTemplateMethod(InputType inputSample) throws BiometricsException {
        SubjectType output = null;
        // With no detector set this always throws code 4.
        if (mSubjectDetector != null) {
            try {
                output = mSubjectDetector.detectSubjectTemplateMethod(inputSample);
            } catch (Throwable e) {
                // BiometricsException passes through unchanged. Any other Throwable, Errors
                // included, is wrapped with code 3.
                if (e instanceof BiometricsException) {
                    throw e;
                } else {
                    throw new BiometricsException("Unchecked exception when detecting subject ", e, 3);
                }
            }
        } else {
            throw new BiometricsException("Detect Template Method impl not found", 4);
        }
        return output;
    }

    @Override
    public byte[] digestTemplateMethod(InputType inputSample) throws BiometricsException {
        byte[] output = null;
        if (mSampleDigest != null) {
            try {
                output = mSampleDigest.digestTemplateMethod(inputSample);
            } catch (Throwable e) {
                // Same pass-through and wrapping as detection, with codes 5 and 6.
                if (e instanceof BiometricsException) {
                    throw e;
                } else {
                    throw new BiometricsException("Unchecked exception when digesting input", e, 5);
                }
            }
        } else {
            throw new BiometricsException("Digest Tempplate Method impl not found", 6);
        }

        return output;
    }

    @Override
    public BiometricOutcome handleResult(BiometricsResult<InputType> results) {
        // If no handler is set or the handler throws, the failed outcome with code 187 is
        // returned.
        if (resultsHandler != null) {
            try {
                return resultsHandler.handleResult(results);
            } catch (Throwable t) {
                // a failing handler gives the failed outcome below
            }
        }
        return new BiometricOutcome(false, 187, "Failed biometric handle result operation");
    }

    @Override
    public void init() {

        // With one thread, digests run one at a time in the order they were submitted.
        mDetailedSampleExecutorService = Executors.newFixedThreadPool(1);
        mBasicSampleExecutorService = Executors.newFixedThreadPool(1);

        fpsCounter.set(0);

        mStillTimeMonitor.stop();
    }

    @Override
    public final boolean processSample(final InputType inputSample) {
        // Taking a sample for processing resets the steadiness timing.
        mStillTimeMonitor.stop();

        // pips goes up before submit, so needMoreInputSamples already counts this sample while its
        // digest is still running.
        pips++;
        attempts++;

        Future<byte[]> f = mDetailedSampleExecutorService.submit(new Callable<byte[]>() {
            @Override
            public byte[] call() {
                boolean success = false;
                byte[] output = null;

                try {
                    output = digestTemplateMethod(inputSample);
                    success = true;
                } catch (BiometricsException e1) {
                    // The error is stored for detectSubject to throw. The finally block still
                    // lowers pips, so a failed sample drops out of the count.
                    unrecoverableError = e1;
                } finally {
                    // Only a non-null output is stored and resets attempts; a null result is
                    // treated as not acquired.
                    if (success && output != null) {
                        mResults.addResult(inputSample, output);
                        attempts = 0;
                    }

                    pips--;
                }
                return output;
            }
        });

        boolean fdone = checkAndWaitForExecution(f, mIsAsyncMode);
        // Example with 3 required: 2 stored and 1 running gives 3, so no more samples are needed.
        // The code then waits for the digest and checks again, and if that digest failed the count
        // falls back to 2 and the method returns false.
        if (needMoreInputSamples()) {
            return false;
        } else {
            //New detailed image is totally processed only AFTER it has been decided whether it is enough or NOT.
            if (!fdone) {
                checkAndWaitForExecution(f, true);       // blocks & waits
            }
            // This is true only when stored outputs alone, with nothing running, reach the
            // required count.
            return !needMoreInputSamples();
        }
    }


    public void setSubjectDetector(IBiometricSubjectDetectorTemplateMethod<InputType, SubjectType> subjectDetector) {
        mSubjectDetector = subjectDetector;
        // Swapping the detector resets the still timer, so time measured with the old detector is
        // not counted.
        mStillTimeMonitor.stop();
    }


    @Override
    public void uninit() {
        // shutdownNow interrupts a digest that is still running. Calling this before init throws
        // NullPointerException, because the executors are still null.
        if (!mDetailedSampleExecutorService.isShutdown())
            mDetailedSampleExecutorService.shutdownNow();
        if (!mBasicSampleExecutorService.isShutdown())
            mBasicSampleExecutorService.shutdownNow();
    }


    private boolean needMoreInputSamples() {
        return getCurrentlyAcquiredSamplesCount() < mRequiredNumberOfSuccessfullyProcessedDetailedSamples;
    }

    @Override
    public void addSampleListener(ISamplingMessageListener listener) {
    }

    /**
     * This includes digests still running, not only stored outputs.
     */
    public int getCurrentlyAcquiredSamplesCount() {
        return mResults.count() + pips;
    }

    public int getRequiredDetailedSamplesCount() {
        return mRequiredNumberOfSuccessfullyProcessedDetailedSamples;
    }

    @Override
    public BiometricsResult<InputType> getResults() {
        // Callers get a fresh result with the same UID, with mResults merged into it, and not the
        // internal instance.
        return new BiometricsResult<InputType>(uid).merge(mResults);
    }

    @Override
    public long getTimeout() {
        return mTimeoutMillis;
    }

    @Override
    public final String getUID() {
        return uid;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    public void setRequiredSteadyTime(long requiredSteadyTime) {
        this.requiredSteadyTime = requiredSteadyTime;
    }

    public void setResultHandler(IBiometricResultHandler<InputType> resultsHandler) {
        this.resultsHandler = resultsHandler;
    }

    public void setSampleDigest(IBiometricDigestTemplateMethod<InputType> sampleDigest) {
        mSampleDigest = sampleDigest;
    }
}
