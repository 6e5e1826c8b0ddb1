/*
 * Hosts a face capture session for enrollment or authentication. onCreate reads optional request
 * options from the intent and calls kickOffVFace, which checks the licence status and registers
 * the accelerometer, camera and logger with VFaceIntegrationWrapper. Once the fragment reports
 * ready, it registers the fragment as the GUI and starts enroll or authenticate with a JSON
 * settings string. Results come back through VFaceCallbacks: success commands store or match the
 * template, failed commands map the reason to an activity result, and these paths end in
 * finish(reason) or a plain finish(). Templates live in a key-value store that by default is one
 * static in-memory store.
 */
package com.drateria.sdk.vface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import com.drateria.sdk.analytics.Analytics;
import com.drateria.sdk.crypto.TransactionSigningHelper;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.model.biometrics.persistence.ITemplatesStorage;
import com.drateria.sdk.model.biometrics.persistence.impl.BytesTemplatesStorage;
import com.drateria.sdk.model.data.DataHolder;
import com.drateria.sdk.model.data.persistence.IKVStore;
import com.drateria.sdk.model.data.persistence.impl.InMemoryKVStore;
import com.drateria.sdk.model.domain.BiometricsResult;
import com.drateria.sdk.support.BiometricBaseActivity;
import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;
import com.drateria.sdk.vface.camera.IVFaceCamera;
import com.drateria.sdk.vface.camera.VFaceCamera1;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

public class VFaceBiometricsActivity extends BiometricBaseActivity {

    private static final String LOGTAG = "VFaceBiometricsActivity";

	/**
	 * Static, so every instance that keeps the default openStorage shares the same store for the
	 * life of the class.
	 */
	private static final InMemoryKVStore sMemoryKVStore = new InMemoryKVStore();

	private ResponseCallbacks vCallbacks;
	private VFaceFragment vFragment;
	private IVFaceAccelerometer vAccelerometer;
	private IVFaceCamera vCamera;
    private ITemplatesStorage default_storage;
    private IKVStore persistence;

	private Handler mainHandler;

	private static final String SUFFIX_USE_VFACE_LIVENESS = "_useVFaceLiveness";

	/**
	 * Set just before enroll or authenticate starts and cleared by each command. It is volatile
	 * because AuthenticationSuccessCommand clears it on the thread that delivers the callback, not
	 * via mainHandler.
	 */
	private volatile boolean isVFaceActive = false;

    private VFaceRequestOptions mVFaceRequestOptions;

    /**
     * Returns (1, null) when the library is not licensed, and (error code, empty VFaceQuality)
     * when the assessment fails. Otherwise it returns the code with the face box converted from x,
     * y, width, height to a Rect; e.g. face_box {10, 20, 100, 120} gives Rect(10, 20, 110, 140).
     */
    public static androidx.core.util.Pair<Integer, VFaceQuality> assessImageQuality(Bitmap input) {
        if( ! checkVFaceInitted() )
            return new androidx.core.util.Pair<>( 1, null );

        VFaceIntegrationWrapper.QualityResult q = VFaceIntegrationWrapper.assessImageQuality(input);
        if( q.error_code != 0 ){
            return new androidx.core.util.Pair<>( q.error_code, new VFaceQuality() );
        } else {
            Rect rect = new Rect(q.face_box[0], q.face_box[1], q.face_box[0]+q.face_box[2], q.face_box[1]+q.face_box[3]);
            return new androidx.core.util.Pair<>( q.error_code, new VFaceQuality(rect, q.measures) );
        }
    }

    /**
     * Only the three success licence statuses count as initialised. A null loader or any other
     * status gives false.
     */
    private static boolean checkVFaceInitted() {
        VFaceLoader loader = VFaceLoader.getInstance();
        if( loader == null )
            return false;
        switch (loader.getVFaceLicenseStatus()) {
            case Success:
            case SuccessWithGrace:
            case SuccessAlreadyInitted:
                return true;
            default:
                return false;
        }
    }

	/**
	 * Matches the probe on the thread that delivers the success callback and sets the result
	 * there. Only the final finish call is posted to the main thread.
	 */
	public class AuthenticationSuccessCommand implements VFaceCallbacks.Command {

