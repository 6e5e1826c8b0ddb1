/*
 * Runs fingerprint enrolment or fingerprint authentication in an activity that hides its action
 * bar, and reports the outcome through the activity result. An authenticate intent can carry
 * signing metadata. In that case onCreate loads a private key from AndroidKeyStore by the given
 * alias and initialises a Signature with it. After a successful scan, that signature signs the
 * transaction text and the signature bytes are returned. For enrolment, the activity sends the
 * user to system settings and checks again each time they come back. A CancellationSignal is
 * shared by authenticate, onPause and the inner callback, which counts failed attempts and turns
 * errors into result codes.
 */
package com.drateria.sdk.integrations.fingerprintdefaultui.activity;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import com.drateria.sdk.biometric.PlatformBiometricAuthenticator;
import com.drateria.sdk.core.MainThreadExecutor;
import com.drateria.sdk.core.biometric.CryptoObject;
import com.drateria.sdk.integrations.fingerprintdefaultui.R;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.support.BiometricBaseActivity;
import com.drateria.sdk.support.help.ToastHelper;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

public class FingerprintScannerBiometricsActivity extends BiometricBaseActivity {

	/**
	 * Request code given to startActivityForResult, so onActivityResult can tell when the user
	 * returns from settings.
	 */
	private static final int REQUEST_FINGERPRINT_ENROLLMENT = 1001;
	private static final int MAXIMUM_RETRIES_COUNT = 3;

	/**
	 * Incremented by onAuthenticationFailed and never reset while the activity instance lives.
	 */
	private int mRetriesCount = 0;

	/**
	 * Set only when signing metadata is present; while it is null, authenticate scans without a
	 * crypto object and no signature is returned.
	 */
	private Signature mSignature;
	/**
	 * Sent back to the caller as an extra on success; stays false when no signing metadata was
	 * given.
	 */
	private boolean mIsUserAuthenticationRequired;
	private byte[] mTransactionText;
	private PlatformBiometricAuthenticator mPlatformBiometricAuthenticator;
	/**
	 * Created anew by each authenticate call; cancelled in onPause or once the retry limit is
	 * reached.
	 */
	private CancellationSignal mCancellationSignal;
	private MainThreadExecutor mMainThreadExecutor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base class has already finished the activity when the SDK (licence) or the component
		// could not be resolved.
		if (isFinishing()) {
			return;
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		// Key setup runs only for the authenticate action with a metadata bundle; any other intent
		// goes straight to enrolment or to plain authentication.
		Bundle params = getIntent().getExtras();
		if ("com.drateria.sdk.AUTHENTICATE".equals(getIntent().getAction()) && params != null
				&& params.containsKey("com.drateria.sdk.TX_SIGNING_METADATA")) {
			Bundle transactionSigningMetadata = params.getBundle("com.drateria.sdk.TX_SIGNING_METADATA");

			String transactionText = transactionSigningMetadata.getString("com.drateria.sdk.TRANSACTION_TEXT");
			String uuid = transactionSigningMetadata.getString("com.drateria.sdk.UUID");
			String algorithm = transactionSigningMetadata.getString("com.drateria.sdk.ALGORITHM");

			// The key alias, the algorithm and the text are all needed to build and use the
			// signature, so a missing one ends the activity with Integer.MIN_VALUE and no data.
			if (transactionText == null || uuid == null || algorithm == null) {
				setResult(Integer.MIN_VALUE);
				finish();
				return;
			}

			try {
				PrivateKey privateKey = getPrivateKey(uuid);
				mSignature = generateSignature(privateKey, algorithm);
				mTransactionText = transactionText.getBytes();

				int sdkIntVersion = Build.VERSION.SDK_INT;
				// Properties of an AndroidKeyStore key are read as a KeyInfo spec through a
				// KeyFactory of the same provider.
				KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore");
				KeyInfo keyInfo = factory.getKeySpec(privateKey, KeyInfo.class);
				// The flag comes from isUserAuthenticationRequired up to and including API 26 (O),
				// and from isInvalidatedByBiometricEnrollment above it; on API 28, for example,
				// the second branch runs.
				if (sdkIntVersion <= Build.VERSION_CODES.O) {
					mIsUserAuthenticationRequired = keyInfo.isUserAuthenticationRequired();
				} else {
					mIsUserAuthenticationRequired = keyInfo.isInvalidatedByBiometricEnrollment();
				}
			} catch (CertificateException | NoSuchAlgorithmException | IOException | KeyStoreException
					| UnrecoverableEntryException | InvalidKeyException | InvalidKeySpecException
					| NoSuchProviderException e) {
				Intent intent = null;
				// KeyPermanentlyInvalidatedException is a subtype of InvalidKeyException, so it
				// lands in this catch; only that case adds the KEY_DISAPPEARED_PERMANENTLY flag,
				// and every other failure returns 4 with no data.
				if (e instanceof KeyPermanentlyInvalidatedException) {
					intent = new Intent().putExtra("com.drateria.sdk.KEY_DISAPPEARED_PERMANENTLY", true);
				}
				setResult(4, intent);
				finish();
				return;
			}
		}

		// Reached only when there is no signing setup or the key lookup succeeded, because every
		// error path above has already returned.
		mMainThreadExecutor = new MainThreadExecutor();
		mPlatformBiometricAuthenticator = PlatformBiometricAuthenticator.from(this);

		if (isEnrollment()) {
			checkFingerprintSupportAndEnroll();
		} else {
			authenticate();
		}

	}

