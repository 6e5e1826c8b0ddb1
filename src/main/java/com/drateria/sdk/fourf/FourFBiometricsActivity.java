package com.drateria.sdk.fourf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import com.drateria.sdk.crypto.TransactionSigningHelper;
import com.drateria.sdk.fourf.camera.FourFCamera1;
import com.drateria.sdk.fourf.camera.FourFCamera2;
import com.drateria.sdk.fourf.camera.FourFCameraException;
import com.drateria.sdk.fourf.camera.IFourFCamera;
import com.drateria.sdk.fourf.ui.FourFUIFragment;
import com.drateria.sdk.fourf.ui.FourFUISelector;
import com.drateria.sdk.fourf.ui.R;
import com.drateria.sdk.model.biometrics.persistence.ITemplatesStorage;
import com.drateria.sdk.model.biometrics.persistence.impl.BytesTemplatesStorage;
import com.drateria.sdk.model.data.DataHolder;
import com.drateria.sdk.model.data.persistence.impl.InMemoryKVStore;
import com.drateria.sdk.model.domain.BiometricsResult;
import com.drateria.sdk.support.BiometricBaseActivity;

/**
 * The 4F capture activity, the module's component (uid 4F): it shows the configured FourF screen,
 * runs the rear camera for the FourF engine and returns what the capture gave. Enrolment stores
 * the template; authentication matches the capture against it. Results as the VFACE twin gives
 * them: RESULT_OK (with SIGNED_TRANSACTION_TEXT when transaction signing is asked), 4 for a failed
 * match, RESULT_CANCELED on cancel, Integer.MIN_VALUE with ERRORMSG on errors.
 */
public class FourFBiometricsActivity extends BiometricBaseActivity {

    /**
     * Must equal the packager's UID; it is also the DataHolder and template store key.
     */
    private static final String UID = "4F";

    /**
     * Templates last as long as the process, as the VFACE twin keeps them.
     */
    private static final InMemoryKVStore sMemoryKVStore = new InMemoryKVStore();