		@Override
		public void execute(Object param) {
			try {
				isVFaceActive = false;

				byte[] probe = (byte[]) param;
				BiometricsResult<byte[]> result = new BiometricsResult<>( "VFACE" );
				result.addResult(null, probe);

				boolean bioMatchRes = matchAuthentication(result);

				if( bioMatchRes ) {
				    Analytics.send( "VFA", "auth", "SUCCESS" );

                    final Bundle results = new Bundle();
                    final Bundle extras = getIntent().getExtras();
                    // Signing happens only for an AUTHENTICATE action whose extras carry
                    // TX_SIGNING_METADATA. The transaction text is signed through
                    // TransactionSigningHelper with the given UUID and algorithm, and the
                    // signature is returned under SIGNED_TRANSACTION_TEXT.
                    if ("com.drateria.sdk.AUTHENTICATE".equals(getIntent().getAction()) &&
                            extras != null && extras.containsKey("com.drateria.sdk.TX_SIGNING_METADATA")) {
                        final Bundle txsm = extras.getBundle("com.drateria.sdk.TX_SIGNING_METADATA");
                        final String uuid = txsm.getString("com.drateria.sdk.UUID");
                        final String txModel = txsm.getString("com.drateria.sdk.TRANSACTION_TEXT");
                        final String alg = txsm.getString("com.drateria.sdk.ALGORITHM");
                        try {
                            final byte[] signature = TransactionSigningHelper.signData(uuid, txModel.getBytes(),  alg);
                            results.putByteArray("com.drateria.sdk.SIGNED_TRANSACTION_TEXT", signature);
                            setResult(Activity.RESULT_OK, new Intent().putExtras(results));
                        } catch (KeyStoreException | UnrecoverableEntryException | NoSuchAlgorithmException | InvalidKeyException | SignatureException | IOException | CertificateException e) {
                            // A signing exception turns a successful match into a MIN_VALUE
                            // result. It ends through the no-argument finish instead of
                            // finish(reason), so the fragment dismiss path is not taken.
                            setResult(Integer.MIN_VALUE);

                            Analytics.send( "VFA", "exception", e.getLocalizedMessage() );

                            VFaceBiometricsActivity.this.finish();
                            return;
                        }
                    } else {
                        setResult(Activity.RESULT_OK);
                    }
				} else {
				    Analytics.send( "VFA", "auth", "FAILED" );

					// Result code 4 is shared with timeout, liveness and enrol-mismatch failures;
					// only the finish reason passed to the fragment tells them apart.
					setResult(4);
				}

				Runnable ui = () -> finish( bioMatchRes ? VFaceFragment.VFaceFinishReason.SUCCESS_AUTHENTICATE : VFaceFragment.VFaceFinishReason.FAIL_AUTHENTICATE );
				mainHandler.post(ui);
			} catch ( RuntimeException e ){

			    // Any RuntimeException, including a ClassCastException if param is not a byte
			    // array, ends with result Integer.MIN_VALUE and the no-argument finish.
			    Analytics.send( "VFA", "exception", e.getLocalizedMessage() );

                setResult(Integer.MIN_VALUE);
                VFaceBiometricsActivity.this.finish();
            }
		}
	}

	public class EnrollmentSuccessCommand implements VFaceCallbacks.Command {

		@Override
		public void execute(Object param) {
			// All enrollment work, including persisting the template, runs on the main thread via
			// mainHandler.
			Runnable ui = () -> {
				try {
					isVFaceActive = false;

					Analytics.send( "VFA", "enrol", "SUCCESS" );

					byte[] probe = (byte[]) param;
					BiometricsResult<byte[]> result = new BiometricsResult<>("VFACE");
					result.addResult(null, probe);

					// Publishes the template outputs to DataHolder under VFACE before persisting
					// them.
					DataHolder.getInstance().setDataForBiometricUID("VFACE", result.getOutputs());

					storeEnrollment(result);

					onSuccess();
					finish(VFaceFragment.VFaceFinishReason.SUCCESS_ENROLL);
				} catch (RuntimeException e){

					// Failures here are only reported to Analytics. No result is set and the
					// activity is not finished.
					Analytics.send( "VFA", "exception", e.getLocalizedMessage() );

				}
			};
			mainHandler.post(ui);
		}
	}

    public class FailedCommand implements VFaceCallbacks.Command {

