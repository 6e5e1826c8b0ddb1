/*
 * Drives a biometric capture run through a queue of processors, each taking the sampler's basic
 * samples until it detects a subject and then detailed samples until it reports a finished result.
 * start hands initialization to a single background thread, sampler calls go to the main thread
 * through mUiHandler, and sample digestion returns to the background executor, so work moves back
 * and forth between the two threads. The engine listener must answer onSamplingReady through its
 * callback before any sample is requested; after that each digested sample either requests the
 * next one or ends the run. Successful results are merged per UID and the next processor is taken.
 * When the queue is empty, or on failure, error, timeout or stop, the engine changes state, tears
 * down the sampler and processor, and reports once to the listener on the main thread.
 */
package com.drateria.sdk.model.biometrics.engine.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drateria.sdk.model.biometrics.engine.BiometricsEngineState;
import com.drateria.sdk.model.biometrics.engine.IBiometricsEngine;
import com.drateria.sdk.model.biometrics.engine.IBiometricsEngineListener;
import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.sampling.IBiometricSampler;
import com.drateria.sdk.model.biometrics.engine.sampling.IDetailedSampleAvailableListener;
import com.drateria.sdk.model.biometrics.engine.sampling.IDetailedSampleRequest;
import com.drateria.sdk.model.biometrics.engine.sampling.IDetailedSamplingReadyListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISampleAvailableListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISampleRequest;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplerErrorListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplingMessageListener;
import com.drateria.sdk.model.biometrics.engine.sampling.ISamplingReadyListener;
import com.drateria.sdk.model.biometrics.exception.BiometricsException;
import com.drateria.sdk.model.biometrics.factory.IBiometricSamplerFactory;
import com.drateria.sdk.model.business.ICallback;
import com.drateria.sdk.model.domain.BiometricsResult;
import com.drateria.sdk.model.time.SimpleChronometer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An engine that runs a sequence of modular low-level processors, one after another.
 */
public class DecentralizedBiometricsEngineImpl<InputType, SubjectType> implements IBiometricsEngine<InputType, SubjectType>, Handler.Callback, ISamplerErrorListener {

    private static final String LOG_TAG = DecentralizedBiometricsEngineImpl.class.getSimpleName();
    /**
     * Message what codes that the terminal handlers post to mUiHandler and that handleMessage
     * switches on, one per listener callback.
     */
    private static final int DISPATCH_ON_COMPLETE = 1;
    private static final int DISPATCH_ON_FAILURE = 2;
    private static final int DISPATCH_ON_CANCELLED = 3;
    private static final int DISPATCH_ON_TIMEOUT = 4;
    private static final int DISPATCH_ON_ERROR = 5;
    /**
     * Bundle keys that carry the message and code from onFailure and onError to handleMessage.
     */
    private static final String EXTRA_KEY_MESSAGE = "message";
    private static final String EXTRA_KEY_CODE = "code";

    /**
     * Processors waiting to run, in the order added; prepareNextPair removes them from the front,
     * so a run consumes the list and a later start with no new processors fails in init.
     */
    private List<ModularBiometricProcessor<InputType, SubjectType>> allComponents = new ArrayList<>();
    /**
     * Processor currently receiving samples; null before init and once the list is exhausted.
     */
    private ModularBiometricProcessor<InputType, SubjectType> mProcessor;
    private IBiometricsEngineListener<InputType> mEngineListener = null;

    /**
     * Lock and wait/notify target shared by pause, resume, stop, the sampler ready callback and
     * RequestNextSampleCallback.call, which blocks on it while paused.
     */
    private final Object mPauseMonitor = new Object();
    private volatile BiometricsEngineState mCurrentState = BiometricsEngineState.INITIATED;
    private volatile BiometricsEngineState mPreviousState;

    /**
     * -1 means no error; updateState resets it, so onError and onTimeout set it after changing
     * state.
     */
    private volatile int mErrorCode = -1;
    private String mErrorMessage = null;

    private IBiometricSamplerFactory<InputType, SubjectType> mCameraSamplerFactory = null;
    /**
     * Installed by init; forwards the sampler's ready request to the engine listener.
     */
    private ISamplingReadyListener<InputType> mSamplingReadyListener;


