package com.drateria.sdk.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drateria.sdk.activities.BiometricsAggregateActivity;
import com.drateria.sdk.crypto.TransactionSigningHelper;
import com.drateria.sdk.model.biometrics.engine.BiometricsEngineState;
import com.drateria.sdk.model.biometrics.engine.IBiometricsEngine;
import com.drateria.sdk.model.biometrics.engine.IBiometricsEngineListener;
import com.drateria.sdk.model.biometrics.engine.impl.DecentralizedBiometricsEngineImpl;
import com.drateria.sdk.model.biometrics.engine.sampling.IBiometricSampler;
import com.drateria.sdk.model.biometrics.exception.BiometricsException;
import com.drateria.sdk.model.biometrics.factory.IBiometricSamplerFactory;
import com.drateria.sdk.model.business.ICallback;
import com.drateria.sdk.model.data.DataHolder;
import com.drateria.sdk.model.domain.BiometricsResult;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

/**
 * An abstract class to create activities that use Biometrics engine.
 *
 * This class implements all necessary code for the user to start and monitor the fingerprint or face reader
 * activity.
 *
 * @param <InputType> The type that we get from the face/fingerprint reader.
 * @param <SubjectType> The type that we export from a capture from this reader.
 *
 */
public abstract class AbstractBiometricsActivity<InputType, SubjectType> extends BiometricBaseActivity
        implements IBiometricsEngineListener<InputType>, IBiometricSamplerFactory<InputType, SubjectType> {

    private final static String LOG_TAG = AbstractBiometricsActivity.class.getCanonicalName();

    /**
     * Name of the static field of the aggregated biometrics activity
     * that receives the biometric template data. Look into
     * {@link #exportToAggregateActivity(HashMap)} method to see how this is working.
     */
    private static final String AGGREGATE_ACTIVITY_FIELD = "currentResults";

    /**
     * The engine that drives the biometric capture.
     */
    protected volatile IBiometricsEngine<InputType, SubjectType> mBiometricsEngine;

    /**
     * The callback that needs to be invoked to real time preview to start.
     */
    private ICallback takePreviewSampleControl;

    private boolean isProcessRunning = false;

    /**
     * Hands the data over to the aggregate activity through reflection.
     *
     * @param map the biometric template data. This data is stored
     *            into the field indicated by {@link #AGGREGATE_ACTIVITY_FIELD} field.
     */
    @SuppressWarnings("unchecked")
    private void exportToAggregateActivity(HashMap<String, byte[][]> map) {
        try {
            // The field is looked up by name on the aggregate activity and written as a static, so
            // renaming that field there breaks this silently; both lookup failures are only
            // printed.
            Field fld = BiometricsAggregateActivity.class.getDeclaredField(AGGREGATE_ACTIVITY_FIELD);
            fld.setAccessible(true);
            // A null target is used because the field is static; the map replaces whatever results
            // were stored before.
            fld.set(null, map);
        } catch (NoSuchFieldException e) {
            e.printStackTrace(); //don't care here
        } catch (IllegalAccessException e) {
            e.printStackTrace(); //don't care here
        }

    }

    private void setResult(int resultCode, Bundle data) {

        // The result intent starts as a copy of the launching intent, so its action and extras go
        // back to the caller along with any added data.
        Intent i = new Intent(getIntent());

        if (data != null) {
            i.putExtras(data);
        }

        setResult(resultCode, i);
    }

    /**
     * Use this method of you wish to cancel a started Biometric reader.
     */
    protected void cancel() {
        if (mBiometricsEngine != null) {
            try {
                // The engine reference is cleared even if stop throws, so a later start is not
                // blocked by the ongoing-process check. onCancelled is called here only when no
                // engine exists.
                mBiometricsEngine.stop();
            } catch (BiometricsException e) {
                e.printStackTrace();
            } finally {
                mBiometricsEngine = null;
            }
        } else {
            onCancelled();
        }
    }

    /**
     * Starts biometric activity after {@link IBiometricSampler} is created using the
     * {@link IBiometricSamplerFactory
     * #createBiometricSampler()}
     * method.
     */
    @Deprecated
    public synchronized void kickOffBiometricsProcess(){
        startBiometricsProcess(this);
    }

    /**
     * Called when the capture process has been cancelled.
     */
    @Override
    public void onCancelled() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Callback that is called when the process has finished capturing the body biometrics
     * for the given parameter.
     *
     * @param map <String, BiometricsResult> object mapping each UID with the result of the finished process.
     */
    @Override
    public void onComplete(Map<String, BiometricsResult<InputType>> map) {

        DataHolder dh = DataHolder.getInstance();

        // Each UID's outputs are stored in the shared data holder before the result is set, so the
        // caller can read them once this activity finishes.
        for (Map.Entry<String, BiometricsResult<InputType>> e : map.entrySet()) {
            final BiometricsResult<InputType> p = e.getValue();
            dh.setDataForBiometricUID(e.getKey(), p.getOutputs());
        }

        Bundle b = new Bundle();
        Bundle payload = getIntent().getExtras();


        // Transaction signing happens only for the authenticate action and only when the signing
        // metadata bundle is present; otherwise the result is plain success.
        if ("com.drateria.sdk.AUTHENTICATE".equals(getIntent().getAction())) {

            if (payload != null && payload.containsKey("com.drateria.sdk.TX_SIGNING_METADATA")) {
                Bundle txSigningMetadata = payload.getBundle("com.drateria.sdk.TX_SIGNING_METADATA");
                String uuid = txSigningMetadata.getString("com.drateria.sdk.UUID");
                String transactionText = txSigningMetadata.getString("com.drateria.sdk.TRANSACTION_TEXT");
                String algo = txSigningMetadata.getString("com.drateria.sdk.ALGORITHM");

                try {
                    // The text is encoded with the platform default charset, so the signed bytes
                    // depend on that charset.
                    byte[] signedTransactionText = TransactionSigningHelper.signData(uuid, transactionText.getBytes(), algo);
                    b.putByteArray("com.drateria.sdk.SIGNED_TRANSACTION_TEXT", signedTransactionText);

                } catch (KeyStoreException | UnrecoverableEntryException | NoSuchAlgorithmException
                        | InvalidKeyException | SignatureException | IOException | CertificateException e) {

                    // Any signing failure ends the activity with Integer.MIN_VALUE and no message,
                    // the same code used for errors and timeouts.
                    setResult(Integer.MIN_VALUE);
                    finish();
                    return;
                }
            }
        }

        setResult(Activity.RESULT_OK, b);
        finish();
    }

    /**
     * Error callback when any part of the process fails. The UI must inform the user
     * when an onError has been triggered.
     *
     * @param i   The code for the error type.
     * @param msg an additional message
     */
    @Override
    public void onError(int i, String msg) {

        Bundle b = new Bundle();
        b.putString("com.drateria.sdk.ERRORMSG", msg);

        // Integer.MIN_VALUE marks an error; quality failures use 4 instead, so callers can tell
        // the two apart.
        setResult(Integer.MIN_VALUE, b);

        finish();
    }

    /**
     * This callback is triggered whenever some checks on the quality of the captured data fail.
     *
     * @param i   the type of failure that has triggered the callbak.
     * @param msg an additional message
     */
    @Override
    public void onFailure(int i, String msg) {
        Bundle b = new Bundle();
        b.putString("com.drateria.sdk.ERRORMSG", msg);

        // Code 4 marks a failed quality check, kept apart from the Integer.MIN_VALUE error code.
        setResult(4, b);

        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a started engine is paused, which lets onResume resume exactly the engines left in
        // the paused state.
        if (mBiometricsEngine != null && mBiometricsEngine.isInState(BiometricsEngineState.STARTED)) {
            mBiometricsEngine.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A failure to resume is swallowed, leaving the engine paused with no callback to the
            // listener.
            if (mBiometricsEngine != null && mBiometricsEngine.isInState(BiometricsEngineState.PAUSED)) {
                mBiometricsEngine.resume();
            }
        } catch (BiometricsException e) {
        }
    }

    /**
     * An interface method that gets the call back that needs to be invoked in order to start
     * the real time preview from the reader.
     *
     * @param callBack the call back that needs to be called to start the real time preview from the
     *                 reader.
     */
    @Override
    public final void onSamplingReady(ICallback callBack) {
        /*
            the activity has just been created and we should wait for call back from the biometrics API
            with the sampling ready
         */
        this.takePreviewSampleControl = callBack;
        // Without auto start the stored callback waits until the subclass calls
        // startPreviewProcessing; if that never happens, capture never begins.
        if (isAutoStartEnabled()) {
            /*
               if we need to start capture process automatically we have to start preview here
               in all other cases the call of startPreviewProcessing must be executed by
               the client, in another case the process will not be executed
             */
            startPreviewProcessing();
        }
    }

    /**
     * Call-back triggered when the process has timed out.
     * See the parameter {@link #getTimeout()} method to see
     * the default timeout for capture process.
     */
    @Override
    public void onTimeout() {
        setResult(Integer.MIN_VALUE);
        finish();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the app, for example by pressing home, cancels capture and clears the engine.
        cancel();
    }

    /**
     * Starts biometric activity after {@link IBiometricSampler} is created using the
     * {@link IBiometricSamplerFactory
     * #createBiometricSampler()}
     * method. It uses the user's defined {@link IBiometricsEngineListener  } to
     * receive the eventual callbacks from the fingerprint or face reader.
     *
     * @param bl The IBiometricsEngineListener that handles the callbacks from the actual reader.
     */
    public synchronized void startBiometricsProcess(final IBiometricsEngineListener<InputType> bl) {

        // An engine that is ready or started blocks a second start; a paused or stopped engine is
        // replaced.
        if (mBiometricsEngine != null && mBiometricsEngine.isInState(BiometricsEngineState.READY, BiometricsEngineState.STARTED)) {
            throw new IllegalStateException("The process is already ongoing.");
        }

        // The engine is created here but configured and started later on the UI handler, so it is
        // not running yet when this method returns.
        mBiometricsEngine = new DecentralizedBiometricsEngineImpl<>();

        // mUiHandler is created in the base onCreate, so this must not be called before onCreate.
        mUiHandler.post(bootstrapEngine(bl));
    }

    protected void startPreviewProcessing() {
        if (takePreviewSampleControl == null) {
            throw new IllegalStateException("Not ready to start preview");
        }
        // The callback is single use: it is cleared after the call, so a second call throws until
        // the engine delivers a new one through onSamplingReady.
        takePreviewSampleControl.call();
        isProcessRunning = true;
        takePreviewSampleControl = null;
    }

    private Runnable bootstrapEngine(final IBiometricsEngineListener<InputType> bl) {
        return new Runnable() {
            @Override
            public void run() {

                // The engine field is read when the runnable runs, so a cancel in between leaves
                // it null and this throws.
                configureBiometricEngine(mBiometricsEngine);

                try {
                    mBiometricsEngine.start(createBiometricSamplerFactory(), bl);
                } catch (BiometricsException e) {
                    // A failed start is printed and ends the activity through onError.
                    e.printStackTrace();
                    onError(Integer.MIN_VALUE, e.getMessage());
                }
            }
        };
    }

    /**
     * Use this to configure the Biometric engine. User this to add specific settings to the engine.
     *
     * @param engine The Biometrics engine that has been created, but not yet started.
     */
    protected abstract void configureBiometricEngine(IBiometricsEngine<InputType, SubjectType> engine);

    @Override
    public abstract IBiometricSampler<InputType, SubjectType> createBiometricSampler();

    /**
     * The current activity must create a {@link IBiometricSamplerFactory}.
     *
     * @return the biometrics factory
     */
    protected IBiometricSamplerFactory<InputType, SubjectType> createBiometricSamplerFactory() {
        return this;
    }

    /**
     * A timeout accessor.
     *
     * @return the maximum number of milliseconds that this process must complete in.
     */
    public long getTimeout() {
        // This throws NullPointerException when no engine exists, for example before start or
        // after cancel.
        return mBiometricsEngine.getTimeout();
    }

    /**
     * Indicates if the process should start automatically once the preview is initialized
     *
     * @return <code>true</code> if the process should start automatically, <code>false</code> otherwise
     */
    public abstract boolean isAutoStartEnabled();

    public boolean isProcessRunning() {
        return isProcessRunning;
    }

    /**
     * Starts the biometric process again.
     */
    protected void retry() {
        // Retry goes through the deprecated entry point, which uses this activity as the listener.
        kickOffBiometricsProcess();
    }
}
