/*
 * Registers a profile's authentication methods one after another, driven by a queue that spans
 * activity results. onCreate resolves the environment and the profile, fetches the enrolment
 * status, fills mMethods and calls registerNext. registerNext takes the head of the queue and
 * starts that method's enrolment screen. onActivityResult maps the request code back to the method
 * and builds a Task that either registers the method or skips it, and its continuation calls
 * registerNext again. The screen finishes when the queue is empty, when a step fails, or when a
 * mandatory method is canceled.
 */
package com.drateria.mobilesdk.view.ui.screen.impl;

import android.content.Intent;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Pair;

import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.model.data.domain.datamodel.AuthenticatorProfile;
import com.drateria.mobilesdk.view.ui.screen.ProgressActivity;
import com.drateria.sdk.DrateRiaException;
import com.drateria.sdk.authenticator.pin.PinAuthenticatorActivity;
import com.drateria.sdk.authenticator.pin.PinAuthenticatorResponse;
import com.drateria.sdk.biometric.PlatformBiometricAuthenticator;
import com.drateria.sdk.client.api.DrateRiaClient;
import com.drateria.sdk.client.api.model.domain.client.registration.AuthenticatorKey;
import com.drateria.sdk.client.api.model.domain.client.registration.GetEnrollmentStatusResponse;
import com.drateria.sdk.client.api.request.SetAuthenticationMethodRequest;
import com.drateria.sdk.client.api.request.SkipSetAuthenticationMethodRequest;
import com.drateria.sdk.client.api.response.SetAuthenticationMethodResponse;
import com.drateria.sdk.client.api.response.SkipSetAuthenticationMethodResponse;
import com.drateria.sdk.client.listeners.IDrateRiaListener;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.orchestrator.R;
import com.drateria.sdk.orchestrator.api.response.DrateRiaErrorResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaRegisterResponse;
import com.drateria.sdk.orchestrator.internal.DrateRiaSDKContextProvider;
import com.drateria.sdk.orchestrator.internal.LocalizedErrorAdapter;
import com.drateria.sdk.orchestrator.internal.authentication.method.AuthenticationMethodFactory;
import com.drateria.sdk.orchestrator.internal.authentication.method.PinAuthenticatorConfig;
import com.drateria.sdk.orchestrator.internal.pairing.PairedEnvironmentProvider;
import com.drateria.sdk.task.Task;
import com.drateria.sdk.task.TaskCompletionSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/**
 * Registers a profile's authentication methods with its environment's server, under the profile's
 * enrolment tracker: the one method to recover, or else every method the enrolment asks for
 * (GetEnrollmentStatus), PIN first. The PIN is set with PinAuthenticatorActivity, and sent
 * (SetAuthenticationMethod) with the public half of a new key that the profile's PIN signs with
 * later; the key's alias is kept with the profile. A method that is not mandatory may be given up
 * (SkipSetAuthenticationMethod). TOUCHID is enrolled through the biometric SDK's flow, then sent
 * with the public half of the fingerprint's signing key in the same way; VFACE (the face) and 4F
 * (four fingers) are enrolled through that flow too, then sent with a new key as the PIN is. Other methods have no
 * authenticator here and are passed over. Result: RESULT_OK, with DRATERIA_RESPONSE (the account's
 * DrateRiaRegisterResponse) or DRATERIA_ERROR on failure; RESULT_CANCELED when the user gives up a mandatory method.
 */
public class RegisterAuthenticatorsActivity extends ProgressActivity {

    /**
     * One request code for each enrolment screen; onActivityResult turns them back into method
     * names and passes any other code to super.
     */
    private static final int REQUEST_CODE_PIN_ENROLLMENT = 1;
    private static final int REQUEST_CODE_TOUCHID_ENROLLMENT = 2;
    private static final int REQUEST_CODE_VFACE_ENROLLMENT = 3;
    private static final int REQUEST_CODE_FOURF_ENROLLMENT = 4;
    /**
     * Method names as they appear in the enrolment's method map and as they are passed to enroll.
     */
    private static final String PIN = "PIN";
    private static final String TOUCHID = "TOUCHID";
    private static final String VFACE = "VFACE";
    private static final String FOURF = "4F";