    private FourFUIFragment fFragment;
    private IFourFCamera fCamera;
    private Handler mainHandler;
    /**
     * Set from capture start until the engine answers; onPause cancels only while it is set.
     */
    private volatile boolean isFourFActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features and flags come before super.onCreate and setContentView; requesting a
        // feature after content is set throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_fragment_main);
        // Engine answers are posted here so activity calls run on the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
        kickOffFourF();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing cancels an ongoing capture, which comes back as a CANCEL failure.
        if (isFourFActive) {
            FourFUIIntegrationWrapper.requestCancel();
        }
    }

    private static boolean checkFourFInitted() {
        FourFLoader loader = FourFLoader.getInstance();
        if (loader == null) {
            return false;
        }
        switch (loader.getFourFLicenseStatus()) {
            case Success:
            case SuccessWithGrace:
            case SuccessAlreadyInitted:
                return true;
            default:
                return false;
        }
    }

    private void kickOffFourF() {
        // The engine must already be licensed through FourFLoader.safeStaticLoading; this activity
        // never loads it.
        if (!checkFourFInitted()) {
            finishActivityWithError("Invalid Licence");
            return;
        }
        try {
            fCamera = cameraToUse(this);
        } catch (FourFCameraException e) {
            finishActivityWithError(e.getMessage());
            return;
        }
        // The camera is registered now; the screen is registered only once it is ready.
        FourFIntegrationWrapper.registerCamera(fCamera);

        fFragment = FourFUISelector.getConfiguredUI();
        // The instruction screen is shown only for enrolment.
        fFragment.setShowInstructionScreen(isEnrollment());
        // Capture starts once the screen is ready, because the camera needs its preview holder.
        fFragment.onReady(new onFourFFragmentReadyListener() {
            @Override
            public void onFourFFragmentReady() {
                fCamera.setPreviewHolder(fFragment.getPreviewHolder());
                FourFIntegrationWrapper.registerGui(fFragment);
                if (isEnrollment()) {
                    // Set before the capture call, so a pause during the capture cancels it.
                    isFourFActive = true;
                    FourFIntegrationWrapper.enroll(ExportConfig.isEnrollmentHandSelectionEnabled(), new Callbacks(true));
                } else if (isAuthentication()) {
                    isFourFActive = true;
                    FourFIntegrationWrapper.authenticate(new Callbacks(false));
                } else {
                    finishActivityWithError("Invalid intent action!");
                }
            }

            @Override
            public void onFourFFragmentFail() {
                finishActivityWithError("The 4F screen could not start.");
            }
        });
        // The ready listener is set before the screen is shown.
        showFragment(fFragment);
    }

    /**
     * The engine's answers, handled on the main thread.
     */
    private class Callbacks implements FourFIntegrationWrapper.ResponseCallbacks {
        private final boolean enrollment;

        Callbacks(boolean enrollment) {
            this.enrollment = enrollment;
        }

        @Override
        public void onSuccess(byte[] template) {
            mainHandler.post(() -> {
                isFourFActive = false;
                byte[][] outputs = new byte[][]{template};
                // Enrolment and authentication both publish the capture under "4F".
                DataHolder.getInstance().setDataForBiometricUID(UID, outputs);
                if (enrollment) {
                    // Enrolment keeps the template in the process-wide store that authentication
                    // matches against.
                    openTemplateStore().store(outputs);
                    setResult(Activity.RESULT_OK);
                    finish(FourFUIInterface.FourFFinishReason.SUCCESS_ENROLL);
                } else {
                    onAuthenticationCapture(outputs);
                }
            });
        }

        @Override
        public void onFailure(FourFUIInterface.FourFFinishReason reason) {
            mainHandler.post(() -> {
                isFourFActive = false;
                switch (reason) {
                    case CANCEL:
                        setResult(Activity.RESULT_CANCELED);
                        finish(reason);
                        break;
                    case TIMEOUT:
                    case FAIL_LIVENESS:
                    case FAIL_ENROLL:
                        // 4 is the failed-match result, the same as a failed authentication.
                        setResult(4);
                        finish(reason);
                        break;
                    default:
                        // Every other reason, ERROR included, gives the error result.
                        finishActivityWithError("4F hit a fatal error.");
                }
            });
        }
    }

    private void onAuthenticationCapture(byte[][] outputs) {
        if (!matchAuthentication(outputs)) {
            setResult(4);
            finish(FourFUIInterface.FourFFinishReason.FAIL_AUTHENTICATE);
            return;
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("com.drateria.sdk.TX_SIGNING_METADATA")) {
            Bundle txsm = extras.getBundle("com.drateria.sdk.TX_SIGNING_METADATA");
            try {
                // getBytes uses the platform default charset, UTF-8 on Android. A missing metadata
                // bundle or text throws here and ends in the error result.
                byte[] signature = TransactionSigningHelper.signData(txsm.getString("com.drateria.sdk.UUID"),
                        txsm.getString("com.drateria.sdk.TRANSACTION_TEXT").getBytes(),
                        txsm.getString("com.drateria.sdk.ALGORITHM"));
                setResult(Activity.RESULT_OK, new Intent().putExtra("com.drateria.sdk.SIGNED_TRANSACTION_TEXT", signature));
            } catch (Exception e) {
                finishActivityWithError("4F could not sign the transaction.");
                return;
            }
        } else {
            setResult(Activity.RESULT_OK);
        }
        finish(FourFUIInterface.FourFFinishReason.SUCCESS_AUTHENTICATE);
    }

    /**
     * A matcher supplied by the SDK takes over the whole match; otherwise the engine matches the
     * capture against the enrolled template.
     */
    protected boolean matchAuthentication(byte[][] outputs) {
        if (mBiometricSDK.getBiometricMatcher() != null) {
            BiometricsResult<byte[]> result = new BiometricsResult<>(UID);
            // The matcher gets only the capture, under UID with a null key.
            result.addResult(null, outputs[0]);
            return mBiometricSDK.getBiometricMatcher().matchBiometrics(result);
        }
        // No enrolled template means no match. Only the first stored template is compared.
        byte[][] gallery = openTemplateStore().restore();
        return gallery != null && FourFIntegrationWrapper.bioMatch(gallery[0], outputs[0]);
    }

    private void finishActivityWithError(String defaultErrorMsg) {
        Intent data = new Intent();
        data.putExtra("com.drateria.sdk.ERRORMSG", defaultErrorMsg);
        // Integer.MIN_VALUE marks an error, and ERRORMSG carries its text.
        setResult(Integer.MIN_VALUE, data);
        finish(FourFUIInterface.FourFFinishReason.ERROR);
    }

    /**
     * With a screen shown, the activity finishes through the screen's final dialog.
     */
    public void finish(FourFUIInterface.FourFFinishReason reason) {
        // Before the screen is added, as with licence or camera errors, the activity finishes at
        // once.
        if (fFragment != null && fFragment.isAdded()) {
            fFragment.dismiss(reason);
        } else {
            super.finish();
        }
    }

    private ITemplatesStorage openTemplateStore() {
        // A new wrapper each time over the same static store, so enrolment and later
        // authentication share templates.
        return new BytesTemplatesStorage(UID, sMemoryKVStore);
    }

    /**
     * The Camera2 camera where its rear camera can be focused by hand close up; otherwise the
     * Camera1 one.
     */
    protected IFourFCamera cameraToUse(Context ctx) throws FourFCameraException {
        try {
            FourFCamera2 camera2 = new FourFCamera2(ctx);
            // A Camera2 camera without manual focus is dropped for Camera1.
            if (camera2.getManualFocusCapable()) {
                return camera2;
            }
        } catch (FourFCameraException e) {
            // Camera2 cannot serve; Camera1 is tried
        }
        // If Camera1 fails too, its exception reaches kickOffFourF and ends in the error result.
        return new FourFCamera1(ctx);
    }
}
