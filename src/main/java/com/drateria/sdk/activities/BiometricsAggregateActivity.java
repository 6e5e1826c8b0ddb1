/*
 * Runs a chain of biometric component activities one after another for a single requested action,
 * then returns one combined result. onCreate finds the SDK instance from the tag in the intent,
 * asks it for the ordered provision list and starts the first enabled component. Each
 * onActivityResult checks the request code, records the outcome, advances the index and launches
 * the next component, until done() returns the collected results. The index, last request code,
 * results and authentication data survive recreation. After recreation the chain is not restarted,
 * and the pending result is delivered against the restored state.
 */
package com.drateria.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.VeridiumSDKImpl;
import com.drateria.sdk.licensing.LicensingManager;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.model.domain.MetaBiometricComponent;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.model.help.ArrayHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Empty transient activity that can handle biometric chaining capabilities.
 *
 */
public class BiometricsAggregateActivity
        extends Activity {

    private static final String LOG_TAG = BiometricsAggregateActivity.class.getName();

    private static final String KEY_SAVED_STATE_CURRENT_COMPONENT = "com.drateria.sdk.CURRENT_COMPONENT";
    private static final String KEY_SAVED_STATE_LAST_REQUEST_CODE = "com.drateria.sdk.LAST_REQUEST_CODE";
    private static final String KEY_SAVED_STATE_CURRENT_RESULTS = "com.drateria.sdk.CURRENT_RESULTS";
    private static final String KEY_SAVED_STATE_AUTHENTICATION_RESULTS = "com.drateria.sdk.AUTHENTICATION_RESULTS";

    private static final HashMap<String, byte[][]> currentResults = new HashMap<>();
    /**
     * Incremented for each launch, and onActivityResult rejects any result carrying a different
     * code.
     */
    private int lastRequestCode = 0;
    /**
     * Index into components of the step currently in flight, or of the next one to try.
     */
    private int currentComponent = 0;

    private MetaBiometricComponent[] components;

    private String mRequestedAction = null;

    /**
     * For AUTHENTICATE only: the result extras of each step, keyed by component UID.
     */
    private Bundle mAuthenticationData;

    /**
     * Per-UID result arrays, returned to the caller under RESULTDATA.
     */
    private HashMap<String, byte[][]> results
            = new HashMap<String, byte[][]>();

    /**
     * Only disables components whose dependency is exactly this UID; deeper descendants are left
     * enabled.
     */
    private void disableDependentComponents(MetaBiometricComponent disabledComponent,
                                            MetaBiometricComponent[] components) {
        for (int i = 0; i < components.length; i++) {
            MetaBiometricComponent other = components[i];
            if (disabledComponent.getUID().equals(other.getDependency())) {
                other.setEnabled(false);
            }
        }
    }

    /**
     * The result extras start from the last step's extras, or from an empty bundle. The original
     * request extras are added under REQUESTEXTRAS, plus the authentication bundle for
     * AUTHENTICATE and the results map. The output intent copies the incoming intent, so the
     * caller gets the original action back.
     */
    private void done(int result, Intent requestIntent) {
        Intent currentIntent = getIntent();
        Bundle requestExtras = currentIntent.getExtras();
        Bundle resultExtras = null;
        if (requestIntent != null && requestIntent.getExtras() != null) {
            resultExtras = new Bundle(requestIntent.getExtras());
        } else {
            resultExtras = new Bundle();
        }
        if (requestExtras != null) {
            resultExtras.putBundle("com.drateria.sdk.REQUESTEXTRAS", requestExtras);
        }
        //output authentication data bundle along with result data
        if ("com.drateria.sdk.AUTHENTICATE".equals(mRequestedAction)) {
            resultExtras.putBundle("com.drateria.sdk.AUTHENTICATION_DATA", mAuthenticationData);
        }
        resultExtras.putSerializable("com.drateria.sdk.RESULTDATA", results);
        Intent outputIntent = new Intent(currentIntent);
        outputIntent.putExtras(resultExtras);
        setResult(result, outputIntent);
        finish();
    }

    /**
     * With no enabled component to launch, the flow finishes at once with RESULT_OK and no result
     * intent.
     */
    private void kickOff() {
        if (!launchNextBiometric()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Disabled components are skipped by advancing the index and recursing. Each supported action
     * is passed unchanged to the component's own intent.
     */
    private boolean launchNextBiometric() {
        if (components != null && currentComponent < components.length) {
            MetaBiometricComponent component = components[currentComponent];
            if (component.isEnabled()) {
                //based on what the parent action is, map the flow to the
                // corresponding child biometric action
                Intent sub;
                if ("com.drateria.sdk.ENROLL".equals(mRequestedAction)) {
                    sub = component.createIntent("com.drateria.sdk.ENROLL");
                } else if ("com.drateria.sdk.AUTHENTICATE".equals(mRequestedAction)) {
                    sub = component.createIntent(mRequestedAction);
                } else if ("com.drateria.sdk.EXPORT".equals(mRequestedAction)) {
                    sub = component.createIntent(mRequestedAction);
                } else if ("com.drateria.sdk.ENROLL_EXPORT".equals(mRequestedAction)) {
                    sub = component.createIntent(mRequestedAction);
                } else if ("com.drateria.sdk.AUTHENTICATE_EXPORT".equals(mRequestedAction)) {
                    sub = component.createIntent(mRequestedAction);
                } else {
                    // ABORT never gets here, because onCreate returns before any launch.
                    throw new IllegalStateException("Unsupported action: " + mRequestedAction);
                }

                Bundle currentIntentExtras = getIntent().getExtras();
                if (currentIntentExtras != null) {
                    // The code is stored in lastRequestCode, which onActivityResult compares
                    // against.
                    int requestCode = nextRequestCode();
                    // The incoming extras, minus the IDs, tag and signing metadata, go to the
                    // component as EXTERNAL_PARAMETERS. The tag is set directly, and the signing
                    // metadata is narrowed to this component's UID entry.
                    Bundle transient_extras = new Bundle(currentIntentExtras);
                    transient_extras.remove("com.drateria.sdk.BIOMETRICIDS");
                    String instanceTag = currentIntentExtras.getString("com.drateria.sdk.INSTANCEUID", null);
                    if (instanceTag != null) {
                        sub.putExtra("com.drateria.sdk.INSTANCEUID", instanceTag);
                        transient_extras.remove("com.drateria.sdk.INSTANCEUID");
                    }

                    Bundle txSigningMetadata = currentIntentExtras.getBundle("com.drateria.sdk.TX_SIGNING_METADATA");
                    if (txSigningMetadata != null) {
                        Bundle componentTxSigningMetadata = txSigningMetadata.getBundle(component.getUID());
                        if (componentTxSigningMetadata != null) {
                            sub.putExtra("com.drateria.sdk.TX_SIGNING_METADATA", componentTxSigningMetadata);
                        }
                        transient_extras.remove("com.drateria.sdk.TX_SIGNING_METADATA");
                    }

                    sub.putExtra("uid", component.getUID());
                    if (!transient_extras.isEmpty()) {
                        sub.putExtra("com.drateria.sdk.EXTERNAL_PARAMETERS", transient_extras);
                    }
                    startActivityForResult(sub, requestCode);
                    return true;
                }
            }
            currentComponent++;
            return launchNextBiometric();
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != lastRequestCode) {
            throw new IllegalStateException("Request code mismatch.");
        }
        MetaBiometricComponent completedComponent = components[currentComponent];
        // An optional component cancelled during ENROLL counts as a skip rather than a failure.
        boolean optionalEnrollmentSkipped = wasOptionalBiometricEnrollmentSkipped(resultCode, completedComponent);

        // Usage is reported only for a real success; a skipped optional enrollment instead
        // disables its direct dependents.
        if (RESULT_OK == resultCode || optionalEnrollmentSkipped) {
            if (optionalEnrollmentSkipped) {
                disableDependentComponents(completedComponent, components);
            } else {
                //report usage
                String pack = completedComponent.getUID();
                LicensingManager service = LicensingManager.getInstance(this);
                service.reportOperation(mRequestedAction, pack);
                if (BiometricsAggregateActivity.currentResults.size() > 0) {
                    for (Map.Entry<String, byte[][]> entry : BiometricsAggregateActivity.currentResults.entrySet()) {
                        String uid = entry.getKey();
                        byte[][] value = entry.getValue();
                        if (value != null) {
                            if (results.containsKey(uid)) {
                                byte[][] existing = results.get(uid);
                                // The destination array is sized to hold both arrays, for example
                                // 2 existing plus 1 new gives length 3.
                                value = ArrayHelper.merge(existing, value,
                                        new byte[existing.length + value.length][]);
                            }
                            results.put(uid, value);
                        }
                    }
                    BiometricsAggregateActivity.currentResults.clear();
                }
            }
            // Advanced before launchNextBiometric so the next call starts after the completed
            // step.
            currentComponent++;
            //report authentication per biometric behavior to output authentication data
            if ("com.drateria.sdk.AUTHENTICATE".equals(mRequestedAction)) {
                Bundle data_extras = data != null ? data.getExtras() : null;
                mAuthenticationData.putBundle(completedComponent.getUID(), data_extras);
            }
            if (!launchNextBiometric()) {
                // The last step's result extras become the base of the final result.
                done(RESULT_OK, data);
            }
        } else {
            // Any other result ends the chain with that code, and the remaining components never
            // run.
            if ("com.drateria.sdk.AUTHENTICATE".equals(mRequestedAction)) {
                Bundle data_extras = data != null ? data.getExtras() : null;
                mAuthenticationData.putBundle(completedComponent.getUID(), data_extras);
            }
            done(resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRequestedAction = getIntent().getAction();

        Intent currentIntent = getIntent();

        // Restores the flow after recreation; a missing key yields -1.
        if (savedInstanceState != null) {
            //reconstruct current flow state

            lastRequestCode = savedInstanceState.getInt(KEY_SAVED_STATE_LAST_REQUEST_CODE, -1);
            currentComponent = savedInstanceState.getInt(KEY_SAVED_STATE_CURRENT_COMPONENT, -1);
            Serializable x = savedInstanceState.getSerializable(KEY_SAVED_STATE_CURRENT_RESULTS);
            if (x != null) {
                results = (HashMap<String, byte[][]>) x;
            }
            mAuthenticationData = savedInstanceState.getBundle(KEY_SAVED_STATE_AUTHENTICATION_RESULTS);
        } else {
            mAuthenticationData = new Bundle();
        }

        //abort regardless of component availability
        if ("com.drateria.sdk.ABORT".equals(currentIntent.getAction())) {
            done(RESULT_CANCELED, currentIntent);
            return;
        }

        try {
            String instanceUID = currentIntent.getStringExtra("com.drateria.sdk.INSTANCEUID");
            // Assumes the registered instance for this tag is a VeridiumSDKImpl; any other type
            // falls into the generic catch.
            VeridiumSDKImpl instance = (VeridiumSDKImpl) VeridiumSDK.getMultiton(instanceUID);

            // Both authenticate actions turn on subprovisioning, so only the deepest component of
            // each dependency chain is run.
            boolean provisioning = "com.drateria.sdk.AUTHENTICATE".equals(currentIntent.getAction())
                    || "com.drateria.sdk.AUTHENTICATE_EXPORT".equals(currentIntent.getAction());

            components = instance
                    .getProvisionList(
                            currentIntent.getStringArrayExtra("com.drateria.sdk.BIOMETRICIDS"), provisioning);
            // On recreation the in-flight step's result is still expected, so nothing is
            // relaunched.
            if (savedInstanceState == null) {
                kickOff();
            }
        } catch (LicenseException | SDKInitializationException licenseException) {
            // Integer.MIN_VALUE differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller
            // can tell a setup failure apart from a user cancel.
            done(Integer.MIN_VALUE, null);
        } catch (Exception generic) {
            done(Integer.MIN_VALUE, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_SAVED_STATE_LAST_REQUEST_CODE, lastRequestCode);
        outState.putInt(KEY_SAVED_STATE_CURRENT_COMPONENT, currentComponent);
        // An empty map is not saved; after restore, the field keeps its fresh empty map.
        if (results.size() > 0) {
            outState.putSerializable(KEY_SAVED_STATE_CURRENT_RESULTS, results);
        }
        if (mAuthenticationData != null) {
            outState.putBundle(KEY_SAVED_STATE_AUTHENTICATION_RESULTS, mAuthenticationData);
        }
        super.onSaveInstanceState(outState);
    }

    private boolean isEnrollment() {
        return "com.drateria.sdk.ENROLL".equals(mRequestedAction);
    }

    private int nextRequestCode() {
        // Pre-increment, so the first request code is 1 and never matches the initial 0.
        return ++lastRequestCode;
    }

    private boolean wasOptionalBiometricEnrollmentSkipped(int resultCode, MetaBiometricComponent compElement) {
        // A result code of 0 is Activity.RESULT_CANCELED.
        return (isEnrollment()) && (resultCode == 0) && (compElement.isOptional());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