    /**
     * Methods still to register; filled once in onCreate and taken from the head by registerNext.
     */
    private final LinkedList<String> mMethods = new LinkedList<>();
    /**
     * Method name to its server configuration; only the PIN entry is read, and it sets the PIN
     * screen's length and texts.
     */
    private Map<String, Object> mAuthenticationMethods;
    private LocalizedErrorAdapter mLocalizedErrorAdapter;
    private PairedEnvironmentProvider mPaired;
    private AuthenticatorProfile mProfile;
    private String mEnrollmentTrackerId;
    /**
     * Read from the MANDATORY extra, true when absent; when true, a canceled enrolment ends the
     * screen rather than skipping the method.
     */
    private boolean mMandatory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String profileId = intent.getStringExtra("com.drateria.sdk.PROFILE_ID");
        DrateRiaSDKContextProvider provider = VeridiumMobileSDK.getInstance().getSDKProvider();
        mLocalizedErrorAdapter = provider.getLocalizedErrorAdapter();
        mPaired = provider.getEnvironmentPairingManager()
                .getPairedEnvironmentProvider(intent.getStringExtra("com.drateria.sdk.ENVIRONMENT_ID"));
        // An unknown environment ends the screen with error 1005 before any other work.
        if (mPaired == null) {
            finishWithError(new DrateRiaErrorResponse(1005, getString(R.string.drateria_error_message_1005)));
            return;
        }
        mProfile = mPaired.getAccountModel().getAuthenticatorProfileById(profileId);
        if (mProfile == null) {
            // A missing profile ends the screen with code -1 and the profile id in the message.
            finishWithError(new DrateRiaException(-1, "Profile not found: " + profileId));
            return;
        }
        String enrollmentTrackerId = intent.getStringExtra("com.drateria.sdk.orchestrator.ENROLLMENT_TRACKER_ID");
        // A tracker id given in the intent is used in place of the one stored with the profile.
        mEnrollmentTrackerId = enrollmentTrackerId != null ? enrollmentTrackerId : mProfile.getEnrolmentTrackerId();
        mMandatory = intent.getBooleanExtra("com.drateria.sdk.orchestrator.MANDATORY", true);
        final String recoverName = intent.getStringExtra("com.drateria.sdk.orchestrator.RECOVER_AUTHENTICATOR_NAME");

        showProgress(R.string.drateria_register_authenticators_progress);
        TaskCompletionSource<GetEnrollmentStatusResponse> source = new TaskCompletionSource<>();
        // completing(source) turns the listener callback into the Task below; the continuation
        // runs on the main thread, where it starts activities.
        client().getEnrollmentChallengeById(mEnrollmentTrackerId, IDrateRiaListener.completing(source));
        source.getTask().continueWith(task -> {
            hideProgress();
            if (!task.isSuccessful()) {
                finishWithError(task.getException());
                return null;
            }
            // A response with no method map is treated as an empty one, so the queue is empty and
            // registerNext finishes with success at once.
            mAuthenticationMethods = task.getResult().authenticationMethods != null
                    ? task.getResult().authenticationMethods : Collections.<String, Object>emptyMap();
            // A recovery queues only the named method, even if the enrolment map lacks it; for a
            // PIN the configuration lookup can then be null.
            if (recoverName != null) {
                mMethods.add(recoverName);
            } else {
                mMethods.addAll(mAuthenticationMethods.keySet());
                // The map's key order is not relied on; the factory's comparator fixes the order
                // in which methods are registered.
                Collections.sort(mMethods, AuthenticationMethodFactory.AUTHENTICATION_METHOD_NAME_COMPARATOR);
            }
            registerNext();
            return null;
        }, Task.MAIN_THREAD_EXECUTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_PIN_ENROLLMENT && requestCode != REQUEST_CODE_TOUCHID_ENROLLMENT
                && requestCode != REQUEST_CODE_VFACE_ENROLLMENT && requestCode != REQUEST_CODE_FOURF_ENROLLMENT) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The last branch gets FOURF by elimination, because the guard above lets only the four
        // known codes through.
        String method = requestCode == REQUEST_CODE_PIN_ENROLLMENT ? PIN
                : requestCode == REQUEST_CODE_TOUCHID_ENROLLMENT ? TOUCHID
                : requestCode == REQUEST_CODE_VFACE_ENROLLMENT ? VFACE : FOURF;
        Task<Void> registered;
        // RESULT_OK picks how to register: TOUCHID makes the fingerprint key, VFACE and 4F get a
        // new key with no other data, and anything left is PIN, whose code is read from the PIN
        // screen's data.
        if (resultCode == RESULT_OK && method.equals(TOUCHID)) {
            registered = setTouchId();
        } else if (resultCode == RESULT_OK && (method.equals(VFACE) || method.equals(FOURF))) {
            registered = setNewKey(method, new HashMap<>());
        } else if (resultCode == RESULT_OK) {
            registered = setPin(PinAuthenticatorResponse.fromBundle(
                    data.getBundleExtra("com.drateria.sdk.authenticator.pin.RESPONSE")).getPinCode());
        } else if (!mMandatory) {
            TaskCompletionSource<SkipSetAuthenticationMethodResponse> source = new TaskCompletionSource<>();
            client().skipSetAuthenticationMethod(new SkipSetAuthenticationMethodRequest(mProfile.getId(),
                    mEnrollmentTrackerId, method), IDrateRiaListener.completing(source));
            registered = source.getTask().onSuccess(task -> null);
        } else {
            // Ends with no error extra; methods already registered in this run are not undone
            // here.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Each branch above ends in a Task, so a success goes on to the next method and a failure
        // ends the screen with a localized error.
        showProgress(R.string.drateria_register_authenticators_progress);
        registered.continueWith(task -> {
            hideProgress();
            if (task.isSuccessful()) {
                registerNext();
            } else {
                finishWithError(task.getException());
            }
            return null;
        }, Task.MAIN_THREAD_EXECUTOR);
    }