	@Override
	protected void onPause() {
		// The null check covers enrolment and any path that never started a scan; the isCanceled
		// check skips a signal that was already cancelled after the retry limit.
		if (mCancellationSignal != null && !mCancellationSignal.isCanceled()) {
			mCancellationSignal.cancel();
		}

		super.onPause();
	}

	private PrivateKey getPrivateKey(String alias) throws IOException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableEntryException, CertificateException {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		// AndroidKeyStore is loaded with no input stream, and the entry is read without a
		// protection parameter.
		keyStore.load(null);
		KeyStore.Entry entry = keyStore.getEntry(alias, null);
		// A missing entry and an entry that is not a private key both raise
		// UnrecoverableKeyException, which onCreate's catch turns into result 4.
		if (entry == null) {
			throw new UnrecoverableKeyException("Entry not found in AndroidKeystore for alias=" + alias);
		}
		if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
			throw new UnrecoverableKeyException("Entry found in AndroidKeystore for alias=" + alias
					+ " is not an instance of " + KeyStore.PrivateKeyEntry.class.getSimpleName());
		}
		return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
	}

	private Signature generateSignature(PrivateKey privateKey, String algorithm)
			throws InvalidKeyException, NoSuchAlgorithmException {
		Signature signature = Signature.getInstance(algorithm);
		// The signature is initialised before the scan, so a key that can no longer be used fails
		// here in onCreate rather than after the scan.
		signature.initSign(privateKey);
		return signature;
	}

	/**
	 * Enrolment is done once the device has a fingerprint; until then the settings open again each
	 * time the user comes back from them.
	 */
	private void checkFingerprintSupportAndEnroll() {
		// Runs from onCreate and again after each return from settings: no hardware gives 4, no
		// enrolled fingerprint reopens settings, and an enrolled fingerprint gives RESULT_OK.
		if (!mPlatformBiometricAuthenticator.isHardwareDetected()) {
			setResult(4);
			finish();
		} else if (!mPlatformBiometricAuthenticator.hasEnrolledTemplates()) {
			enroll();
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}

	private void enroll() {
		ToastHelper.showMessage(this, getString(R.string.fingerprint_default_ui_go_to_settings));
		// Opens the general settings screen; the toast above tells the user where to go.
		Intent intent = new Intent(Settings.ACTION_SETTINGS);
		startActivityForResult(intent, REQUEST_FINGERPRINT_ENROLLMENT);
	}

	private void authenticate() {
		if (!mPlatformBiometricAuthenticator.isHardwareDetected()) {
			// No hardware ends with code 12 and no enrolled fingerprint ends with code 11, each
			// with a localised message.
			completeWithError(12,
					getString(R.string.drateria_fingerprint_error_hw_not_available));
			return;
		}
		if (!mPlatformBiometricAuthenticator.hasEnrolledTemplates()) {
			completeWithError(11,
					getString(R.string.drateria_fingerprint_error_no_fingerprints));
			return;
		}
		mCancellationSignal = new CancellationSignal();

		// With a signature, the scan authorises it through the CryptoObject; without one, the scan
		// only verifies the user.
		if (mSignature != null) {
			mPlatformBiometricAuthenticator.authenticate(new CryptoObject(mSignature), mCancellationSignal,
					mMainThreadExecutor, new ScannerAuthenticationCallback());
		}
		else {
			mPlatformBiometricAuthenticator.authenticate(mCancellationSignal, mMainThreadExecutor,
					new ScannerAuthenticationCallback());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every return from settings re-runs the check whatever resultCode says, because enrolment
		// is judged only from the authenticator's state.
		if (requestCode == REQUEST_FINGERPRINT_ENROLLMENT) {
			checkFingerprintSupportAndEnroll();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private final class ScannerAuthenticationCallback extends PlatformBiometricAuthenticator.AuthenticationCallback {

		@Override
		public void onAuthenticationError(int errCode, CharSequence errString) {
			switch (errCode) {
			// System and user cancellations both end with RESULT_CANCELED and no data; every other
			// code is passed on with its message through completeWithError.
			case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
				// Fall through
			case FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED:
				Timber.d("Fingerprint authentication canceled: errorCode=%d errString=%s", errCode, errString);
				setResult(RESULT_CANCELED);
				finish();
				return;

			default:
				Timber.d("Fingerprint authentication error: errorCode=%d errString=%s", errCode, errString);
				completeWithError(errCode, errString.toString());
				return;
			}
		}

		@Override
		public void onAuthenticationFailed() {
			// For example, the third non-matching finger makes the count 3, which reaches the
			// limit, so the scan is cancelled and the activity finishes with 4; the log then
			// reports 0 retries remaining.
			mRetriesCount++;
			if (mRetriesCount >= MAXIMUM_RETRIES_COUNT) {
				mCancellationSignal.cancel();
				setResult(4);
				finish();
			}
			Timber.d("Fingerprint authentication failed remainingRetries=%d",
					MAXIMUM_RETRIES_COUNT - mRetriesCount);
		}

		@Override
		public void onAuthenticationSucceeded(PlatformBiometricAuthenticator.AuthenticationResult result) {
			Timber.d("Fingerprint authentication succeeded");
			try {
				Intent intent = new Intent();
				intent.putExtra("com.drateria.sdk.IS_USER_AUTHENTICATION_REQUIRED", mIsUserAuthenticationRequired);
				// Signing uses the Signature handed back in the result, the one the scan
				// authorised; in a plain scan there is none and only the flag is returned.
				if (result.getCryptoObject() != null && result.getCryptoObject().getSignature() != null) {
					result.getCryptoObject().getSignature().update(mTransactionText);
					intent.putExtra("com.drateria.sdk.SIGNED_TRANSACTION_TEXT",
							result.getCryptoObject().getSignature().sign());
				}

				setResult(RESULT_OK, intent);
				finish();
			} catch (SignatureException e) {
				// A cause message of exactly "Key user not authenticated" adds the
				// KEY_DISAPPEARED_PERMANENTLY flag; other signing failures return
				// Integer.MIN_VALUE alone.
				if (e.getCause() != null && "Key user not authenticated".equals(e.getCause().getMessage())) {
					Intent intent = new Intent().putExtra("com.drateria.sdk.KEY_DISAPPEARED_PERMANENTLY", true);
					setResult(Integer.MIN_VALUE, intent);
				} else {
					setResult(Integer.MIN_VALUE);
				}
				finish();
			}
		}
	}

	/**
	 * Shared error exit that returns Integer.MIN_VALUE with the code and message as extras.
	 */
	private void completeWithError(int errorCode, String errorMessage) {
		setResult(
				Integer.MIN_VALUE,
				new Intent().putExtra("com.drateria.sdk.ERROR_CODE", errorCode)
						.putExtra("com.drateria.sdk.ERRORMSG", errorMessage));
		finish();
	}

}