    private IBiometricSampler<InputType, SubjectType> mBiometricSampler;
    /**
     * Set while a basic sample is being digested, so samples arriving in the meantime are skipped
     * and replaced by a fresh request rather than queued.
     */
    private volatile boolean processing = false;
    /**
     * Results of successful processors keyed by result UID; a second result with the same UID is
     * merged into the first.
     */
    private Map<String, BiometricsResult<InputType>> mResultsMap = new HashMap<>();
    /**
     * Requests the next basic sample; null until the engine listener answers onSamplingReady,
     * after which every digest path calls it to keep the loop going.
     */
    private ICallback mRequestNextBasicSample;
    /**
     * Bound to the main looper with this engine as its callback, so sent messages land in
     * handleMessage and posted runnables run on the UI thread.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper(), this);
    /**
     * Sum of all added processors' timeouts, compared with the whole run's elapsed milliseconds
     * rather than per processor; processors with timeouts 5000 and 3000 give 8000.
     */
    private long grandTimeout;
    /**
     * Created and started on the first digestBasicSample call, and restarted after each wake-up
     * from pause.
     */
    private SimpleChronometer mTimeoutMonitor;

    @Override
    public boolean isInState(final BiometricsEngineState... states) {
        // A null or empty array gives false; otherwise true when the current state equals any
        // argument.
        if (states != null) {
            for (BiometricsEngineState s : states) {
                if (mCurrentState == s) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Pause the engine if it is started. This does not halt the background thread but
     * pauses the current processor.
     */
    @Override
    public void pause() {
        // Pausing twice throws, while pausing from any state other than STARTED is silently
        // ignored.
        if (isInState(BiometricsEngineState.PAUSED)) {
            throw new IllegalStateException("The process is already paused.");
        }
        if (!isInState(BiometricsEngineState.STARTED)) {
            return;
        }
        if (mProcessor != null) {
            mProcessor.pause();
        }
        synchronized (mPauseMonitor) {
            // Setting PAUSED under the monitor means call() either sees it inside its own
            // synchronized block and waits, or finished its check before and requests one more
            // sample.
            updateState(BiometricsEngineState.PAUSED);
        }
    }

    /**
     * Resume the engine if in a paused state.
     */
    @Override
    public void resume() {
        if (!isInState(BiometricsEngineState.PAUSED)) {
            return;
        }
        // STARTED is set before notifyAll so the woken call() reaches the STARTED branch and
        // requests the next sample.
        updateState(BiometricsEngineState.STARTED);
        if (mProcessor != null) {
            mProcessor.resume();
        }
        synchronized (mPauseMonitor) {
            mPauseMonitor.notifyAll();
        }
    }


    /**
     * Start the engine
     */
    @Override
    public void start(final IBiometricSamplerFactory<InputType, SubjectType> factory, final IBiometricsEngineListener<InputType> listener) throws BiometricsException {
        if (listener == null) {
            throw new BiometricsException("A listener must be provided.");
        }
        if (factory == null) {
            throw new BiometricsException("The factory must not be null");
        }
        // The sampler is created before any state change, so a factory returning null leaves the
        // engine state untouched.
        mBiometricSampler = factory.createBiometricSampler();
        if (mBiometricSampler == null) {
            throw new BiometricsException("The provided factory produced a null sampler");
        }
        mCameraSamplerFactory = factory;
        mEngineListener = listener;
        updateState(BiometricsEngineState.READY);
        mErrorCode = -1;
        mErrorMessage = null;
        // After a finished run the executor may have been shut down and nulled, so a fresh single
        // thread is created to run initialize().
        if (mExecutorService == null) {
            mExecutorService = Executors.newFixedThreadPool(1);
        }
        executeOnBackgroundThread(initialize());
    }

    /**
     * Stop the engine.
     */
    @Override
    public void stop() {
        // onCancelled sets CANCELLED and tears down; the notify then wakes a call() blocked while
        // paused, which finds CANCELLED and requests nothing more.
        onCancelled();
        synchronized (mPauseMonitor) {
            mPauseMonitor.notifyAll();
        }
    }

    /**
     * Get the engine state.
     *
     * @return a BiometricsEngineState value.
     */
    @Override
    public BiometricsEngineState getState() {
        return mCurrentState;
    }

    /**
     * Get the error code.
     *
     * @return the stored error code.
     */
    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Get the error message.
     *
     * @return the stored error message.
     */
    @Override
    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public long getTimeout() {
        return grandTimeout;
    }

    /**
     * Initalizing structures for one run
     *
     * @throws BiometricsException if no processor is available
     */
    private void init() throws BiometricsException {
        // Shuts down the executor running this very task; shutdown lets the current task finish,
        // and a new single-thread executor replaces it below.
        safeShutdown();
        // Takes the first queued processor; if none is queued mProcessor stays null and the run
        // ends with error code 1 through initialize()'s catch.
        prepareNextPair();
        if (mProcessor == null) {
            throw new BiometricsException("There are no processors available", 1);
        }
        mSamplingReadyListener = new BasicSamplingReadyListener();
        mExecutorService = Executors.newFixedThreadPool(1);
        // Sampler init and sampling start run on the main thread through attachSampler, which
        // posts startBasicSampling after init.
        executeOnUIThread(attachSampler());
    }

    /**
     * Uninit components after a run
     */
    public void uninit() {
        // Sampler detach runs on the main thread, while processor teardown is queued behind any
        // pending background work.
        executeOnUIThread(detachSampler());
        executeOnBackgroundThread(uninitDelegate());
    }

    private Runnable uninitDelegate() {
        return new Runnable() {
            @Override
            public void run() {
                // The executor is only shut down here when a processor is still current; after the
                // last processor has been consumed mProcessor is null.
                if (mProcessor != null) {
                    mProcessor.uninit();
                    asyncShutdown();
                }
            }
        };
    }

    private void asyncShutdown() {
        new Thread() {
            @Override
            public void run() {
                safeShutdown();
            }
        }.start();
    }

    /**
     * Passes event back to the listener on the UI thread.
     */
    @Override
    public boolean handleMessage(Message msg) {
        try {
            // Listener exceptions are swallowed; returning false lets the Handler run its own
            // handleMessage, which does nothing for a plain Handler.
            switch (msg.what) {
                case DISPATCH_ON_COMPLETE:
                    if (mEngineListener != null) {
                        mEngineListener.onComplete(exportResults());
                    }
                    break;

                case DISPATCH_ON_FAILURE:
                    if (mEngineListener != null) {
                        // The defaults 245 and "Unknown" apply only if the bundle lacks the keys;
                        // onFailure always sets both.
                        mEngineListener.onFailure(msg.getData().getInt(EXTRA_KEY_CODE, 245), msg.getData().getString(EXTRA_KEY_MESSAGE, "Unknown"));
                    }
                    break;

                case DISPATCH_ON_CANCELLED:
                    if (mEngineListener != null) {
                        mEngineListener.onCancelled();
                    }
                    break;

                case DISPATCH_ON_TIMEOUT:
                    if (mEngineListener != null) {
                        mEngineListener.onTimeout();
                    }
                    break;

                case DISPATCH_ON_ERROR:
                    if (mEngineListener != null) {
                        mEngineListener.onError(msg.getData().getInt(EXTRA_KEY_CODE, 0), msg.getData().getString(EXTRA_KEY_MESSAGE, "Unknown"));
                    }
                    break;
            }
        } catch (Throwable throwable) {
            // exceptions thrown by the listener are ignored
        }
        return false;
    }


    //****************** process helpers ************************/

    private Runnable initialize() {
        return new Runnable() {
            @Override
            public void run() {
                // Any BiometricsException from init, such as having no processors, is reported
                // through onError with its own code.
                try {
                    init();
                } catch (BiometricsException be) {
                    be.printStackTrace();
                    onError(be.getErrorCode(), be.getMessage());
                }
            }
        };
    }

    private Runnable attachSampler() {
        return new Runnable() {
            @Override
            public void run() {
                // The engine is passed as the sampler's error listener, so sampler failures arrive
                // at onError(int).
                mBiometricSampler.init(DecentralizedBiometricsEngineImpl.this);
                executeOnUIThread(startBasicSampling());
            }
        };
    }

    private Runnable detachSampler() {
        return new Runnable() {
            @Override
            public void run() {
                mBiometricSampler.uninit();
            }
        };
    }

    private Runnable startBasicSampling() {
        return new Runnable() {
            @Override
            public void run() {
                // If the sampler reports ready while the engine is paused, the engine switches
                // back to STARTED and wakes a waiting call() instead of asking the listener again;
                // otherwise the request goes to BasicSamplingReadyListener.
                mBiometricSampler.startSampling(new ISamplingReadyListener<InputType>() {
                    @Override
                    public void onSamplingReady(ISampleRequest<InputType> request) {
                        if (isInState(BiometricsEngineState.PAUSED)) {
                            synchronized (mPauseMonitor) {
                                updateState(BiometricsEngineState.STARTED);
                                mPauseMonitor.notifyAll();
                            }
                        } else {
                            mSamplingReadyListener.onSamplingReady(request);
                        }
                    }
                });
            }
        };
    }

    /**
     * Runs on the main thread; the detected subject is captured and passed to the detailed
     * request, and each detailed sample goes back to the background thread for
     * digestDetailedSample.
     */
    private Runnable startDetailedSampling(final SubjectType subject) {
        return new Runnable() {
            @Override
            public void run() {
                mBiometricSampler.startDetailedSampling(new IDetailedSamplingReadyListener<InputType, SubjectType>() {
                    @Override
                    public void onSamplingReady(IDetailedSampleRequest<InputType, SubjectType> request) {
                        request.requestSample(subject, new IDetailedSampleAvailableListener<InputType>() {
                            @Override
                            public void onSampleAvailable(InputType sample) {
                                executeOnBackgroundThread(digestDetailedSample(sample));
                            }
                        });
                    }
                });
            }
        };
    }

    private Runnable digestBasicSample(final InputType sample) {
        // The chronometer starts on the thread that builds this runnable, at the first sample, so
        // the timeout counts from the first basic sample rather than from start().
        if (mTimeoutMonitor == null) {
            mTimeoutMonitor = new SimpleChronometer();
            mTimeoutMonitor.start();
        }
        return new Runnable() {
            @Override
            public void run() {
                // A second digest queued while one is running returns at once without touching the
                // flag.
                if (processing) {
                    return;
                }
                processing = true;
                if (mProcessor != null) {
                    try {
                        // With grandTimeout 8000, a sample digested 8001 ms after the chronometer
                        // started or restarted ends the run through onTimeout, even if it holds a
                        // subject.
                        if (mTimeoutMonitor.getElapsedMillis() > grandTimeout) {
                            onTimeout();
                        } else {
                            // A detected subject switches to detailed sampling on the main thread;
                            // no subject asks for another basic sample.
                            SubjectType subject = mProcessor.detectSubject(sample);
                            if (subject != null) {
                                executeOnUIThread(startDetailedSampling(subject));
                            } else {
                                mRequestNextBasicSample.call();
                            }
                        }
                    } catch (BiometricsException e) {
                        e.printStackTrace();
                        onError(e.getErrorCode(), e.toString());
                    }
                }
                // Reached after the try block, including after a caught BiometricsException, so
                // the flag is cleared for later samples.
                processing = false;
            }
        };
    }

    private Runnable digestDetailedSample(final InputType sample) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // False means the processor wants more data, so another basic sample is
                    // requested and subject detection runs again before the next detailed sample.
                    if (mProcessor.processSample(sample)) {
                        BiometricsResult<InputType> result = mProcessor.getResults();
                        // The outcome picks the branch: success caches and moves on, isError ends
                        // the run with code 9, and anything else ends it as a failure with the
                        // outcome's own code.
                        final BiometricOutcome outcome = mProcessor.handleResult(result);
                        if (outcome.getSuccess()) {
                            cacheResult(mProcessor.getResults());
                        } else if (outcome.getIsError()) {
                            onError(9, outcome.getStrDescription());
                            return;
                        } else {
                            onFailure(outcome.getCode(), outcome.getStrDescription());
                            return;
                        }
                        // A next processor restarts the basic sampling loop for it; an empty queue
                        // completes the run with the cached results.
                        if (prepareNextPair()) {
                            mRequestNextBasicSample.call();
                        } else {
                            onComplete();
                        }
                    } else {
                        mRequestNextBasicSample.call();
                    }
                } catch (Throwable t) {
                    // Any throwable here, including runtime exceptions from the processor, becomes
                    // error code 0.
                    onError(0, "Unchecked exception " + t.toString());
                }
            }
        };
    }