        @Override
        public void execute(Object param) {
            Runnable ui = () -> {
                // A param of null can reach this code, because resolve returns null for unknown
                // codes, so it is reported as an error before the switch.
                final ResponseCallbacks.FailureCallbackReason reason = ( ResponseCallbacks.FailureCallbackReason ) param;

                isVFaceActive = false;

                if( reason == null ) {
                    onError();
                    return;
                }

                // Maps each reason to a handler that sets the result code and finishes. EXCEPTON
                // falls to default and is handled like an unknown code.
                Analytics.send( "VFA", "sequence", reason.toString() );

                switch( reason ) {
                    case CANCEL:
                        onCancelled();
                        break;
                    case TIMEOUT:
                        onTimeout();
                        break;
                    case LIVENESS:
                        onFailedLiveness();
                        break;
                    case MISMATCH:
                        onEnrolMisMatch();
                        break;
                    case BAD_CONFIG:
                        onBadConfig();
                        break;
                    default:
                        onError();
                }
            };
            mainHandler.post(ui);
        }
    }

    /**
     * A matcher supplied by mBiometricSDK takes precedence. Otherwise the first output is matched
     * against the stored gallery, and an authorized match that returns a non-empty adapted
     * template replaces the stored enrollment. The cast assumes byte[] outputs.
     */
    @SuppressWarnings("unchecked")
	protected boolean matchAuthentication(BiometricsResult<?> result ){
    	 if( mBiometricSDK.getBiometricMatcher() != null )
		return mBiometricSDK.getBiometricMatcher().matchBiometrics(result);

		byte [][] bioMatchResult = ((BiometricsResult<byte[]>)result).getOutputs();
		DataHolder.getInstance().setDataForBiometricUID( "VFACE", bioMatchResult );
		byte[] probe = bioMatchResult[0];
		byte[] gallery = retrieveEnrollment();
		// With no stored enrollment, authentication fails without calling bioMatch.
		if( gallery == null ){
			return false;
		}

		VFaceIntegrationWrapper.BioMatchRes bioMatchRes = VFaceIntegrationWrapper.bioMatch(gallery, probe);

        Analytics.logString(Analytics.Verbosity.INFO, "VFA", "auth", "BioMatchRes: " + bioMatchRes.authorized + " code: " + bioMatchRes.error_no);
		Timber.d("VFace BioMatchRes: " + bioMatchRes.authorized + " code: " + bioMatchRes.error_no);
		if( bioMatchRes.authorized ){
			if( bioMatchRes.updatedGallery.length > 0 ){
				Timber.d("VFace Received an adapted template, storing it");
				BiometricsResult<byte[]> adaptedGallery = new BiometricsResult<>( "VFACE" );
				adaptedGallery.addResult( null, bioMatchRes.updatedGallery );
				storeEnrollment( adaptedGallery );
			}
		}
		return bioMatchRes.authorized;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        Analytics.init( this );
        Analytics.splitLog();
        Analytics.sendDeviceInfo( "VFA" );

		// Window features and flags are set before super.onCreate and setContentView, because a
		// window feature must be requested before content is set.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		setupActionbarAndStatusbar();

		setContentView(R.layout.activity_fragment_main);

		// Main-looper handler that the commands use to run UI work and finishing on the main
		// thread.
		mainHandler = new Handler(Looper.getMainLooper());

        // Must be assigned before kickOffVFace, since the liveness, template store and enrollment
        // methods all read persistence.
        persistence = openStorage();

        Intent intent = getIntent();

        // Options are read only when EXTERNAL_PARAMETERS is present. Otherwise
        // mVFaceRequestOptions stays null, and liveness and the liveness factor fall back to their
        // defaults.
        Bundle extraConfig = intent.getBundleExtra( "com.drateria.sdk.EXTERNAL_PARAMETERS" );
        if( extraConfig != null ){
            mVFaceRequestOptions = VFaceRequestOptions.fromBundle( extraConfig.getBundle( "com.drateria.sdk.EXTERNAL_CONFIG" ) );
        }

		kickOffVFace();
	}

	@Override
	public void onDestroy(){
		// Hands null to onReady in place of the ready action set in kickOffVFace, and drops the
		// fragment reference before super.onDestroy.
		if( vFragment != null ){
			vFragment.onReady( null );
			vFragment = null;
		}
		super.onDestroy();
	}

    @Override
    public void onPause() {
        super.onPause();

        // Cancels only while a capture is running, that is, between the start of enroll or
        // authenticate and a command clearing the flag.
        if( isVFaceActive )
            VFaceIntegrationWrapper.requestCancel();
    }