    private void registerNext() {
        // poll gives null on an empty queue, which is the point where every queued method has been
        // handled.
        String method = mMethods.poll();
        if (method == null) {
            setResult(RESULT_OK, new Intent().putExtra("com.drateria.orchestrator.DRATERIA_RESPONSE",
                    new DrateRiaRegisterResponse(mPaired.getEnvironmentId())));
            finish();
            return;
        }
        // Biometric methods are enrolled through the intent that the core SDK's enroll gives, each
        // with its own request code.
        if (TOUCHID.equals(method)) {
            startActivityForResult(mPaired.getCoreSdkManager().getVeridiumSDK().enroll(TOUCHID),
                    REQUEST_CODE_TOUCHID_ENROLLMENT);
            return;
        }
        if (VFACE.equals(method)) {
            startActivityForResult(mPaired.getCoreSdkManager().getVeridiumSDK().enroll(VFACE),
                    REQUEST_CODE_VFACE_ENROLLMENT);
            return;
        }
        if (FOURF.equals(method)) {
            startActivityForResult(mPaired.getCoreSdkManager().getVeridiumSDK().enroll(FOURF),
                    REQUEST_CODE_FOURF_ENROLLMENT);
            return;
        }
        // A method with no authenticator here is logged and skipped through recursion, which goes
        // at most as deep as the queue is long.
        if (!PIN.equals(method)) {
            Timber.w("No authenticator here for %s", method);
            registerNext();
            return;
        }
        Intent intent = new Intent(this, PinAuthenticatorActivity.class).setAction("com.drateria.sdk.ENROLL");
        // Without a PIN configuration, the PIN screen starts with none of the three extras below.
        Object configuration = mAuthenticationMethods.get(PIN);
        if (configuration != null) {
            PinAuthenticatorConfig config;
            try {
                // The configuration goes through Gson to JSON text and then into a JSONObject so
                // that the factory's parser can read it; a parse failure ends the screen with an
                // error.
                config = AuthenticationMethodFactory.parsePinAuthenticatorConfig(
                        new JSONObject(client().getGson().toJson(configuration)));
            } catch (JSONException e) {
                finishWithError(e);
                return;
            }
            intent.putExtra("com.drateria.sdk.authenticator.pin.PIN_LENGTH", config.options.pinLength)
                    .putExtra("com.drateria.sdk.authenticator.pin.TITLE", config.registrationUserInterfaceConfig.title)
                    .putExtra("com.drateria.sdk.authenticator.pin.DESCRIPTION", config.registrationUserInterfaceConfig.description);
        }
        startActivityForResult(intent, REQUEST_CODE_PIN_ENROLLMENT);
    }