//****************** internal helpers ************************/

    private boolean prepareNextPair() {
        // The previous processor is uninitialized before the next is taken; the cast below throws
        // ClassCastException if the sampler does not implement ISamplingMessageListener. Returns
        // true when a processor is now current.
        if (mProcessor != null) {
            mProcessor.uninit();
            mProcessor = null;
        }
        if (allComponents.size() > 0) {
            ModularBiometricProcessor<InputType, SubjectType> processor = allComponents.remove(0);
            processor.init();
            processor.addSampleListener((ISamplingMessageListener) mBiometricSampler);
            mProcessor = processor;
        }
        return mProcessor != null;
    }

    private void safeShutdown() {
        // Calling this again is harmless: a null executor is left alone, and nulling the field
        // makes executeOnBackgroundThread drop later work until start or init creates a new one.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService = null;
        }
    }

    private void onCancelled() {
        // Each terminal handler sets the state first, then tears down through uninit, then posts
        // one message to the listener.
        updateState(BiometricsEngineState.CANCELLED);
        uninit();
        mUiHandler.obtainMessage(DISPATCH_ON_CANCELLED).sendToTarget();
    }

    private void onComplete() {
        updateState(BiometricsEngineState.STOPPED);
        uninit();
        mUiHandler.obtainMessage(DISPATCH_ON_COMPLETE).sendToTarget();
    }

    private void onFailure(final int code, final String msg) {
        updateState(BiometricsEngineState.STOPPED);
        uninit();
        Message message = mUiHandler.obtainMessage(DISPATCH_ON_FAILURE);
        Bundle data = new Bundle();
        data.putString(EXTRA_KEY_MESSAGE, msg);
        data.putInt(EXTRA_KEY_CODE, code);
        message.setData(data);
        message.sendToTarget();
    }

    private void onTimeout() {
        updateState(BiometricsEngineState.ERROR);
        // Set after updateState because updateState clears them; -10000 and this message are what
        // getErrorCode and getErrorMessage report afterwards.
        mErrorCode = -10000;
        mErrorMessage = "Process timed out.";
        uninit();
        mUiHandler.obtainMessage(DISPATCH_ON_TIMEOUT).sendToTarget();
    }

    private void onError(final int code, final String msg) {
        updateState(BiometricsEngineState.ERROR);
        mErrorCode = code;
        mErrorMessage = msg;
        uninit();
        Message message = mUiHandler.obtainMessage(DISPATCH_ON_ERROR);
        Bundle data = new Bundle();
        data.putString(EXTRA_KEY_MESSAGE, msg);
        data.putInt(EXTRA_KEY_CODE, code);
        message.setData(data);
        message.sendToTarget();
    }

    private synchronized void updateState(BiometricsEngineState newState) {
        // Any state may move to any other except INITIATED, which is only the initial value; null
        // or INITIATED throws. Every transition clears the error code and message.
        if (newState == null || newState == BiometricsEngineState.INITIATED) {
            throw new IllegalStateException("Illegal transition from " + mCurrentState + " to " + newState + " state");
        }
        mPreviousState = mCurrentState;
        mCurrentState = newState;
        mErrorCode = -1;
        mErrorMessage = null;
    }

    protected void executeOnBackgroundThread(final Runnable runnable) {
        // Work submitted while the executor is null after shutdown is dropped silently; throwables
        // from the runnable are printed and not rethrown.
        if (mExecutorService != null) {
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
        }
    }

    protected void executeOnUIThread(final Runnable runnable) {
        // Throwables are printed and not rethrown, so they never reach the main thread's loop.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    /**
     * Single-thread executor used until the first init replaces it with
     * Executors.newFixedThreadPool(1); afterExecute turns a reported throwable into an Error.
     */
    private ExecutorService mExecutorService = new ThreadPoolExecutor(1, 1, 1l, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>()) {

        @Override
        protected void afterExecute(final Runnable r, final Throwable t) {
            super.afterExecute(r, t);
            if (t != null) {
                t.printStackTrace();
                throw new Error("Execution exception " + t);
            }
        }
    };

    public Map<String, BiometricsResult<InputType>> exportResults() {
        // The map is new, but its BiometricsResult values are the same objects held in
        // mResultsMap.
        Map<String, BiometricsResult<InputType>> copy = new HashMap<>();
        for (Map.Entry<String, BiometricsResult<InputType>> entry : mResultsMap.entrySet()) {
            copy.put(entry.getKey(), entry.getValue());
        }
        return copy;
    }

    private void cacheResult(BiometricsResult<InputType> result) {
        // Two processors both producing UID "a" leave a single entry: the first result after
        // merge(second).
        if (mResultsMap.containsKey(result.getUID())) {
            mResultsMap.get(result.getUID()).merge(result);
        } else {
            mResultsMap.put(result.getUID(), result);
        }
    }


    @Override
    public void onError(final int code) {
        // Called by the sampler through ISamplerErrorListener; wraps the code in a message and
        // ends the run as an error.
        onError(code, "Sampler failed with code " + code);
    }

    @Override
    public void setEngineListener(IBiometricsEngineListener<InputType> listener) {
        this.mEngineListener = listener;
    }

    @SafeVarargs
    @Override
    public final DecentralizedBiometricsEngineImpl<InputType, SubjectType> addProcessors(final ModularBiometricProcessor<InputType, SubjectType>... newprocessors) {
        // Elements are checked one by one, so a null in the middle throws after the earlier ones
        // were already queued and their timeouts added. Returns this for chaining.
        if (newprocessors == null || newprocessors.length == 0) {
            throw new IllegalArgumentException("Processors are void");
        }
        for (final ModularBiometricProcessor<InputType, SubjectType> processor : newprocessors) {
            if (processor == null) {
                throw new IllegalArgumentException("Null processor.");
            }
            allComponents.add(processor);
            grandTimeout += processor.getTimeout();
        }
        return this;
    }

    /**
     * Sampling does not begin until the engine listener invokes the callback it receives; that
     * invocation binds the sampler's request into a new RequestNextSampleCallback and requests the
     * first sample.
     */
    private class BasicSamplingReadyListener implements ISamplingReadyListener<InputType> {
        @Override
        public void onSamplingReady(final ISampleRequest<InputType> kickoffTrigger) {
            mEngineListener.onSamplingReady(new ICallback() {
                @Override
                public void call() {
                    mRequestNextBasicSample = new RequestNextSampleCallback(kickoffTrigger);
                    mRequestNextBasicSample.call();
                }
            });
        }
    }

    /**
     * Requests basic samples from one sampler request, holding off while paused, and only while
     * the engine is READY or STARTED.
     */
    private class RequestNextSampleCallback implements ICallback {

        private final ISampleRequest<InputType> kickoffTrigger;
        /**
         * A sample arriving while another is being digested is dropped and immediately replaced by
         * a new request; otherwise it is queued on the background thread.
         */
        private final ISampleAvailableListener<InputType> sampleAvailableListener = new ISampleAvailableListener<InputType>() {
            @Override
            public void onSampleAvailable(InputType sample) {
                if (processing) {
                    mRequestNextBasicSample.call();
                    return;
                }
                executeOnBackgroundThread(digestBasicSample(sample));
            }
        };

        @Override
        public void call() {
            // Blocks the calling thread until resume(), stop() or a sampler ready callback calls notifyAll
            // on mPauseMonitor. The timeout chronometer is restarted after waking so time spent
            // paused does not count toward grandTimeout. If interrupted, the restart is skipped
            // and the state switch below decides what happens.
            synchronized (mPauseMonitor) {
                if (isInState(BiometricsEngineState.PAUSED)) {
                    try {
                        mPauseMonitor.wait();
                        mTimeoutMonitor.restart();
                    } catch (InterruptedException e) {
                        // interrupted while paused; continue with the current state
                    }
                }
            }
            // The first call moves READY to STARTED and, by falling through, requests the sample;
            // any other state, such as after stop or an interrupted wait while paused, requests
            // nothing, which ends the loop.
            switch (getState()) {
                case READY:
                    updateState(BiometricsEngineState.STARTED);
                case STARTED:
                    requestNextSample();
                    break;
                default:
                    break;
            }
        }

        private RequestNextSampleCallback(ISampleRequest<InputType> kickoffTrigger) {
            this.kickoffTrigger = kickoffTrigger;
        }

        private void requestNextSample() {
            kickoffTrigger.requestSample(sampleAvailableListener);
        }
    }
}