    /**
     * Order matters: the accelerometer, camera and logger are registered before the fragment is
     * shown. The preview holder, GUI registration and capture start all wait until the fragment
     * signals ready.
     */
    private void kickOffVFace(){

        if( ! checkVFaceInitted() ) {
            finishActivityWithError( "Invalid Licence" );
            return;
        }

	    vAccelerometer = new VFaceAccelerometer(this);
        vCamera = cameraToUse(this);

		VFaceIntegrationWrapper.registerPlatformLogger();

		VFaceIntegrationWrapper.registerAccelerometer(vAccelerometer);
		VFaceIntegrationWrapper.registerCamera(vCamera);

		vFragment = fragmentToShow();

        // fragmentToShow returns null by default, and then nothing is shown or started and the
        // activity stays open. A subclass has to override it for any capture to run.
        if( vFragment != null ) {

            vFragment.setShowInstructionScreen( isEnrollment() );
            vFragment.onReady(()->{ // show the preview here
                AspectRatioSafeFrameLayout previewHolder = vFragment.getPreviewHolder();
                vCamera.setPreviewHolder(previewHolder);

                VFaceIntegrationWrapper.registerGui(vFragment);

                if (isEnrollment()) {
                    vCallbacks = new VFaceCallbacks(
                            new EnrollmentSuccessCommand(),
                            new FailedCommand()
                    );

                    // Liveness is always true in this branch because isEnrollment() holds here.
                    // With the defaults the string reads {"liveness" : true, "mobile" : true,
                    // "packDevData" : false, "liveness_factor" : 50, "with_export" : false}.
                    String camera2 = "{\"liveness\" : " + ( isEnrollment() ? "true" : "false" ) + ", \"mobile\" : true, \"packDevData\" : " + ( packDevData() ? "true" : "false" ) + ", \"liveness_factor\" : " + livenessFactor() + ", \"with_export\" : " + doExport() + "}";
                    Analytics.logString( Analytics.Verbosity.INFO, "VFA", "enrol", camera2 );

                    // Set before the call, so an onPause during capture triggers requestCancel.
                    isVFaceActive = true;
                    VFaceIntegrationWrapper.enroll(camera2, vCallbacks);
                } else if (isAuthentication()) {
                    vCallbacks = new VFaceCallbacks(
                            new AuthenticationSuccessCommand(),
                            new FailedCommand()
                    );

                    // For authentication, liveness comes from isUsingVFaceLiveness, that is, from
                    // the request options or the persisted per-UID flag.
                    String camera2 = "{\"liveness\" : " + ( isUsingVFaceLiveness() ? "true" : "false" ) + ", \"mobile\" : true, \"packDevData\" : " + ( packDevData() ? "true" : "false" ) + ", \"liveness_factor\" : " + livenessFactor() + ", \"with_export\" : " + doExport() + "}";
                    Analytics.logString( Analytics.Verbosity.INFO, "VFA", "auth", camera2 );

                    isVFaceActive = true;
                    VFaceIntegrationWrapper.authenticate(camera2, vCallbacks);
                } else {
                    finishActivityWithError("Invalid intent action!");
                }
            });

            // If showing the fragment throws, finish(ERROR) goes through vFragment.dismiss, since
            // vFragment is already set, and no result is set here.
            String errorMsg=null;
            try {
                showFragment(vFragment);
            }catch(RuntimeException e){
                errorMsg=e.getLocalizedMessage();

                Analytics.send( "VFA", "exception", errorMsg );

                finish(VFaceFragment.VFaceFinishReason.ERROR);
            }
        }
	}

	private void setupActionbarAndStatusbar() {

        if(getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        }

		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	}

	public void onSuccess(){
        setResult(Activity.RESULT_OK);
    }

	public void onCancelled() {
		setResult(Activity.RESULT_CANCELED);
		finish( VFaceFragment.VFaceFinishReason.CANCEL );
	}

	/**
	 * Timeout, liveness failure and enrol mismatch all return 4; they differ only in the finish
	 * reason passed to the fragment.
	 */
	public void onTimeout() {
        setResult(4);
        finish( VFaceFragment.VFaceFinishReason.TIMEOUT );
    }
	
	public void onFailedLiveness() {
        setResult(4);
        finish( VFaceFragment.VFaceFinishReason.FAIL_LIVENESS );
    }
	
	public void onEnrolMisMatch() {
        setResult(4);
        finish( VFaceFragment.VFaceFinishReason.FAIL_ENROLL );
    }