    private Task<Void> setPin(String pinCode) {
        Map<String, Object> data = new HashMap<>();
        // The same code is sent as both the PIN and its confirmation.
        data.put("pin", pinCode);
        data.put("pinValidation", pinCode);
        return setNewKey(PIN, data);
    }

    /**
     * Makes the method's signing key, sends the method's data with the key's public half, then
     * keeps the key's alias with the profile.
     */
    private Task<Void> setNewKey(String name, Map<String, Object> data) {
        // A random alias gives each registration a new keystore entry, so the keys of other
        // methods are left alone.
        final String alias = UUID.randomUUID().toString();
        PublicKey publicKey;
        try {
            // The key is an EC P-256 signing key in AndroidKeyStore with a SHA-256 digest, which
            // matches the SHA256withECDSA declared in setAuthenticationMethod.
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build());
            publicKey = generator.generateKeyPair().getPublic();
        } catch (GeneralSecurityException e) {
            // A key generation failure becomes a failed Task, so onActivityResult reports it like
            // a server error.
            return Task.forException(e);
        }
        return setAuthenticationMethod(name, alias, publicKey, data);
    }

    /**
     * Makes the fingerprint's signing key (usable after a recognised finger) once the biometric SDK's
     * enrolment passed, and sends its public half.
     */
    private Task<Void> setTouchId() {
        Pair<String, PublicKey> key;
        try {
            key = PlatformBiometricAuthenticator.from(this).registerSigningKeys(KeyProperties.KEY_ALGORITHM_EC, true);
        } catch (GeneralSecurityException e) {
            return Task.forException(e);
        }
        // The pair's first member is used as the key alias and its second as the public key to
        // send.
        return setAuthenticationMethod(TOUCHID, key.first, key.second, new HashMap<>());
    }

    private Task<Void> setAuthenticationMethod(String name, String alias, PublicKey publicKey, Map<String, Object> data) {
        // The caller's map is changed in place: the key is added next to any PIN fields.
        data.put("authenticatorKey", new AuthenticatorKey(name, publicKey, AuthenticatorKey.Algorithm.SHA256withECDSA));
        TaskCompletionSource<SetAuthenticationMethodResponse> source = new TaskCompletionSource<>();
        client().setAuthenticationMethod(new SetAuthenticationMethodRequest(mProfile.getId(), mEnrollmentTrackerId, name, data),
                IDrateRiaListener.completing(source));
        // This runs only when the request succeeded, so a failed request leaves the profile's
        // aliases as they were.
        return source.getTask().onSuccess(task -> {
            // The existing aliases are copied and this method's entry is replaced; for example
            // {PIN: a} plus TOUCHID b gives {PIN: a, TOUCHID: b}, and a PIN reset swaps a for its
            // new alias.
            Map<String, String> aliases = new HashMap<>();
            if (mProfile.getAuthenticatorKeyAlias() != null) {
                aliases.putAll(mProfile.getAuthenticatorKeyAlias());
            }
            aliases.put(name, alias);
            mProfile.setAuthenticatorKeyAlias(aliases);
            // Saved after each method, so aliases of methods that succeeded stay saved even if a
            // later method fails.
            mPaired.getAccountModel().saveAuthenticatorProfile(mProfile);
            return null;
        });
    }

    private DrateRiaClient client() {
        // Looked up on each call through mPaired, which onCreate has set before any call reaches
        // this.
        return mPaired.getCoreSdkManager().getVeridiumIDSDK().getDrateRiaClient();
    }

    /**
     * mLocalizedErrorAdapter is set first in onCreate, so this also works for the early
     * missing-profile failure.
     */
    private void finishWithError(Throwable t) {
        finishWithError(DrateRiaErrorResponse.from(mLocalizedErrorAdapter.getLocalizedException(t)));
    }

    private void finishWithError(DrateRiaErrorResponse errorResponse) {
        // Failure still uses RESULT_OK; the caller finds the error in the DRATERIA_ERROR extra, as
        // RegisterActivity's caller does.
        setResult(RESULT_OK, new Intent().putExtra("com.drateria.orchestrator.DRATERIA_ERROR", errorResponse));
        finish();
    }
}