	/**
	 * The MIN_VALUE result set here is replaced by the one in finishActivityWithError, which adds
	 * the message under ERRORMSG.
	 */
	public void onError() {
        setResult(Integer.MIN_VALUE);
        finishActivityWithError("VFace hit a fatal error.");
    }

	public void onBadConfig() {
        setResult(Integer.MIN_VALUE);
        finishActivityWithError("VFace bad configuration");
    }

    /**
     * Wrapper for clean drop out of the activity
     */
    private void finishActivityWithError(String defaultErrorMsg) {
        Intent data = new Intent();
        data.putExtra("com.drateria.sdk.ERRORMSG",defaultErrorMsg);
        setResult(Integer.MIN_VALUE,data);
        finish(VFaceFragment.VFaceFinishReason.ERROR);
    }

	/**
	 * With a fragment, ending is delegated to its dismiss with the reason. Only without one does
	 * the activity call super.finish itself here.
	 */
	public void finish( VFaceFragment.VFaceFinishReason reason ){
		if( vFragment != null ){
			vFragment.dismiss( reason );
        }
		else {
			super.finish();
		}
	}

    /**
     * Restores from a fresh BytesTemplatesStorage over persistence and returns the first template.
     * A null restore or a RuntimeException both give null.
     */
    protected byte[] retrieveEnrollment(){

        // get gallery
        default_storage = openTemplateStore();

        try {
            byte [][] bytes = default_storage.restore();
            return bytes != null ? bytes[0] : null;

        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * Stores the flag as the text "true" or "false" under the UID plus suffix key, which
     * isUsingVFaceLiveness parses back.
     */
    protected void setUseLiveness(boolean useLiveness) {
        if( persistence != null ){
            persistence.update( ((String)meta.getUID()) + SUFFIX_USE_VFACE_LIVENESS, String.valueOf( useLiveness ).getBytes() );
            persistence.commit( false );
        }
    }

	/**
	 * The unchecked cast requires byte[][] outputs. Each call wraps the same persistence in a new
	 * storage object.
	 */
	protected void storeEnrollment( BiometricsResult<?> result ){
	    
        byte [][] template = (byte[][])result.getOutputs();

        default_storage = openTemplateStore();
        default_storage.store( template );
	}

    /**
     * Request options win. Otherwise the persisted value for this UID is parsed, and a missing or
     * empty entry, or any text other than "true" ignoring case, gives false.
     */
    protected boolean isUsingVFaceLiveness() {
        if( this.mVFaceRequestOptions != null ){
            return mVFaceRequestOptions.isEnableLiveness();
        }

        boolean defaultUseVFaceLiveness = false;

        if( persistence != null ){
            String key = ((String)meta.getUID()) + SUFFIX_USE_VFACE_LIVENESS;

            if( persistence.contains( key ) ){
                byte[] persisted = persistence.read( key );
                if( persisted != null && persisted.length > 0 )
                    defaultUseVFaceLiveness = Boolean.parseBoolean( new String( persisted ) );
            }
        }
        return defaultUseVFaceLiveness;
    }

    private ITemplatesStorage openTemplateStore(){
        return new BytesTemplatesStorage( "VFACE", persistence );
    }

    /**
	 * Change below to adapt <br>
	 * how templates are stored
	 *
	 */
    protected IKVStore openStorage() {
		return sMemoryKVStore;
	}

	/**
	 * Change below to adapt <br>
	 * fragment used in integration
	 *
	 */
    protected VFaceFragment fragmentToShow() {
        return null;
    }

	/**
	 * Change below to adapt <br>
	 * camera used in capture .. Camera1 "older API" vs. Camera2 "newer API"
	 *
	 */
    protected IVFaceCamera cameraToUse( Context ctx ) {
        return new VFaceCamera1(ctx);
    }

    /**
     * Change below to adapt <br>
     * default - export from V-Face is off,
     *<br><br>
     *   override to return `true` to request export from V-Face
	 */
	protected boolean doExport()
   {
        return false;
    }

	/**
	 * Change below to adapt <br>
	 * default - device data not packed by V-Face,
	 * customise to true to pack it
	 *
	 */
	protected boolean packDevData(){
        return false;
    }

    /**
     * Uses the request option value if set, else 50. The value goes straight into the
     * liveness_factor field of the JSON settings.
     */
    protected int livenessFactor() {
        if( mVFaceRequestOptions != null ){
            if( mVFaceRequestOptions.getLivenessFactor() != null ){
                return mVFaceRequestOptions.getLivenessFactor();
            }
        }
        return 50;
    }
}
